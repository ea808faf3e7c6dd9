/*
 * Plain JVM tests, with no Robolectric runner, of WindowSafeAreaPolicy's padding and gesture
 * result and of WebViewFrameResumer's dropping of stale frames, which run against a hand-driven
 * frame target.
 */
package kr.co.branonia.charting.demo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WindowRulesTest {
    @Test
    fun safeAreaAddsTheLargestInsetToTheOriginalPaddingAndKeepsSideGestures() {
        // Each padding edge is the original plus the largest bar, cutout or IME inset at that
        // edge: 1+60=61, 2+48=50, 3+0=3, 4+300=304. Gestures add nothing to the padding; of them
        // only the side insets of 20 remain, and the 40 is dropped.
        val layout = WindowSafeAreaPolicy.resolve(
            original = SafeAreaEdges(1, 2, 3, 4),
            systemBars = SafeAreaEdges(0, 48, 0, 32),
            displayCutout = SafeAreaEdges(60, 10, 0, 0),
            ime = SafeAreaEdges(0, 0, 0, 300),
            systemGestures = SafeAreaEdges(20, 0, 20, 40),
        )
        assertEquals(SafeAreaEdges(61, 50, 3, 304), layout.padding)
        assertEquals(SafeAreaEdges(20, 0, 20, 0), layout.remainingSystemGestures)
    }

    /**
     * Collects posted frames and visual-state requests so the test runs them by hand; drawn counts
     * drawReadyFrame calls.
     */
    private class Target : ResumeFrameTarget {
        val frames = mutableListOf<Runnable>()
        val visual = mutableListOf<Pair<Long, (Long) -> Unit>>()
        var drawn = 0
        override fun isDrawable() = true
        override fun postFrame(frame: Runnable) { frames += frame }
        override fun removeFrame(frame: Runnable) { frames -= frame }
        override fun refreshBoundsAndDraw() = Unit
        override fun awaitVisualState(requestId: Long, complete: (Long) -> Unit) { visual += requestId to complete }
        override fun drawReadyFrame() { drawn += 1 }
    }

    @Test
    fun frameResumerDropsFramesThatWentStale() {
        val target = Target()
        val resumer = WebViewFrameResumer()
        resumer.attach(target)
        // resume posts exactly one frame; running it after pause asks for no visual state.
        resumer.resume()
        val posted = target.frames.single()
        resumer.pause()
        posted.run()
        assertTrue(target.visual.isEmpty())

        resumer.resume()
        target.frames.single().run()
        val (id, complete) = target.visual.single()
        // Losing focus before the visual state completes stales that request, so its completion
        // draws nothing.
        resumer.focusChanged(false)
        complete(id)
        assertEquals(0, target.drawn)
        assertFalse(resumer.isCurrent(target, id))

        // Regaining focus posts a fresh frame, and its visual state completing draws once.
        resumer.focusChanged(true)
        target.frames.last().run()
        val (nextId, nextComplete) = target.visual.last()
        nextComplete(nextId)
        assertEquals(1, target.drawn)
    }
}
