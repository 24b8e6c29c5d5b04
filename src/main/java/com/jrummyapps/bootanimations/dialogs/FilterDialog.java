/*
 * Builds a filter dialog whose category checkboxes and resolution radio buttons come from the
 * cached boot animation list. Rows are pre-set from the shared AnimationFilter singleton. Pressing
 * OK writes the checked categories and chosen size back into that singleton and posts a
 * FilterChangedEvent on the default EventBus. The two getSelected readers walk the live dialog's
 * views, so they only work while the dialog exists. The rows they read are the ones onCreateDialog
 * adds.
 */
package com.jrummyapps.bootanimations.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.theme.AppTheme;
import com.jrummyapps.android.util.ArrayUtils;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.utils.AnimationFilter;
import com.jrummyapps.bootanimations.utils.AnimationListLoader;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class FilterDialog extends DialogFragment {

  /**
   * Counter for the pre-API-17 id fallback, shared by every instance; it starts at 1 so 0 is never
   * handed out.
   */
  private static final AtomicInteger nextViewId = new AtomicInteger(1);

  public static FilterDialog newInstance() {
    FilterDialog dialog = new FilterDialog();
    dialog.setArguments(new Bundle());
    return dialog;
  }

  /**
   * Reads the checked boxes of the shown dialog. The TreeSet sorts the names alphabetically and
   * drops duplicates. With nothing checked the result is an empty array, not null.
   */
  private String[] getSelectedCategories() {
    LinearLayout scrollViewCategories = (LinearLayout) getDialog().findViewById(R.id.scroll_view_categories);
    Set<String> categories = new TreeSet<>();
    for (int i = 0; i < scrollViewCategories.getChildCount(); i++) {
      View next = scrollViewCategories.getChildAt(i);
      if (next instanceof CheckBox) {
        CheckBox box = (CheckBox) next;
        if (box.isChecked()) {
          categories.add(box.getText().toString());
        }
      }
    }
    return categories.toArray(new String[categories.size()]);
  }

  /**
   * Returns the first checked radio button's text, such as "1080 x 1920", in the same form
   * onCreateDialog wrote it. Returns null when the checked button is the "all" row or nothing is
   * checked.
   */
  private String getSelectedResolution() {
    RadioGroup radioGroupResolution = (RadioGroup) getDialog().findViewById(R.id.radio_group_resolution);
    for (int i = 0; i < radioGroupResolution.getChildCount(); i++) {
      View next = radioGroupResolution.getChildAt(i);
      if (next instanceof RadioButton) {
        RadioButton button = (RadioButton) next;
        if (button.isChecked() && !button.getText().toString().equals(getString(R.string.all))) {
          return button.getText().toString();
        }
      }
    }
    return null;
  }

  /**
   * On API 17 and up the platform hands out ids. Below that, ids run from 1 up to 0x00FFFFFF. For
   * example, with the counter at 5 the call returns 5 and stores 6.
   */
  private int generateId() {
    if (Build.VERSION.SDK_INT >= 17) {
      return View.generateViewId();
    } else {
      // Fallback for older API levels: hand out ids from a local counter.
      while (true) {
        final int result = nextViewId.get();
        int newValue = result + 1;
        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
        // compareAndSet fails if another thread moved the counter after the get, and the loop then
        // retries with the new value.
        if (nextViewId.compareAndSet(result, newValue)) {
          return result;
        }
      }
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final View view = LayoutInflater.from(getActivity()).inflate(R.layout.bootani__dialog_filter, null, false);
    // Categories and sizes both come from this list; there is one row per distinct value.
    ArrayList<BootAnimation> bootAnimations = AnimationListLoader.getCachedAnimations();
    final AnimationFilter animationFilter = AnimationFilter.getInstance();

    Set<String> categories = new TreeSet<>();
    // Orders sizes by pixel area, largest first, then by width, widest first. Only the same size
    // is kept once. For example, 1920x1080 and 1080x1920 (both 2073600) show as two rows.
    Set<Integer[]> resolutions = new TreeSet<>(new Comparator<Integer[]>() {
      @Override
      public int compare(Integer[] o1, Integer[] o2) {
        int area1 = o1[0] * o1[1];
        int area2 = o2[0] * o2[1];
        return area1 > area2 ? -1 : area1 < area2 ? 1 : o1[0] > o2[0] ? -1 : o1[0] < o2[0] ? 1 : 0;
      }
    });
    for (BootAnimation bootAnimation : bootAnimations) {
      categories.add(bootAnimation.category);
      resolutions.add(new Integer[]{bootAnimation.width, bootAnimation.height});
    }

    final LinearLayout categoryLayout = (LinearLayout) view.findViewById(R.id.scroll_view_categories);
    final RadioGroup resolutionGroup = (RadioGroup) view.findViewById(R.id.radio_group_resolution);

    // One fixed row height from the dimension resource is used for every checkbox and radio row.
    int layoutHeight = (int) getResources().getDimension(R.dimen.mtrl_single_list_item_height);

    // A width or height of 0 in the filter means no size is chosen; the radio rows below test for
    // that.
    int width = animationFilter.getWidth();
    int height = animationFilter.getHeight();

    ((ScrollView)categoryLayout.getParent()).setVerticalScrollBarEnabled(false);
    ((ScrollView)resolutionGroup.getParent()).setVerticalScrollBarEnabled(false);

    // Clears whatever the inflated layout held, so the containers hold only the rows built here.
    categoryLayout.removeAllViews();
    resolutionGroup.removeAllViews();

    for (String category : categories) {
      CheckBox box = new CheckBox(getActivity());
      box.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight));
      box.setText(category);
      box.setId(generateId());
      // With no category filter set, every category is checked.
      box.setChecked(animationFilter.categories == null
          || ArrayUtils.contains(animationFilter.categories, category));
      categoryLayout.addView(box);
    }

    RadioButton allButton = new RadioButton(getActivity());
    allButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight));
    allButton.setText(R.string.all);
    // "All" is checked exactly when no full size is stored.
    allButton.setChecked(width == 0 || height == 0);
    allButton.setId(generateId());
    resolutionGroup.addView(allButton);

    for (Integer[] resolution : resolutions) {
      RadioButton button = new RadioButton(getActivity());
      button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight));
      button.setText(String.format(Locale.ENGLISH, "%d x %d", resolution[0], resolution[1]));
      if (width == 0 || height == 0) {
        button.setChecked(false);
      } else {
        // Only an exact width and height match is checked. For example, a filter of 1080x1920
        // checks "1080 x 1920" but not "1920 x 1080".
        button.setChecked(resolution[0] == width && resolution[1] == height);
      }
      button.setId(generateId());
      resolutionGroup.addView(button);
    }

    // The scrollbars were turned off before the rows were added. This runnable turns both back on
    // 50 ms later, once posted to the category layout's queue.
    categoryLayout.postDelayed(new Runnable() {
      @Override
      public void run() {
        ((ScrollView) categoryLayout.getParent()).setVerticalScrollBarEnabled(true);
        ((ScrollView) resolutionGroup.getParent()).setVerticalScrollBarEnabled(true);
      }
    }, 50);

    return new AlertDialog.Builder(getActivity())
        .setView(view)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            AnimationFilter filter = AnimationFilter.getInstance();
            // A category array replaces the old one even when empty, while size may become null
            // from the "all" row.
            filter.categories = getSelectedCategories();
            filter.size = getSelectedResolution();
            EventBus.getDefault().post(new FilterChangedEvent());
          }
        })
        .create();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The buttons are looked up after super.onStart(), which shows the dialog. Cancel gets the
    // theme's primary text color and OK gets its accent color.
    AppTheme appTheme = AppTheme.get(getActivity());
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(appTheme.getPrimaryTextColor());
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(appTheme.getAccentColor());
  }

  /**
   * Empty marker event; subscribers learn only that AnimationFilter changed and must read the
   * singleton themselves.
   */
  public static final class FilterChangedEvent {

  }

}
