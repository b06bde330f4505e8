package com.solnonia.vtlib.form.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DVIR point check box: how taps move a point through its states, and the text each state is
 * stored under.
 */
@RunWith(RobolectricTestRunner.class)
public class TriStateCheckBoxTest {

    @Test
    public void tapsCycleFromNeutralThroughPassedDefectiveAndNaAndReportTheNewValue() {
        TriStateCheckBox box = new TriStateCheckBox(RuntimeEnvironment.getApplication());
        List<TriStateValue> reported = new ArrayList<>();
        box.setOnValueChangedListener(reported::add);

        assertEquals(TriStateValue.NEUTRAL, box.getValue());
        for (int i = 0; i < 4; i++) {
            box.performClick();
        }

        // NEUTRAL is never reached again by tapping: NA goes on to PASSED.
        assertEquals(List.of(TriStateValue.PASSED, TriStateValue.DEFECTIVE, TriStateValue.NA, TriStateValue.PASSED),
                reported);
        assertEquals(TriStateValue.PASSED, box.getValue());
    }

    @Test
    public void setValueChangesTheStateWithoutReportingIt() {
        TriStateCheckBox box = new TriStateCheckBox(RuntimeEnvironment.getApplication());
        List<TriStateValue> reported = new ArrayList<>();
        box.setOnValueChangedListener(reported::add);

        box.setValue(TriStateValue.DEFECTIVE);
        box.performClick();

        assertEquals(List.of(TriStateValue.NA), reported);
    }

    @Test
    public void storedTextReadsBackToTheSameStateAndUnknownTextIsRejected() {
        for (TriStateValue value : TriStateValue.values()) {
            assertEquals(value, TriStateValue.fromText(value.getText()));
        }
        assertEquals(TriStateValue.NA, TriStateValue.fromText("N/A"));
        try {
            TriStateValue.fromText("maybe");
            fail("unknown text accepted");
        } catch (IllegalArgumentException expected) {
            // the stored value is not one of the four states
        }
    }
}
