package kr.co.branonia.charting.demo

internal object StoreNetworkSuggestionPolicy {
  enum class AddDecision { INSTALLED, DUPLICATE_REQUIRES_CLEANUP, REJECTED }

  fun removalSucceeded(status: Int, successStatus: Int): Boolean = status == successStatus

  // A duplicate suggestion is treated as needing cleanup rather than as a replacement.
  fun additionDecision(
      status: Int,
      successStatus: Int,
      duplicateStatus: Int,
  ): AddDecision = when (status) {
    // If successStatus equals duplicateStatus, the success branch wins; any other code is
    // REJECTED.
    successStatus -> AddDecision.INSTALLED
    duplicateStatus -> AddDecision.DUPLICATE_REQUIRES_CLEANUP
    else -> AddDecision.REJECTED
  }
}
