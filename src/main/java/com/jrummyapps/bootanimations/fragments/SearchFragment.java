/*
 * Searches the cached animation list by name and tag and shows the matches in a grid under a
 * search bar that slides away as the grid scrolls. A search runs when the keyboard's search action
 * fires or when a saved query is restored: it scans the cache from AnimationListLoader, sorts the
 * matches and hands them to the adapter. Focus changes animate the search icon, text changes fade
 * the clear button in or out, and a scroll listener moves the bar by each scroll distance, clamped
 * to the bar's height. The last query is kept in a field and saved with the instance state.
 */
package com.jrummyapps.bootanimations.fragments;

import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.animations.ViewAnimation;
import com.jrummyapps.android.graphics.drawable.SearchIconDrawable;
import com.jrummyapps.android.ui.fragments.BaseFragment;
import com.jrummyapps.android.util.KeyboardUtils;
import com.jrummyapps.android.widget.observablescrollview.ObservableGridView;
import com.jrummyapps.android.widget.observablescrollview.ObservableScrollViewCallbacks;
import com.jrummyapps.android.widget.observablescrollview.ScrollState;
import com.jrummyapps.bootanimations.adapters.BootAnimationAdapter;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.utils.AnimationListLoader;
import com.jrummyapps.bootanimations.utils.AnimationSorter;

import java.util.ArrayList;
import java.util.Locale;

public class SearchFragment extends BaseFragment implements View.OnClickListener {

  /**
   * Decelerate is used when focus arrives, so the icon animation starts fast and slows; accelerate
   * is used when focus leaves.
   */
  private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator(3f);
  private static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator(2f);

  private final BootAnimationAdapter adapter = new BootAnimationAdapter();
  /**
   * Pixel height of the search bar; it sets both how far the bar can slide and the span of the
   * elevation ramp.
   */
  int searchBarHeight;
  private ObservableGridView gridView;
  View quickReturnLayout;
  private ImageButton searchButton;
  private EditText searchEditText;
  private TextView emptyMessage;
  ImageButton clearButton;
  /**
   * Null until the first search.
   */
  private String query;

  /**
   * The arguments bundle is empty; nothing is read from it.
   */
  public static SearchFragment newInstance() {
    SearchFragment f = new SearchFragment();
    Bundle args = new Bundle();
    f.setArguments(args);
    return f;
  }

