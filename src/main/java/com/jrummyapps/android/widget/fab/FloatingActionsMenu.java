package com.jrummyapps.android.widget.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A column of floating action buttons: the ones in the layout are its actions, shown above a main
 * button that expands and collapses them.
 */
public class FloatingActionsMenu extends LinearLayout {

  private final FloatingActionButton mainButton;
  private boolean expanded;

  public FloatingActionsMenu(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    setGravity(Gravity.END | Gravity.BOTTOM);
    mainButton = new FloatingActionButton(context);
    mainButton.setImageResource(android.R.drawable.ic_input_add);
    mainButton.setContentDescription("+");
    mainButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        toggle();
      }
    });
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    addView(mainButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    setActionsVisibility(GONE);
  }

  private void setActionsVisibility(int visibility) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child != mainButton) {
        child.setVisibility(visibility);
      }
    }
  }

  public void toggle() {
    if (expanded) {
      collapse();
    } else {
      expand();
    }
  }

  public void expand() {
    expanded = true;
    setActionsVisibility(VISIBLE);
  }

  public void collapse() {
    expanded = false;
    setActionsVisibility(GONE);
  }
}
