/*
 * Attempts items one at a time in iteration order, adding each success to completed and sending
 * review-required failures through retainForReview into a separate list.
 */
package kr.co.branonia.charting.demo

// Items failing with an authorization-review error are retained for review; any other failure is rethrown.
internal object ConsultationRecordingSyncQueue {
    data class Result<R>(val completed: List<R>, val reviewRequired: List<R>)

    fun <T, R> run(
        items: Iterable<T>,
        attempt: (T) -> R,
        errorCode: (Exception) -> String,
        retainForReview: (T) -> R,
    ): Result<R> {
        val completed = ArrayList<R>()
        val reviewRequired = ArrayList<R>()
        for (item in items) {
            try {
                completed += attempt(item)
            } catch (error: Exception) {
                if (errorCode(error) == "AUTHOR_AUTHORIZATION_REVIEW_REQUIRED") {
                    reviewRequired += retainForReview(item)
                } else {
                    // Rethrowing ends the loop, so the lists built so far are lost to the caller
                    // and the remaining items are never attempted.
                    throw error
                }
            }
        }
        return Result(completed, reviewRequired)
    }
}
