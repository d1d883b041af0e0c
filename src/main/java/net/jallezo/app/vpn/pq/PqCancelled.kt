package net.jallezo.app.vpn.pq

/** Signals that a PQ operation was cancelled. */
class PqCancelled : Exception("cancelled")
