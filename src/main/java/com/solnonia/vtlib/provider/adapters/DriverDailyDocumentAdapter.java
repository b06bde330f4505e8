/*
 * Converts driver daily document rows to DriverDailyDocument objects and back, with attached media
 * stored through a DvirPointProvider. A read fills the common columns and resolves the document
 * type. It then loads media by document id, and reads the extra purchase columns only when the
 * type is FUEL_RECEIPT. A write mirrors this and leaves those columns out for every other type.
 * Batch builders append the document's own insert or update operation first, then the media
 * operations, passing them that operation's index.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.IftaState;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DocumentType;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.model.impl.FuelType;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.contract.DvirPointProvider;
import com.solnonia.vtlib.util.EnumParser;

import java.util.List;

import org.joda.time.DateTime;

public class DriverDailyDocumentAdapter extends ModelAdapter {

    /**
     * Used both to query a document's media when reading and to queue media operations in batch
     * writes.
     */
    private final DvirPointProvider dvirPointProvider;

    @Override
    public ContentValues toContentValues(IModel model) {
        return toValues((DriverDailyDocument) model);
    }

    @Override
    public void addInsertOperation(List ops, IModel item) {
        addDocumentOperations(ops, (DriverDailyDocument) item);
    }

    @Override
    public void addUpdateOperation(List ops, IModel item,
            boolean dirtyFlag, boolean deletedFlag) {
        addDocumentOperationsWithFlags(ops, (DriverDailyDocument) item, dirtyFlag, deletedFlag);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return readDocument(cursor);
    }

    public DriverDailyDocumentAdapter(Context context, DvirPointProvider dvirPointProvider) {
        super(context, VtContract.DriverDailyDocuments.CONTENT_URI, VtContract.DriverDailyDocuments.COLUMNS);
        this.dvirPointProvider = dvirPointProvider;
    }

    public DriverDailyDocument readDocument(Cursor c) {
        DriverDailyDocument document = new DriverDailyDocument();
        fillFromCursor(c, document);

        document.setUserServerId(c.getLong(c.getColumnIndex("user_id")));
        document.setDriverDailyId(c.getLong(c.getColumnIndex("driver_daily_id")));

        String documentType = c.getString(c.getColumnIndex("document_type"));
        // The stored type is matched first as an enum constant name, then by label through
        // findByLabel if that yields null. A string that matches neither leaves the type null, and
        // the fuel fields are then skipped.
        DocumentType type = EnumParser.parseEnum(DocumentType.class,
                documentType, null);
        document.setDocumentType(type != null ? type :
                DocumentType.Companion.findByLabel(documentType, null));

        document.setReferenceNumber(c.getString(c.getColumnIndex("reference_number")));
        document.setNote(c.getString(c.getColumnIndex("note")));

        // Media is looked up by the id that fillFromCursor has just set.
        List<Media> media = dvirPointProvider.queryMedia(document.getId());
        // Must run after setDocumentType, because the fuel columns are read only for FUEL_RECEIPT.
        readFuelReceiptFields(c, document);

        document.setMedia(media);

        return document;
    }

    private void readFuelReceiptFields(Cursor c, DriverDailyDocument document) {

        if (document.getDocumentType() == DocumentType.FUEL_RECEIPT) {
            if (!c.isNull(c.getColumnIndex("city"))) {
                document.setCity(c.getString(c.getColumnIndex("city")));
            }

            if (!c.isNull(c.getColumnIndex("date_time"))) {
                document.setDateTime(new DateTime(
                    c.getLong(c.getColumnIndex("date_time")))
                );
            }

            if (!c.isNull(c.getColumnIndex("state"))) {
                // An unrecognised state or fuel type name becomes null through the null fallback,
                // rather than failing the read.
                document.setState(EnumParser.parseEnum(IftaState.class,
                    c.getString(c.getColumnIndex("state")), null));
            }

            if (!c.isNull(c.getColumnIndex("asset_id"))) {
                document.setVehicleAssetId(c.getLong(c.getColumnIndex("asset_id")));
            }

            if (!c.isNull(c.getColumnIndex("fuel_type"))) {
                document.setFuelType(EnumParser.parseEnum(
                    FuelType.class,
                    c.getString(c.getColumnIndex("fuel_type")), null));
            }

            if (!c.isNull(c.getColumnIndex("liter"))) {
                document.setLiters(c.getDouble(c.getColumnIndex("liter")));
            }

            if (!c.isNull(c.getColumnIndex("cost"))) {
                document.setCost(c.getDouble(c.getColumnIndex("cost")));
            }

            if (!c.isNull(c.getColumnIndex("odometer_km"))) {
                document.setOdometerKm(c.getDouble(c.getColumnIndex("odometer_km")));
            }
        }
    }

    public ContentValues toValues(DriverDailyDocument document) {

        ContentValues cv = baseValues(document);

        cv.put("user_id", document.getUserServerId());
        cv.put("driver_daily_id", document.getDriverDailyId());
        cv.put("document_type", document.getDocumentType().name());
        cv.put("reference_number", document.getReferenceNumber());
        cv.put("note", document.getNote());

        writeFuelReceiptFields(cv, document);

        return cv;
    }

    private void writeFuelReceiptFields(ContentValues cv, DriverDailyDocument document) {
        // For non-fuel documents none of these keys are put, so those columns are not part of the
        // written values.
        if (document.getDocumentType() == DocumentType.FUEL_RECEIPT) {

            putValue(cv, "city", document.getCity());
            putValue(cv, "date_time", document.getDateTime());
            cv.put("liter", document.getLiters());
            cv.put("cost", document.getCost());
            cv.put("odometer_km", document.getOdometerKm());
            cv.put("asset_id", document.getVehicleAssetId());

            // A null state or fuel type is written as SQL NULL, which readFuelReceiptFields skips
            // on the way back.
            if (document.getState() != null) {
                cv.put("state", document.getState().name());
            } else {
                cv.putNull("state");
            }

            if (document.getFuelType() != null) {
                cv.put("fuel_type", document.getFuelType().name());
            } else {
                cv.putNull("fuel_type");
            }
        }
    }

    public void addDocumentOperations(List<ContentProviderOperation> ops,
            DriverDailyDocument document) {

        // Add main entry insert operation
        super.addInsertOperation(ops, document);

        // Add media
        int document_index = ops.size() - 1;
        dvirPointProvider.addMediaOperations(ops, document.getMedia(), document.getId(), document_index);
    }

    public void addDocumentOperationsWithFlags(List<ContentProviderOperation> ops,
            DriverDailyDocument document, boolean dirtyFlag, boolean deletedFlag) {

        // Add main entry
        super.addUpdateOperation(ops, document, dirtyFlag, deletedFlag);

        // Add media
        int document_index = ops.size() - 1;
        dvirPointProvider.addMediaOperations(ops, document.getMedia(), document.getId(), document_index);
    }

}
