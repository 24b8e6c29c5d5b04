package com.jrummyapps.android.theme.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jrummyapps.android.files.documents.StorageAccess;
import com.jrummyapps.android.theme.AppTheme;

/**
 * An AppCompatActivity that applies the style {@link #getThemeResource()} returns before it is
 * created, colours the status bar and hands activity results on to {@link StorageAccess}.
 */
public class BaseActivity extends AppCompatActivity {

  public AppTheme getAppTheme() {
    return AppTheme.get(this);
  }

  /**
   * The style this activity is created with; subclasses return their own.
   */
  public int getThemeResource() {
    return getAppTheme().getActivityTheme();
  }

  public int getStatusBarColor() {
    return getAppTheme().getStatusBarColor();
  }

  @SuppressWarnings("unchecked")
  public <T extends View> T findView(int id) {
    return (T) findViewById(id);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(getThemeResource());
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(getStatusBarColor());
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    StorageAccess.getInstance().onActivityResult(requestCode, resultCode, data);
  }
}
