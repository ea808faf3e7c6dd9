/*
 * Maps a throwable to its direct cause, or null when none exists.
 */
package kr.co.branonia.charting.demo

internal object ClassifyNativeErrorCauses : (Throwable) -> Throwable? {
    override fun invoke(throwable: Throwable): Throwable? {
        return throwable.cause
    }
}
