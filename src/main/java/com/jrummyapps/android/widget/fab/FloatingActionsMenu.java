package com.jrummyapps.android.widget.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A column of floating action buttons: the ones in the layout are its actions, each with its title
 * (its content description) as a label beside it, shown above a main button that expands and
 * collapses them.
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
    for (int i = 0; i < getChildCount(); i++) {
      addLabel(i);
    }
    addView(mainButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    setActionsVisibility(GONE);
  }

  /**
   * Puts the action at the index in a row after a label with its title, the row taking its place.
   */
  private void addLabel(int index) {
    View action = getChildAt(index);
    LayoutParams params = (LayoutParams) action.getLayoutParams();
    int padding = (int) (getResources().getDisplayMetrics().density * 8);
    TextView label = new TextView(getContext());
    label.setText(action.getContentDescription());
    label.setBackgroundColor(0xCC000000);
    label.setPadding(padding, padding / 2, padding, padding / 2);
    LinearLayout row = new LinearLayout(getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    removeViewAt(index);
    row.addView(label);
    LayoutParams actionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    actionParams.leftMargin = padding;
    row.addView(action, actionParams);
    addView(row, index, params);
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
