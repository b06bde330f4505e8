/*
 * Narrows the form provider to per-user forms: each query passes false as the template flag and
 * filters by the given user id.
 */
package com.solnonia.vtlib.provider.contract;

import android.content.Context;

import com.solnonia.vtlib.model.impl.DvirForm;

import java.util.List;

public class DvirTemplateFormProvider extends DvirFormProvider {
  public DvirTemplateFormProvider(Context context, DvirAreaProvider areaProvider, DvirDefectProvider defectProvider) {
    super(context, areaProvider, defectProvider);
  }

  @Override
  public List<DvirForm> getAllForUser(long userServerId) {
    // Per-user forms of that user, excluding DELETING rows.
    return findFormsForUser(userServerId);
  }

  @Override
  public List<DvirForm> getNewDirtyRecords(final Long userId) {
    // Unsynced per-user forms; a null userId applies no user filter.
    return findUnsyncedForms(userId, false);
  }

  @Override
  public List<DvirForm> getDirtyRecords(Long userId) {
    return findSyncedForms(userId, false);
  }

  @Override
  public List<DvirForm> getDeletingRecords(Long userId) {
    return findDeletingForms(userId, false);
  }
}
