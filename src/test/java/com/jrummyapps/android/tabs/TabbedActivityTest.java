package com.jrummyapps.android.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Looper;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.theme.AppTheme;
import com.jrummyapps.android.util.ColorUtils;
import com.jrummyapps.android.widget.tabs.TabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tab colour rule every tabbed screen rests on, and the dark/light rule the theme is chosen by.
 */
@RunWith(RobolectricTestRunner.class)
public class TabbedActivityTest {

  /** Two pages: a white one and a black one, with red and blue indicators. */
  public static class TwoPages extends TabbedActivity {

    @Override
    protected Fragment createFragment(int position) {
      return new Fragment();
    }

    @Override
    protected int getBackgroundColor(int i) {
      return i == 0 ? Color.WHITE : Color.BLACK;
    }

    @Override
    protected int getIndicatorColor(int i) {
      return i == 0 ? Color.RED : Color.BLUE;
    }

    @Override
    protected int[] getTitleResIds() {
      return new int[]{R.string.app_name, R.string.file_copy_suffix};
    }

    @Override
    protected int[] getTabColors() {
      return new int[]{Color.RED, Color.BLUE};
    }
  }

  @Test
  public void tabsTurnGreyOnLightPageAndKeepTheirColourOnDarkPage() {
    TwoPages activity = Robolectric.buildActivity(TwoPages.class).setup().get();
    TabView[] tabs = activity.getTabs();
    assertEquals(2, tabs.length);
    assertEquals("copy", tabs[1].getTabTitle().getText().toString());
    // page 0 is white: the other tab is grey, the selected one takes its indicator colour
    assertEquals(0xFF616161, tabs[1].getTabTitle().getCurrentTextColor());
    assertEquals(Color.RED, tabs[0].getTabTitle().getCurrentTextColor());
    assertEquals(0.8f, tabs[1].getTabTitle().getAlpha(), 0.01f);

    activity.getPager().setCurrentItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    // page 1 is black: the other tab goes back to white
    assertEquals(Color.WHITE, tabs[0].getTabTitle().getCurrentTextColor());
    assertEquals(Color.BLUE, tabs[1].getTabTitle().getCurrentTextColor());
    assertSame(tabs[1], activity.getTabs()[1]);
    assertNotNull(activity.getSupportActionBar().getCustomView());
  }

  @Test
  public void darknessFollowsLuminance() {
    assertTrue(ColorUtils.isDarkerThan(Color.BLACK, 0.5));
    assertTrue(ColorUtils.isDarkerThan(0xFF212121, 0.5));
    assertFalse(ColorUtils.isDarkerThan(Color.WHITE, 0.75));
    assertFalse(ColorUtils.isDarkerThan(Color.YELLOW, 0.75));
    // the app's background colour is dark, so the dark styles are used
    AppTheme theme = AppTheme.get();
    assertEquals(AppTheme.BaseTheme.DARK, theme.getBaseTheme());
    assertEquals(R.style.Radiant_Dark, theme.getActivityTheme());
  }
}
