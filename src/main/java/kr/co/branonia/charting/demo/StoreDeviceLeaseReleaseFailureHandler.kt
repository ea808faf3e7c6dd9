package kr.co.branonia.charting.demo

// Failures while releasing the store device lease are ignored.
internal object StoreDeviceLeaseReleaseFailureHandler : (Exception) -> Unit {
    /**
     * Empty body, so the error is neither logged nor rethrown.
     */
    override fun invoke(error: Exception) {
    }
}
