package com.jrummyapps.bootanimations.utils;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Caches child views by id, so findViewById runs once per id for each holder.
 */
public class TextViewHolder extends RecyclerView.ViewHolder {

  private final SparseArray<View> views = new SparseArray<>();

  public TextViewHolder(View itemView) {
    super(itemView);
  }

  public TextView setTextAt(int i, CharSequence text) {
    TextView v = findTextView(i);
    v.setText(text);
    return v;
  }

  public TextView setTextResAt(int i, int textResId) {
    TextView v = findTextView(i);
    v.setText(textResId);
    return v;
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T findView(int i) {
    View view = views.get(i);
    if (view == null) {
      // A missing id stores null, which SparseArray.get cannot tell from absent, so that id is
      // searched again on every call.
      view = itemView.findViewById(i);
      views.put(i, view);
    }

    return (T) view;
  }

  public TextView findTextView(int i) {
    return findView(i);
  }
}
