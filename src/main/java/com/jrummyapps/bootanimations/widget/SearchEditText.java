/*
 * An EditText that drops its focus when the back key arrives before the input method handles it.
 */
package com.jrummyapps.bootanimations.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class SearchEditText extends EditText {

  public SearchEditText(Context context) {
    super(context);
  }

  public SearchEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Focus is cleared first, and the key is still passed to super, so normal back handling
    // continues.
    if (keyCode == KeyEvent.KEYCODE_BACK) this.clearFocus();
    return super.onKeyPreIme(keyCode, event);
  }
}
