/*
 * A grid of cross-promotion items built entirely in code. The constructor sizes the grid to fill
 * its parent, lays out auto-fitting 160dp columns and fills it from CrossPromoAdapter. Tapping an
 * item opens its market URL in whichever app handles it.
 */
package com.jrummyapps.bootanimations.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.bootanimations.adapters.CrossPromoAdapter;
import com.jrummyapps.bootanimations.models.CrossPromoItem;

public class CrossPromoGridView extends GridView implements AdapterView.OnItemClickListener {

  private final Context context;

  public CrossPromoGridView(Context context, View parent) {
    super(context);
    this.context = context;
    setSelector(android.R.color.transparent);
    setNumColumns(AUTO_FIT);
    setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
    applyLayoutParams(parent, this);

    Resources res = getResources();
    // 160dp is converted to pixels for the display density, e.g. 320 px at density 2.0; AUTO_FIT
    // then fits as many such columns as the width allows, with spare space spread evenly between
    // them.
    int columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        160, res.getDisplayMetrics());
    setColumnWidth(columnWidth);
    float top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, res.getDisplayMetrics());
    float bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, res.getDisplayMetrics());
    setVerticalSpacing((int) top);
    setPadding(0, (int) top, 0, (int) bottom);
    // With clipping off, items scroll through the 20dp top and bottom padding instead of being cut
    // at its edge.
    setClipToPadding(false);
    setOnItemClickListener(this);
    setBackgroundColor(ContextCompat.getColor(context, R.color.crosspromo_background));
    setAdapter(new CrossPromoAdapter(context));
  }

  /**
   * The LayoutParams class must match the parent's type for that parent to accept it; the parent
   * is only inspected, and unknown types get plain ViewGroup params.
   */
  public void applyLayoutParams(View parent, View view)
  {
    if ( parent instanceof FrameLayout )
    {
      view.setLayoutParams( new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
    }
    else if ( parent instanceof LinearLayout )
    {
      view.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
    }
    else if ( parent instanceof AbsListView)
    {
      view.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
    }
    else
    {
      view.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    CrossPromoItem item = (CrossPromoItem) getItemAtPosition(position);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(item.marketUrl));
    // Starting only when some activity resolves the intent avoids an ActivityNotFoundException on
    // devices without a store app.
    if (intent.resolveActivity(context.getPackageManager()) != null) {
      context.startActivity(intent);
    }
  }

}
