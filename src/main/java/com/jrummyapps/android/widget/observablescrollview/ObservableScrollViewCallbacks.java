package com.jrummyapps.android.widget.observablescrollview;

/**
 * Receives the scroll position and touch events of an observable scrolling view.
 */
public interface ObservableScrollViewCallbacks {

  void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

  void onDownMotionEvent();

  void onUpOrCancelMotionEvent(ScrollState scrollState);
}
