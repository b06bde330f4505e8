/*
 * Draws a square arc gauge. onMeasure forces the view square, and each setter clamps or
 * null-guards its value before calling invalidate. onDraw paints the grey full track, then the
 * coloured progress sweep over it, then the centred value text and the subtext. The state value is
 * stored and returned but plays no part in drawing.
 */
package com.solnonia.vtlib.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A clock drawn as an open arc (270 degrees): the part of max that is progress in the finished
 * colour, the rest in grey, the value text in the middle and a subtext under it. The state tells
 * whether the clock is counting down (1) or stopped (0); the countdown dialogs colour it by it.
 */
public class ArcProgress extends View {
    /**
     * The 90 degrees left out of a full circle form the open gap at the bottom of the gauge.
     */
    private static final float ARC_ANGLE = 270f;

    /**
     * setMax keeps this at 1 or more, so the sweep division in onDraw never divides by zero.
     */
    private int max = 100;
    private int progress;
    private int state = 1;
    private int finishedStrokeColor = Color.GREEN;
    private int unfinishedStrokeColor = Color.LTGRAY;
    private int textColor = Color.DKGRAY;
    private String valueText = "";
    private String suffixText = "";
    private boolean suffixDisplay;
    private String bottomSubtext = "";

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // A zero or negative max becomes 1, and progress is cut down to the new max, so 0 <=
        // progress <= max always holds.
        this.max = max > 0 ? max : 1;
        this.progress = Math.min(this.progress, this.max);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamped into 0..max: with max 100, -5 becomes 0 and 130 becomes 100.
        this.progress = Math.min(Math.max(progress, 0), max);
        invalidate();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        this.finishedStrokeColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        this.unfinishedStrokeColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    public String getValueText() {
        return valueText;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText == null ? "" : valueText;
        invalidate();
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText == null ? "" : suffixText;
        invalidate();
    }

    public void setSuffixDisplay(boolean suffixDisplay) {
        this.suffixDisplay = suffixDisplay;
        invalidate();
    }

    public String getBottomSubtext() {
        return bottomSubtext;
    }

    public void setBottomSubtext(String bottomSubtext) {
        this.bottomSubtext = bottomSubtext == null ? "" : bottomSubtext;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The smaller side is used so the arc fits as a circle. If one side measured 0 (width 300,
        // height 0), the larger side is used instead, giving 300x300.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (size == 0) {
            size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        // The stroke is a twelfth of the side, and the bounds are inset by a whole stroke so the
        // thick round caps stay inside the view.
        float stroke = size / 12f;
        arcPaint.setStrokeWidth(stroke);
        arcBounds.set(stroke, stroke, size - stroke, size - stroke);
        // 270 - 135 = 135 degrees, counted clockwise from 3 o'clock, so the arc starts at the
        // lower left and its 270-degree sweep ends at the lower right.
        float startAngle = 270f - ARC_ANGLE / 2f;
        // With progress 25 of max 100, this gives 270 * 25 / 100 = 67.5 degrees. The float angle
        // keeps the fraction that integer division would drop.
        float finishedSweep = ARC_ANGLE * progress / max;

        // The full track is drawn first so the progress sweep paints over it.
        arcPaint.setColor(unfinishedStrokeColor);
        canvas.drawArc(arcBounds, startAngle, ARC_ANGLE, false, arcPaint);
        arcPaint.setColor(finishedStrokeColor);
        canvas.drawArc(arcBounds, startAngle, finishedSweep, false, arcPaint);

        textPaint.setColor(textColor);
        textPaint.setTextSize(size / 6f);
        String text = suffixDisplay ? valueText + suffixText : valueText;
        // Lowering the baseline by a third of the text size centres the glyphs vertically on the
        // middle of the view.
        canvas.drawText(text, size / 2f, size / 2f + textPaint.getTextSize() / 3f, textPaint);
        textPaint.setTextSize(size / 12f);
        // The subtext baseline sits 1.5 strokes above the bottom edge, inside the arc's open gap.
        canvas.drawText(bottomSubtext, size / 2f, size - stroke * 1.5f, textPaint);
    }
}
