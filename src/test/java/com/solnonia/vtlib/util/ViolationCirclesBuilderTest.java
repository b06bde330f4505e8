/*
 * Builds violation circles twice into one LinearLayout and inspects the resulting grid: its child
 * count, its adapter's item count, and each item's circle text, content description and background
 * drawable.
 */
package com.solnonia.vtlib.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solnonia.model.IDriverViolation;
import com.solnonia.model.impl.DrivingRuleType;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.DriverViolation;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ViolationCirclesBuilderTest {

    private static IDriverViolation violation(String label, DrivingRuleType type) {
        // The label serves as the circle text and, prefixed with "tip ", as the tooltip text, so
        // each circle can be matched to its violation.
        return new DriverViolation(label, type, "message", DateTime.now(), "title", "tip " + label);
    }

    @Test
    public void oneCirclePerViolationWithTheCountrysCircleAndTheGridIsReplacedOnRebuild() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout wrapper = new LinearLayout(context);
        List<IDriverViolation> violations = Arrays.asList(
                violation("11", DrivingRuleType.SHIFT_DRIVE_HOURS),
                violation("13", DrivingRuleType.CAN_DAILY_DRIVE_HOURS));
        ViolationCirclesBuilder builder = new ViolationCirclesBuilder();

        builder.buildViolationCircles(violations, wrapper);
        // A second build into the same wrapper must replace the grid, leaving one child rather
        // than two.
        builder.buildViolationCircles(violations, wrapper);

        assertEquals(1, wrapper.getChildCount());
        UnboundedGridView grid = (UnboundedGridView) wrapper.getChildAt(0);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(2, adapter.getCount());

        // Each adapter item is a LinearLayout whose first child is the circle TextView.
        TextView usCircle = (TextView) ((LinearLayout) adapter.getView(0, null, grid)).getChildAt(0);
        TextView caCircle = (TextView) ((LinearLayout) adapter.getView(1, null, grid)).getChildAt(0);
        assertEquals("11", usCircle.getText().toString());
        assertEquals("tip 11", usCircle.getContentDescription().toString());
        // The SHIFT_DRIVE_HOURS rule gets the US circle and CAN_DAILY_DRIVE_HOURS the Canadian
        // one, checked through the resource id the shadow drawable was created from.
        assertEquals(R.drawable.violation_circle_usa, Shadows.shadowOf(usCircle.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.violation_circle_ca, Shadows.shadowOf(caCircle.getBackground()).getCreatedFromResId());
    }
}
