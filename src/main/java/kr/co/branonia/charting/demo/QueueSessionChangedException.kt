package kr.co.branonia.charting.demo

/**
 * The session changed while a queued push was in flight; the cause is the failed session check.
 */
class QueueSessionChangedException(cause: Throwable) : Exception(cause)
