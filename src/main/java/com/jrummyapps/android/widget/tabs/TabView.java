/*
 * Builds one tab as a horizontal LinearLayout holding a standalone icon ImageView and a centred
 * title TextView styled from the theme's action bar tab text style. An icon can appear in two
 * ways: setTitleAndIcon puts it as the title's left compound drawable, while setIcon fills the
 * separate ImageView. The tinting, fading and reset methods each apply to both icon paths and to
 * the text, so they stay in step whichever path set the icon.
 */
package com.jrummyapps.android.widget.tabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabView extends LinearLayout {

  /**
   * Separate from any compound drawable on the title; setIcon shows or hides it.
   */
  private final ImageView icon;
  private final TextView title;

  public TabView(Context context) {
    this(context, null);
  }

  public TabView(Context context, AttributeSet attrs) {
    // With no explicit style, the platform's action bar tab style is the default.
    this(context, attrs, android.R.attr.actionBarTabStyle);
  }

  public TabView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Grab the actionBarTabTextStyle theme value to apply to our TextView
    final TypedValue tabTextStyle = new TypedValue();
    // With resolveRefs true, the resolved value's data holds the style resource id, which is later
    // passed to setTextAppearance.
    context.getTheme().resolveAttribute(android.R.attr.actionBarTabTextStyle, tabTextStyle, true);
    final int tabTextStyleResId = tabTextStyle.data;

    // 8dp converted to pixels and truncated by the int cast; for example, at density 1.5 this
    // gives 12 px.
    final int iconPadding = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

    icon = new ImageView(context);
    // The icon is only as wide as it needs to be and fills the tab height.
    icon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    title = new TextView(context);
    // In a horizontal LinearLayout, MATCH_PARENT after a WRAP_CONTENT sibling lets the title take
    // the width the icon leaves.
    title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    title.setGravity(Gravity.CENTER);
    title.setCompoundDrawablePadding(iconPadding);
    title.setTextAppearance(context, tabTextStyleResId);

    addView(icon);
    addView(title);

    // The tab fills its parent, so tabs in a strip share its space.
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /**
   * Undoes setColor by clearing filters on both icon paths, but the text goes to fixed white
   * rather than back to the theme's text color.
   */
  public void resetColors() {
    for (Drawable drawable : title.getCompoundDrawables()) {
      if (drawable != null) {
        drawable.clearColorFilter();
      }
    }
    icon.clearColorFilter();
    title.setTextColor(Color.WHITE);
  }

  public void setTitleAndIcon(CharSequence text, int iconId) {
    title.setText(text);
    // Drawable ids go in the order left, top, right, bottom, and 0 means none, so iconId 0 also
    // removes an earlier left icon.
    title.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
  }

  public ImageView getTabIcon() {
    return icon;
  }

  public TextView getTabTitle() {
    return title;
  }

  /**
   * The alpha uses 0–255 drawable units; the views take 0–1, so for example 128 becomes about
   * 0.502.
   */
  public void setAlpha(int alpha) {
    for (Drawable drawable : title.getCompoundDrawables()) {
      if (drawable != null) {
        drawable.setAlpha(alpha);
      }
    }

    icon.setAlpha(alpha / 255f);
    title.setAlpha(alpha / 255f);
  }

  /**
   * SRC_ATOP paints the color only over the drawable's opaque pixels, so the icon's shape and
   * transparency are kept.
   */
  public void setColor(int color) {
    for (Drawable drawable : title.getCompoundDrawables()) {
      if (drawable != null) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      }
    }
    icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    title.setTextColor(color);
  }

  public void setIcon(int iconResId) {
    setIcon(ContextCompat.getDrawable(getContext(), iconResId));
  }

  public void setIcon(Drawable iconDrawable) {
    // GONE rather than INVISIBLE, so the empty ImageView takes no width and the title can use the
    // whole tab.
    icon.setVisibility(iconDrawable != null ? VISIBLE : GONE);
    icon.setImageDrawable(iconDrawable);
  }
}
