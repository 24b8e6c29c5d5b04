/*
 * A RecyclerView holder that caches child views by id so repeated binds skip findViewById, with
 * shortcuts that set text on a cached TextView.
 */
package com.jrummyapps.bootanimations.utils;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class TextViewHolder extends RecyclerView.ViewHolder {

  private final SparseArray<View> views = new SparseArray<>();

  public TextViewHolder(View itemView) {
    super(itemView);
  }

  public TextView setTextAt(int id, CharSequence text) {
    TextView v = findTextView(id);
    v.setText(text);
    return v;
  }

  public TextView setTextResAt(int id, int textResId) {
    TextView v = findTextView(id);
    v.setText(textResId);
    return v;
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T findView(int id) {
    // A missing id stores null, which reads as a miss, so that id is searched again on every call.
    View view = views.get(id);
    if (view == null) {
      view = itemView.findViewById(id);
      views.put(id, view);
    }

    return (T) view;
  }

  public TextView findTextView(int id) {
    return findView(id);
  }
}
