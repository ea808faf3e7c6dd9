package kr.co.branonia.charting.demo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** What WebViewFrameResumer draws on: MainActivity's WebView. */
public interface ResumeFrameTarget {
  boolean isDrawable();

  void postFrame(Runnable frame);

  void removeFrame(Runnable frame);

  void refreshBoundsAndDraw();

  void awaitVisualState(long requestId, Function1<? super Long, Unit> complete);

  void drawReadyFrame();
}
