package com.jrummyapps.android.ui.fragments;

import android.app.Fragment;
import android.view.View;

import com.jrummyapps.android.theme.AppTheme;

/**
 * A fragment that finds views in its own view and knows the app's theme.
 */
public class BaseFragment extends Fragment {

  public AppTheme getAppTheme() {
    return AppTheme.get(getActivity());
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T findView(int id) {
    return (T) getView().findViewById(id);
  }
}
