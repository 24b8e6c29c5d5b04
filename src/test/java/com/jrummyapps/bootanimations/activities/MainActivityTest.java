/*
 * Runs MainActivity against the local catalog server and checks what a user sees. This covers the
 * tab titles and cards, pull to refresh, the error state when the server is down, filtering,
 * search, favorites across a restart, the more-apps page and the premium dialog. start() opens the
 * activity and waits until a freshly loaded catalog fills the Popular tab. Tab contents are read
 * through tab, grid and cards. setUp and tearDown keep the server running and reset the shared
 * filter and the activity between tests, because the filter and the loaded catalog are static
 * state that outlives a test.
 */
package com.jrummyapps.bootanimations.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.bootanimations.dialogs.PremiumDialog;
import com.jrummyapps.bootanimations.fragments.BaseAnimationListFragment;
import com.jrummyapps.bootanimations.utils.AnimationFilter;
import com.jrummyapps.bootanimations.utils.AnimationListLoader;
import com.jrummyapps.bootanimations.utils.Favorites;
import com.jrummyapps.bootanimations.utils.PremiumManager;
import com.mopub.nativeads.MoPubAdAdapter;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CatalogServer;

/**
 * The start and the catalog, run as a user would: MainActivity against the catalog stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Pager positions, matching the titles checked in the first test: Popular 0, Best fit 1, Shuffle
   * 2, Favorites 3, Search 4, More apps 5.
   */
  private static final int POPULAR = 0, FAVORITES = 3, SEARCH = 4, MORE_APPS = 5;

  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /**
   * The filter is a singleton, so a filter set by an earlier test would otherwise still narrow the
   * lists.
   */
  @Before
  public void setUp() {
    CatalogServer.ensureStarted();
    AnimationFilter.getInstance().reset();
  }

  /**
   * Destroys the activity so its registrations do not outlive the test, and starts the server
   * again in case the test stopped it.
   */
  @After
  public void tearDown() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    CatalogServer.ensureStarted();
  }

  /**
   * The cached list is compared by reference with the one held before the launch. A list left in
   * the cache by an earlier test does not count; only a new load that shows all 5 Popular cards
   * does.
   */
  private void start() throws Exception {
    final ArrayList<?> before = AnimationListLoader.getCachedAnimations();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return AnimationListLoader.getCachedAnimations() != before && cards(POPULAR).size() == 5;
      }
    });
  }

  /**
   * Each round advances the main looper's clock by 20 ms and runs due tasks, then sleeps 20 ms of
   * real time for background threads. It fails with "timed out" after 20 seconds.
   */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }
  }

  /**
   * Looks the page fragment up by its "android:switcher:<pager id>:<position>" tag; the result is
   * null for a page the pager has not created.
   */
  private Fragment tab(int position) {
    ViewPager pager = activity.getPager();
    return activity.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
  }

  private GridView grid(int position) {
    return (GridView) tab(position).getView().findViewById(R.id.observable_grid_view);
  }

  /** The cards' texts of a tab, as its grid's adapter shows them. */
  private List<String> cards(int position) {
    GridView grid = grid(position);
    ListAdapter adapter = grid.getAdapter();
    List<String> texts = new ArrayList<>();
    // A hidden grid yields an empty list, so the loading and error states count as zero cards.
    for (int i = 0; adapter != null && grid.getVisibility() == View.VISIBLE && i < adapter.getCount(); i++) {
      // Passing a null convertView makes the adapter build a fresh view for every item, including
      // ones not on screen.
      texts.add(((TextView) adapter.getView(i, null, grid).findViewById(R.id.text)).getText().toString());
    }
    return texts;
  }

  @Test
  public void startShowsTabsCardsAndTheFloatingMenu() throws Exception {
    start();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < activity.getPageCount(); i++) {
      titles.add(String.valueOf(activity.getPager().getAdapter().getPageTitle(i)));
    }
    // Six tabs in a fixed order; the constants above rely on this order.
    assertEquals(Arrays.asList("Popular", "Best fit", "Shuffle", "Favorites", "Search", "More apps"), titles);
    // most downloaded first
    assertEquals(Arrays.asList("320 x 480", "720 x 1280", "480 x 800", "240 x 320", "1080 x 1920"), cards(POPULAR));
    // The Shuffle tab also shows all five animations, in an order the test does not check.
    assertEquals(5, cards(2).size());
    // Lets queued work run so the options menu is built before the filter item is looked up.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_filter).isVisible());

    activity.findViewById(R.id.action_backups).performClick();
    assertEquals(BackupsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // The reboot button shows a dialog fragment, whose commit only runs when the looper is idled.
    activity.findViewById(R.id.action_reboot).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(activity.getFragmentManager().findFragmentByTag("RebootDialog"));
  }

  @Test
  public void pullToRefreshReloads() throws Exception {
    start();
    ArrayList<?> first = AnimationListLoader.getCachedAnimations();
    BaseAnimationListFragment popular = (BaseAnimationListFragment) tab(POPULAR);
    final SwipeRefreshLayout swipe = (SwipeRefreshLayout) popular.getView().findViewById(R.id.swipe_refresh_layout);
    // Marking the layout as refreshing first means the wait below ends only once the refresh has
    // cleared it.
    swipe.setRefreshing(true);
    popular.onRefresh();
    // While reloading, the grid is hidden.
    assertEquals(View.GONE, grid(POPULAR).getVisibility());
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !swipe.isRefreshing() && cards(POPULAR).size() == 5;
      }
    });
    // A reload must replace the cached list with a new object.
    assertNotSame(first, AnimationListLoader.getCachedAnimations());
  }

  @Test
  public void withTheCatalogStoppedTheListShowsItsErrorState() throws Exception {
    // With the server stopped before launch, loading fails; the error toast marks the end of the
    // load.
    CatalogServer.stop();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    final String error = activity.getString(R.string.error_loading_data);
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return error.equals(ShadowToast.getTextOfLatestToast());
      }
    });
    View list = tab(POPULAR).getView();
    // The error state shows the animated view and hides the grid.
    assertEquals(View.VISIBLE, list.findViewById(R.id.animated_svg_view).getVisibility());
    assertEquals(View.GONE, list.findViewById(R.id.observable_grid_view).getVisibility());
  }

  @Test
  public void filterNarrowsTheListToACategoryAndAResolution() throws Exception {
    start();
    // The filter item opens a dialog fragment, which exists only after the looper is idled.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.action_filter));
    shadowOf(Looper.getMainLooper()).idle();
    android.app.DialogFragment filter = (android.app.DialogFragment)
        activity.getFragmentManager().findFragmentByTag("BootAnimationFilterDialog");
    android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) filter.getDialog();
    ViewGroup categories = (ViewGroup) dialog.findViewById(R.id.scroll_view_categories);
    for (int i = 0; i < categories.getChildCount(); i++) {
      CheckBox box = (CheckBox) categories.getChildAt(i);
      // Leaves only the "Nature" category checked.
      box.setChecked(box.getText().toString().equals("Nature"));
    }
    ViewGroup resolutions = (ViewGroup) dialog.findViewById(R.id.radio_group_resolution);
    for (int i = 0; i < resolutions.getChildCount(); i++) {
      RadioButton button = (RadioButton) resolutions.getChildAt(i);
      if (button.getText().toString().equals("720 x 1280")) {
        button.performClick();
      }
    }
    // Applying the filter narrows Popular to one animation: Nature at 720 x 1280.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return cards(POPULAR).size() == 1;
      }
    });
    assertEquals(Arrays.asList("720 x 1280"), cards(POPULAR));
  }

  @Test
  public void searchFindsByNameAndByTag() throws Exception {
    start();
    View search = tab(SEARCH).getView();
    EditText field = (EditText) search.findViewById(R.id.quick_return_edittext);
    TextView empty = (TextView) search.findViewById(R.id.empty_dataset_message);

    field.setText("Sunset");
    // Each search runs when the editor action is sent, not as the text changes.
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertEquals(Arrays.asList("480 x 800"), cards(SEARCH));

    field.setText("arcade"); // a tag of "Retro Pixels"
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertEquals(Arrays.asList("240 x 320"), cards(SEARCH));
    assertEquals(View.GONE, empty.getVisibility());

    field.setText("zebra");
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertEquals(0, cards(SEARCH).size());
    assertEquals(View.VISIBLE, empty.getVisibility());
    // The empty message quotes the query through the no_search_results_for format string.
    assertEquals(activity.getString(R.string.no_search_results_for, "zebra"), empty.getText().toString());

    search.findViewById(R.id.quick_return_edittext_clear).performClick();
    assertEquals("", field.getText().toString());
  }

  @Test
  public void aFavoriteFromTheCardMenuShowsInFavoritesAndSurvivesARestart() throws Exception {
    start();
    assertEquals(0, cards(FAVORITES).size());
    GridView popular = grid(POPULAR);
    // Uses a fresh view for item 0, the first card "320 x 480", to reach its menu button.
    popular.getAdapter().getView(0, null, popular).findViewById(R.id.imagebutton).performClick();
    ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
    menu.getOnMenuItemClickListener().onMenuItemClick(
        ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_add_favorite));
    // The favorite appears in the Favorites tab right away, without a reload.
    assertEquals(Arrays.asList("320 x 480"), cards(FAVORITES));

    // a restart: the saved favorites are read again by a new process
    final Context app = RuntimeEnvironment.getApplication();
    // The favorites preferences may be written after the click returns, so the restart waits until
    // the file has an entry.
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !app.getSharedPreferences("favorites", 0).getAll().isEmpty();
      }
    });
    controller.pause().stop().destroy();
    // Clears the Favorites singleton by reflection so the next start reads favorites from
    // preferences again, as a new process would.
    Field instance = Favorites.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // Emptying the cache makes start() wait for a full new catalog load.
    AnimationListLoader.setCachedAnimations(null);
    start();
    waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return cards(FAVORITES).size() == 1;
      }
    });
    assertEquals(Arrays.asList("320 x 480"), cards(FAVORITES));
  }

  @Test
  public void moreAppsListsItsAppsAndOpensTheMarket() throws Exception {
    start();
    ViewGroup content = (ViewGroup) tab(MORE_APPS).getView().findViewById(R.id.content_main);
    // The more-apps grid is the first child of the first child of content_main.
    GridView apps = (GridView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    assertEquals(6, apps.getAdapter().getCount());
    TextView title = (TextView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.title);
    assertEquals("Font Installer", title.getText().toString());

    // Gives the package manager an activity for the market URI of the first app, so a lookup of
    // that intent resolves.
    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.fontinstaller"));
    ResolveInfo store = new ResolveInfo();
    store.activityInfo = new android.content.pm.ActivityInfo();
    store.activityInfo.packageName = "com.example.store";
    store.activityInfo.name = "Store";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
    // Clicks item 0 without a view and with id 0; the next started activity must carry the same
    // market URI.
    apps.performItemClick(null, 0, 0);
    assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void unpaidUsersSeeTheAdAdapterAndUpgradingStaysUnpaid() throws Exception {
    start();
    // Unpaid users get the ad-wrapping adapter around the Popular grid.
    assertTrue(grid(POPULAR).getAdapter() instanceof MoPubAdAdapter);

    // Posting a Features event on the default bus opens the PremiumDialog once the looper runs.
    EventBus.getDefault().post(new PremiumManager.Features());
    shadowOf(Looper.getMainLooper()).idle();
    PremiumDialog premium = (PremiumDialog) activity.getFragmentManager().findFragmentByTag("PremiumDialog");
    ((android.support.v7.app.AlertDialog) premium.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Pressing the dialog's positive button does not make the user premium.
    assertFalse(PremiumManager.isPremium());
  }
}
