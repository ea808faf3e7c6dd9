/*
 * Maps a throwable to its direct cause, or null when none exists.
 */
package kr.co.branonia.charting.demo

object CanRediscoverAfter : (Throwable) -> Throwable? {
    override fun invoke(throwable: Throwable): Throwable? =
        throwable.cause
}
