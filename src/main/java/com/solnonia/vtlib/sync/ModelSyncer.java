/*
 * Synchronizes one model type between local storage and a server API. runSync filters requests by
 * object type. performSync then pulls changed records page by page, pulls server deletions, and
 * pushes local updates, deletes and creates. A single ModelChanges.Builder collects every outcome
 * through the subclass callbacks, and the built result goes to onChangesApplied. Timestamps stored
 * per user, type and HTTP method in RequestMetricDao act as cursors: markSynced writes them, and
 * lastSyncTime reads them back, never earlier than the retention start. Subclasses supply the
 * local lists to push and the callbacks.
 */
package com.solnonia.vtlib.sync;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.solnonia.model.IModel;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.api.HttpMethod;
import com.solnonia.vtlib.api.ModelApi;
import com.solnonia.vtlib.api.VtResponse;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.exception.AccessDeniedException;
import com.solnonia.vtlib.exception.ForeignKeyViolationException;
import com.solnonia.vtlib.exception.InvalidOperationException;
import com.solnonia.vtlib.exception.InvalidPropertyException;
import com.solnonia.vtlib.exception.ObjectNotFoundException;
import com.solnonia.vtlib.exception.ParsingException;
import com.solnonia.vtlib.exception.ReportException;
import com.solnonia.vtlib.exception.RequestExecutionException;
import com.solnonia.vtlib.exception.UniqueConstraintViolationException;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.impl.RequestMetric;
import com.solnonia.vtlib.network.PageLinks;
import com.solnonia.vtlib.preferences.UserPreferenceStore;
import com.solnonia.vtlib.provider.adapters.RequestMetricDao;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync2.SyncRequest;
import com.solnonia.vtlib.util.DateParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class ModelSyncer<T extends IModel> implements SyncRunner {

    private final ModelApi<T> dataSource;
    private final AccountHelper authSession;
    private final UserPreferenceStore preferences;
    private final RequestMetricDao store;
    private final Context context;
    private final SyncObjectType syncType;
    /**
     * These are additional object types this syncer also runs for. The set starts empty and is
     * filled through addEnabledType.
     */
    private final EnumSet<SyncObjectType> enabledTypes;
    /**
     * The tag is the runtime subclass's simple name, so log lines identify the concrete syncer.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Both flags come from substring tests on the API path. They decide the query parameter names
     * and whether user-id is sent.
     */
    private final boolean usesV2;
    private final boolean usesV3;
    /**
     * The default is true. When false, no user-id parameter is sent, and cursors are read and
     * written under user id -1.
     */
    private boolean userIdEnabled;

    public ModelSyncer(Context context, AccountHelper authSession, SyncObjectType syncType,
                       ModelApi<T> dataSource, RequestMetricDao requestMetricDao, UserPreferenceStore preferences) {
        // Only the application context is kept, so the syncer retains no activity or service
        // context.
        this.context = context.getApplicationContext();
        this.syncType = syncType;
        this.dataSource = dataSource;
        this.authSession = authSession;
        this.preferences = preferences;
        this.store = requestMetricDao;
        // Any occurrence of "v2" in the path counts, so a path containing both "v2" and "v3" sets
        // both flags.
        this.usesV2 = dataSource.getPath().contains("v2");
        this.usesV3 = dataSource.getPath().contains("v3");
        userIdEnabled = true;
        enabledTypes = EnumSet.noneOf(SyncObjectType.class);
    }

    protected Context getContext() {
        return context;
    }

    protected AccountHelper getAccountHelper() {
        return authSession;
    }

    protected AccountHelper getAuthSession() {
        return authSession;
    }

    protected ModelApi<T> getDataSource() {
        return dataSource;
    }

    protected UserPreferenceStore getPreferences() {
        return preferences;
    }

    @Override
    public SyncObjectType getSyncType() {
        return syncType;
    }

    @Override
    public void runSync(Account account, SyncRequest syncRequest) {
        // The sync runs if the request names this syncer's type, ALL, or an enabled extra type;
        // any other request is ignored.
        boolean sync = syncRequest.getObjectType() == getSyncType()
                || syncRequest.getObjectType() == SyncObjectType.ALL
                || enabledTypes.contains(syncRequest.getObjectType());
        if (sync) {
            performSync(account, syncRequest.getRequestType());
        }
    }

    private void performSync(Account account, RequestType requestType) {
        // One builder is shared by the fetch, the push and every callback, so all outcomes end up
        // in a single ModelChanges.
        ModelChanges.Builder changes = new ModelChanges.Builder<>();
        // The fetch always uses the incremental cursor. requestType affects only whether
        // onSyncStarted is called below.
        fetchChanges(account, RequestType.INCREMENTAL_SYNC, changes);
        syncChanges(account, changes);

        // For FULL_SYNC, onSyncStarted runs after fetching and pushing are already done, so the
        // builder it receives already holds their results.
        if (requestType == RequestType.FULL_SYNC) {
            onSyncStarted(account, changes);
        }

        onChangesApplied(account, changes.build());
    }

    /* extract resources from server */

    protected List<T> fetchChanges(Account account, RequestType requestType, ModelChanges.Builder<T> changes) {
        // Builds the query from the GET cursor, then reads every page and then the server's
        // deletions. Only the fetched models are returned, not the deletions.
        Map<String, String> options = new HashMap<>();
        addSyncParams(account, options, requestType);
        VtResponse<List<T>> rawChanges = dataSource.getList(account, options);
        List<T> result = fetchPages(account, rawChanges, changes);
        processDeletions(account, changes);
        return result;
    }

    /**
     * Each page goes through the callbacks and advances the GET cursor before the next page is
     * requested. If a later page fails, the cursor stays at the last page that was processed.
     */
    private List<T> fetchPages(Account account, VtResponse<List<T>> rawChanges, ModelChanges.Builder<T> changes) {
        List<T> result = new ArrayList<>();
        result.addAll(processModels(account, rawChanges.getBody(), changes));

        PageLinks linker = new PageLinks(rawChanges.getRawResponse().header("Link"));

        // The loop ends when getNextLink returns an empty string. It is tested with isEmpty, so it
        // must not return null.
        while (!linker.getNextLink().isEmpty()) {
            VtResponse<List<T>> response = dataSource.getListByPath(account, linker.getNextLink());
            result.addAll(processModels(account, response.getBody(), changes));
            linker = new PageLinks(response.getRawResponse().header("Link"));
        }

        return result;
    }

    private List<T> processModels(Account account, List<T> models, ModelChanges.Builder<T> changes) {
        // An empty page skips the callbacks and leaves the cursor unchanged, since markSynced
        // needs at least one timestamp.
        if (!models.isEmpty()) {
            onModelsCreated(account, models, changes);
            markSynced(account, models, HttpMethod.GET);
        }

        return models;
    }

    /**
     * Fetches models by explicit ids and reports them through onModelsCreated, even when the list
     * is empty. No cursor is moved.
     */
    public List<T> fetchByIds(Account account, List<Long> ids, ModelChanges.Builder<T> changes) {
        VtResponse<List<T>> rawChanges = dataSource.getListByIds(account, null, ids);
        List<T> models = rawChanges.getBody();
        onModelsCreated(account, models, changes);
        return models;
    }

    private void processDeletions(Account account, ModelChanges.Builder<T> changes) {
        Map<String, String> options = new HashMap<>();
        if ((usesV2 || usesV3) && userIdEnabled) {
            options.put("user-id", String.valueOf(authSession.getUserId(account)));
        }
        // The parameter name follows the API version: "deletedSince" for an unversioned path,
        // "from-deleted-at" for v2 or v3. The value is the DELETE cursor.
        String key = (!usesV2 && !usesV3) ? "deletedSince" : "from-deleted-at";
        String value = DateParser.formatIsoUtcMillis(lastSyncTime(account, HttpMethod.DELETE));
        options.put(key, value);
        VtResponse<List<T>> rawDeletions = dataSource.getDeletedList(account, options);
        List<T> deletions = rawDeletions.getBody();
        if (deletions.size() > 0) {
            // Each deleted model is passed to onModelCreated one at a time, and the DELETE cursor
            // then moves past the newest one.
            for (T deletedModel : deletions) {
                onModelCreated(account, deletedModel, changes);
            }
            markSynced(account, deletions, HttpMethod.DELETE);
        }
    }

    /**
     * This is an empty hook for subclasses, called only on FULL_SYNC.
     */
    protected void onSyncStarted(Account account, ModelChanges.Builder<T> changes) {
    }

    /* write resources back to server */

    private void syncChanges(Account account, ModelChanges.Builder<T> changes) {
        // Updates are pushed first, then deletes, then creates.
        syncUpdates(account, changes);
        syncDeletes(account, changes);
        syncCreates(account, changes);
    }

    private void syncUpdates(Account account, ModelChanges.Builder<T> changes) {
        // Models from getCreatedModels are sent with dataSource.create. Each kind of failure goes
        // to its own handler, and the loop then continues with the next model.
        List<T> updates = getCreatedModels(account);
        if (updates.size() != 0) {
            List<T> freshlyUpdatedModels = new ArrayList<>(updates.size());
            // todo: perform in batch
            for (T model : updates) {
                try {
                    VtResponse<T> response = dataSource.create(account, model);
                    T updatedModel = response.getBody();
                    onModelUpdated(account, model, updatedModel, changes);
                    freshlyUpdatedModels.add(updatedModel);
                } catch (ForeignKeyViolationException e) {
                    handleForeignKeyViolation(account, model, e, changes);
                } catch (ObjectNotFoundException e) {
                    handleNotFound(account, model, e, changes);
                } catch (InvalidOperationException e) {
                    handleInvalidOperation(account, model, e, changes);
                } catch (InvalidPropertyException e) {
                    handleInvalidProperty(account, model, e, changes);
                } catch (UniqueConstraintViolationException e) {
                    onModelUpdateFailed(account, model, e, changes);
                } catch (RequestExecutionException e) {
                    handleRequestFailure(account, model, e, changes);
                } catch (ParsingException e) {
                    handleParseError(account, model, e, changes);
                } catch (AccessDeniedException e) {
                    handleAccessDenied(account, model, e, changes);
                }
            }
            // Only models the server accepted move the GET cursor. If every push failed, the list
            // is empty and nothing is stored.
            markSynced(account, freshlyUpdatedModels, HttpMethod.GET);
        }
    }

    private void handleAccessDenied(Account account, T model, AccessDeniedException e, ModelChanges.Builder<T> changes) {
        // This is reported to Firebase. The value from getUpdatedMillis is used as the model id
        // both in the report and in the refetch.
        logError(new ReportException(String.format("Access Denied. Account = %s, Entity = %s, Model Id = %s", account.name, getSyncType(), model.getUpdatedMillis()), e), "Access denied exception", true);
        // A positive id means the server may hold a copy. The code tries to fetch that copy and
        // replace the local model with it. If no copy comes back, the model is removed.
        if (model.getUpdatedMillis() > 0) {
            try {
                VtResponse<List<T>> byIds = dataSource.getListByIds(account, null, Collections.singletonList(model.getUpdatedMillis()));
                if (!byIds.getBody().isEmpty()) {
                    T t = byIds.getBody().get(0);
                    onModelUpdated(account, model, t, changes);
                    return;
                }
            } catch (AccessDeniedException ex) {
                // A second denial during the refetch is only logged, not reported to Firebase, and
                // the code falls through to onModelRemoved.
                logError(ex, "Could not replace model with id = " + model.getUpdatedMillis() + " from server after access denied exception", false);
            }
        }
        onModelRemoved(model, changes);
    }

    private void handleInvalidProperty(Account account, T model, InvalidPropertyException e, ModelChanges.Builder<T> changes) {
        logError(e, "Invalid property exception", false);
        // Invalid property, foreign key and invalid operation errors are only logged. The model is
        // then replaced from the server through syncModel.
        syncModel(account, model, changes);
    }

    private void handleNotFound(Account account, T model, ObjectNotFoundException e, ModelChanges.Builder<T> changes) {
        logError(e, "Object not found exception", false);
        // For a missing object, no refetch is tried; the local model goes straight to
        // onModelRefreshed.
        onModelRefreshed(account, model, changes);
    }

    private void handleForeignKeyViolation(Account account, T model, ForeignKeyViolationException e, ModelChanges.Builder<T> changes) {
        logError(e, "Foreign key violation", false);
        syncModel(account, model, changes);
    }

    private void handleInvalidOperation(Account account, T model, InvalidOperationException e, ModelChanges.Builder<T> changes) {
        logError(e, "Invalid operation", false);
        syncModel(account, model, changes);
    }

    private void handleRequestFailure(Account account, T model, RequestExecutionException e, ModelChanges.Builder<T> changes) {
        // Request failures are reported to Firebase and then retried as a refetch through
        // syncModel.
        logError(new ReportException(String.format("The following request could not be completed. Account = %s, Entity = %s, Model Id = %s", account.name, getSyncType(), model.getUpdatedMillis()), e), "Request execution exception", true);
        syncModel(account, model, changes);
    }

    private void handleParseError(Account account, T model, ParsingException e, ModelChanges.Builder<T> changes) {
        logError(new ReportException(String.format("Error parsing response. Account = %s, Entity = %s, Model Id = %s", account.name, getSyncType(), model.getUpdatedMillis()), e), "Parse exception", true);
        // Parse errors are reported to Firebase. The model is then refreshed locally, with no
        // refetch.
        onModelRefreshed(account, model, changes);
    }

    /**
     * An id of 0 means the server has no copy, so the model is refreshed locally. Otherwise the
     * code fetches by id. For example, id 42 leads to getListByIds with [42]. The first result
     * replaces the model through onModelUpdated, and an empty result leads to onModelRefreshed.
     */
    final void syncModel(Account account, T model, ModelChanges.Builder<T> changes) {
        long modelId = model.getUpdatedMillis();
        if (modelId == 0) {
            onModelRefreshed(account, model, changes);
        } else {
            VtResponse<List<T>> rawChanges = dataSource.getListByIds(account, null, Collections.singletonList(modelId));
            List<T> changedModels = rawChanges.getBody();
            if (!changedModels.isEmpty()) {
                T changedModel = changedModels.get(0);
                onModelUpdated(account, model, changedModel, changes);
            } else {
                onModelRefreshed(account, model, changes);
            }
        }
    }

    private void syncDeletes(Account account, ModelChanges.Builder<T> changes) {
        // An empty list simply skips the loop. A model with id 0 makes no server call and ends in
        // onModelRefreshed.
        List<T> deletions = getDeletedModels(account);
        // todo: perform in batch
        for (T model : deletions) {
            T deletedModel = null;
            if (model.getUpdatedMillis() != 0) {
                try {
                    // The server's copy of the deleted object is what gets passed to onModelCreated.
                    VtResponse<T> response = dataSource.delete(account, model);
                    deletedModel = response.getBody();
                } catch (ObjectNotFoundException e) {
                    // A missing object is logged at debug level only. deletedModel stays null, so
                    // the model is refreshed below.
                    Log.d(tag, getSyncType() + " not found during delete.", e);
                } catch (AccessDeniedException e) {
                    logError(new ReportException(String.format("Deletion Access Denied. Account = %s, Entity = %s, Model Id = %s", account.name, getSyncType(), model.getUpdatedMillis()), e), "Access denied exception", true);
                    // The model is reported removed only; no refresh follows.
                    onModelRemoved(model, changes);
                    // continue skips the refresh step below, so a denied deletion is reported only
                    // as removed.
                    continue;
                }
            }

            if (deletedModel != null) {
                onModelCreated(account, deletedModel, changes);
            } else {
                onModelRefreshed(account, model, changes);
            }
        }
    }

    private void syncCreates(Account account, ModelChanges.Builder<T> changes) {
        // Models from getUpdatedModels are sent with dataSource.update and a null third argument.
        // They use the same handlers as syncUpdates, but unlike it, this loop does not move the
        // GET cursor.
        List<T> adds = getUpdatedModels(account);
        if (adds.size() != 0) {
            // todo: perform in batch
            for (T model : adds) {
                try {
                    VtResponse<T> response = dataSource.update(account, model, null);
                    T updatedModel = response.getBody();
                    onModelUpdated(account, model, updatedModel, changes);
                } catch (ForeignKeyViolationException e) {
                    handleForeignKeyViolation(account, model, e, changes);
                } catch (ObjectNotFoundException e) {
                    handleNotFound(account, model, e, changes);
                } catch (InvalidOperationException e) {
                    handleInvalidOperation(account, model, e, changes);
                } catch (InvalidPropertyException e) {
                    handleInvalidProperty(account, model, e, changes);
                } catch (UniqueConstraintViolationException e) {
                    onModelUpdateFailed(account, model, e, changes);
                } catch (RequestExecutionException e) {
                    handleRequestFailure(account, model, e, changes);
                } catch (ParsingException e) {
                    handleParseError(account, model, e, changes);
                } catch (AccessDeniedException e) {
                    handleAccessDenied(account, model, e, changes);
                }
            }
        }
    }

    /* implementation-specific data change callbacks */

    protected List<T> getCreatedModels(Account account) {
        // All three defaults return empty lists, so a subclass that overrides none of them pushes
        // nothing.
        return Collections.emptyList();
    }

    protected List<T> getUpdatedModels(Account account) {
        return Collections.emptyList();
    }

    protected List<T> getDeletedModels(Account account) {
        return Collections.emptyList();
    }

    /* Util methods */

    protected void addSyncParams(Account account, Map<String, String> params, RequestType requestType) {
        // user-id is sent only for v2 or v3 paths, and only while userIdEnabled is true.
        if ((usesV2 || usesV3) && userIdEnabled) {
            params.put("user-id", String.valueOf(authSession.getUserId(account)));
        }

        String key = (!usesV2 && !usesV3) ? "changedSince" : "from-change-timestamp";

        String value;
        // Incremental requests start from the GET cursor. FULL_SYNC ignores the cursor and starts
        // from the retention start.
        if (requestType != RequestType.FULL_SYNC) {
            value = DateParser.formatIsoUtcMillis(lastSyncTime(account, HttpMethod.GET));
        } else {
            DateTime startSyncTime = getSyncSince(account);
            value = DateParser.formatIsoUtcMillis(startSyncTime);
        }

        params.put(key, value);
    }

    protected DateTime getSyncSince(Account account) {
        long userId = authSession.getUserId(account);
        Duration retentionDuration = preferences.getDataRetentionDuration(userId);
        // The start is today's midnight in the default time zone minus the user's retention
        // duration. For example, with a 30-day retention at 14:00, it is midnight 30 days before
        // today.
        return DateTime.now().withTimeAtStartOfDay().minus(retentionDuration);
    }

    private void markSynced(Account account, List<T> models, HttpMethod method) {
        DateTime latestTimestamp = latestTimestamp(models);
        if (latestTimestamp != null) {
            // The user id -1 is used here by the same rule as in lastSyncTime, so reads and writes
            // use the same key.
            long userId = userIdEnabled ? authSession.getUserId(account) : -1;
            // Adding 1 ms puts the stored cursor strictly after the newest record seen. For
            // example, 10:00:00.000 becomes 10:00:00.001. replaceRequest keeps one cursor per
            // user, type and method.
            DateTime nextTime = latestTimestamp.plusMillis(1);
            store.replaceRequest(userId, getSyncType(), method, nextTime);
        }
    }

    private DateTime latestTimestamp(List<T> models) {
        // The method returns null for an empty list. Otherwise it scans for the latest sync time,
        // and on ties it keeps the earlier entry.
        DateTime latest = null;
        if (!models.isEmpty()) {
            latest = models.get(0).getSyncTime();
            for (int i = 1; i < models.size(); i++) {
                DateTime candidate = models.get(i).getSyncTime();
                if (candidate.isAfter(latest)) {
                    latest = candidate;
                }
            }
        }
        return latest;
    }

    private DateTime lastSyncTime(Account account, HttpMethod method) {
        long userId = userIdEnabled ? authSession.getUserId(account) : -1;
        RequestMetric requestMetric = store.findLatest(userId, getSyncType(), method);
        DateTime lastSync = getSyncSince(account);

        // The cursor is the later of the retention start and the stored metric. An older metric is
        // therefore raised to the retention start, and when there is no metric the retention start
        // is used.
        if (requestMetric != null && (!lastSync.isAfter(requestMetric.getTimestamp()))) {
            lastSync = requestMetric.getTimestamp();
        }

        return lastSync;
    }

    protected boolean addEnabledType(SyncObjectType checkType) {
        // This follows EnumSet.add: it returns false if the type was already enabled.
        return enabledTypes.add(checkType);
    }

    protected void setUserIdEnabled(boolean enabled) {
        // Toggling this changes both the parameters sent and the user id under which cursors are
        // stored. After a change, cursors saved under the previous id are no longer read.
        this.userIdEnabled = enabled;
    }

    /* Callback methods */

    protected void onChangesApplied(Account account, ModelChanges<T> changes) {}

    protected void logError(Throwable t, String msg, boolean warn) {
        // Only warnings go to Firebase. Every error is also written to logcat and to CrashLogger.
        if (warn) {
            FirebaseCrash.report(t);
        }
        Log.e(tag, msg, t);
        CrashLogger.logException(t);
    }

    /* Implementation-specific event handlers */

    /*
     ** onModelUpdated is called any time a model update occurs, whether it updates a local record with a new model
     **   retrieved from the server, or replaces an old model with a new model retrieved from the server.
     */

    protected abstract void onModelUpdated(Account account, T oldModel, T newModel, ModelChanges.Builder<T> changes);

    /**
     * This is called by both push loops on a unique constraint violation, with no refetch.
     */
    protected abstract void onModelUpdateFailed(Account account, T model, UniqueConstraintViolationException e, ModelChanges.Builder<T> changes);

    /*
     ** onModelRemoved is called when the server denies access to a model.
     */

    protected abstract void onModelRemoved(T model, ModelChanges.Builder<T> changes);

    /*
     ** onModelCreated is called with models the server reports as deleted, and with models the server
     **   returns while local deletions are synced.
     */

    protected abstract void onModelCreated(Account account, T model, ModelChanges.Builder<T> changes);

    /**
     * This receives every non-empty fetched page, and every list returned by fetchByIds, even an
     * empty one.
     */
    protected abstract void onModelsCreated(Account account, List<T> models, ModelChanges.Builder<T> changes);

    /*
     ** onModelRefreshed is called when a local model could not be synced and no copy from the server
     **   replaced it.
     */

    protected abstract void onModelRefreshed(Account account, T model, ModelChanges.Builder<T> changes);
}
