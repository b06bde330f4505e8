/*
 * Maps inspection areas to and from rows of the area table and builds batch operations that write
 * an area together with its points. Reading an area also loads its points through the point
 * adapter. Writing an area compares its points with those stored under its local id: matched
 * points keep their ids, new ones are inserted and stored ones no longer listed get delete
 * operations. When the area is itself new in the batch, point inserts back-reference the area's
 * insert so they can carry an id that does not exist yet.
 */
package com.solnonia.vtlib.provider.contract;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.LongSparseArray;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;

import java.util.List;

public class DvirAreaProvider extends ModelAdapter {

  /**
   * Supplies point reads and point operations, so every area read also queries its points through
   * it.
   */
  private final DvirPointAdapter pointProvider;

  public DvirAreaProvider(Context context, DvirPointAdapter pointProvider) {
    super(context, VtContract.DvirArea2.CONTENT_URI, VtContract.DvirArea2.COLUMNS);
    this.pointProvider = pointProvider;
  }

  public DvirArea readDvirArea(Cursor cursor) {
    DvirArea area = new DvirArea();

    fillFromCursor(cursor, area);

    area.setName(cursor.getString(cursor.getColumnIndex("name")));
    area.setDvirFormId(cursor.getLong(cursor.getColumnIndex("dvir_form_id")));
    area.setIndex(cursor.getInt(cursor.getColumnIndex("order_index")));
    // Points are looked up by the local id that fillFromCursor has just set, so that call must
    // come first.
    area.addDvirPoints(pointProvider.getPointsForArea(area.getId()));

    return area;
  }

  public ContentValues toContentValues(DvirArea area) {
    ContentValues values = baseValues(area);

    values.put("name", area.getName());
    values.put("dvir_form_id", area.getDvirFormId());
    values.put("order_index", area.getIndex());

    return values;
  }

  public List<DvirArea> findAreasForForm(DvirForm form) {
    String where = "dvir_form_id =?";
    String[] params = new String[]{String.valueOf(form.getId())};
    // Ascending order_index returns a form's areas in their index order.
    String sortOrder = "order_index ASC";
    return readListAndClose(getResolver().query(VtContract.DvirArea2.CONTENT_URI, null, where, params, sortOrder));
  }

  /**
   * Finds the stored row for an area that has no local id, first by server id when it has one,
   * then by form id plus name; null when neither matches.
   */
  DvirArea resolveArea(DvirArea area) {
    DvirArea persistedArea = null;

    if (area.getServerId() > 0) {
      persistedArea = (DvirArea) getByServerId(area.getServerId());
    }

    if (persistedArea == null) {
      persistedArea = findArea(area.getDvirFormId(), area.getName());
    }

    return persistedArea;
  }

  public DvirArea findArea(long formId, String name) {
    String where = "dvir_form_id=? AND name=?";

    String[] selectionArgs = new String[]{
      String.valueOf(formId),
      name
    };

    Cursor cursor = getResolver().query(getUri(), null, where, selectionArgs, null);
    // Only the first matching row is read, so of two same-named areas on one form only one is
    // returned.
    return (DvirArea) readFirstAndClose(cursor);
  }

  /**
   * Insert path: the area insert, then point operations that can back-reference it.
   */
  public void addAreaOperations(List<ContentProviderOperation> operations, DvirArea area) {
    super.addInsertOperation(operations, area);
    // The area's operation is the last in the list, so its index lets point inserts take the
    // generated id; with 4 operations in the list the reference is 3.
    int areaIdReference = operations.size() - 1;

    addPointOperations(operations, area, areaIdReference);
  }

  /**
   * Update path: the same point reconciliation, run after the area update operation.
   */
  public void addAreaOperations(List<ContentProviderOperation> operations, DvirArea area, boolean setRestState, boolean addOpToChangeLog) {
    super.addUpdateOperation(operations, area, setRestState, addOpToChangeLog);
    int areaIdReference = operations.size() - 1;

    addPointOperations(operations, area, areaIdReference);
  }

  private void addPointOperations(List<ContentProviderOperation> operations, DvirArea area, int areaIdReference) {
    List<DvirPoint> existingPoints = pointProvider.getPointsForArea(area.getId());
    LongSparseArray<DvirPoint> dvirPointModelMap = new LongSparseArray<>(existingPoints.size());
    for (DvirPoint point : existingPoints) {
      dvirPointModelMap.put(point.getId(), point);
    }

    for (DvirPoint point : area.getDvirPoints()) {
      // Points take the area's local id, which is 0 for a new area; that 0 selects the
      // back-reference insert below.
      point.setDvirAreaId(area.getId());

      // A point without a local id may still match a stored row, as findExistingPoint decides.
      if (point.getId() == 0) {
        DvirPoint persistedPoint = pointProvider.findExistingPoint(point);
        if (persistedPoint != null) {
          point.setId(persistedPoint.getId());
        }
      }

      // Stored points get only media operations, not a row update, and leave the map so they are
      // not deleted.
      if (point.getId() > 0) {
        pointProvider.addMediaOperations(operations, point);
        dvirPointModelMap.remove(point.getId());
      } else {
        // New points are marked DIRTY before their insert values are built.
        point.setRestState(RestState.DIRTY);

        if (point.getDvirAreaId() == 0) {
          pointProvider.addInsertOperationWithAreaRef(operations, point, areaIdReference);
        } else {
          pointProvider.addInsertOperation(operations, point);
        }
      }
    }

    // Stored points no longer present on the area are deleted
    for (int i = 0; i < dvirPointModelMap.size(); i++) {
      // Keys are local ids of stored points that the area no longer lists.
      long key = dvirPointModelMap.keyAt(i);
      operations.add(DvirPointAdapter.deleteOperation(pointProvider.getUri(), key));
    }
  }

  /**
   * Inserts an area whose form is being inserted in the same batch: dvir_form_id comes from the
   * form's insert result and replaces the value from toContentValues. Every point is inserted
   * against this area's operation, with no lookup of stored points.
   */
  void addAreaInsertOperation(List<ContentProviderOperation> operations, DvirArea area, int formIdReference) {
    operations.add(ContentProviderOperation.newInsert(getUri())
      .withValues(toContentValues(area))
      .withValueBackReference("dvir_form_id", formIdReference)
      .build());

    int areaIdReference = operations.size() - 1;

    for (DvirPoint point : area.getDvirPoints()) {
      pointProvider.addInsertOperationWithAreaRef(operations, point, areaIdReference);
    }
  }

  /**
   * The generic adapter hooks route to the typed methods; a model of another type fails the cast.
   */
  @Override
  public ContentValues toContentValues(IModel model) {
    return toContentValues((DvirArea) model);
  }

  @Override
  public void addInsertOperation(List operations, IModel model) {
    addAreaOperations(operations, (DvirArea) model);
  }

  @Override
  public void addUpdateOperation(List operations, IModel model, boolean setRestState, boolean addOpToChangeLog) {
    addAreaOperations(operations, (DvirArea) model, setRestState, addOpToChangeLog);
  }

  @Override
  public IModel fromCursor(Cursor cursor) {
    return readDvirArea(cursor);
  }
}
