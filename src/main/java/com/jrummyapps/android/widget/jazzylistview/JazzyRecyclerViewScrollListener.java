/*
 * Remembers the adapter positions that were on screen at the last scroll event. It animates each
 * child whose position lies outside that range, so only rows that are newly entering move. The
 * effect is chosen by number. Each animation sets a start state on the row and then runs the
 * view's property animator back to rest over a fixed time.
 */
package com.jrummyapps.android.widget.jazzylistview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Animates the rows of a RecyclerView as they scroll into view. The effect is one of the numbered
 * effects below; any other number leaves the rows as they are.
 */
public class JazzyRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

  public static final int STANDARD = 0;
  public static final int GROW = 1;
  public static final int FADE = 12;
  public static final int SLIDE_IN = 14;

  private static final int DURATION = 600;

  private int effect = STANDARD;
  private boolean onlyAnimateNewItems;
  /**
   * Both start at -1, so on the first scroll every visible row counts as new and as coming from
   * below.
   */
  private int firstVisible = -1;
  private int lastVisible = -1;
  private int maxAnimatedPosition = -1;

  public void setTransitionEffect(int effect) {
    this.effect = effect;
  }

  /**
   * With true, a row is animated only the first time it comes into view.
   */
  public void setOnlyAnimateNewItems(boolean onlyAnimateNewItems) {
    this.onlyAnimateNewItems = onlyAnimateNewItems;
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    int count = recyclerView.getChildCount();
    if (count == 0) {
      return;
    }
    int first = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
    int last = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(count - 1));
    for (int i = 0; i < count; i++) {
      View child = recyclerView.getChildAt(i);
      int position = recyclerView.getChildAdapterPosition(child);
      // For example, if positions 3 to 8 were visible and now 4 to 9 are, only 9 is new, and it
      // comes from below.
      boolean isNew = position < firstVisible || position > lastVisible;
      // With the flag set, a position at or below the highest one animated so far is skipped, so
      // scrolling back up animates nothing.
      if (isNew && (!onlyAnimateNewItems || position > maxAnimatedPosition)) {
        animate(child, position > lastVisible);
        maxAnimatedPosition = Math.max(maxAnimatedPosition, position);
      }
    }
    firstVisible = first;
    lastVisible = last;
  }

  private void animate(View item, boolean fromBelow) {
    switch (effect) {
      case GROW:
        item.setScaleX(0.01f);
        item.setScaleY(0.01f);
        item.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start();
        break;
      case FADE:
        item.setAlpha(0f);
        item.animate().alpha(1f).setDuration(DURATION).start();
        break;
      case SLIDE_IN:
        // Rows from below start half their height lower, and rows from above start half their
        // height higher.
        item.setTranslationY((fromBelow ? 1 : -1) * item.getHeight() / 2f);
        item.animate().translationY(0f).setDuration(DURATION).start();
        break;
      default:
        break;
    }
  }
}
