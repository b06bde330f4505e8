/*
 * A ListView that, when fitToContent is set, reports a height equal to the summed heights of its
 * first rows plus a fixed extra space, so that it can sit inside another scrolling view. The
 * constructor registers the view as its own scroll and touch listener and sets fitToContent from
 * screen size and XML attributes. onMeasure then either keeps the normal height or uses the value
 * from measureAdapterHeight. onScroll and onTouch both check the adapter size and the shared
 * scrollState field before moving the list by one pixel.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solnonia.vtlib.R;

public class NestedListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {

  private boolean fitToContent;
  private boolean forceExpanded = false;
  private int additionalSpace = 0;
  private int scrollState = -1;

  public NestedListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnScrollListener(this);
    setOnTouchListener(this);

    // Small and normal screens expand to their content by default, while large screens scroll
    // unless the portrait attribute read below turns expansion on.
    fitToContent = !isLargeScreen();
    loadAttributes(context, attrs);
  }

  private void loadAttributes(Context context, AttributeSet attrs) {
    final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NestedListView, 0, 0);

    try {
      // additionalSpace is read as a plain integer, defaults to 0, and is added as pixels to the
      // final measured height.
      additionalSpace = typedArray.getInteger(R.styleable.NestedListView_additionalSpace, 0);
      // showAllOnLargePortrait can only turn fitToContent on, and only on a large screen in
      // portrait; in landscape or on a smaller screen it has no effect.
      boolean showAllOnLargePortrait = typedArray.getBoolean(R.styleable.NestedListView_showAllOnLargePortrait, false);
      switch(getResources().getConfiguration().orientation){
        case Configuration.ORIENTATION_PORTRAIT:
          if (isLargeScreen()) {
            fitToContent = showAllOnLargePortrait || fitToContent;
          }
          break;
      }
    } finally {
      typedArray.recycle();
    }
  }

  private boolean isLargeScreen() {
    int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
  }

  /**
   * Inflates up to 100 rows without recycling, measures each one with the list's specs, and adds
   * one divider per measured row; a 250-row adapter is therefore sized from its first 100 rows
   * plus 100 dividers.
   */
  private int measureAdapterHeight(ListAdapter adapter, int widthMeasureSpec, int heightMeasureSpec) {
    final int maxCount = 100;
    int totalHeight = 0;

    int chunkCount;
    for(chunkCount = 0; (chunkCount < adapter.getCount()) && (chunkCount < maxCount); ++chunkCount) {
      View listItem = adapter.getView(chunkCount, null, this);
      if(listItem instanceof ViewGroup) {
        listItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
      }

      listItem.measure(widthMeasureSpec, heightMeasureSpec);
      totalHeight += listItem.getMeasuredHeight();
    }

    totalHeight += (chunkCount * getDividerHeight());

    return totalHeight;
  }

  @Override
  public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
    final int adapterCount = 100;
    // Both this method and onTouch act only when the adapter has more than 100 rows and
    // scrollState equals SCROLL_STATE_FLING; this one moves the content by -1 pixel and onTouch
    // moves it by +1.
    if (getAdapter() != null && getAdapter().getCount() > adapterCount && scrollState == SCROLL_STATE_FLING) {
      scrollBy(0, -1);
    }
  }

  @Override
  public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    return;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // forceExpanded has the same effect as fitToContent here.
    if (fitToContent || forceExpanded) {
      final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);

      if (heightMode == MeasureSpec.EXACTLY) {
        heightSize = getMeasuredHeight();
      } else {
        final int measuredHeight;
        final ListAdapter adapter = getAdapter();

        if (adapter == null || adapter.isEmpty()) {
          measuredHeight = 0;
        } else {
          measuredHeight = measureAdapterHeight(adapter, widthMeasureSpec, heightMeasureSpec);
        }

        if (heightMode != MeasureSpec.AT_MOST || measuredHeight <= heightSize) {
          heightSize = measuredHeight;
        }
      }

      // additionalSpace is added in every mode, including EXACTLY, so an exact 400px with 16 extra
      // reports 416.
      setMeasuredDimension(getMeasuredWidth(), heightSize + additionalSpace);
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    final int adapterCount = 100;
    if (getAdapter() != null && getAdapter().getCount() > adapterCount && scrollState == SCROLL_STATE_FLING) {
      scrollBy(0, 1);
    }
    // Returning false leaves the event to the ListView's own touch handling.
    return false;
  }
}
