/*
 * Returns a throwable's direct cause, or null when none is set.
 */
package kr.co.branonia.charting.demo

private object PairedHubPluginCauseSelector : (Throwable) -> Throwable? {
    override fun invoke(it: Throwable): Throwable? = it.cause
}
