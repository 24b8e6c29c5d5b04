/*
 * Adapter for a fixed list of promoted apps, built once in the constructor from four parallel
 * arrays. Entry i combines iconIds[i], the resolved strings for titleIds[i] and descriptionIds[i],
 * and marketUrls[i]. getView inflates a row only when no recycled view is given, and caches the
 * row's views in a holder kept as the view's tag. Each call then refreshes the icon, title and
 * description for the position.
 */
package com.jrummyapps.bootanimations.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.bootanimations.models.CrossPromoItem;

import java.util.ArrayList;
import java.util.List;

public class CrossPromoAdapter extends BaseAdapter {

  /**
   * The four arrays are parallel: the constructor loops over iconIds.length, so the other arrays
   * must be at least that long.
   */
  static int[] iconIds = new int[]{
      R.drawable.font_fix,
      R.drawable.root_check,
      R.drawable.file_manager,
      R.drawable.root_browser,
      R.drawable.pdf_viewer,
      R.drawable.busy_box
  };

  static int[] titleIds = new int[]{
      R.string.ff_title,
      R.string.rc_title,
      R.string.fm_title,
      R.string.rb_title,
      R.string.pv_title,
      R.string.bb_title
  };

  static int[] descriptionIds = new int[]{
      R.string.ff_desc,
      R.string.rc_desc,
      R.string.fm_desc,
      R.string.rb_desc,
      R.string.pv_desc,
      R.string.bb_desc
  };

  static String[] marketUrls = new String[]{
      "market://details?id=" + "com.example.fontinstaller",
      "market://details?id=" + "com.example.rootchecker",
      "market://details?id=" + "com.example.filemanager",
      "market://details?id=" + "com.example.rootbrowser",
      "market://details?id=" + "com.example.pdfviewer",
      "market://details?id=" + "com.example.busyboxinstaller"
  };

  /**
   * Filled once in the constructor, which turns the string resources into text using the given
   * context.
   */
  private List<CrossPromoItem> items = new ArrayList<>();

  public CrossPromoAdapter(Context context) {
    for (int i = 0; i < iconIds.length; i++) {
      items.add(new CrossPromoItem(
          iconIds[i],
          context.getString(titleIds[i]),
          context.getString(descriptionIds[i]),
          marketUrls[i]
      ));
    }
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    CrossPromoViewHolder holder;

    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.item_crosspromo, parent, false);
      holder = new CrossPromoViewHolder();
      // bind stores the root view and tags it with the holder, so the following setTag stores the
      // same holder again.
      holder.bind(convertView);
      convertView.setTag(holder);

    } else {
      holder = (CrossPromoViewHolder) convertView.getTag();
    }

    final CrossPromoItem item = items.get(position);
    holder.icon.setImageResource(item.iconId);
    holder.title.setText(item.title);
    holder.description.setText(item.description);

    // Returns the holder's root, which bind set to this same row view.
    return holder.getRootView();

  }

  /**
   * Caches a row's child views so that rebinding skips the findViewById lookups.
   */
  private static class CrossPromoViewHolder {

    View rootView;
    ImageView icon;
    TextView title;
    TextView description;

    View getRootView() {
      return rootView;
    }

    void bind(View rootView) {
      this.rootView = rootView;
      rootView.setTag(this);
      icon = (ImageView) rootView.findViewById(R.id.icon);
      title = (TextView) rootView.findViewById(R.id.title);
      description = (TextView) rootView.findViewById(R.id.description);
    }
  }
}
