/*
 * Syncs work orders with the server in both directions. Listing runs a GET and parses the orders.
 * onListParsed then swaps each order's server job site id for a local one, fetching the job site
 * when it is not stored, starts media downloads and drops orders whose job site cannot be
 * resolved. Create and update both post a multipart form holding the order as JSON plus each new
 * photo file. The returned order is then parsed, and local media ids are copied onto the server's
 * media, matched by file name.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;

import com.google.gson.Gson;
import com.solnonia.model.impl.ModelChanges;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.JobSite;
import com.solnonia.vtlib.model.impl.WorkOrder;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.adapters.JobSiteTable;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;
import com.solnonia.vtlib.provider.adapters.WorkOrderAuxProvider;
import com.solnonia.vtlib.sync.JobSiteSyncAdapter;
import com.solnonia.vtlib.sync.ModelSyncer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kotlin.collections.CollectionsKt;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;

import org.joda.time.DateTime;

public final class WorkOrderRequest extends ModelApi<WorkOrder> {
    private final JobSiteTable jobSiteDbHelper;
    private final JobSiteSyncAdapter jobSiteSync;
    private final WorkOrderAuxProvider workOrderMediaDbHelper;
    private final MediaFileManager parserUtils;

    public WorkOrderRequest(
        String apiPath,
        OkHttpHelper okHttpHelper,
        Gson gson,
        JobSiteTable jobSiteDbHelper,
        JobSiteSyncAdapter jobSiteSync,
        WorkOrderAuxProvider workOrderMediaDbHelper,
        MediaFileManager parserUtils
    ) {
        super(okHttpHelper, apiPath, new ListConverter<WorkOrder>(WorkOrder.class, gson));
        this.jobSiteDbHelper = jobSiteDbHelper;
        this.jobSiteSync = jobSiteSync;
        this.workOrderMediaDbHelper = workOrderMediaDbHelper;
        this.parserUtils = parserUtils;
    }

    @Override
    public VtResponse<List<WorkOrder>> listAll(
        Account account,
        Map<String, String> queryStringParams
    ) {
        Response response = getHttpHelper()
            .executeAndCheck(
                getHttpHelper()
                    .newGetCall(account, getPath(), queryStringParams)
            );
        List<WorkOrder> deletedWorkOrders = getConverter().parseAndClose(response);
        onListParsed(deletedWorkOrders, account);
        return new VtResponse<>(response, deletedWorkOrders);
    }

    @Override
    public VtResponse<WorkOrder> update(Account account, WorkOrder model, Map<String, String> queryStringParams) {
        // Takes the same path as create. The method sent in _method is chosen from the order's
        // server id, not from which of the two was called.
        return postWorkOrderWithMedia(account, model);
    }

    @Override
    public VtResponse<WorkOrder> create(Account account, WorkOrder model, Map<String, String> queryStringParams) {
        // A work order the server knows goes up the same way (_method=PUT), with its new photos.
        return postWorkOrderWithMedia(account, model);
    }

    private VtResponse<WorkOrder> postWorkOrderWithMedia(
        Account account,
        WorkOrder workOrder
    ) {

        // The converter serializes a list, so the single order is wrapped in a one-element list to
        // form the json part.
        RequestBody payload = getConverter().serialize(CollectionsKt.listOf(workOrder));
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("json", null, payload);

        Map<String, Media> newMedia = new HashMap<>();
        for (Media m : workOrder.getMedia()) {
            // Only media without a server id whose file still exists on disk are uploaded. Missing
            // files are skipped and left out of newMedia, so they get no id update later.
            if (m.getServerId() == 0) { // New media
                String absolutePath = m.getAbsolutePath();
                File file = new File(absolutePath);
                if (file.exists()) {
                    bodyBuilder.addFormDataPart(
                        m.getFileName(),
                        m.getFileName(),
                        RequestBody.create(OkHttpHelper.Companion.getJpegMediaType(), file)
                    );
                    // Keyed by file name, because that is the only link between an uploaded part
                    // and the media in the server reply. If two new media share a file name, only
                    // the last is kept.
                    newMedia.put(m.getFileName(), m);
                }
            }
        }

        Map<String, String> queryParams = new HashMap<String, String>();
        // Server id 0 marks an order the server has not seen yet, which sends POST. Any other id
        // sends PUT.
        queryParams.put("_method", (workOrder.getServerId() == 0) ? "POST" : "PUT");
        queryParams.put(
            "timezone",
            Integer.toString(TimeZone.getDefault().getOffset(new DateTime().getMillis()) / 3600000)
        );

        Call call = getHttpHelper()
            .newPostCall(
                account,
                getPath(),
                bodyBuilder.build(),
                queryParams
            );
        VtResponse<WorkOrder> response = parseOne(getHttpHelper().executeAndCheck(call), account);
        WorkOrder body = response.getBody();
        if (body != null) {
            updateMediaIds(newMedia, body);
        }

        return response;
    }

    private void updateMediaIds(Map<String, ? extends Media> newMedia, WorkOrder fromServer) {

        List<Media> serverMedia = fromServer.getMedia();
        for (Media m : serverMedia) {

            Media newMedium = newMedia.get(m.getFileName());
            if (newMedium != null) {
                newMedium.setUpdatedMillis(m.getServerId());
                // The server copy takes the local row id of the matching new medium, so the
                // returned order points at the same local media rows.
                m.setId(newMedium.getId());
                workOrderMediaDbHelper.update(newMedium);
            }
        }
    }

    @Override
    protected void onListParsed(
        List<WorkOrder> workOrders,
        Account account
    ) {
        // Unresolved orders are collected and removed after the loop, since removing from
        // workOrders while iterating over it would break the iterator.
        List unsyncedWorkOrders = new ArrayList();
        Iterator itr = workOrders.iterator();
        while (itr.hasNext()) {
            WorkOrder workOrder = (WorkOrder) itr.next();
            JobSite jobSite = (JobSite) jobSiteDbHelper.getByServerId(workOrder.getJobSiteId());
            if (jobSite == null) {
                ModelChanges.Builder builder = new ModelChanges.Builder<>();
                jobSite = (JobSite) fetchOrInsert(
                    account,
                    (ModelSyncer) jobSiteSync,
                    (ModelAdapter) jobSiteDbHelper,
                    CollectionsKt.listOf(workOrder.getJobSiteId()),
                    builder
                );
            }

            if (jobSite == null) {
                unsyncedWorkOrders.add(workOrder);
            } else {
                // From here on, the order's job site id is the local id, not the server id.
                workOrder.setJobSiteId(jobSite.getId());
                Iterator mediaItr = workOrder.getMedia().iterator();

                while (mediaItr.hasNext()) {
                    Media m = (Media) mediaItr.next();
                    // Each medium of a kept order is passed to downloadMedia with the account.
                    // Orders dropped above get no download.
                    parserUtils.downloadMedia(m, account);
                }
            }
        }

        workOrders.removeAll((Collection) unsyncedWorkOrders);
    }
}
