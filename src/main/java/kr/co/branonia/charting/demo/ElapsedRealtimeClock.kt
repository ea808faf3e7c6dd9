package kr.co.branonia.charting.demo

import android.os.SystemClock

internal object ElapsedRealtimeClock : () -> Long {
    /**
     * Counts from boot and includes deep sleep, so wall-clock changes leave durations unaffected.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
