/*
 * Maps dvir records to and from the dvir table and builds batch operations that write a dvir with
 * its signature media, its forms and the rows linking dvirs to forms. Reading a dvir loads its
 * linked forms, with their areas, points and media, and its signature, so one read fans out into
 * many queries. Writing compares the dvir's forms with those already linked: new forms are
 * inserted with their areas and linked, and missing ones are deleted with their links. Deleting a
 * dvir by id or server id first removes its link rows and its signature file. Finders select dvirs
 * by user and time range, by equipment or by certified status.
 */
package com.solnonia.vtlib.provider.contract;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.form.model.DvirStatus;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirCondition;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.util.FileUtils;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

public class DvirProvider extends ModelAdapter {
  /**
   * Signature media, referenced by the dvir's local id.
   */
  private final AlternateMediaAdapter signatureProvider;
  private final DvirFormProvider formProvider;
  /**
   * Used only to locate the storage directory that holds signature files.
   */
  private final Context context;
  /**
   * Finds the account for a dvir's user, which the signature file name is built from.
   */
  private final AccountHelper accountManager;

  public DvirProvider(Context context, DvirFormProvider formProvider, AlternateMediaAdapter signatureProvider, AccountHelper accountManager) {
    super(context, VtContract.Dvir2.CONTENT_URI, VtContract.Dvir2.COLUMNS);
    this.formProvider = formProvider;
    this.signatureProvider = signatureProvider;
    this.accountManager = accountManager;
    this.context = context;
  }

  public Dvir readDvir(Cursor cursor) {
    Dvir dvir = new Dvir();

    fillFromCursor(cursor, dvir);

    dvir.setUserServerId(cursor.getLong(cursor.getColumnIndex("user_id")));
    dvir.setAccountServerId(cursor.getLong(cursor.getColumnIndex("account_id")));
    // general_comments and condition are set only when not null, otherwise keeping the model's
    // defaults; null is passed as EnumParser's fallback for condition.
    if (!cursor.isNull(cursor.getColumnIndex("general_comments"))) {
      dvir.setGeneralComments(cursor.getString(cursor.getColumnIndex("general_comments")));
    }
    if (!cursor.isNull(cursor.getColumnIndex("condition"))) {
      dvir.setEquipmentCondition(EnumParser.parseEnum(DvirCondition.class, cursor.getString(cursor.getColumnIndex("condition")), null));
    }
    // Forms are found through the link table by the dvir's local id, so fillFromCursor must run
    // first.
    dvir.setDvirForms(formProvider.findFormsForDvir(dvir.getId()));

    dvir.setSignature(signatureProvider.getFirstByReference(dvir.getId()));
    dvir.setCertifyMessage(cursor.getString(cursor.getColumnIndex("certify_message")));
    dvir.setLocation(cursor.getString(cursor.getColumnIndex("location")));
    dvir.setOdometerKm(cursor.getDouble(cursor.getColumnIndex("odometer_km")));
    // inspection_type and status pass PRE_TRIP and NOT_STARTED as fallbacks to EnumParser, whereas
    // inspector_type goes through Enum.valueOf, which throws on a null or unknown name.
    dvir.setInspectionType(EnumParser.parseEnum(InspectionType.class, cursor.getString(cursor.getColumnIndex("inspection_type")), InspectionType.PRE_TRIP));
    dvir.setInspectorType(InspectorType.valueOf(cursor.getString(cursor.getColumnIndex("inspector_type"))));
    // start_time is read every time as epoch milliseconds; end_time is read only when not null.
    dvir.setStartTime(new DateTime(cursor.getLong(cursor.getColumnIndex("start_time"))));
    dvir.setStatus(EnumParser.parseEnum(DvirStatus.class, cursor.getString(cursor.getColumnIndex("status")), DvirStatus.NOT_STARTED));

    if (!cursor.isNull(cursor.getColumnIndex("end_time"))) {
      dvir.setEndTime(new DateTime(cursor.getLong(cursor.getColumnIndex("end_time"))));
    }

    return dvir;
  }

  public ContentValues toContentValues(Dvir dvir) {
    ContentValues values = baseValues(dvir);
    values.put("certify_message", dvir.getCertifyMessage());
    putValue(values, "end_time", dvir.getEndTime());
    putValue(values, "general_comments", dvir.getGeneralComments());
    putValue(values, "inspection_type", dvir.getInspectionType());
    putValue(values, "inspector_type", dvir.getInspectorType());
    values.put("location", dvir.getLocation());
    values.put("odometer_km", dvir.getOdometerKm());
    putValue(values, "signature_filename", dvir.getSignature());
    // getStartTime() must not be null here, because its milliseconds are taken directly.
    values.put("start_time", dvir.getStartTime().getMillis());
    putValue(values, "status", dvir.getStatus());
    values.put("user_id", dvir.getUserServerId());
    values.put("account_id", dvir.getAccountServerId());
    // An explicit null clears a stored condition on update instead of leaving the old value in
    // place.
    if (dvir.getEquipmentCondition() != null) {
      values.put("condition", dvir.getEquipmentCondition().name());
    } else {
      values.putNull("condition");
    }
    return values;
  }

