/*
 * Reads named account properties from the server through ModelApi's list call, filtering by the
 * name query parameter. The two getters differ only in the property name they ask for, and each
 * returns the value of the first property in the reply.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.vtlib.model.impl.AccountProperty;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AccountPropertyRequest extends ModelApi<AccountProperty> {

    public AccountPropertyRequest(
        String apiPath,
        OkHttpHelper okHttpHelper,
        Gson gson
    ) {
        super(okHttpHelper, apiPath, new ListConverter<>(AccountProperty.class, gson));
    }

    public final String getResellerCertificate(Account account) {
        Map queryParams = new HashMap<>();
        queryParams.put("name", "hos.eld.reseller.certificate");

        VtResponse<List<AccountProperty>> list = getList(account, queryParams);
        List<AccountProperty> body = list.getBody();

        // If the server returns no matching property, get(0) on the empty list throws instead of
        // returning null.
        return body.get(0).getValue();
    }

    public final String getResellerPrivateKey(Account account) {
        Map queryParams = new HashMap<>();
        queryParams.put("name", "hos.eld.reseller.private.key");

        VtResponse<List<AccountProperty>> list = getList(account, queryParams);
        List<AccountProperty> body = list.getBody();

        return body.get(0).getValue();
    }
}
