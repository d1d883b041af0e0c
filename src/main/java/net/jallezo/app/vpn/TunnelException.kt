/*
 * Carries a string error code alongside the message and optional cause.
 */
package net.jallezo.app.vpn

class TunnelException(val code: String, message: String, cause: Throwable? = null) :
    Exception(message, cause)
