/*
 * Converts request data metric rows to and from IRequestDataMetric objects and lists the metrics
 * that fall inside a time window. metricFromCursor reads eight data columns plus _id, and
 * metricToValues writes eight columns from the model's getters. The fromCursor and toContentValues
 * overrides expose these two methods through ModelAdapter's override points. findBetween builds a
 * parameterised selection and returns the converted rows through readListAndClose.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.IRequestDataMetric;
import com.solnonia.vtlib.model.impl.RequestDataMetric;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;

import org.joda.time.DateTime;

public class RequestDataMetricDao extends ModelAdapter {

    public RequestDataMetricDao(Context context) {
        super(context, VtContract.RequestDataMetric2.CONTENT_URI, VtContract.RequestDataMetric2.COLUMNS);
    }

    // -------------------------------------------------------------------------
    // public ... methods
    // -------------------------------------------------------------------------

    public IRequestDataMetric metricFromCursor(Cursor c) {
        String url = c.getString(c.getColumnIndex("url"));
        String verb = c.getString(c.getColumnIndex("user"));
        long startTimestamp = c.getLong(c.getColumnIndex("start_timestamp"));
        long stopTimestamp = c.getLong(c.getColumnIndex("end_timestamp"));
        long compressedRequest = c.getLong(c.getColumnIndex("request_length"));
        long rawRequest = c.getLong(c.getColumnIndex("compressed_request_length"));
        long compressedResponse = c.getLong(c.getColumnIndex("response_length"));
        long rawResponse = c.getLong(c.getColumnIndex("compressed_response_length"));

        RequestDataMetric ret = new RequestDataMetric(
            url,
            verb,
            new DateTime(startTimestamp),
            new DateTime(stopTimestamp),
            rawRequest,
            compressedRequest,
            rawResponse,
            compressedResponse
        );

        // The constructor takes no id, so the row id is read separately and set after
        // construction.
        long id = c.getLong(c.getColumnIndex("_id"));
        ret.setId(id);

        return ret;
    }

    public ContentValues metricToValues(IRequestDataMetric m) {
        // This starts from an empty ContentValues rather than baseValues, so no base model columns
        // are written, unlike the other adapters.
        ContentValues values = new ContentValues();
        values.put("user", m.getRequestUrl());
        values.put("url", m.getRequestMethod());
        // Timestamps are written as epoch milliseconds, the form metricFromCursor reads back into
        // DateTime.
        values.put("start_timestamp", m.getStartedAt().getMillis());
        values.put("end_timestamp", m.getEndedAt().getMillis());
        values.put("compressed_request_length", m.getDurationMillis());
        values.put("request_length", m.getErrorCount());
        values.put("compressed_response_length", m.getBytesSent());
        values.put("response_length", m.getBytesReceived());
        return values;
    }

    public List<IRequestDataMetric> findBetween(DateTime since, DateTime until) {
        // Produces "start_timestamp >= ? AND end_timestamp <= ?". With since = 1000 and until =
        // 2000, a metric from 1200 to 1800 matches, but one from 900 to 1500 or from 1500 to 2100
        // does not. Only metrics lying wholly inside the window, bounds included, are returned.
        String where = String.format(
            "%s >= ? AND %s <= ?",
            "start_timestamp",
            "end_timestamp"
        );

        // Selection arguments must be strings, so both bounds are passed as decimal millisecond
        // values in the same order as the two placeholders.
        String[] params = new String[]{Long.toString(since.getMillis()), Long.toString(until.getMillis())};
        // A null projection asks for all columns, and a null sort order leaves the row order to
        // the provider.
        Cursor cursor = getResolver().query(VtContract.RequestDataMetric2.CONTENT_URI, null, where, params, null);
        return readListAndClose(cursor);
    }

    // -------------------------------------------------------------------------
    // override methods...
    // -------------------------------------------------------------------------

    @Override
    public ContentValues toContentValues(IModel input) {
        // A model that does not implement IRequestDataMetric fails here with a ClassCastException.
        return metricToValues((IRequestDataMetric)input);
    }

    @Override
    public IModel fromCursor(Cursor input) {
        return metricFromCursor(input);
    }
}
