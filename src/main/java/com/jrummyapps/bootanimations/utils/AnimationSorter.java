package com.jrummyapps.bootanimations.utils;

import com.jrummyapps.android.util.DisplayUtils;
import com.jrummyapps.bootanimations.models.BootAnimation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class AnimationSorter {

  /**
   * Captured once, when the class loads.
   */
  private static final int screenWidth = DisplayUtils.getScreenWidth();
  private static final int screenHeight = DisplayUtils.getScreenHeight();

  /**
   * Sorts by most downloads first, then lower animationId, then name ignoring case.
   */
  private static final Comparator<BootAnimation> popularityComparator = new Comparator<BootAnimation>() {
    @Override
    public int compare(BootAnimation lhs, BootAnimation rhs) {
      if (lhs.downloadCount > rhs.downloadCount) {
        return -1;
      }
      if (lhs.downloadCount < rhs.downloadCount) {
        return 1;
      }
      // A null animationId counts as -1, the id of an animation the server does not know.
      int lhsId = lhs.animationId == null ? -1 : lhs.animationId;
      int rhsId = rhs.animationId == null ? -1 : rhs.animationId;
      if (lhsId < rhsId) {
        return -1;
      }
      if (lhsId > rhsId) {
        return 1;
      }
      return lhs.name.compareToIgnoreCase(rhs.name);
    }
  };

  /**
   * Keeps the first occurrence of each animationId and removes later ones in place. Entries with a
   * null animationId or id -1 are always kept.
   */
  public static void removeDuplicates(ArrayList<BootAnimation> allAnimations) {
    Set<Integer> encountered = new HashSet<Integer>();
    for (final Iterator<BootAnimation> iter = allAnimations.iterator(); iter.hasNext(); ) {
      final BootAnimation animation = iter.next();
      if (animation.animationId == null || animation.id == -1) {
        continue;
      }
      if (!encountered.contains(animation.animationId)) {
        encountered.add(animation.animationId);
      } else {
        iter.remove();
      }
    }
  }

  /**
   * Option 1 orders by fit to this screen, option 2 shuffles, and any other value sorts by
   * popularity.
   */
  public static void sortAnimations(ArrayList<BootAnimation> allAnimations, int sortOption) {
    switch (sortOption) {
      case 1:
        // pull out different animations by their size (width * height)
        Set<Integer> sizes = new TreeSet<Integer>(Collections.reverseOrder());
        for (BootAnimation animation : allAnimations) {
          sizes.add(animation.width * animation.height);
        }

        // sort a copy of the list with the comparator for our algorithm below
        ArrayList<BootAnimation> sortedAnimations = new ArrayList<BootAnimation>(allAnimations);
        Collections.sort(sortedAnimations, popularityComparator);
        // The list is rebuilt from sortedAnimations. Each pass below adds only animations not yet
        // present, so every entry appears once.
        allAnimations.clear();
        // find and add the best matched animations
        for (BootAnimation animation : sortedAnimations) {
          if (animation.width == screenWidth && animation.height == screenHeight) {
            allAnimations.add(animation);
          }
        }
        // then add any animation with a width matching the device screen width
        for (BootAnimation animation : sortedAnimations) {
          if (animation.width == screenWidth) {
            if (!allAnimations.contains(animation)) {
              allAnimations.add(animation);
            }
          }
        }
        // then add any animation with a height matching the device screen height
        for (BootAnimation animation : sortedAnimations) {
          if (animation.height == screenHeight) {
            if (!allAnimations.contains(animation)) {
              allAnimations.add(animation);
            }
          }
        }
        // add the rest by size, largest first
        for (int size : sizes) {
          for (BootAnimation animation : sortedAnimations) {
            if (animation.width * animation.height == size) {
              if (!allAnimations.contains(animation)) {
                allAnimations.add(animation);
              }
            }
          }
        }
        break;
      case 2:
        Collections.shuffle(allAnimations);
        break;
      default:
        Collections.sort(allAnimations, popularityComparator);
    }
  }

}
