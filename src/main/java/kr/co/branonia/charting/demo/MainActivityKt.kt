/*
 * Makes the activity's content view keep clear of system bars, display cutout and keyboard by
 * padding it with edges computed by WindowSafeAreaPolicy. Each inset pass resolves padding from
 * the view's original padding, applies it if it changed, then hands children insets with the
 * consumed types zeroed and system gestures reduced to what the policy left. Insets are requested
 * right away if the view is attached, otherwise on first attach.
 */
@file:JvmName("MainActivityKt")

package kr.co.branonia.charting.demo

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

internal fun installWebViewSafeArea(content: View) {
  // Captured once at install time; every pass resolves from this base, so repeated passes do not
  // stack padding.
  val base = SafeAreaEdges(
    left = content.paddingLeft,
    top = content.paddingTop,
    right = content.paddingRight,
    bottom = content.paddingBottom,
  )
  val consumedBars = WindowInsetsCompat.Type.systemBars() or
    WindowInsetsCompat.Type.displayCutout() or
    WindowInsetsCompat.Type.ime()
  ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
    val mandatory = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures())
    val layout = WindowSafeAreaPolicy.resolve(
      original = base,
      systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()).asSafeAreaEdges(),
      displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).asSafeAreaEdges(),
      ime = insets.getInsets(WindowInsetsCompat.Type.ime()).asSafeAreaEdges(),
      systemGestures = mandatory.asSafeAreaEdges(),
    )
    // Padding is set only when it changes, avoiding a relayout on every inset dispatch.
    if (
      view.paddingLeft != layout.padding.left ||
      view.paddingTop != layout.padding.top ||
      view.paddingRight != layout.padding.right ||
      view.paddingBottom != layout.padding.bottom
    ) {
      view.setPadding(
        layout.padding.left,
        layout.padding.top,
        layout.padding.right,
        layout.padding.bottom,
      )
    }
    val remaining = layout.remainingSystemGestures
    // Children see systemBars, displayCutout and ime as zero, and systemGestures as the remainder
    // from the policy.
    WindowInsetsCompat.Builder(insets)
      .setInsets(consumedBars, Insets.NONE)
      .setInsets(
        WindowInsetsCompat.Type.systemGestures(),
        Insets.of(remaining.left, remaining.top, remaining.right, remaining.bottom),
      )
      .build()
  }
  if (content.isAttachedToWindow) ViewCompat.requestApplyInsets(content)
  else content.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
      content.removeOnAttachStateChangeListener(this)
      ViewCompat.requestApplyInsets(view)
    }
    override fun onViewDetachedFromWindow(view: View) = Unit
  })
}

/**
 * Keeps the left, top, right, bottom order of Insets.
 */
private fun Insets.asSafeAreaEdges() = SafeAreaEdges(left, top, right, bottom)