  @Override
  public void onClick(View view) {
    // The search button toggles: with focus it drops focus and hides the keyboard, without focus
    // it takes focus and opens the keyboard.
    if (view == searchButton) {
      if (searchEditText.hasFocus()) {
        searchEditText.clearFocus();
        KeyboardUtils.hideKeyboard(searchEditText);
      } else {
        searchEditText.requestFocus();
        searchEditText.setCursorVisible(true);
        KeyboardUtils.showKeyboard(searchEditText);
      }
    } else if (view == clearButton) {
      // Emptying the text makes SearchTextWatcher fade the clear button out.
      searchEditText.setText("");
      searchEditText.requestFocus();
      KeyboardUtils.showKeyboard(searchEditText);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.bootani__fragment_search, container, false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the query as last passed to search, for restoreState to run again.
    outState.putString("com.jrummyapps.bootanimations.STATE_QUERY", query);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    gridView = findView(R.id.observable_grid_view);
    searchButton = findView(R.id.search_image_button);
    searchEditText = findView(R.id.quick_return_edittext);
    emptyMessage = findView(R.id.empty_dataset_message);
    quickReturnLayout = findView(R.id.quick_return_layout);
    clearButton = findView(R.id.quick_return_edittext_clear);
    // Taken as whole pixels so it can be compared with scroll offsets.
    searchBarHeight = getResources().getDimensionPixelSize(R.dimen.boot_animation_search_layout_height);

    final CardView cardView = findView(R.id.cardview);
    cardView.setCardBackgroundColor(getAppTheme().getCardBackgroundColor());

    clearButton.setColorFilter(getAppTheme().getIconColor(), PorterDuff.Mode.SRC_IN);
    quickReturnLayout.setBackgroundColor(getAppTheme().getBackgroundColor());

    final SearchIconDrawable searchIcon = new SearchIconDrawable(getActivity());
    searchIcon.setColorFilter(getAppTheme().getIconColor(), PorterDuff.Mode.SRC_IN);

    searchButton.setImageDrawable(searchIcon);
    searchButton.setOnClickListener(this);
    clearButton.setOnClickListener(this);
    searchEditText.addTextChangedListener(new SearchTextWatcher());
    searchEditText.setOnFocusChangeListener(new SearchFocusListener());
    searchEditText.setOnEditorActionListener(new SearchEditorActionListener());

    gridView.addScrollViewCallbacks(new QuickReturnScrollListener());

    gridView.setAdapter(adapter);

    // Runs last because search needs the adapter, grid and empty message set above.
    restoreState(savedInstanceState);
  }

  public void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState == null) return;
    // This local query shadows the field; search stores it back into the field.
    String query = savedInstanceState.getString("com.jrummyapps.bootanimations.STATE_QUERY");
    if (!TextUtils.isEmpty(query)) {
      search(query);
    }
  }

  public void search(String query) {
    Log.d("SearchFragment", "search() called with: query = [" + query + "]");
    // Stored before any early return, so a query made before the list has loaded is still saved
    // with the state.
    this.query = query;

    // Null until AnimationListLoader has a cached list; until then nothing is searched or cleared.
    ArrayList<BootAnimation> animations = AnimationListLoader.getCachedAnimations();

    if (animations == null) {
      Log.d("SearchFragment", "The animations haven't loaded yet.");
      return;
    }

    if (TextUtils.isEmpty(query)) {
      // An empty query clears the adapter's own list in place and hides the empty message, so the
      // grid shows nothing.
      adapter.getAnimations().clear();
      adapter.notifyDataSetChanged();
      emptyMessage.setVisibility(View.GONE);
      return;
    }

    ArrayList<BootAnimation> results = new ArrayList<>();

    for (BootAnimation animation : animations) {
      // A plain substring test against names and tags lowercased in English; the query itself is
      // not lowercased here, so an uppercase letter in it matches nothing. For the query "boot", a
      // name "Boot Logo" matches; otherwise the first tag that contains it adds the animation.
      if (animation.name.toLowerCase(Locale.ENGLISH).contains(query)) {
        results.add(animation);
      } else {
        for (String tag : animation.tags) {
          if (tag.toLowerCase(Locale.ENGLISH).contains(query)) {
            results.add(animation);
            // Stops at the first matching tag so an animation is added at most once.
            break;
          }
        }
      }
    }

    // Results are always sorted with order 1.
    AnimationSorter.sortAnimations(results, 1);

    // Scheduled before the data change so the grid animates the new items in.
    gridView.scheduleLayoutAnimation();
    adapter.setAnimations(results);
    adapter.notifyDataSetChanged();

    if (results.isEmpty()) {
      // The message includes the query and shows only when nothing matched.
      emptyMessage.setText(getString(R.string.no_search_results_for, query));
      emptyMessage.setVisibility(View.VISIBLE);
    } else {
      emptyMessage.setVisibility(View.GONE);
    }
  }

  final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      boolean handled = false;
      // Only the keyboard's search action runs a search; typing alone does not.
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        searchEditText.setCursorVisible(false);
        KeyboardUtils.hideKeyboard(searchEditText);
        searchEditText.clearFocus();
        // Lowercased here because search compares against lowercased names and tags.
        String query = searchEditText.getText().toString().toLowerCase(Locale.ENGLISH);
        search(query);
        handled = true;
      }
      return handled;
    }
  }

  final class SearchFocusListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
      // ObjectAnimator sets the drawable's progress property by reflection, to 1 on focus and back
      // to 0 on loss, over 255 ms. The cast needs the button to still hold the SearchIconDrawable
      // set in onViewCreated.
      ObjectAnimator anim = ObjectAnimator.ofFloat((SearchIconDrawable)searchButton.getDrawable(),
          "progress",
          hasFocus ? 1f : 0f);
      anim.setDuration(255);
      anim.setInterpolator(hasFocus ? DECELERATE_INTERPOLATOR : ACCELERATE_INTERPOLATOR);
      anim.start();
      searchEditText.setCursorVisible(hasFocus);
    }
  }

  final class SearchTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
      // Empty text fades the clear button out; other text fades it in only when it is not already
      // visible, so typing does not restart the fade on each key.
      if (editable.length() == 0) {
        ViewAnimation.FADE_OUT.builder().duration(500).hideOnFinish().playOn(clearButton);
      } else if (clearButton.getVisibility() != View.VISIBLE) {
        ViewAnimation.FADE_IN.builder().duration(500).showOnStart().playOn(clearButton);
      }
    }
  }

  /**
   * Keeps the search bar's translationY between -searchBarHeight and 0, moving it by each scroll
   * delta so it slides up as the offset grows and back down as it shrinks.
   */
  final class QuickReturnScrollListener implements ObservableScrollViewCallbacks {

    /**
     * Scroll offset from the previous callback; starts at 0.
     */
    private int lastScrollY;

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
      float quickReturnTranslationY = quickReturnLayout.getTranslationY();
      float quickReturnHeight = searchBarHeight;
      // With a height of 100, translation -30, last offset 200 and new offset 250, rawDy is -80
      // and the bar sits at -80; a further scroll to 300 gives -130, clamped to -100; scrolling
      // back to 260 gives -60.
      float rawDy = quickReturnTranslationY + lastScrollY - scrollY;
      float y;

      if (rawDy > 0) {
        y = 0;
      } else if (rawDy < -quickReturnHeight) {
        y = -quickReturnHeight;
      } else {
        y = rawDy;
      }

      quickReturnLayout.setTranslationY(y);

      // Elevation rises from 0 to 12 over the first searchBarHeight pixels. With a height of 100,
      // scrollY 50 gives 6. A jump past the bar from below it still sets the full 12.
      // setElevation exists only on Lollipop and later.
      if ((scrollY <= searchBarHeight || lastScrollY < searchBarHeight)
          && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        final float elevation = 12f * ((float) Math.min(scrollY, searchBarHeight) / searchBarHeight);
        quickReturnLayout.setElevation(elevation);
      }
      // Stored only after the elevation check, which reads the previous offset.
      lastScrollY = scrollY;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }
  }
}
