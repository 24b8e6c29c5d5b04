/*
 * Checks AnimationSorter's two list orders and its duplicate removal by building small
 * BootAnimation lists, running the sorter on them in place and comparing the resulting names. Mode
 * 0 expects downloads high to low, then animation id low to high, then name. Mode 1 expects sizes
 * ranked against the Robolectric screen.
 */
package com.jrummyapps.bootanimations.utils;

import static org.junit.Assert.assertEquals;

import com.jrummyapps.android.util.DisplayUtils;
import com.jrummyapps.bootanimations.models.BootAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The orders and the duplicate rule the list tabs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationSorterTest {

  /**
   * Sets only the fields these tests vary; every other field keeps BootAnimation's default.
   */
  private static BootAnimation animation(String name, long id, Integer animId, long downloads, int width, int height) {
    BootAnimation a = new BootAnimation();
    a.name = name;
    a.id = id;
    a.animationId = animId;
    a.downloadCount = downloads;
    a.width = width;
    a.height = height;
    return a;
  }

  private static List<String> names(List<BootAnimation> list) {
    List<String> names = new ArrayList<>();
    for (BootAnimation a : list) {
      names.add(a.name);
    }
    return names;
  }

  @Test
  public void popularSortsByDownloadsThenAnimationIdThenName() {
    // d leads on 99 downloads. Of the three with 10, c comes next on its lower id 3, and A and b,
    // both id 7, fall back to name, with A first.
    ArrayList<BootAnimation> list = new ArrayList<>(Arrays.asList(
        animation("b", 1, 7, 10, 1, 1), animation("A", 2, 7, 10, 1, 1),
        animation("c", 3, 3, 10, 1, 1), animation("d", 4, 9, 99, 1, 1)));
    AnimationSorter.sortAnimations(list, 0);
    assertEquals(Arrays.asList("d", "c", "A", "b"), names(list));

    list.add(animation("no id", 5, null, 10, 1, 1)); // sorts as id -1
    AnimationSorter.sortAnimations(list, 0);
    // Because -1 is below 3, the animation without an id lands right after d and ahead of c.
    assertEquals(Arrays.asList("d", "no id", "c", "A", "b"), names(list));
  }

  @Test
  public void bestFitPutsTheScreenSizeFirstThenItsWidthThenItsHeightThenLargest() {
    // The expected order is built from whatever screen size Robolectric reports, so it needs no
    // fixed resolution.
    int w = DisplayUtils.getScreenWidth(), h = DisplayUtils.getScreenHeight();
    // Download counts fall from small (50) to exact (10), the reverse of the expected order, so
    // downloads cannot be what puts exact first.
    ArrayList<BootAnimation> list = new ArrayList<>(Arrays.asList(
        animation("small", 1, 1, 50, 10, 10), animation("big", 2, 2, 40, 5000, 5000),
        animation("height", 3, 3, 30, w + 1, h), animation("width", 4, 4, 20, w, h + 1),
        animation("exact", 5, 5, 10, w, h)));
    AnimationSorter.sortAnimations(list, 1);
    assertEquals(Arrays.asList("exact", "width", "height", "big", "small"), names(list));
  }

  @Test
  public void removeDuplicatesKeepsTheFirstOfEachAnimationIdAndThoseWithout() {
    // Both null ids survive, so entries without an id never count as duplicates of each other.
    // again goes because first already holds id 7.
    ArrayList<BootAnimation> list = new ArrayList<>(Arrays.asList(
        animation("first", 1, 7, 0, 1, 1), animation("none", 2, null, 0, 1, 1),
        animation("again", 3, 7, 0, 1, 1), animation("none too", 4, null, 0, 1, 1),
        animation("other", 5, 8, 0, 1, 1)));
    AnimationSorter.removeDuplicates(list);
    assertEquals(Arrays.asList("first", "none", "none too", "other"), names(list));
  }
}
