package kr.co.branonia.charting.demo

/**
 * codeName is also used as the exception message. The cause is optional.
 */
class QueueStoreException(val codeName: String, cause: Throwable? = null) : Exception(codeName, cause)
