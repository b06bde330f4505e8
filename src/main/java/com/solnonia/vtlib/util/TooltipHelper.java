/*
 * Gives views a click-triggered tooltip drawn as a custom toast: a coloured text box above an
 * arrow, placed above the anchor view, or below it when the anchor sits near the top of the
 * screen. The tooltip text is kept in the view's content description and read again at each click.
 * A single static toast is shared, so showing one cancels the one before it. The layout is
 * measured before showing so its size can drive the vertical offset and, after show, the arrow's
 * horizontal margin.
 */
package com.solnonia.vtlib.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.vtlib.R;

public class TooltipHelper {

    private static Toast sharedToast;

    /**
     * Attach the tooltip to the given view
     *
     * @param anchorView View to attach the tooltip
     * @param tooltipText Text to display in this tooltip
     */
    public void attachTooltip(View anchorView, CharSequence tooltipText) {
        anchorView.setContentDescription(tooltipText);
        // Reads the description at click time, so a later setContentDescription changes the text
        // that is shown.
        anchorView.setOnClickListener(v -> showTooltip(v, v.getContentDescription()));
    }

    /**
     * Shows the tooltip as a toast above or below the given view, with an arrow pointing at it.
     *
     * @param v The anchor view
     */
    private Toast showTooltip(View v, CharSequence tooltipText) {
        // Null or empty text shows nothing and returns null.
        if (TextUtils.isEmpty(tooltipText)) {
            return null;
        }
        final int[] location = new int[2];
        final Rect displayFrame = new Rect();
        v.getLocationOnScreen(location);
        v.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = v.getContext();
        final int viewWidth = v.getWidth();
        final int viewHeight = v.getHeight();
        final int viewCenterX = location[0] + viewWidth / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Roughly 48dp; an anchor whose top is closer than this to the screen top gets its tooltip
        // below.
        final int estimatedTooltipHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
        LinearLayout containerMain = new LinearLayout(context);
        LinearLayout containerColors = new LinearLayout(context);
        LinearLayout containerTriangle = new LinearLayout(context);
        containerMain.setOrientation(LinearLayout.VERTICAL);
        containerTriangle.setOrientation(LinearLayout.VERTICAL);
        // Add the layout that container background color and text
        containerColors.setOrientation(LinearLayout.HORIZONTAL);
        containerColors.setBackgroundResource(R.color.violation_tooltiptext_bg);
        containerColors.setPadding(10, 10, 10, 10);
        // Layout that will container containerColors and containerTriangle
        containerMain.setPadding(0, 0, 0, 10);
        final TextView message = new TextView(context);
        final TextView mArrow = new TextView(context);
        message.setText(tooltipText);
        message.setMaxWidth((int) dpToPx(context, 320));
        message.setTextColor(Color.WHITE);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(R.dimen.textSizeExtraSmall));
        mArrow.setBackgroundResource(R.drawable.tooltip_arrow_down);
        mArrow.setWidth(30);
        mArrow.setHeight(31);

        // Add views to main containers
        LinearLayout.LayoutParams mArrowLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mArrowLayoutParam.gravity = Gravity.CENTER;
        mArrow.setLayoutParams(mArrowLayoutParam);
        containerColors.addView(message);
        containerTriangle.addView(mArrow);
        containerMain.addView(containerColors);
        containerMain.addView(containerTriangle);

        // Measuring with UNSPECIFIED gives the natural size, which the vertical offset and arrow
        // placement need before the toast is laid out.
        final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        containerMain.measure(spec, spec);

        // Only one tooltip is visible at a time, across all helper instances.
        if(sharedToast != null) {
            sharedToast.cancel();
        }

        sharedToast = new Toast(context);
        sharedToast.setView(containerMain);
        sharedToast.setDuration(Toast.LENGTH_SHORT);

        boolean showToastUnderView = location[1] < estimatedTooltipHeight;
        int tooltipViewHeight = containerMain.getMeasuredHeight();
        if (showToastUnderView) {
            // Below the anchor view
            sharedToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    location[1] - displayFrame.top + viewHeight - 20);
        } else {
            // Above the anchor view
            sharedToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    location[1] - displayFrame.top - tooltipViewHeight + 20);
        }

        sharedToast.show();
        // Move the arrow so it points at the anchor view
        final View toastView = sharedToast.getView();
        int toastLeft;
        toastLeft = (toastView.getMeasuredWidth());
        int toastPosX = location[0];
        // The x offset is the anchor centre's distance from screen centre; its sign tells which
        // way the toast was shifted.
        boolean isPositiveGravity = sharedToast.getXOffset() > 0;
        boolean isNegativeGravity = sharedToast.getXOffset() < 0;
        // Estimated left edge of the toast on screen. For example, width 1080, anchor centre 300
        // and toast width 400 give an offset of −240, so 540 − 240 − 200 = 100.
        int minPos = (screenWidth / 2 + sharedToast.getXOffset()) - toastLeft/2;

        int newPos = viewCenterX - minPos;
        // Arrow left margin inside the toast, less half the 30px arrow width; in the example 300 −
        // 100 − 15 = 185.
        int newPos2 = newPos - 15;
        if (isNegativeGravity) {
            // When the toast's left edge would be off screen (minPos ≤ 0), the arrow is placed
            // from the anchor's on-screen centre.
            newPos2 = toastPosX + viewWidth/2 - 15;
            if (minPos > 0) newPos2 = newPos - 15;
        }
        if (isPositiveGravity) {
            // When the toast would reach past the right screen edge, the margin is measured from
            // the right edge instead.
            newPos2 = viewCenterX - (screenWidth - toastLeft/2) + toastLeft/2 - 15;
            if ((minPos + toastLeft) < screenWidth) newPos2 = newPos - 15;
        }
        mArrowLayoutParam.gravity = Gravity.LEFT;
        mArrowLayoutParam.setMargins(newPos2, 0, 0, 0);
        mArrow.setLeft(newPos2);

        return sharedToast;
    }

    /**
     * Scales by the display density; 320dp at density 2.0 gives 640px.
     */
    private float dpToPx(Context context, int valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

}
