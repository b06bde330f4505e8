/*
 * Narrows the form provider to template forms: each list query passes true as the template flag,
 * and no query filters by user.
 */
package com.solnonia.vtlib.provider.contract;

import android.content.Context;

import com.solnonia.vtlib.model.impl.DvirForm;

import java.util.List;

public class DeletingDvirFormProvider extends DvirFormProvider {
  public DeletingDvirFormProvider(Context context, DvirAreaProvider areaProvider, DvirDefectProvider defectProvider) {
    super(context, areaProvider, defectProvider);
  }

  @Override
  public List<DvirForm> getAllForUser(long userServerId) {
    // Returns templates that are neither DELETING nor marked by deleted_at, across all users;
    // userServerId is not used.
    return findActiveForms();
  }

  @Override
  public List<DvirForm> getNewDirtyRecords(final Long userServerId) {
    return findUnsyncedForms(null, true);
  }

  @Override
  public List<DvirForm> getDirtyRecords(Long userServerId) {
    return findSyncedForms(null, true);
  }

  @Override
  public List<DvirForm> getDeletingRecords(Long userServerId) {
    // Templates marked DELETING, whatever their server id.
    return findDeletingForms(null, true);
  }
}
