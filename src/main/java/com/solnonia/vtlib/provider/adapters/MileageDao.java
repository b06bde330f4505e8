/*
 * Maps mileage rows to and from Mileage objects and finds the record with the latest start time.
 * mileageFromCursor and mileageToValues first handle the shared base columns through the
 * ModelAdapter helpers fillFromCursor and baseValues, then the mileage columns. The fromCursor and
 * toContentValues overrides route ModelAdapter's override points to these two methods.
 * loadAuthority reuses the same conversion through readFirstAndClose.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.Mileage;
import com.solnonia.vtlib.provider.VtContract;

import org.joda.time.DateTime;

@Deprecated
public class MileageDao extends ModelAdapter {

    public MileageDao(Context context) {
        super(context, VtContract.Mileage2.CONTENT_URI, VtContract.Mileage2.COLUMNS);
    }

    // -------------------------------------------------------------------------
    // public ... methods
    // -------------------------------------------------------------------------

    public Mileage mileageFromCursor(Cursor c) {
        Mileage ret = new Mileage();
        // Base columns are filled by the superclass helper before the mileage-specific columns are
        // read.
        fillFromCursor(c, ret);
        // Only a stored value of exactly 1 counts as recording, so 0, 2 or -1 all read as false.
        ret.setRecording(c.getInt(c.getColumnIndex("is_recording")) == 1);
        ret.setMeters(c.getDouble(c.getColumnIndex("meters")));
        // Times are stored as epoch milliseconds and rebuilt with DateTime's millisecond
        // constructor, matching getMillis() in mileageToValues.
        ret.setStartTime(new DateTime(c.getLong(c.getColumnIndex("start_time"))));
        ret.setStopTime(new DateTime(c.getLong(c.getColumnIndex("stop_time"))));
        ret.setTag(c.getString(c.getColumnIndex("tag")));
        return ret;
    }

    public ContentValues mileageToValues(Mileage m) {
        ContentValues values = baseValues(m);
        values.put("is_recording", (m.isRecording()) ? 1 : 0);
        values.put("meters", m.getMeters());
        // Both start and stop times must be non-null, because getMillis() is called on them
        // directly.
        values.put("start_time", m.getStartTime().getMillis());
        values.put("stop_time", m.getStopTime().getMillis());
        values.put("tag", m.getTag());
        return values;
    }

    // Loads the mileage record with the latest start time.
    public Mileage loadAuthority() {
        // The sort order has no LIMIT, so every row is queried and only the first one, the newest
        // start_time, is kept.
        Cursor c = getResolver()
                .query(
                    VtContract.Mileage2.CONTENT_URI,
                    null,
                    null, // selection
                    null,
                    "start_time DESC"
                );

        return (Mileage) readFirstAndClose(c);
    }

    // -------------------------------------------------------------------------
    // override methods...
    // -------------------------------------------------------------------------

    @Override
    public ContentValues toContentValues(IModel input) {
        // Any model that is not a Mileage fails here with a ClassCastException.
        return mileageToValues((Mileage)input);
    }

    @Override
    public IModel fromCursor(Cursor input) {
        return mileageFromCursor(input);
    }

}
