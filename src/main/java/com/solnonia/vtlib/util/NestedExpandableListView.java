/*
 * Lets an ExpandableListView sit inside another scrolling parent: when scrolling is off, the view
 * takes the full height of its rows instead of the space it is offered. The constructor sets the
 * flag from screen size and an XML attribute. onMeasure runs the normal measure first and then,
 * for a non-scrollable view, replaces the height with the sum that measureAdapterHeight builds by
 * inflating and measuring each row.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.solnonia.vtlib.R;

public class NestedExpandableListView extends ExpandableListView {

  private boolean scrollable = true;

  public NestedExpandableListView(Context context) {
    super(context, null);
  }

  public NestedExpandableListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The list stays scrollable by default on large and extra-large screens and expands to its
    // content on smaller ones, unless isScrollable in XML overrides that default; the Context-only
    // constructor keeps the field's initial true.
    scrollable = isLargeScreen();
    if (attrs != null) {
      loadAttributes(context, attrs);
    }
  }

  private void loadAttributes(Context context, AttributeSet attrs) {
    final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NestedExpandableListView, 0, 0);

    try {
      scrollable = typedArray.getBoolean(R.styleable.NestedExpandableListView_isScrollable, scrollable);
    } finally {
      typedArray.recycle();
    }
  }

  private boolean isLargeScreen() {
    int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
  }

  /**
   * Inflates up to 500 rows with no recycled view, measures each one with the list's own specs,
   * and adds one divider height per measured row; for example, three 100px rows with a 2px divider
   * give 306.
   */
  private int measureAdapterHeight(ListAdapter adapter, int widthMeasureSpec, int heightMeasureSpec) {
    final int maxCount = 500;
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
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (!scrollable) {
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

        // Under AT_MOST the content height is used only when it fits, so with an 800px limit 500px
        // of rows gives 500 and 1200px keeps 800. UNSPECIFIED always takes the content height, and
        // EXACTLY keeps what super measured.
        if (heightMode != MeasureSpec.AT_MOST || measuredHeight <= heightSize) {
          heightSize = measuredHeight;
        }
      }

      setMeasuredDimension(getMeasuredWidth(), heightSize);
    }
  }
}
