package com.solnonia.vtlib.vbus.utils.requests;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.exceptions.ResponseException;
import com.solnonia.devices.Elm327StandIn;
import com.solnonia.vtlib.vbus.utils.requests.j1939.DistanceRequest;
import com.solnonia.vtlib.vbus.utils.requests.j1939.EngineHoursRequest;
import com.solnonia.vtlib.vbus.utils.requests.j1939.EngineRpmRequest;
import com.solnonia.vtlib.vbus.utils.requests.j1939.VinRequest;
import com.solnonia.vtlib.vbus.utils.requests.j1939.WheelSpeedRequest;
import com.solnonia.vtlib.vbus.utils.requests.obdii.SpeedRequest;
import com.solnonia.vtlib.vbus.utils.requests.obdii.TachometerRequest;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The J1939 (ELM327) and J1708 (ELM325) requests Elm327Manager polls: each sends its command to the
 * adapter and decodes the adapter's reply (byte order, scaling, multi-packet VIN).
 */
public class ElmRequestsTest {

    /**
     * Rebuilt by setUp before every test, so a value one test changes, such as busActive or
     * speedKph, never reaches another test.
     */
    private Elm327StandIn adapter;

    @Before
    public void setUp() {
        adapter = new Elm327StandIn();
        adapter.speedKph = 88.5;
        adapter.rpm = 1450;
        adapter.odometerKm = 123456.75;
        adapter.engineHours = 4321.55;
        adapter.vin = "1FUJGLDR0CLBP8834";
    }

    private String run(ObdCommand c) throws Exception {
        c.run(adapter.getInputStream(), adapter.getOutputStream());
        return c.getCalculatedResult();
    }

    @Test
    public void j1939ParameterGroupsAreDecodedLowByteFirstAndScaled() throws Exception {
        assertEquals(88.5, Double.parseDouble(run(new WheelSpeedRequest())), 0.01);
        assertEquals(1450, Double.parseDouble(run(new EngineRpmRequest())), 0.5);
        assertEquals(123456.75, Double.parseDouble(run(new DistanceRequest())), 0.125);
        assertEquals(4321.55, Double.parseDouble(run(new EngineHoursRequest())), 0.05);
        // The four commands arrived one per line in the order the requests ran. contains, not
        // equals, lets the log hold other commands as well.
        assertTrue(adapter.receivedCommands().contains("00FEF1 1\n00F004 1\n00FEE0 1\n00FEE5 1"));
    }

    @Test
    public void multiPacketVinDropsTheDelimiterAndPadding() throws Exception {
        // Only the 17 characters set in setUp may come back, so anything the reply adds around the
        // VIN must be gone.
        assertEquals("1FUJGLDR0CLBP8834", run(new VinRequest()));
    }

    @Test
    public void j1708ParametersUseTheirOwnSteps() throws Exception {
        // These values differ from setUp's, so a pass shows that the J1708 requests decode this
        // test's state.
        adapter.speedKph = 80.5;
        adapter.rpm = 2000;
        assertEquals(80.5, Double.parseDouble(run(new SpeedRequest())), 0.01);
        assertEquals(2000, Double.parseDouble(run(new TachometerRequest())), 0.5);
    }

    @Test
    public void aSilentBusIsAResponseErrorNotAValue() throws Exception {
        adapter.busActive = false;
        try {
            run(new EngineRpmRequest());
            fail("NO DATA must not decode");
        } catch (ResponseException expected) {
            // Elm327Manager counts this as a finished request without data
        }
    }
}
