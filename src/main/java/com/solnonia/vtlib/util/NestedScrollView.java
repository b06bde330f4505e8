/*
 * A ScrollView whose scrolling is switched on or off once, at construction, from screen size and
 * an XML attribute. When scrolling is off, onInterceptTouchEvent never takes touches from the
 * children and onTouchEvent refuses the ACTION_DOWN that starts a gesture. onMeasure keeps the
 * content scrolled to the top until onInterceptTouchEvent has been called with scrolling on.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.solnonia.vtlib.R;

public class NestedScrollView extends ScrollView {

  private boolean scrollEnabled = false;
  private boolean touchIntercepted = false;

  public NestedScrollView(Context context) {
    super(context);
  }

  public NestedScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Scrolling is on by default only below large screen size, and on a large portrait screen
    // allowScrollOnLargePortrait can turn it on; the Context-only constructor leaves it off.
    scrollEnabled = !isLargeScreen();
    loadAttributes(context, attrs);
  }

  private void loadAttributes(Context context, AttributeSet attrs) {
    final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NestedScrollView, 0, 0);

    try {
      boolean allowScrollOnLargePortrait = typedArray.getBoolean(R.styleable.NestedScrollView_allowScrollOnLargePortrait, false);
      switch(getResources().getConfiguration().orientation){
        case Configuration.ORIENTATION_PORTRAIT:
          if (isLargeScreen()) {
            scrollEnabled = allowScrollOnLargePortrait || scrollEnabled;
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

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Returning false for ACTION_DOWN means the view gets no later events of that gesture, so
        // the default branch only matters when scrolling is on.
        return scrollEnabled && super.onTouchEvent(ev);
      default:
        return super.onTouchEvent(ev);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean intercept = false;
    if (scrollEnabled) {
      touchIntercepted = true;
      intercept = super.onInterceptTouchEvent(ev);
    }

    return intercept;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (!touchIntercepted) {
      scrollTo(0, 0);
    }
  }
}
