/*
 * An abstract activity that shows subclass fragments in a ViewPager, with a TabBarView as the
 * action bar's custom view. Subclasses supply fragments, title resource ids, tab colors, and
 * per-page background and indicator colors. The page count is the length of the title array. While
 * the pager scrolls, neighbouring pages' colors are blended into the strip, the tint controller
 * and possibly the navigation bar. Selecting a page recolors the tabs. The fields are set in
 * onCreate, so the page callbacks depend on it having run.
 */
package com.jrummyapps.android.tabs;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.jrummyapps.android.res.AppResources;
import com.jrummyapps.android.theme.AppTheme;
import com.jrummyapps.android.theme.activity.BaseActivity;
import com.jrummyapps.android.reflect.ReflectionHelper;
import com.jrummyapps.android.theme.tint.TintController;
import com.jrummyapps.android.theme.tint.ViewPagerUtils;
import com.jrummyapps.android.util.ColorUtils;
import com.jrummyapps.android.util.DisplayUtils;
import com.jrummyapps.android.widget.tabs.TabBarView;
import com.jrummyapps.android.widget.tabs.TabView;

/**
 * An activity containing a ViewPager and a tab bar indicator
 */
public abstract class TabbedActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * All three are null until onCreate assigns them.
     */
    private ViewPager pager;
    private TabBarView tabBar;
    private TintController tintController;

    @Override
    public void onPageScrolled(int firstPosition, float positionOffset, int positionOffsetPixels) {
        // firstPosition is the page on the left of the scroll, and positionOffset is how far the
        // scroll has moved toward the next page.
        applyScrollColors(firstPosition, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        updateTabColors(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Unused
    }

    /**
     * Called by TabPagerAdapter.getItem for each page position.
     */
    protected abstract Fragment createFragment(int individualPosition);

    protected int getLayoutId() {
        return AppResources.LayoutIds.viewpager;
    }

    @Override
    public int getStatusBarColor() {
        return getAppTheme().getStatusBarColor();
    }

    public ViewPager getPager() {
        return pager;
    }

    /**
     * Get a reference to each of the tabs
     */
    public TabView[] getTabs() {
        // getPageCount is read on each loop pass, and each read calls getTitleResIds again.
        TabView[] tabs = new TabView[getPageCount()];
        for (int i = 0; i < getPageCount(); i++) {
            tabs[i] = tabBar.getTabAt(i);
        }
        return tabs;
    }

    abstract protected int getBackgroundColor(int i);

    abstract protected int getIndicatorColor(int i);

    protected void updateTabColors(int position) {
        // Darkness is judged from the pager's current item, not from the position argument. A
        // background that is not darker than 0.75 gets grey tabs; otherwise tabs get their default
        // colors.
        final boolean currentColorIsDark = ColorUtils.isDarkerThan(getBackgroundColor(pager.getCurrentItem()), 0.75);
        final boolean lightContent = !currentColorIsDark;
        final TabView[] tabs = getTabs();
        for (TabView tab : tabs) {
            if (lightContent) {
                tab.setColor(0xFF616161);
            } else {
                tab.resetColors();
            }
            // Unselected tabs get alpha 204 out of 255. The selected tab then gets full alpha and
            // its indicator color.
            tab.setAlpha(204);
        }
        tabs[position].setColor(getIndicatorColor(position));
        tabs[position].setAlpha(255);
    }

    /**
     * Mix the background colors based on the offset
     */
    protected void applyScrollColors(int position, float positionOffset) {
        // Example: position 1 and offset 0.4 with three pages gives nextPosition 2, and 0.4 is the
        // blend ratio. On the last page, or at offset 0, nextPosition stays equal to position, so
        // both blend inputs are the same color.
        int nextPosition = position;
        if (position < getPageCount() - 1 && positionOffset != 0) {
            nextPosition = position + 1;
        }
        int currentColor = getBackgroundColor(position);
        int nextColor = getBackgroundColor(nextPosition);
        int currentIndicatorColor = getIndicatorColor(position);
        int nextIndicatorColor = getIndicatorColor(nextPosition);

        int newColor = ColorUtils.blendColors(positionOffset, currentColor, nextColor);
        int newIndicatorColor = ColorUtils.blendColors(positionOffset, currentIndicatorColor, nextIndicatorColor);
        // A darker shade of the blended color, using factor 0.85, becomes the primary dark color.
        int newColorDark = ColorUtils.darken(newColor, 0.85f);
        tabBar.setStripColor(newIndicatorColor);

        tintController.setPrimaryColor(newColor);
        tintController.setPrimaryDarkColor(newColorDark);

        AppTheme theme = getAppTheme();
        if (theme.tintNavigationBar()) {
            // On the first page, if the theme's primary color is not darker than the 0.75
            // threshold, the navigation bar is black instead of the blended color. This applies
            // only when the theme tints the navigation bar.
            if (position == 0 && !ColorUtils.isDarkerThan(theme.getPrimaryColor(), 0.75)) {
                tintController.setNavigationBarColor(Color.BLACK);
            } else {
                tintController.setNavigationBarColor(newColor);
            }
        }
    }

    protected void setupEdgeColors() {
        // Reaches the pager's left edge effect through reflection on field names. Any exception
        // leaves the default color. The first page's color is applied on API 23 and above, or when
        // it differs from the primary color.
        if (Build.VERSION.SDK_INT >= 23 || getAppTheme().getPrimaryColor() != getBackgroundColor(0)) {
            try {
                ViewPagerUtils.setEdgeEffectColor(ReflectionHelper.getFieldValue(
                        ReflectionHelper.getFieldValue(pager, "mLeftEdge"), "mEdgeEffect"), getBackgroundColor(0));
            } catch (Exception e) {
                // the edge effect could not be reached; keep its default color
            }
        }
        // The right edge is recolored only when the last page's color differs from the theme's
        // primary color.
        if (getAppTheme().getPrimaryColor() != getBackgroundColor(getPageCount() - 1)) {
            try {
                ViewPagerUtils.setEdgeEffectColor(ReflectionHelper.getFieldValue(
                        ReflectionHelper.getFieldValue(pager, "mRightEdge"), "mEdgeEffect"), getBackgroundColor(getPageCount() - 1));
            } catch (Exception e) {
                // the edge effect could not be reached; keep its default color
            }
        }
    }

    /**
     * getTabColors must have at least this many entries, because getTabColor indexes it by page
     * position.
     */
    public int getPageCount() {
        return getTitleResIds().length;
    }

    public int getTitleResId(int individualPosition) {
        return getTitleResIds()[individualPosition];
    }

    public int getTabColor(int individualPosition) {
        return getTabColors()[individualPosition];
    }

    abstract protected int[] getTitleResIds();

    abstract protected int[] getTabColors();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());
        tintController = new TintController(this);

        pager = (ViewPager) findViewById(AppResources.ViewIds.pager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getFragmentManager());

        // Inflated with no parent and then set as the action bar's custom view. setDisplayOptions
        // with only DISPLAY_SHOW_CUSTOM clears the other display options.
        View view = getLayoutInflater().inflate(AppResources.LayoutIds.tabbarview, null);
        tabBar = (TabBarView) view.findViewById(AppResources.ViewIds.tab_bar);

        ActionBar actionBar = getSupportActionBar();
        // show the custom view
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(view);

        pager.setPageMargin(DisplayUtils.dpToPx(3.0F));
        pager.setAdapter(pagerAdapter);
        // The limit equals the page count, so every page's fragment stays loaded once created.
        pager.setOffscreenPageLimit(getPageCount());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewPagerUtils.setEdgeGlowColor(pager, getAppTheme().getPrimaryColor());
        }

        tabBar.setStripHeight(DisplayUtils.dpToPx(4.0F));
        tabBar.setStripColor(getIndicatorColor(0));

        // Page events reach this activity through tabBar rather than being registered on the pager
        // directly.
        tabBar.setOnPageChangeListener(this);
        tabBar.setViewPager(pager);

        // Applies the starting colors before any scroll happens. The edge colors are set after the
        // adapter exists.
        updateTabColors(pager.getCurrentItem());
        setupEdgeColors();
    }

    /**
     * Supplies fragments, counts and titles from the activity. The tab bar's indicator colors come
     * from getTabColors, not from the activity's abstract getIndicatorColor.
     */
    protected class TabPagerAdapter extends FragmentPagerAdapter implements TabBarView.TabColorProvider {

        protected TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return createFragment(i);
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(getTitleResId(position));
        }

        @Override
        public int getIndicatorColor(int position) {
            return getTabColor(position);
        }
    }
}