  /**
   * Insert path; the dvir's operation index becomes the back reference for signature, form and
   * link operations.
   */
  public void addDvirOperations(List<ContentProviderOperation> operations, Dvir dvir) {
    super.addInsertOperation(operations, dvir);
    int dvirIdReference = operations.size() - 1;
    addSignatureAndFormOperations(operations, dvir, dvirIdReference);
  }

  /**
   * Update path; the same child operations follow the dvir update.
   */
  public void addDvirOperations(List<ContentProviderOperation> operations, Dvir dvir, boolean setRestState, boolean addOpToChangeLog) {
    super.addUpdateOperation(operations, dvir, setRestState, addOpToChangeLog);
    int dvirIdReference = operations.size() - 1;
    addSignatureAndFormOperations(operations, dvir, dvirIdReference);
  }

  @Override
  public int deleteById(long id) {
    deleteDvirChildren((Dvir) getById(id));
    return super.deleteById(id);
  }

  @Override
  public int deleteByServerId(long serverId) {
    deleteDvirChildren((Dvir) getByServerId(serverId));
    return super.deleteByServerId(serverId);
  }

  /**
   * Removes link rows and the signature file; the linked form rows themselves remain.
   */
  private void deleteDvirChildren(Dvir dvir) {
    if (dvir != null) {
      deleteFormLinks(dvir);
      deleteSignatureFile(dvir);
    }
  }

  /**
   * Deletes link rows at once through the resolver, outside any batch.
   */
  private void deleteFormLinks(Dvir dvir) {
    if (dvir != null) {
      String where = "dvir_id =?";
      String[] params = new String[]{String.valueOf(dvir.getId())};
      getResolver().delete(VtContract.DvirToDvirForm.CONTENT_URI, where, params);
    }
  }

  private void addSignatureAndFormOperations(List<ContentProviderOperation> operations, Dvir dvir, int dvirIdReference) {
    // A signature operation is added only when a signature is set.
    if (dvir.getSignature() != null) {
      signatureProvider.addMediaOperation(operations, dvir.getSignature(), dvir.getId(), dvirIdReference);
    }
    addFormOperations(operations, dvir, dvirIdReference);
  }

  /**
   * Reconciles the dvir's forms with those linked to its local id, keyed by local form id.
   * Example: linked forms 5 and 7, and the dvir lists 7 and one new form; the new form is inserted
   * and linked, 7 is kept, and 5 is deleted and unlinked.
   */
  private void addFormOperations(List<ContentProviderOperation> operations, Dvir dvir, int dvirIdReference) {
    List<DvirForm> previousForms = formProvider.findFormsForDvir(dvir.getId());
    android.support.v4.util.LongSparseArray<DvirForm> uuidFormMap = new android.support.v4.util.LongSparseArray<>(previousForms.size());

    for (DvirForm form : previousForms) {
      uuidFormMap.put(form.getId(), form);
    }

    for (DvirForm dvirForm : dvir.getDvirForms()) {
      // A form that lacks a local id but has a server id is matched to its stored row.
      if (dvirForm.getId() == 0 && dvirForm.getServerId() > 0) {
        DvirForm persistedForm = (DvirForm) formProvider.getByServerId(dvirForm.getServerId());
        if (persistedForm != null) {
          dvirForm.setId(persistedForm.getId());
        }
      }

      // New forms are inserted together with their areas. The link row takes the form id by back
      // reference, and the dvir id by back reference only when the dvir itself is new.
      if (dvirForm.getId() == 0) {
        // New forms are marked DIRTY before the form and its areas are inserted.
        dvirForm.setRestState(RestState.DIRTY);
        int formRef = formProvider.addFormInsertOperations(operations, dvirForm);
        if (dvir.getId() == 0) {
          addInsertFormLinkBackRefOperation(operations, dvirIdReference, formRef);
        } else {
          addInsertFormLinkFormBackRefOperation(operations, dvir.getId(), formRef);
        }
      } else {
        // Known forms leave the map and get no update operation here.
        uuidFormMap.remove(dvirForm.getId());

        // A new dvir needs link rows for stored forms too, back-referencing the dvir insert; for a
        // stored dvir no link operation is added here.
        if (dvir.getId() == 0) {
          addInsertFormLinkOperation(operations, dvirIdReference, dvirForm.getId());
        }
      }
    }

    // Stored forms no longer on the dvir are deleted together with their links
    for (int i = 0; i < uuidFormMap.size(); i++) {
      long uuid = uuidFormMap.keyAt(i);
      // The form delete is paired with removal of its link row, both by value using the stored
      // dvir id.
      operations.add(DvirFormProvider.deleteOperation(formProvider.getUri(), uuid));
      addDeleteFormLinkOperation(operations, dvir.getId(), uuid);
    }
  }

  /**
   * Deletes the link row for one dvir id and form id pair, given as values.
   */
  private void addDeleteFormLinkOperation(List<ContentProviderOperation> operations, long dvirIdReference, long dvirFormIdReference) {
    String where = "dvir_id = ? AND dvir_form_id = ?";
    String[] params = new String[]{String.valueOf(dvirIdReference), String.valueOf(dvirFormIdReference)};

    operations.add(ContentProviderOperation.newDelete(VtContract.DvirToDvirForm.CONTENT_URI)
      .withSelection(where, params)
      .build());
  }

