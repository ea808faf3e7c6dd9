/*
 * Combines window insets into a safe-area layout. Each edge is the original inset plus the largest
 * of the bar, cutout and IME insets, and never less than the original.
 */
package kr.co.branonia.charting.demo

internal object WindowSafeAreaPolicy {
    /**
     * Only the bottom also counts gestures. With bars 24, gestures 48 and IME 0, the result is
     * original.bottom + 48. The gesture edges returned with it have bottom set to 0.
     */
    fun resolve(
        original: SafeAreaEdges,
        systemBars: SafeAreaEdges,
        displayCutout: SafeAreaEdges,
        ime: SafeAreaEdges,
        systemGestures: SafeAreaEdges,
    ): SafeAreaLayout =
        SafeAreaLayout(
            SafeAreaEdges(
                left = original.left + maxOf(0, systemBars.left, displayCutout.left, ime.left),
                top = original.top + maxOf(0, systemBars.top, displayCutout.top, ime.top),
                right = original.right + maxOf(0, systemBars.right, displayCutout.right, ime.right),
                bottom = original.bottom +
                    maxOf(0, systemBars.bottom, displayCutout.bottom, ime.bottom, systemGestures.bottom),
            ),
            systemGestures.copy(bottom = 0),
        )
}
