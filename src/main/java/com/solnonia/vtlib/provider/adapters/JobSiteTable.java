/*
 * Maps job site rows (address parts, location, name, note, image) to JobSite objects and back,
 * keeping each site's name/value fields in a child table through FieldsTable. A new site is
 * inserted with its fields linked by batch back-reference to the site insert. An update runs the
 * base update, then deletes and re-inserts every field row of the site. Reading a site runs a
 * second query for its fields.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.provider.VtContract;

import java.util.List;
import java.util.Map;

public class JobSiteTable extends ModelAdapter {

    public JobSiteTable(Context resolver) {
        super(resolver, VtContract.Jobsite.CONTENT_URI, VtContract.Jobsite.COLUMNS);
    }

    public JobSite readSite(Cursor c) {

        JobSite s = new JobSite();
        fillFromCursor(c, s);
        double longitude = c.getDouble(c.getColumnIndex("longitude"));
        double latitude = c.getDouble(c.getColumnIndex("latitude"));
        // setLocation takes longitude then latitude, the order the two values were read above.
        s.setFullAddress(c.getString(c.getColumnIndex("full_address")))
                .setStreet(c.getString(c.getColumnIndex("street")))
                .setCity(c.getString(c.getColumnIndex("city")))
                .setState(c.getString(c.getColumnIndex("state")))
                .setPostalCode(c.getString(c.getColumnIndex("postal_code")))
                .setCountry(c.getString(c.getColumnIndex("country")))
                .setImage(c.getString(c.getColumnIndex("image")))
                .setLocation(longitude, latitude)
                .setName(c.getString(c.getColumnIndex("name")))
                .setNote(c.getString(c.getColumnIndex("note")));
        // The site's id is matched against the jobsite_id column of the fields table.
        Map<String, String> fields = FieldsTable.queryFields(getResolver(), VtContract.Jobsite.CONTENT_FIELD_URI,
                "jobsite_id", s.getId());
        s.setFields(fields);
        return s;
    }

    public ContentValues siteToValues(JobSite s) {
        ContentValues cv = baseValues(s);
        cv.put("full_address", s.getFullAddress());
        cv.put("street", s.getStreet());
        cv.put("city", s.getCity());
        cv.put("state", s.getState());
        cv.put("postal_code", s.getPostalCode());
        cv.put("country", s.getCountry());
        cv.put("image", s.getImage());
        cv.put("latitude", s.getLatitude());
        cv.put("longitude", s.getLongitude());
        cv.put("name", s.getName());
        cv.put("note", s.getNote());
        return cv;
    }

    public void addSiteUpdateFlagged(List<ContentProviderOperation> ops, JobSite s, boolean markDirty,
                                          boolean dirtyB) {
        // markDirty and dirtyB go unchanged to the base update. The field replacement that follows
        // runs whatever the flags are.
        super.addUpdateOperation(ops, s, markDirty, dirtyB);
        // This keys on the site's getCreatedMillis rather than a back-reference, so that value
        // must already be set on the site.
        FieldsTable.replaceFields(ops, getResolver(), VtContract.Jobsite.CONTENT_FIELD_URI,
                "jobsite_id", s);
    }

    @Override
    public void addInsertOperation(List ops, IModel site) {
        addSiteWithFields(ops, (JobSite) site);
    }

    @Override
    public void addUpdateOperation(List ops, IModel site, boolean markDirty, boolean dirtyB) {
        addSiteUpdateFlagged(ops, (JobSite) site, markDirty, dirtyB);
    }

    public void addSiteWithFields(List<ContentProviderOperation> ops, JobSite s) {
        super.addInsertOperation(ops, s);
        // Position of the site insert the base class just appended; the field inserts use it as
        // their jobsite_id back-reference.
        int idback = ops.size() - 1;
        FieldsTable.insertFields(ops, getResolver(), VtContract.Jobsite.CONTENT_FIELD_URI,
                "jobsite_id", s, idback);
    }

    @Override
    public IModel fromCursor(Cursor c) {
        return readSite(c);
    }

    @Override
    public ContentValues toContentValues(IModel s) {
        return siteToValues((JobSite) s);
    }
}
