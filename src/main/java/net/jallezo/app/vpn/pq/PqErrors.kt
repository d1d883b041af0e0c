package net.jallezo.app.vpn.pq

/** Error identifiers for post-quantum exchange failures. */
internal object PqErrors {
    /**
     * These strings are identifiers; changing one changes what callers match on.
     */
    const val UNSUPPORTED = "pq_unsupported"

    const val FAILED = "pq_failed"

    const val MISMATCH = "pq_mismatch"

    const val NOT_ACTIVE = "pq_not_active"
}
