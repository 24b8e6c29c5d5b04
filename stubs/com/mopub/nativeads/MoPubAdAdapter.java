/*
 * Stand-in for the MoPub native ads SDK (com.mopub.nativeads), which cannot be had here.
 * There is no ads server: nothing is ever fetched or placed.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter to place ads among its items. With no ads server no ad is ever placed, so
 * it shows the wrapped adapter's items as they are and follows its changes.
 */
public class MoPubAdAdapter extends BaseAdapter {

  private final Adapter originalAdapter;
  private final List<MoPubAdRenderer> renderers = new ArrayList<>();
  private final DataSetObserver observer = new DataSetObserver() {
    @Override
    public void onChanged() {
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      notifyDataSetInvalidated();
    }
  };
  private boolean destroyed;

  public MoPubAdAdapter(Context context, Adapter originalAdapter,
                        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning) {
    this.originalAdapter = originalAdapter;
    originalAdapter.registerDataSetObserver(observer);
  }

  public void registerAdRenderer(MoPubAdRenderer adRenderer) {
    renderers.add(adRenderer);
  }

  public void destroy() {
    if (!destroyed) {
      destroyed = true;
      originalAdapter.unregisterDataSetObserver(observer);
      renderers.clear();
    }
  }

  @Override
  public int getCount() {
    return originalAdapter.getCount();
  }

  @Override
  public Object getItem(int position) {
    return originalAdapter.getItem(position);
  }

  @Override
  public long getItemId(int position) {
    return originalAdapter.getItemId(position);
  }

  @Override
  public boolean hasStableIds() {
    return originalAdapter.hasStableIds();
  }

  @Override
  public int getViewTypeCount() {
    return originalAdapter.getViewTypeCount();
  }

  @Override
  public int getItemViewType(int position) {
    return originalAdapter.getItemViewType(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return originalAdapter.getView(position, convertView, parent);
  }
}
