package com.solnonia.ifta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.IftaState;

import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** IFTA state or province of a point, from the shipped boundary files res/raw/usa and res/raw/can. */
public class IftaStateLocatorTest {

    @BeforeClass
    public static void loadBoundaries() throws Exception {
        // The same calls, in the same order, as VtApplication.loadBoundaries.
        IftaStateLocator.regions.clear();
        IftaStateLocator.loadRegions(new FileInputStream("src/main/res/raw/usa"), 56);
        IftaStateLocator.loadRegions(new FileInputStream("src/main/res/raw/can"), 13);
    }

    @Test
    public void locatesStatesAndProvinces() {
        IftaResult chicago = IftaStateLocator.locate(41.88, -87.63);
        assertEquals(IftaState.IL, chicago.getState());
        assertEquals(Country.USA, chicago.getCountry());
        assertEquals(IftaState.ON, IftaStateLocator.locate(43.65, -79.38).getState());
        assertEquals(Country.Canada, IftaStateLocator.locate(43.65, -79.38).getCountry());
        assertEquals(IftaState.AB, IftaStateLocator.locate(51.05, -114.07).getState());
        assertEquals(IftaState.NL, IftaStateLocator.locate(47.56, -52.71).getState());
        assertEquals(IftaState.PR, IftaStateLocator.locate(18.4, -66.1).getState());
        assertEquals(IftaState.HI, IftaStateLocator.locate(21.3, -157.85).getState());
    }

    @Test
    public void keepsThePreviousStateUntilHalfAMileAcrossTheBorder() {
        // Kansas City, Missouri, then a point just inside Kansas (about 0.2 mi west of the
        // state line): the previous state is kept; well inside Kansas it changes.
        assertEquals(IftaState.MO, IftaStateLocator.locate(39.0997, -94.5786).getState());
        assertEquals(IftaState.MO, IftaStateLocator.locate(39.0997, -94.6115).getState());
        assertEquals(IftaState.KS, IftaStateLocator.locate(39.0997, -94.70).getState());
    }

    @Test
    public void unsetOrOffshoreCoordinatesFindNothing() {
        assertNull(IftaStateLocator.locate(1000, -94.7));
        assertNull(IftaStateLocator.locate(30.0, -40.0));
    }
}
