package net.jallezo.app.vpn.pq

/**
 * A PQ exchange failure that carries a stable `pq_*` code. The message is the operator-facing
 * text for that code. The code is always machine-readable: never parsed text, never a raw
 * exception message.
 */
class PqFailure(val code: String, message: String, cause: Throwable? = null) : Exception(message, cause)
