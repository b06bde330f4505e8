/*
 * Exposes asset statuses as read-only. The list and fetch calls come from ModelApi unchanged,
 * while create, update and delete are overridden to throw.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.AssetStatus;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.util.Map;

import kotlin.NotImplementedError;

public final class AssetStatusRequest extends ModelApi<AssetStatus> {

    public AssetStatusRequest(
        String apiPath,
        OkHttpHelper okHttpHelper,
        Gson gson
    ) {
        super(okHttpHelper, apiPath, new ListConverter<>(AssetStatus.class, gson));
    }

    @Override
    public VtResponse<AssetStatus> create(Account account, AssetStatus model) {
        // NotImplementedError is a Kotlin Error, not an Exception, so callers that catch Exception
        // will not catch it. The same holds for update and delete.
        throw new NotImplementedError("Create is not implemented for AssetStatus");
    }

    @Override
    public VtResponse<AssetStatus> update(Account account, AssetStatus model, Map<String, String> queryStringParams) {
        throw new NotImplementedError("Update is not implemented for AssetStatus");
    }

    @Override
    public VtResponse<AssetStatus> delete(Account account, AssetStatus model) {
        throw new NotImplementedError("Delete is not implemented for AssetStatus");
    }
}
