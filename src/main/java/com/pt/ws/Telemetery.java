/*
 * Serializable telemetry record holding board MAC, serial, position, heading, odometer, a
 * timestamp string, type and two version strings in final fields. Three constructors give a
 * default periodic record stamped with the current time, a fully specified record, or a copy of
 * another record under a new id. Equality and hash use only id, so two records with different data
 * but the same id are equal.
 */
package com.pt.ws;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;

public class Telemetery implements Serializable {

    private static final long serialVersionUID = 1L;
    public final Long id;
    public final String bdMAC;
    public final String serial;
    public final BigDecimal latitude;
    public final BigDecimal longitude;
    public final Long heading;
    public final Long odometer;
    public final String extra;
    public final String createdOn;
    public final String type;
    public final String mvi;
    public final String bvi;

    public Telemetery() {
        id = 0L;
        bdMAC = "";
        serial = "";
        latitude = new BigDecimal(0);
        longitude = new BigDecimal(0);
        heading = 0L;
        odometer = 0L;
        extra = "";
        Calendar cal = Calendar.getInstance();
        // Timestamp.toString gives the JDBC escape format yyyy-mm-dd hh:mm:ss.f... in the default
        // time zone.
        Timestamp ts = new Timestamp(cal.getTime().getTime());
        createdOn = ts.toString();
        type = "PERIODIC";
        mvi = "?,0";
        bvi = "?,0";
    }

    /**
     * The parameter order puts createdOn before extra, unlike the field order, so positional
     * callers must follow the signature.
     */
    public Telemetery(Long id, String bdMAC, String serial, BigDecimal lat, BigDecimal lon,
                      Long heading, Long odometer,
                      String createdOn, String extra, String type, String mvi, String bvi) {
        this.id = id;
        this.bdMAC = bdMAC;
        this.serial = serial;
        this.latitude = lat;
        this.longitude = lon;
        this.heading = heading;
        this.odometer = odometer;
        this.extra = extra;
        this.createdOn = createdOn;
        this.type = type;
        this.mvi = mvi;
        this.bvi = bvi;
    }

    /**
     * Shares every field value of src and replaces only id.
     */
    public Telemetery(Long id, Telemetery src) {
        this.id = id;
        bdMAC = src.bdMAC;
        serial = src.serial;
        latitude = src.latitude;
        longitude = src.longitude;
        heading = src.heading;
        odometer = src.odometer;
        extra = src.extra;
        createdOn = src.createdOn;
        type = src.type;
        mvi = src.mvi;
        bvi = src.bvi;
    }

    @Override
    public int hashCode() {
        return (0 + (id != null ? id.hashCode() : 0));
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;

        if (object instanceof Telemetery) {
            Telemetery other = (Telemetery) object;

            // Two null ids count as equal, matching hashCode's 0 for a null id.
            if (this.id == null && other.id == null) result = true;
            else if (this.id != null && this.id.equals(other.id)) result = true;
        }
        return result;
    }
}
