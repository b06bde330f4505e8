/*
 * Provides the shared storage side of model sync over a content provider. Server results are
 * matched to local rows, mainly by the server_id column, which the code reads through
 * getUpdatedMillis(). Rows are inserted or updated in batches capped by a configured size. A full
 * sync deletes local rows that the server no longer returns. Dirty and deleting rows are gathered
 * per user for upload. A unique-constraint failure either adopts the existing server id and syncs
 * again, or drops the local copy.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.api.ModelApi;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.exception.UniqueConstraintViolationException;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.util.DeviceSessionHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelSync<T extends IModel> extends ModelSyncer<T> {

    private final String tag = ModelSync.class.getSimpleName();

    /**
     * This is read once in the constructor from the max_operations_per_batch integer, and it sets
     * how many queued operations trigger a flush.
     */
    private final int maxOperationsPerBatch;
    private final ContentResolver resolver;
    private final ModelAdapter<T> provider;

    public ModelSync(Context context,
                     AccountHelper accountHelper,
                     SyncObjectType objectType,
                     ModelApi<T> dataSource,
                     ModelAdapter<T> provider,
                     RequestMetricDao metricDao,
                     UserPreferenceStore userPreferenceStore) {
        super(context, accountHelper, objectType, dataSource, metricDao, userPreferenceStore);
        resolver = context.getContentResolver();
        this.provider = provider;
        maxOperationsPerBatch = context.getResources().getInteger(R.integer.max_operations_per_batch);
    }

    protected ModelAdapter<T> getProvider() {
        return provider;
    }

    public Uri getContentUri() {
        return provider.getUri();
    }

    public int getMaxOperationsPerBatch() {
        return maxOperationsPerBatch;
    }

    @Override
    protected void onSyncStarted(Account account, ModelChanges.Builder<T> changes) {
        // A full fetch comes first, so the local rows compared below are checked against the
        // server's complete list.
        List<T> remoteRecords = fetchChanges(account, RequestType.FULL_SYNC, changes);

        long userId = getAuthSession().getUserId(account);
        List<T> localRecords = provider.getAllForUser(userId);

        LongSparseArray<T> remoteRecordsMap = new LongSparseArray<>();
        for (T m : remoteRecords) {
            remoteRecordsMap.put(m.getUpdatedMillis(), m);
        }

        for (T m : localRecords) {
            // Only rows with a nonzero server id are candidates for deletion, so rows not yet
            // uploaded survive. For example, with remote ids {5, 7} and local rows with ids 5, 9
            // and 0, only the row with 9 is deleted.
            if (m.getUpdatedMillis() != 0 && remoteRecordsMap.get(m.getUpdatedMillis()) == null) {
                provider.deleteById(m.getCreatedMillis());
                changes.addDeleted(m);
            }
        }
    }

    @Override
    protected void onModelRemoved(T remoteModel, ModelChanges.Builder<T> changes) {
        // The rest state is cleared and only that state is saved, leaving the row's other fields
        // as stored, and the model is reported as updated.
        remoteModel.setRestState(RestState.NONE);
        provider.saveRestState(remoteModel);
        changes.addUpdated(remoteModel);
    }

    @Override
    protected void onModelsCreated(Account account, List<T> remoteModels, ModelChanges.Builder<T> changes) {

        List<ContentProviderOperation> provider_ops = new ArrayList<>(remoteModels.size());
        for (T remote : remoteModels) {
            T local = findLocal(remote);
            if (local == null) {
                buildInsertOperation(account, provider_ops, remote);
                changes.addCreated(remote);
            } else if (remote.getSyncTime().isAfter(local.getSyncTime())) {
                buildUpdateOperation(account, provider_ops, local, remote);
                changes.addUpdated(remote);
            }

            // A flush happens only once the list passes the maximum. With a maximum of 100, the
            // 101st operation triggers the apply and the list then starts again empty.
            if (provider_ops.size() > getMaxOperationsPerBatch()) {
                DeviceSessionHelper.Companion.applyBatch(getContentResolver(), provider_ops);
                provider_ops.clear();
            }
        }

        // The last flush applies whatever remains after the loop, including a list below the
        // maximum.
        DeviceSessionHelper.Companion.applyBatch(getContentResolver(), provider_ops);
    }

    @Override
    protected void onModelUpdated(Account account, T newModel, T oldModel, ModelChanges.Builder<T> changes) {
        List<ContentProviderOperation> ops = new ArrayList<>(1);
        // Each call applies its own single-operation batch at once. The second argument is the
        // version that gets written and reported.
        buildUpdateOperation(account, ops, newModel, oldModel);
        changes.addUpdated(oldModel);
        DeviceSessionHelper.Companion.applyBatch(getContentResolver(), ops);
    }

    protected T findLocal(T remote) {
        return findByServerId(remote.getUpdatedMillis());
    }

    @Override
    protected void onModelCreated(Account account, T model, ModelChanges.Builder<T> changes) {
        // Any local row that already holds the new model's server id is deleted and reported. The
        // created model itself is not stored here, which is why AssetSync and DvirFormTemplateSync
        // route creation through onModelsCreated.
        T local = findByServerId(model.getUpdatedMillis());
        if (local != null) {
            getProvider().deleteByServerId(model.getUpdatedMillis());
            changes.addDeleted(local);
        }
    }

    @Override
    protected void onModelRefreshed(Account account, T model, ModelChanges.Builder<T> changes) {
        // The row is deleted by local id, so this has effect only when getCreatedMillis() holds
        // the stored id.
        getProvider().deleteById(model.getCreatedMillis());
        changes.addDeleted(model);
    }

    protected void buildUpdateOperation(Account account, List<ContentProviderOperation> providerOps, T local, T remote) {

        // Keep the local values on the incoming copy.
        remote.setCreatedMillis(local.getCreatedMillis());
        // After the local id and deleted time are copied onto remote, isEqualTo compares the two,
        // and the result is passed as the upload flag of the update.
        remote.setDeletedMillis(local.getDeletedMillis());
        boolean isUploadable = local.isEqualTo(remote);
        provider.addUpdateOperation(providerOps, remote, false, isUploadable);
    }

    protected void buildInsertOperation(Account account, List<ContentProviderOperation> providerOps, T model) {
        provider.addInsertOperation(providerOps, model);
    }

    @Override
    protected List<T> getCreatedModels(Account account) {
        long userId = getAuthSession().getUserId(account);
        return provider.getDirtyRecords(userId);
    }

    @Override
    protected List<T> getDeletedModels(Account account) {
        long userId = getAuthSession().getUserId(account);
        return provider.getDeletingRecords(userId);
    }

    @Override
    protected List<T> getUpdatedModels(Account account) {
        long userId = getAuthSession().getUserId(account);
        return provider.getNewDirtyRecords(userId);
    }

    protected T findByServerId(long serverId) {
        String where = "server_id=?";
        String[] params = {String.valueOf(serverId)};
        // Any column of the first matching row is read through the adapter, which also closes the
        // cursor.
        Cursor cursor = resolver.query(getContentUri(), null, where, params, null);
        return provider.readFirstAndClose(cursor);
    }

    protected Long getLocalIdByServerId(long serverId) {
        Long result = null;
        String where = "server_id=?";
        String[] params = {String.valueOf(serverId)};
        Cursor cursor = resolver.query(getContentUri(), null, where, params, null);
        // The result is null when the query returns no cursor or no rows. Otherwise it is column 0
        // of the first row, and the cursor is closed in both cases.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        }
        return result;
    }

    public ContentResolver getContentResolver() {
        return resolver;
    }

    @Override
    protected void onModelUpdateFailed(Account account, T model, UniqueConstraintViolationException e, ModelChanges.Builder<T> changes) {
        logError(e, "Unique constraint violation exception", false);

        // When the server reports a different existing id and a local row already has it, this
        // copy is deleted and the retry is skipped. Otherwise the model takes that id, so, for
        // example, a model with id 0 and an existing id of 42 is synced again as 42.
        if (model.getUpdatedMillis() != e.getExistingObjectId()) {
            if (provider.getByServerId(e.getExistingObjectId()) != null) {
                onModelRefreshed(account, model, changes);
                return;
            } else {
                model.setUpdatedMillis(e.getExistingObjectId());
            }
        }

        // The retry also runs when the ids already match.
        syncModel(account, model, changes);
    }
}