  /**
   * Link for a new dvir and a stored form: dvir id from the batch, form id as a value.
   */
  private void addInsertFormLinkOperation(List<ContentProviderOperation> operations, int dvirIdReference, long dvirFormIdReference) {
    operations.add(ContentProviderOperation.newInsert(VtContract.DvirToDvirForm.CONTENT_URI)
      .withValueBackReference("dvir_id", dvirIdReference)
      .withValue("dvir_form_id", dvirFormIdReference)
      .build());
  }

  /**
   * Link for a stored dvir and a form newly inserted in the batch.
   */
  private void addInsertFormLinkFormBackRefOperation(List<ContentProviderOperation> operations, long dvirId, int dvirFormIdReference) {
    operations.add(ContentProviderOperation.newInsert(VtContract.DvirToDvirForm.CONTENT_URI)
      .withValue("dvir_id", dvirId)
      .withValueBackReference("dvir_form_id", dvirFormIdReference)
      .build());
  }

  /**
   * Link when both the dvir and the form are new in the batch.
   */
  private void addInsertFormLinkBackRefOperation(List<ContentProviderOperation> operations, int dvirIdReference, int dvirFormIdReference) {
    operations.add(ContentProviderOperation.newInsert(VtContract.DvirToDvirForm.CONTENT_URI)
      .withValueBackReference("dvir_id", dvirIdReference)
      .withValueBackReference("dvir_form_id", dvirFormIdReference)
      .build());
  }

  public List<Dvir> findDvirsByEquipment(List<Long> equipmentServerIds, long userServerId, DateTime dayStartTime, DateTime dayEndTime) {
    // Dvirs of one user starting in [dayStartTime, dayEndTime) and linked to a form for any given
    // equipment id, newest first. DISTINCT keeps a dvir once when several of its forms match, and
    // the ids are joined as text, e.g. [3, 8] gives in (3,8).
    String sql = "SELECT DISTINCT dvir.*" +
      " FROM dvir dvir" +
      " INNER JOIN dvir_to_dvir_form dvirToDvirForm ON dvirToDvirForm.dvir_id == dvir._id" +
      " INNER JOIN dvir_form dvirForm ON dvirForm._id == dvirToDvirForm.dvir_form_id" +
      " WHERE dvir.rest_state !=? AND dvir.start_time >=? AND dvir.start_time <? AND dvir.user_id ==? AND dvirForm.equipment_id" +
      " in (" + TextUtils.join(",", equipmentServerIds) + ")";
    // Args bind in the order the placeholders appear: rest_state, start bound, end bound, user_id.
    final String[] selectionArgs = new String[]{RestState.DELETING.name(), String.valueOf(dayStartTime.getMillis()), String.valueOf(dayEndTime.getMillis()), String.valueOf(userServerId)};
    Cursor cursor = getResolver().query(VtContract.Dvir2.CONTENT_JOIN_DVIR_FORMS_URI, null, sql, selectionArgs, "start_time DESC");
    return readListAndClose(cursor);
  }

  /**
   * Certified, non-DELETING dvirs of a driver with start_time in [startTime, endTime), oldest
   * first.
   */
  public List<Dvir> findCertifiedDvirs(long driverId, DateTime startTime, DateTime endTime) {
    String where = "user_id =? AND rest_state !=? AND start_time >=? AND start_time <? AND status=?";

    String[] params = new String[]{
      String.valueOf(driverId),
      RestState.DELETING.name(),
      String.valueOf(startTime.getMillis()),
      String.valueOf(endTime.getMillis()),
      DvirStatus.CERTIFIED.name()};

    return readListAndClose(
      getResolver().query(VtContract.Dvir2.CONTENT_URI, null, where, params, "start_time ASC"));
  }

  private void deleteSignatureFile(Dvir dvir) {
    // Nothing is removed when no account matches the dvir's user, and the result of the file
    // delete is ignored.
    Account account = accountManager.findAccountByUserId(dvir.getUserServerId());

    if (account != null) {
      File signatureFile = new File(FileUtils.getStorageDir(context), FileUtils.getDvirFileName(account, dvir));
      if (signatureFile.exists()) {
        //noinspection ResultOfMethodCallIgnored
        signatureFile.delete();
      }
    }
  }

  /**
   * The generic hooks route to the typed methods; a model of another type fails the cast.
   */
  @Override
  public ContentValues toContentValues(IModel model) {
    return toContentValues((Dvir) model);
  }

  @Override
  public void addInsertOperation(List operations, IModel model) {
    addDvirOperations(operations, (Dvir) model);
  }

  @Override
  public void addUpdateOperation(List operations, IModel model, boolean setRestState, boolean addOpToChangeLog) {
    addDvirOperations(operations, (Dvir) model, setRestState, addOpToChangeLog);
  }

  @Override
  public IModel fromCursor(Cursor cursor) {
    return readDvir(cursor);
  }
}
