/*
 * Maps a latitude and longitude to an IFTA jurisdiction by finding which of a list of geometries
 * contains the point. loadRegions reads well-known-binary geometries into regions in stream order.
 * locate uses each geometry's list index as the key into stateCodes, so the stream must list
 * regions in exactly that table's order. locate keeps the last matched region to skip the scan and
 * to hold on to a jurisdiction near a border. It returns null for an unset coordinate, when
 * nothing is loaded and when no region contains the point.
 */
package com.solnonia.ifta;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.InputStreamInStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.solnonia.geo.LocationFinder;
import com.solnonia.model.impl.IftaState;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class IftaStateLocator {

    /**
     * Keys 0 to 68 follow the order in which loadRegions receives geometries; a region index with
     * no key yields null here, and locate then fails on state.getCountry().
     */
    private static final Map<Integer, IftaState> stateCodes = new HashMap<>(69);
    /**
     * Public and mutable. loadRegions appends to it, so a second load adds its geometries after
     * the existing ones, at indices beyond those already present.
     */
    public static List<Geometry> regions = new LinkedList<>();

    static {
        stateCodes.put(0, IftaState.AL);
        stateCodes.put(1, IftaState.AK);
        stateCodes.put(2, IftaState.AZ);
        stateCodes.put(3, IftaState.AR);
        stateCodes.put(4, IftaState.CA);
        stateCodes.put(5, IftaState.CO);
        stateCodes.put(6, IftaState.CT);
        stateCodes.put(7, IftaState.DE);
        stateCodes.put(8, IftaState.DC);
        stateCodes.put(9, IftaState.GA);
        stateCodes.put(10, IftaState.HI);
        stateCodes.put(11, IftaState.ID);
        stateCodes.put(12, IftaState.IL);
        stateCodes.put(13, IftaState.IN);
        stateCodes.put(14, IftaState.IA);
        stateCodes.put(15, IftaState.KS);
        stateCodes.put(16, IftaState.MD);
        stateCodes.put(17, IftaState.MN);
        stateCodes.put(18, IftaState.MS);
        stateCodes.put(19, IftaState.MT);
        stateCodes.put(20, IftaState.NV);
        stateCodes.put(21, IftaState.NJ);
        stateCodes.put(22, IftaState.NM);
        stateCodes.put(23, IftaState.ND);
        stateCodes.put(24, IftaState.OK);
        stateCodes.put(25, IftaState.PA);
        stateCodes.put(26, IftaState.SC);
        stateCodes.put(27, IftaState.SD);
        stateCodes.put(28, IftaState.UT);
        stateCodes.put(29, IftaState.VT);
        stateCodes.put(30, IftaState.WV);
        stateCodes.put(31, IftaState.WY);
        stateCodes.put(32, IftaState.AS);
        stateCodes.put(33, IftaState.PR);
        stateCodes.put(34, IftaState.FL);
        stateCodes.put(35, IftaState.KY);
        stateCodes.put(36, IftaState.LA);
        stateCodes.put(37, IftaState.ME);
        stateCodes.put(38, IftaState.MA);
        stateCodes.put(39, IftaState.MI);
        stateCodes.put(40, IftaState.MO);
        stateCodes.put(41, IftaState.NE);
        stateCodes.put(42, IftaState.NH);
        stateCodes.put(43, IftaState.NY);
        stateCodes.put(44, IftaState.NC);
        stateCodes.put(45, IftaState.OH);
        stateCodes.put(46, IftaState.OR);
        stateCodes.put(47, IftaState.RI);
        stateCodes.put(48, IftaState.TN);
        stateCodes.put(49, IftaState.TX);
        stateCodes.put(50, IftaState.VA);
        stateCodes.put(51, IftaState.WA);
        stateCodes.put(52, IftaState.WI);
        stateCodes.put(53, IftaState.GU);
        stateCodes.put(54, IftaState.MP);
        stateCodes.put(55, IftaState.VI);
        stateCodes.put(56, IftaState.AB);
        stateCodes.put(57, IftaState.NU);
        stateCodes.put(58, IftaState.QC);
        stateCodes.put(59, IftaState.NS);
        stateCodes.put(60, IftaState.YT);
        stateCodes.put(61, IftaState.NB);
        stateCodes.put(62, IftaState.NT);
        stateCodes.put(63, IftaState.MB);
        stateCodes.put(64, IftaState.BC);
        stateCodes.put(65, IftaState.PE);
        stateCodes.put(66, IftaState.NL);
        stateCodes.put(67, IftaState.SK);
        stateCodes.put(68, IftaState.ON);
    }

    /**
     * Cache of the last match. locate returns lastResult without scanning while
     * point.within(lastRegion) still holds.
     */
    private static volatile IftaResult lastResult;
    private static volatile Geometry lastRegion;

    public static void loadRegions(InputStream input, int regionCount) throws ParseException, IOException {
        InputStreamInStream inStream = new InputStreamInStream(input);
        WKBReader reader = new WKBReader();

        // Reads regionCount geometries back to back from the one stream, appending each in order.
        for (int i = 0; i < regionCount; i++) {
            try {
                regions.add(reader.read(inStream));
            } catch (Throwable e) {
                // The stream is closed on failure as well as on success; geometries read before
                // the failure stay in regions.
                input.close();
                // Rethrowing a caught Throwable compiles with only ParseException and IOException declared
                // because Java rethrows the precise checked types the try body can throw.
                throw e;
            }
        }

        input.close();
    }

    /**
     * synchronized keeps the scan and the updates to lastRegion and lastResult together for
     * concurrent callers; loadRegions does not take this lock.
     */
    public static synchronized IftaResult locate(double latitude, double longitude) {
        IftaResult result = null;

        // A coordinate of 1000 is treated as unset
        if (latitude != 1000 && longitude != 1000) {
            // JTS coordinates are x then y, so longitude goes first.
            Point point = new GeometryFactory().createPoint(new Coordinate(longitude, latitude));

            // within is false for a point exactly on a region's boundary, so such points skip the
            // cache and may match no region in the scan.
            if (lastRegion == null || !point.within(lastRegion)) {
                for (int i = 0; i < regions.size(); i++) {
                    Geometry region = regions.get(i);

                    if (point.within(region)) {
                        // Keep the previous region until the position is more than 0.5 away from it
                        if (lastRegion == null || 0.5 < LocationFinder.distanceAlongRoute(latitude, longitude, lastRegion)) {
                            lastRegion = region;
                            IftaState state = stateCodes.get(i);
                            lastResult = new IftaResult(state.getCountry(), state);
                        }

                        result = lastResult;
                        break;
                    }
                }
            } else {
                result = lastResult;
            }
        }

        // Null when either coordinate is 1000, when regions is empty, or when no region contains
        // the point.
        return result;
    }
}
