/*
 * Downloads assets and rewrites each asset's form ids from server ids to local DVIR form ids
 * before returning the list. listAll runs the GET, parses and closes the response, then calls
 * onListParsed, which calls resolveFormIds for every asset. A form not stored locally is fetched
 * through the template sync and stored via fetchOrInsert. Ids that still cannot be resolved are
 * left out.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.model.impl.Asset;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.sync.DvirFormTemplateSync;
import com.solnonia.vtlib.sync.ModelSyncer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import okhttp3.Response;

public final class AssetRequest extends ModelApi {
    private final DvirFormProvider dvirFormDbHelper;
    private final DvirFormTemplateSync dvirFormTemplateSync;

    public AssetRequest(
        String apiPath,
        OkHttpHelper okHttpHelper,
        Gson gson,
        DvirFormProvider dvirFormDbHelper,
        DvirFormTemplateSync dvirFormTemplateSync
    ) {
        super(okHttpHelper, apiPath, (BodyConverter) (new ListConverter(Asset.class, gson)));
        this.dvirFormDbHelper = dvirFormDbHelper;
        this.dvirFormTemplateSync = dvirFormTemplateSync;
    }

    @Override
    public VtResponse listAll(Account account, Map queryStringParams) {
        Response response = getHttpHelper()
            .executeAndCheck(getHttpHelper().newGetCall(account, getPath(), queryStringParams));
        List list = (List) getConverter().parseAndClose(response);
        List deletedAssets = list;
        onListParsed(list, account);
        return new VtResponse(response, deletedAssets);
    }

    @Override
    protected void onListParsed(List assets, Account account)  {
        Iterator itr = assets.iterator();

        while (itr.hasNext()) {
            IAsset asset = (IAsset) itr.next();
            List formIds = asset.getFormIds();
            List updatedFormIds = resolveFormIds(formIds, account);
            // The replacement list is built separately, so clearing the old list first does not
            // touch it.
            asset.getFormIds().clear();
            asset.setFormIds(updatedFormIds);
        }

    }

    /**
     * Worked example: server ids [7, 9], where 7 is stored locally with id 3 and 9 cannot be
     * fetched, give [3]. Order follows the input, and unresolved ids are dropped.
     */
    private List resolveFormIds(List formIds, Account account) {
        List updatedFormIds = new ArrayList();
        Iterator itr = formIds.iterator();

        while (itr.hasNext()) {
            // Elements are read as Number and converted with longValue, so any numeric type the
            // parser produced is accepted.
            long formId = ((Number) itr.next()).longValue();
            DvirForm form = (DvirForm) dvirFormDbHelper.getByServerId(formId);
            if (form == null) {
                // A fresh change builder is made for each missing form and is not kept after the
                // call.
                ModelChanges.Builder builder = new ModelChanges.Builder<>();
                form = (DvirForm) fetchOrInsert(
                    account,
                    (ModelSyncer) dvirFormTemplateSync,
                    (ModelAdapter) dvirFormDbHelper,
                    CollectionsKt.listOf(formId),
                    builder
                );
            }

            if (form != null) {
                updatedFormIds.add(form.getId());
            }
        }

        return updatedFormIds;
    }
}
