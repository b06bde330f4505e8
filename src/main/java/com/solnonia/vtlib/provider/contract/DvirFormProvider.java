/*
 * Maps inspection forms to and from the form table and builds batch operations for a form together
 * with its areas and, for templates, its media. A row is either a template or a per-user form,
 * told apart by is_template stored as the text true or false. Reading a form loads its areas, and
 * through them their points, plus media for templates. Writing compares the form's areas with
 * those stored under its id: matched ones are updated, new ones are inserted with back references
 * to the form operation and the rest are deleted. The finders select rows by sync state, template
 * flag, user or linked dvir.
 */
package com.solnonia.vtlib.provider.contract;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;

import java.util.List;

import org.joda.time.DateTime;

public class DvirFormProvider extends ModelAdapter {
  private final DvirAreaProvider areaProvider;
  /**
   * Media rows of template forms, referenced by the form's local id.
   */
  private final DvirDefectProvider defectProvider;

  public DvirFormProvider(Context context, DvirAreaProvider areaProvider, DvirDefectProvider defectProvider) {
    super(context, VtContract.DvirForm2.CONTENT_URI, VtContract.DvirForm2.COLUMNS);
    this.areaProvider = areaProvider;
    this.defectProvider = defectProvider;
  }

  public DvirForm readDvirForm(Cursor cursor) {
    DvirForm form = new DvirForm();
    fillFromCursor(cursor, form);

    form.setAccountServerId(cursor.getLong(cursor.getColumnIndex("account_id")));
    form.setDescription(cursor.getString(cursor.getColumnIndex("description")));
    form.setName(cursor.getString(cursor.getColumnIndex("name")));
    // Boolean.valueOf gives true only for the text true in any case, so a null or any other value
    // reads as a per-user form.
    form.setTemplate(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("is_template"))));
    // Each form read queries its areas, and each area read queries its points.
    form.addAreas((this.areaProvider.findAreasForForm(form)));

    if (!form.isTemplate()) {
      // A per-user form is tied to the template with the same name and takes that template's
      // server id; with no match the template id stays unset.
      DvirForm template = findTemplateByName(form.getName());
      if (template != null) {
        form.setTemplateId(template.getServerId());
      }
      // user_id and equipment_id are read only for per-user forms, matching toContentValues, which
      // writes them only then.
      form.setUserServerId(cursor.getLong(cursor.getColumnIndex("user_id")));
      form.setEquipmentId(cursor.getLong(cursor.getColumnIndex("equipment_id")));
    } else {
      form.setMedia(defectProvider.getAllByReference(form.getId()));

      // deleted_at is read only for templates, and only when not null, as epoch milliseconds.
      if (!cursor.isNull(cursor.getColumnIndex("deleted_at"))) {
        long deletedAtMillis = cursor.getLong(cursor.getColumnIndex("deleted_at"));
        form.setDeletedAt(new DateTime(deletedAtMillis));
      }
    }

    if (form.isTemplate()) {
      form.setMedia(defectProvider.getAllByReference(form.getId()));
    }

    return form;
  }

  public ContentValues toContentValues(DvirForm form) {
    ContentValues values = baseValues(form);
    values.put("account_id", form.getAccountServerId());
    values.put("name", form.getName());
    values.put("description", form.getDescription());
    values.put("is_template", String.valueOf(form.isTemplate()));
    putValue(values, "deleted_at", form.getDeletedAt());

    if (!form.isTemplate()) {
      values.put("user_id", form.getUserServerId());
      values.put("equipment_id", form.getEquipmentId());
    }

    return values;
  }

  /**
   * Forms never sent to the server: no server id, state DIRTY and the given template flag, oldest
   * local id first.
   */
  List<DvirForm> findUnsyncedForms(Long driverId, boolean isTemplate) {

    String[] params = new String[]{RestState.DIRTY.name(), String.valueOf(isTemplate)};
    String selection = "server_id is null and " +
      "rest_state =? and " +
      "is_template =?";

    // The Long is appended to the selection as a number, and only when the table has a user_id
    // column; a null driverId applies no user filter.
    if (driverId != null && hasColumns(new String[]{"user_id"})) {
      selection += " and user_id=" + driverId;
    }

    final Cursor cursor = getResolver().query(getUri(), null, selection, params, "_id ASC");
    return readListAndClose(cursor);
  }

  /**
   * Forms that already have a server id but carry local changes (DIRTY), ordered by local id.
   */
  List<DvirForm> findSyncedForms(Long driverId, boolean isTemplate) {
    String selection = "server_id is not null  and " +
      "rest_state =?" + " and " +
      "is_template =?";
    String[] selectionArgs = new String[]{RestState.DIRTY.name(), String.valueOf(isTemplate)};

    if (driverId != null && hasColumns(new String[]{"user_id"})) {
      selection += " and user_id=" + driverId;
    }

    final Cursor cursor = getResolver().query(getUri(), null, selection, selectionArgs, "_id");
    return readListAndClose(cursor);
  }
  /**
   * Forms marked DELETING, whatever their server id.
   */
  List<DvirForm> findDeletingForms(Long driverId, boolean isTemplate) {
    String selection = "rest_state =? and is_template = ?";
    String[] selectionArgs = new String[]{RestState.DELETING.name(), String.valueOf(isTemplate)};

    if (driverId != null && hasColumns(new String[]{"user_id"})) {
      selection += " and user_id=" + driverId;
    }

    final Cursor cursor = getResolver().query(getUri(), null, selection, selectionArgs, "_id ASC");
    return readListAndClose(cursor);
  }

  /**
   * The two-argument overload always takes the insert path.
   */
  public void addFormOperations(List<ContentProviderOperation> operations, DvirForm form) {
    addFormInsertOperations(operations, form);
  }

  /**
   * Update path: the form update, then template media, then area reconciliation, each
   * back-referencing the form operation by its index.
   */
  public void addFormOperations(List<ContentProviderOperation> operations, DvirForm form, boolean setRestState, boolean addOpToChangeLog) {
    super.addUpdateOperation(operations, form, setRestState, addOpToChangeLog);
    int formIdReference = operations.size() - 1;

    if (form.isTemplate()) {
      defectProvider.syncMedia(operations, form.getMedia(), form.getId(), formIdReference);
    }

    addAreaOperations(operations, form, formIdReference);
  }

  /**
   * Insert path; returns the index of the form's insert so callers can back-reference it, as the
   * dvir provider does for link rows.
   */
  public int addFormInsertOperations(List<ContentProviderOperation> operations, DvirForm form) {
    super.addInsertOperation(operations, form);
    int formIdReference = operations.size() - 1;

    // Here areas are added before template media, the reverse of the update path.
    addAreaOperations(operations, form, formIdReference);

    if (form.isTemplate()) {
      defectProvider.syncMedia(operations, form.getMedia(), form.getId(), formIdReference);
    }

    return formIdReference;
  }

  /**
   * Reconciles the form's areas with those stored under its local id. Example: stored areas 11 and
   * 12, and the form lists 12 and one new area; 12 gets an update, the new area is inserted and 11
   * is deleted.
   */
  private void addAreaOperations(List<ContentProviderOperation> operations, DvirForm form, int formIdReference) {
    List<DvirArea> previousAreas = areaProvider.findAreasForForm(form);
    android.support.v4.util.LongSparseArray<DvirArea> dvirAreaModelMap = new android.support.v4.util.LongSparseArray<>(previousAreas.size());
    for (DvirArea dvirArea : previousAreas) {
      dvirAreaModelMap.put(dvirArea.getId(), dvirArea);
    }

    for (DvirArea area : form.getAreas()) {
      // Areas take the form's local id, which is 0 for a new form; that 0 routes them to the
      // back-reference insert below.
      area.setDvirFormId(form.getId());

      // An area without a local id is matched by its server id, else by its name on the form.
      if (area.getId() == 0) {
        DvirArea persistedArea = areaProvider.resolveArea(area);
        if (persistedArea != null) {
          area.setId(persistedArea.getId());
        }
      }

      if (area.getId() > 0) {
        // Matched areas get an update and leave the map so they are not deleted.
        areaProvider.addUpdateOperation(operations, area);
        dvirAreaModelMap.remove(area.getId());
      } else {
        // New areas are marked DIRTY before their insert operations are built.
        area.setRestState(RestState.DIRTY);

        if (area.getDvirFormId() == 0) {
          // The form is new in this batch, so the area and all its points are inserted against the
          // form's operation.
          areaProvider.addAreaInsertOperation(operations, area, formIdReference);
        } else {
          // The form is stored, so the area insert carries the real form id and its points
          // back-reference the area insert.
          areaProvider.addAreaOperations(operations, area);
        }
      }
    }

    // Stored areas no longer present on the form are deleted
    for (int i = 0; i < dvirAreaModelMap.size(); i++) {
      // Keys are local ids of stored areas that the form no longer lists.
      long key = dvirAreaModelMap.keyAt(i);
      operations.add(DvirAreaProvider.deleteOperation(areaProvider.getUri(), key));
    }
  }

  /**
   * Templates that are not DELETING and have no deleted_at; unordered.
   */
  public List<DvirForm> findActiveForms() {
    String where = "rest_state!=? AND is_template=? AND deleted_at IS NULL";
    String[] params = new String[]{RestState.DELETING.name(), String.valueOf(true)};
    String sortOrder = null;

    final Cursor cursor = getResolver().query(getUri(), null, where, params, sortOrder);
    return readListAndClose(cursor);
  }

  /**
   * Per-user forms of one user, excluding DELETING rows; unordered.
   */
  public List<DvirForm> findFormsForUser(long userServerId) {
    String where = "user_id=? AND rest_state!=? AND is_template=?";
    String[] params = new String[]{String.valueOf(userServerId), RestState.DELETING.name(), String.valueOf(false)};
    String sortOrder = null;

    final Cursor cursor = getResolver().query(getUri(), null, where, params, sortOrder);
    return readListAndClose(cursor);
  }

  /**
   * Forms linked to a dvir through the link table, excluding DELETING forms. The selection is a
   * full SELECT, and params bind rest_state first, then dvir_id.
   */
  public List<DvirForm> findFormsForDvir(long dvirId) {
    String sql = "SELECT a.* FROM dvir_form a INNER JOIN dvir_to_dvir_form b "
      + "WHERE a._id = b.dvir_form_id AND a.rest_state != ? AND b.dvir_id = ?";
    String[] params = new String[]{RestState.DELETING.name(), String.valueOf(dvirId)};
    String sortOrder = null;

    final Cursor cursor = getResolver().query(VtContract.DvirToDvirForm.CONTENT_URI, null, sql, params, sortOrder);
    return readListAndClose(cursor);
  }

  /**
   * Sets one rest state on every form linked to the dvir in a single update; the dvir row and the
   * link rows are left unchanged.
   */
  public void updateFormsRestState(long dvirId, RestState restState) {
    final ContentValues values = new ContentValues();
    values.put("rest_state", restState.name());

    final String where = "_id IN ( SELECT dvir_form_id FROM dvir_to_dvir_form WHERE dvir_id =?)";

    final String[] params = new String[]{String.valueOf(dvirId)};
    getResolver().update(VtContract.DvirForm2.CONTENT_URI, values, where, params);
  }

  /**
   * Returns 0 when the cursor is null or no row has this local id.
   */
  public long getEquipmentId(long id) {
    String[] params = new String[]{Long.toString(id)};

    Cursor cursor = getResolver().query(getUri(),
      new String[]{"equipment_id"},
      "_id = ?",
      params,
      null);

    long equipmentId = 0;
    if(cursor != null) {
      if(cursor.moveToFirst()) {
        equipmentId = cursor.getLong(0);
      }

      cursor.close();
    }

    return equipmentId;
  }

  public DvirForm findTemplateByName(String name) {

    // Joined with " and ", this gives the selection "name=? and is_template=?"; the first match,
    // if any, is returned.
    String[] selection = new String[]{"name=?", "is_template=?"};
    String[] selectionArgs = new String[]{name, String.valueOf(true)};
    Cursor cursor = getResolver().query(VtContract.DvirForm2.CONTENT_URI, null, TextUtils.join(" and ", selection), selectionArgs, null);
    return (DvirForm) readFirstAndClose(cursor);
  }


  /**
   * The generic hooks route to the typed methods, so a generic insert takes the full
   * form-with-areas path.
   */
  @Override
  public ContentValues toContentValues(IModel model) {
    return toContentValues((DvirForm) model);
  }

  @Override
  public void addInsertOperation(List operations, IModel model) {
    addFormOperations(operations, (DvirForm) model);
  }

  @Override
  public void addUpdateOperation(List operations, IModel model, boolean setRestState, boolean addOpToChangeLog) {
    addFormOperations(operations, (DvirForm) model, setRestState, addOpToChangeLog);
  }

  @Override
  public IModel fromCursor(Cursor cursor) {
    return readDvirForm(cursor);
  }
}
