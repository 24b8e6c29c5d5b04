/*
 * Works out a pixel scroll offset from the first visible row each time the grid scrolls, and
 * passes it to every registered callback when it changes. A touch going down, seen in the
 * intercept step, marks the start of a drag and records the offset. The up or cancel event
 * compares the offset against that record to report a direction. The firstScroll and dragging
 * flags shared by these steps are passed along with each scroll report.
 */
package com.jrummyapps.android.widget.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that reports its vertical scroll position (in pixels from the top of the first row)
 * and its touches to {@link ObservableScrollViewCallbacks}.
 */
public class ObservableGridView extends GridView {

  private final List<ObservableScrollViewCallbacks> callbacks = new ArrayList<>();
  private int scrollY;
  private int downScrollY;
  private boolean firstScroll;
  private boolean dragging;

  public ObservableGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    // Takes the grid's own scroll listener slot and uses it to run onScrollChanged on each scroll.
    super.setOnScrollListener(new OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int state) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onScrollChanged();
      }
    });
  }

  /**
   * Replaces all callbacks with this one.
   */
  public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
    callbacks.clear();
    callbacks.add(listener);
  }

  public void addScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
    callbacks.add(listener);
  }

  void onScrollChanged() {
    View first = getChildAt(0);
    if (first == null) {
      return;
    }
    // Guards the division below against a column count under 1.
    int columns = Math.max(getNumColumns(), 1);
    int row = getFirstVisiblePosition() / columns;
    int rowHeight = first.getHeight() + getVerticalSpacing();
    // Treats every row as being as tall as the first child. For example, with 3 columns, first
    // visible position 7 (row 2), rows of 100 px plus 10 px spacing, a first child top of -30 and
    // padding of 8, this gives 220 + 30 + 8 = 258.
    int y = row * rowHeight - first.getTop() + getPaddingTop();
    if (y == scrollY) {
      return;
    }
    scrollY = y;
    for (ObservableScrollViewCallbacks callback : callbacks) {
      callback.onScrollChanged(scrollY, firstScroll, dragging);
    }
    // Only the first change after a touch down is reported with firstScroll set to true.
    firstScroll = false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Done in the intercept step, which sees the down event even when a child goes on to handle
    // the touch.
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      firstScroll = dragging = true;
      downScrollY = scrollY;
      for (ObservableScrollViewCallbacks callback : callbacks) {
        callback.onDownMotionEvent();
      }
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        ScrollState state = scrollY > downScrollY ? ScrollState.UP
            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP;
        for (ObservableScrollViewCallbacks callback : callbacks) {
          callback.onUpOrCancelMotionEvent(state);
        }
        break;
    }
    return super.onTouchEvent(ev);
  }
}
