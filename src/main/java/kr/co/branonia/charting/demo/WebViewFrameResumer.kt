/*
 * Posts at most one frame to the attached target, and only while resumed, not disposed and while
 * the target is drawable. A frame refreshes bounds and draws, then waits for the visual state and
 * draws the ready frame. Attach, pause, losing focus and dispose cancel the pending frame and bump
 * the generation counter, which stales any earlier callback.
 */
package kr.co.branonia.charting.demo

internal class WebViewFrameResumer {
    private var target: ResumeFrameTarget? = null
    private var pendingFrame: Runnable? = null
    /**
     * Incremented by each request and each cancel. A callback acts only while this still equals
     * its own request id.
     */
    private var generation = 0L
    private var resumed = false
    private var disposed = false

    fun attach(next: ResumeFrameTarget) {
        if (disposed) return
        cancelPending()
        target = next
        requestFrame()
    }

    fun resume() {
        if (disposed) return
        resumed = true
        requestFrame()
    }

    fun pause() {
        resumed = false
        cancelPending()
    }

    fun focusChanged(focused: Boolean) {
        if (focused) requestFrame() else cancelPending()
    }

    fun requestFrame() {
        val current = target ?: return
        if (disposed || !resumed || !current.isDrawable) return
        // Repeated requests while a frame is posted do nothing, so at most one frame is
        // outstanding.
        if (pendingFrame != null) return
        val requestId = ++generation
        lateinit var frame: Runnable
        frame = Runnable {
            // Ignore frames that were cancelled or replaced after posting.
            if (pendingFrame !== frame) return@Runnable
            pendingFrame = null
            if (!isCurrent(current, requestId)) return@Runnable
            current.refreshBoundsAndDraw()
            // This reply can arrive late. If request 3 is followed by a pause, the generation
            // becomes 4, so completedId 3 draws nothing.
            current.awaitVisualState(requestId) { completedId ->
                if (completedId == requestId && isCurrent(current, requestId)) {
                    current.drawReadyFrame()
                }
            }
        }
        pendingFrame = frame
        current.postFrame(frame)
    }

    fun dispose() {
        // Pausing first removes the posted frame from the target before the target is cleared to
        // null.
        pause()
        disposed = true
        target = null
    }

    internal fun isCurrent(current: ResumeFrameTarget, requestId: Long): Boolean =
        !disposed && resumed && target === current && generation == requestId && current.isDrawable

    private fun cancelPending() {
        generation += 1
        target?.let { current -> pendingFrame?.let(current::removeFrame) }
        pendingFrame = null
    }
}
