/*
 * Base for a REST resource of one model type. Each request is built by OkHttpHelper from the
 * stored path, run through executeAndCheck, and its body decoded by the converter into a list. The
 * onListParsed hook then sees the list before it is wrapped, together with the response, in a
 * VtResponse. Writes serialize the model as a one-element list. Subclasses supply the converter
 * and may override onListParsed to post-process results, such as rewriting ids or storing account
 * data.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;
import android.text.TextUtils;

import com.solnonia.model.IModel;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;
import com.solnonia.vtlib.sync.ModelSyncer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * T must be an IModel because item paths are built from getUpdatedMillis().
 */
public abstract class ModelApi<T extends IModel> {

    private final OkHttpHelper httpHelper;
    private final String path;
    /**
     * The converter works on whole lists in both directions, even for single-model calls.
     */
    private final BodyConverter<List<T>> converter;

    public ModelApi(OkHttpHelper httpHelper, String path, BodyConverter<List<T>> converter) {
        this.path = path;
        this.converter = converter;
        this.httpHelper = httpHelper;
    }

    protected BodyConverter<List<T>> getConverter() {
        return converter;
    }

    public String getPath() {
        return path;
    }

    public OkHttpHelper getHttpHelper() {
        return httpHelper;
    }

    public VtResponse<List<T>> getList(Account account, Map<String, String> params) {
        return parseList(httpHelper.executeAndCheck(httpHelper.newGetCall(account, path, params)), account);
    }

    public VtResponse<List<T>> getListByPath(Account account, String path) {
        // The path is passed whole to newPageCall instead of being joined to the stored base path.
        return parseList(httpHelper.executeAndCheck(httpHelper.newPageCall(account, path)), account);
    }

    public VtResponse<List<T>> getListByIds(Account account, Map<String, String> params, List<Long> ids) {
        // Ids are joined with "+" into one path segment: with ids [3, 7] and base "trips" the path
        // is "trips/3+7"; an empty list leaves "trips/".
        String path = this.path + "/" + TextUtils.join("+", ids);
        return parseList(httpHelper.executeAndCheck(httpHelper.newGetCall(account, path, params)), account);
    }

    public VtResponse<List<T>> listAll(Account account, Map<String, String> params) {
        return new VtResponse<>(null, Collections.<T>emptyList());
    }

    public VtResponse<T> getById(Account account, T model) {
        // The item path appends the model's getUpdatedMillis() value to the base path; delete
        // builds its path the same way.
        String path = this.path + "/" + model.getUpdatedMillis();
        return parseOne(httpHelper.executeAndCheck(httpHelper.newSimpleGetCall(account, path)), account);
    }

    public VtResponse<T> create(Account account, T model, Map<String, String> params) {
        // The single model is sent as a one-element JSON array and the request is a PUT; update
        // sends the same body as a POST.
        RequestBody body = converter.serialize(Collections.singletonList(model));
        return parseOne(httpHelper.executeAndCheck(httpHelper.newPutCall(account, path, body, params)), account);
    }

    public VtResponse<T> update(Account account, T model) {
        RequestBody body = converter.serialize(Collections.singletonList(model));
        return parseOne(httpHelper.executeAndCheck(httpHelper.newPostCall(account, path, body, null)), account);
    }

    protected VtResponse<T> parseOne(Response response, Account account) {
        List<T> list = converter.parse(response);
        onListParsed(list, account);
        // Only the first decoded element is returned, and null when the server sent an empty list;
        // onListParsed still sees the whole list first.
        T result = list.isEmpty() ? null : list.get(0);
        return new VtResponse<>(response, result);
    }

    protected VtResponse<List<T>> parseList(Response response, Account account) {
        List<T> list = converter.parse(response);
        onListParsed(list, account);
        return new VtResponse<>(response, list);
    }

    /**
     * Runs on every decoded list, from both parseOne and parseList, before the result is returned.
     */
    protected void onListParsed(List<T> result, Account account) {} //override to create a post processing step

    protected <D extends IModel> D fetchFirst(Account account, ModelSyncer<D> syncer, ModelAdapter<D> adapter, List<Long> ids, ModelChanges.Builder<D> changes) {
        List<D> updated = syncer.fetchByIds(account, ids, changes);
        // After syncer.fetchByIds, the result is looked up again through the adapter by the first
        // fetched model's getUpdatedMillis(), so the caller gets the stored record; an empty fetch
        // gives null.
        return updated.isEmpty() ? null : adapter.getByServerId(updated.get(0).getUpdatedMillis());
    }

    public VtResponse<T> create(Account account, T model) {
        // Passes null params, so no extra query parameters are sent.
        return create(account, model, null);
    }

    public VtResponse<T> update(Account account, T model, Map<String, String> params) {
        RequestBody body = converter.serialize(Collections.singletonList(model));
        return parseOne(httpHelper.executeAndCheck(httpHelper.newPostCall(account, path, body, params)), account);
    }

    /**
     * Removes the model from the server: DELETE on {path}/{server id}.
     */
    public VtResponse<T> delete(Account account, T model) {
        String path = this.path + "/" + model.getUpdatedMillis();
        return parseOne(httpHelper.executeAndCheck(httpHelper.newDeleteCall(account, path)), account);
    }

    /**
     * The records deleted on the server since the time given in params ("deletedSince" or
     * "from-deleted-at"), read from the same path as the changes.
     */
    public VtResponse<List<T>> getDeletedList(Account account, Map<String, String> params) {
        return getList(account, params);
    }

    protected <D extends IModel> D fetchOrInsert(Account account, ModelSyncer<D> syncer, ModelAdapter<D> adapter, List<Long> ids, ModelChanges.Builder<D> changes) {
        // Both this and syncParent just delegate to fetchFirst with the same arguments.
        return fetchFirst(account, syncer, adapter, ids, changes);
    }

    protected <D extends IModel> D syncParent(Account account, ModelSyncer<D> syncer, ModelAdapter<D> adapter, List<Long> ids, ModelChanges.Builder<D> changes) {
        return fetchFirst(account, syncer, adapter, ids, changes);
    }
}
