/*
 * Maps zone rows to Zone objects and back: title, description, radius, units and two geometries on
 * top of the shared base columns. The geometries are kept in the center_wkt and shape_wkt columns
 * as WKB bytes, written by WKBWriter and parsed back with WKBReader. A null geometry is stored and
 * read as null.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.Zone;
import com.solnonia.vtlib.provider.VtContract.Zone2;
import com.solnonia.vtlib.util.EnumParser;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

public class ZoneAdapter extends ModelAdapter {

    @Override public ContentValues toContentValues(IModel object) {
        return toValues((Zone) object);
    }


    @Override public IModel fromCursor(Cursor c) {
        return parseZone(c);
    }

    public ZoneAdapter(Context ctx) {
        super(ctx, Zone2.CONTENT_URI, Zone2.COLUMNS);
    }

    /**
     * A new writer with default settings is made on each call.
     */
    private static byte[] geometryToWkb(Geometry geometry) {
        if (geometry != null) {
            WKBWriter writer = new WKBWriter();
            return writer.write(geometry);
        } else {
            return null;
        }
    }

    /**
     * A null blob gives null. So do bytes that fail to parse, after logging, so a damaged geometry
     * loads as null instead of stopping the whole row from being read.
     */
    private static Geometry wkbToGeometry(byte[] wkbGeometry) {
        if (wkbGeometry != null) {
            WKBReader reader = new WKBReader();
            try {
                return reader.read(wkbGeometry);
            } catch (ParseException e) {
                Log.e("ZoneDbAdapter", "Error parsing geometer wkb.", e);
            }
        }
        return null;
    }

    public Zone parseZone(Cursor c) {
        Zone zone = new Zone();
        fillFromCursor(c, zone);
        zone.setDescription(c.getString(c.getColumnIndex("description")));
        zone.setRadius(c.getDouble(c.getColumnIndex("radius")));
        zone.setTitle(c.getString(c.getColumnIndex("title")));
        // meters is passed as the fallback for the stored units text.
        zone.setUnits(
                EnumParser.parseEnum(Zone.Units.class, c.getString(c.getColumnIndex("units")), Zone.Units.meters));
        zone.setCenter(wkbToGeometry(c.getBlob(c.getColumnIndex("center_wkt"))));
        zone.setShape(wkbToGeometry(c.getBlob(c.getColumnIndex("shape_wkt"))));
        return zone;
    }

    public ContentValues toValues(Zone zone) {
        final ContentValues valueMap = baseValues(zone);
        valueMap.put("description", zone.getDescription());
        valueMap.put("radius", zone.getRadius());
        valueMap.put("title", zone.getTitle());
        valueMap.put("units", zone.getUnits().name());
        // A zone without a center or shape puts a null byte array here.
        valueMap.put("center_wkt", geometryToWkb(zone.getCenter()));
        valueMap.put("shape_wkt", geometryToWkb(zone.getShape()));
        valueMap.put("rest_state", zone.getRestState().name());
        return valueMap;
    }

}
