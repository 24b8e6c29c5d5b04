package com.jrummyapps.android.widget.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A row of {@link TabView}s, one for each page of a ViewPager, with a strip under the current tab
 * that follows the pager's scroll. Taps on a tab select its page. Each title stays whole on one
 * line: tabs share out the width when they all fit, and the row scrolls sideways when they do not.
 */
public class TabBarView extends HorizontalScrollView {

  /**
   * Gives the indicator colour of each page.
   */
  public interface TabColorProvider {

    int getIndicatorColor(int position);
  }

  private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final PageListener pageListener = new PageListener();
  private final LinearLayout tabs;
  private ViewPager.OnPageChangeListener delegatePageListener;
  private ViewPager pager;
  private int stripHeight;
  private int position;
  private float offset;

  public TabBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    tabs = new LinearLayout(context);
    addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    setFillViewport(true);
    setHorizontalScrollBarEnabled(false);
    // the whole action bar, also when it is added as a custom view with no layout params
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    setWillNotDraw(false);
    stripPaint.setColor(0xFFFFFFFF);
    stripHeight = (int) (getResources().getDisplayMetrics().density * 2);
  }

  public void setStripColor(int color) {
    stripPaint.setColor(color);
    invalidate();
  }

  public void setStripHeight(int height) {
    stripHeight = height;
    invalidate();
  }

  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    delegatePageListener = listener;
  }

  public TabView getTabAt(int index) {
    return (TabView) tabs.getChildAt(index);
  }

  public void setViewPager(ViewPager viewPager) {
    pager = viewPager;
    pager.removeOnPageChangeListener(pageListener);
    pager.addOnPageChangeListener(pageListener);
    tabs.removeAllViews();
    PagerAdapter adapter = pager.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      final int page = i;
      TabView tab = new TabView(getContext());
      tab.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
      tab.setTitleAndIcon(adapter.getPageTitle(i), 0);
      tab.setIcon(null);
      tab.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          pager.setCurrentItem(page);
        }
      });
      tabs.addView(tab);
    }
    position = pager.getCurrentItem();
    offset = 0;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    View tab = tabs.getChildAt(position);
    if (tab == null) {
      return;
    }
    float left = tab.getLeft();
    float right = tab.getRight();
    View next = tabs.getChildAt(position + 1);
    if (offset > 0f && next != null) {
      left += (next.getLeft() - left) * offset;
      right += (next.getRight() - right) * offset;
    }
    canvas.drawRect(left, getHeight() - stripHeight, right, getHeight(), stripPaint);
  }

  final class PageListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
      position = pos;
      offset = positionOffset;
      invalidate();
      if (delegatePageListener != null) {
        delegatePageListener.onPageScrolled(pos, positionOffset, positionOffsetPixels);
      }
    }

    @Override
    public void onPageSelected(int pos) {
      View tab = tabs.getChildAt(pos);
      // brings the selected tab into view when the row is wider than the bar
      smoothScrollTo(tab.getLeft() + tab.getWidth() / 2 - getWidth() / 2, 0);
      if (delegatePageListener != null) {
        delegatePageListener.onPageSelected(pos);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      if (state == ViewPager.SCROLL_STATE_IDLE) {
        position = pager.getCurrentItem();
        offset = 0;
        invalidate();
      }
      if (delegatePageListener != null) {
        delegatePageListener.onPageScrollStateChanged(state);
      }
    }
  }
}
