package com.jrummyapps.bootanimations.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The "more apps" content: a frame that holds the grid of promoted apps.
 */
public class CrossPromoHeaderView extends FrameLayout {

  public CrossPromoHeaderView(Context context, View parent) {
    super(context);
    CrossPromoGridView gridView = new CrossPromoGridView(context, this);
    addView(gridView);
    setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }
}
