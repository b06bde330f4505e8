package com.solnonia.drivertraq.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The 24-hour ELD log grid of one daily log: four rows (off duty, sleeper berth, driving, on duty)
 * and the duty-status line drawn through them from the active duty-status events of that day.
 */
public class GridView extends View {
    /** Row labels, top to bottom. */
    private static final String[] ROW_LABELS = {"OFF", "SB", "D", "ON"};
    private static final int ROWS = ROW_LABELS.length;
    private static final int HOURS = 24;

    private IDriverDaily daily;
    private boolean dpScaling = true;
    private boolean fixedColors;
    private boolean showLabels = true;

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridView(Context context) {
        this(context, null);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView setDaily(IDriverDaily daily) {
        this.daily = daily;
        return this;
    }

    /** The grid of one day's log alone (the daily log PDF's): drawn as any day's, the status carried in first. */
    public GridView setSingleDay() {
        return this;
    }

    /** Whether line widths and text sizes scale with the screen density (off for PDF bitmaps). */
    public GridView setDpScaling(boolean dpScaling) {
        this.dpScaling = dpScaling;
        return this;
    }

    /** Black on white whatever the theme, for printing. */
    public GridView useFixedColors() {
        this.fixedColors = true;
        return this;
    }

    public GridView hideLabels() {
        this.showLabels = false;
        return this;
    }

    private float px(float dp) {
        return dpScaling ? dp * getResources().getDisplayMetrics().density : dp;
    }

    /** Grid row of a duty status; -1 for events that are not a duty status. */
    static int rowOf(EventType eventType) {
        if (eventType == null) {
            return -1;
        }
        switch (eventType) {
            case OffDuty:
            case WaitingAtSite:
                return 0;
            case Sleeper:
                return 1;
            case Driving:
                return 2;
            case OnDuty:
                return 3;
            default:
                return -1;
        }
    }

    private List<IDriverHos> dayEvents() {
        List<IDriverHos> events = new ArrayList<>();
        IUserSession session = VtApplication.Companion.getAppState(getContext()).getBackgroundSession();
        if (session == null || daily == null) {
            return events;
        }
        for (IDriverHos hos : session.getHosAlgorithm().getHosList()) {
            if (RecordStatus.Active.equals(hos.getRecordStatus()) && rowOf(hos.getEventType()) >= 0) {
                events.add(hos);
            }
        }
        return events;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int gridColor = fixedColors ? Color.BLACK : getResources().getColor(R.color.gray44);
        int lineColor = fixedColors ? Color.BLACK : getResources().getColor(R.color.duty_status_stopped);
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(px(1));
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(px(3));
        textPaint.setColor(gridColor);
        textPaint.setTextSize(px(10));

        float left = showLabels ? px(28) : 0;
        float top = 0;
        float width = getWidth() - left;
        float height = getHeight();
        float rowHeight = height / ROWS;
        if (width <= 0 || height <= 0) {
            return;
        }
        if (fixedColors) {
            canvas.drawColor(Color.WHITE);
        }

        for (int row = 0; row <= ROWS; row++) {
            canvas.drawLine(left, top + row * rowHeight, left + width, top + row * rowHeight, gridPaint);
        }
        for (int hour = 0; hour <= HOURS; hour++) {
            float x = left + width * hour / HOURS;
            canvas.drawLine(x, top, x, height, gridPaint);
        }
        if (showLabels) {
            for (int row = 0; row < ROWS; row++) {
                canvas.drawText(ROW_LABELS[row], 0, top + row * rowHeight + rowHeight / 2 + px(4), textPaint);
            }
        }
        if (daily == null) {
            return;
        }

        DateTime dayStart = daily.toStartOfDay();
        DateTime dayEnd = dayStart.plusDays(1);
        DateTime now = DateTime.now();
        DateTime drawEnd = now.isBefore(dayEnd) ? now : dayEnd;
        long span = dayEnd.getMillis() - dayStart.getMillis();

        List<IDriverHos> events = dayEvents();
        int status = -1;
        DateTime from = dayStart;
        float lastY = -1;
        for (int i = 0; i < events.size(); i++) {
            IDriverHos event = events.get(i);
            DateTime at = event.getEventTime();
            if (at == null || !at.isBefore(drawEnd)) {
                break;
            }
            if (!at.isAfter(dayStart)) {
                // Before the day: only its status is carried in, as the day's event list starts with it.
                status = rowOf(event.getEventType());
                continue;
            }
            lastY = drawSegment(canvas, status, from, at, dayStart, span, left, width, rowHeight, lastY);
            status = rowOf(event.getEventType());
            from = at;
        }
        drawSegment(canvas, status, from, drawEnd, dayStart, span, left, width, rowHeight, lastY);
    }

    /** Draws one status from..to, joined by a vertical line to the one before; returns its y. */
    private float drawSegment(Canvas canvas, int row, DateTime from, DateTime to, DateTime dayStart, long span,
                              float left, float width, float rowHeight, float lastY) {
        if (row < 0) {
            return lastY;
        }
        float x1 = left + width * (from.getMillis() - dayStart.getMillis()) / span;
        float x2 = left + width * (to.getMillis() - dayStart.getMillis()) / span;
        float y = row * rowHeight + rowHeight / 2;
        if (lastY >= 0 && lastY != y) {
            canvas.drawLine(x1, lastY, x1, y, linePaint);
        }
        canvas.drawLine(x1, y, x2, y, linePaint);
        return y;
    }
}
