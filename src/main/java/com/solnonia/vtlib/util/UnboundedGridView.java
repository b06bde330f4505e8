package com.solnonia.vtlib.util;

import android.content.Context;
import android.widget.GridView;

import kotlin.jvm.internal.Intrinsics;

public final class UnboundedGridView extends GridView {
   public UnboundedGridView(Context context) {
      super(context);
      Intrinsics.checkParameterIsNotNull(context, "context");
   }

   // Measures with a very large height limit so every row is laid out instead of scrolling.
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // 536870911 is Integer.MAX_VALUE >> 2, which fits in the size bits of a MeasureSpec without
      // touching the mode bits. AT_MOST lets the grid take its full content height.
      int expandSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);
      super.onMeasure(widthMeasureSpec, expandSpec);
   }
}
