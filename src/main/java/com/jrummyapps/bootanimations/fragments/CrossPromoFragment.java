/*
 * Inflates a layout and puts a CrossPromoHeaderView, built from the activity and the inflated
 * root, into its content frame.
 */
package com.jrummyapps.bootanimations.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.ui.fragments.BaseFragment;
import com.jrummyapps.bootanimations.widget.CrossPromoHeaderView;

public class CrossPromoFragment extends BaseFragment {

  public static CrossPromoFragment newInstance() {
    return new CrossPromoFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_crosspromo, container, false);
    // Added as child 0 of the content frame, so the header is drawn beneath any views the layout
    // already places in that frame.
    CrossPromoHeaderView header = new CrossPromoHeaderView(getActivity(), view);
    ((FrameLayout)view.findViewById(R.id.content_main)).addView(header, 0);
    return view;
  }
}
