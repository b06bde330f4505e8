/*
 * Draws driver violations as a grid of fixed-size labelled circles inside a LinearLayout. The
 * public method takes its context from that layout, gathers each violation's circle label and
 * tooltip text into lists in violation order, clears the layout and adds a new grid whose adapter
 * draws one circle per violation. Each circle is a square TextView whose background depends on the
 * violation's driving rule type and which gets a tooltip from the shared TooltipHelper.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.model.IDriverViolation;
import com.solnonia.vtlib.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class ViolationCirclesBuilder {

   /**
    * One helper serves every circle this builder creates, across repeated builds.
    */
   private final TooltipHelper toolTipHelper = new TooltipHelper();

   public final void buildViolationCircles(List<? extends IDriverViolation> violations, LinearLayout llViolationsWrapper) {
      Intrinsics.checkParameterIsNotNull(violations, "violations");
      Intrinsics.checkParameterIsNotNull(llViolationsWrapper, "llViolationsWrapper");
      Context context = llViolationsWrapper.getContext();
      Intrinsics.checkExpressionValueIsNotNull(context, "llViolationsWrapper.context");
      this.buildViolationCircles(context, violations, llViolationsWrapper);
   }

   private final void buildViolationCircles(Context context, List<? extends IDriverViolation> violations, LinearLayout layout) {
      // Labels and tooltip texts are gathered in the same order as the violations, so the adapter
      // indexes all three lists by the same position.
      List<String> circleLabels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(violations, 10));
      for(IDriverViolation violation : violations) {
         circleLabels.add(violation.getCircleLabel());
      }

      List<String> toolTipTexts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(violations, 10));
      for(IDriverViolation violation : violations) {
         toolTipTexts.add(violation.getToolTipText());
      }

      // Removes the previous grid, so a second call replaces the circles instead of adding another
      // grid; an empty violation list leaves an empty grid.
      layout.removeAllViews();
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
      ViolationCircleAdapter adapter = new ViolationCircleAdapter(context, violations, circleLabels, toolTipTexts);
      UnboundedGridView gridView = new UnboundedGridView(context);
      gridView.setLayoutParams(params);
      gridView.setAdapter(adapter);
      // The column count comes from the available width divided by the
      // column width. For example, 300 px across with 60 px circles gives 5 columns, before
      // spacing.
      gridView.setNumColumns(GridView.AUTO_FIT);
      // Columns keep exactly the circle size and leftover width stays empty.
      gridView.setStretchMode(GridView.NO_STRETCH);
      // The same dimension each circle uses for its width and height, so each column holds exactly
      // one circle.
      gridView.setColumnWidth(context.getResources().getDimensionPixelSize(R.dimen.ViolationsCircleSize));
      // The grid itself takes no clicks or focus; tooltips are attached to each circle's TextView.
      gridView.setClickable(false);
      gridView.setFocusable(false);
      gridView.setEnabled(false);
      layout.addView(gridView);
   }

   private final class ViolationCircleAdapter extends BaseAdapter {

      private final Context context;
      private final List<IDriverViolation> violations;
      private final List<String> violationCircleLabels;
      private final List<String> violationToolTipTexts;

      public ViolationCircleAdapter(Context context, List<? extends IDriverViolation> violations, List<String> violationCircleLabels, List<String> violationToolTipTexts) {
         Intrinsics.checkParameterIsNotNull(context, "context");
         Intrinsics.checkParameterIsNotNull(violations, "violations");
         Intrinsics.checkParameterIsNotNull(violationCircleLabels, "violationCircleLabel");
         Intrinsics.checkParameterIsNotNull(violationToolTipTexts, "violationToolTipTexts");
         this.context = context;
         this.violations = (List<IDriverViolation>)violations;
         this.violationCircleLabels = violationCircleLabels;
         this.violationToolTipTexts = violationToolTipTexts;
      }

      @Override
      public int getCount() {
         return this.violations.size();
      }

      @Override
      public Object getItem(int position) {
         return this.violations.get(position);
      }

      @Override
      public long getItemId(int position) {
         return (long)position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         TextView textView = new TextView(this.context);
         LinearLayout layout = new LinearLayout(this.context);
         IDriverViolation violation = (IDriverViolation)this.violations.get(position);
         int size = this.context.getResources().getDimensionPixelSize(R.dimen.ViolationsCircleSize);
         textView.setText(this.violationCircleLabels.get(position));
         textView.setContentDescription(this.violationToolTipTexts.get(position));
         LinearLayout.LayoutParams params;
         params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
         // Centres the label inside the circle.
         textView.setGravity(Gravity.CENTER);
         // Margins are raw pixels: 5 on the left and 5 at the bottom.
         params.setMargins(5, 0, 0, 5);
         textView.setLayoutParams(params);
         // setTextAppearance(int) exists from API 23, one above LOLLIPOP_MR1, so older devices use
         // the form that takes a Context.
         if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            textView.setTextAppearance(R.style.ViolationCircle);
         } else {
            textView.setTextAppearance(this.context, R.style.ViolationCircle);
         }

         // Rule types matched by "CA" or "ALBERTA" get the Canadian circle, all others the US one
         String ruleName = violation.getDrivingRuleType().name();
         boolean isCanadian = kotlin.text.StringsKt.startsWith(ruleName, "CA", false) || kotlin.text.StringsKt.startsWith(ruleName, "ALBERTA", false);

         if(isCanadian) {
            textView.setBackgroundResource(R.drawable.violation_circle_ca);
         } else {
            textView.setBackgroundResource(R.drawable.violation_circle_usa);
         }

         textView.setWidth(size);
         textView.setHeight(size);
         // The outer layout gets AbsListView.LayoutParams because its parent is the GridView, an
         // AbsListView; width and height are both the circle size.
         layout.setLayoutParams(new AbsListView.LayoutParams(size, size));
         // The tooltip shows the violation's tooltip text, read back from the content description
         // set above.
         ViolationCirclesBuilder.this.toolTipHelper.attachTooltip(textView, textView.getContentDescription());
         layout.setLayoutParams(new AbsListView.LayoutParams(size, size));
         layout.addView(textView);
         return layout;
      }
   }
}
