package com.jrummyapps.android.view;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches the child views of a list row by id. The holder is kept as the row view's tag, so a
 * recycled row brings its holder along.
 */
public class ViewHolder {

  private final SparseArray<View> views = new SparseArray<>();
  private final View view;

  public ViewHolder(View view) {
    this.view = view;
    view.setTag(this);
  }

  public View findViewById(int id) {
    View child = views.get(id);
    if (child == null) {
      child = view.findViewById(id);
      views.put(id, child);
    }
    return child;
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T findView(int id) {
    return (T) findViewById(id);
  }
}
