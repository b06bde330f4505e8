/*
 * Moves DVIR forms between the app and the server and keeps their point media in step. Before
 * upload, it drops points that add nothing beyond a passed value and marks the form dirty. It then
 * sends a multipart form with the JSON and each point image that has no server id and exists on
 * disk, choosing POST or PUT through a _method parameter. Server ids in the response are matched
 * back to local media by file name and saved through the point media adapter. After listing, each
 * non-template form has its stored template's areas merged with its own points, and the form's
 * media and each point's media are passed to the media file manager for download.
 */
package com.solnonia.vtlib.api;

import android.accounts.Account;
import android.text.TextUtils;

import java8.util.stream.StreamSupport;

import com.google.gson.Gson;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.mapping.MediaFileManager;
import com.solnonia.vtlib.form.view.TriStateValue;
import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.network.OkHttpHelper;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.provider.contract.DvirPointMediaAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DvirFormApi extends ModelApi<DvirForm> {

    private final DvirFormProvider dvirFormDbHelper;
    private final DvirPointMediaAdapter dvirMediaDbHelper;
    private final MediaFileManager parserUtils;

    public DvirFormApi(
            String apiPath,
            OkHttpHelper okHttpHelper,
            Gson gson,
            DvirFormProvider dvirFormDbHelper,
            DvirPointMediaAdapter dvirMediaDbHelper,
            MediaFileManager parserUtils) {
        super(okHttpHelper, apiPath, new ListConverter<>(DvirForm.class, gson));
        this.dvirFormDbHelper = dvirFormDbHelper;
        this.dvirMediaDbHelper = dvirMediaDbHelper;
        this.parserUtils = parserUtils;
    }

    @Override
    public VtResponse<List<DvirForm>> listAll(Account account, Map<String, String> queryStringParams) {
        Response postResponse = getHttpHelper().executeAndCheck(getHttpHelper().newGetCall(account, getPath(), queryStringParams));
        // The converter parses the body and closes the response. The hook then adjusts each form
        // in place before the list is wrapped with the response.
        List<DvirForm> postProcessedResults = (List<DvirForm>) getConverter().parseAndClose(postResponse);
        onListParsed(postProcessedResults, account);
        return new VtResponse<>(postResponse, postProcessedResults);
    }

    @Override
    public VtResponse<DvirForm> create(Account account, DvirForm model) {
        return uploadForm(account, model);
    }

    @Override
    public VtResponse<DvirForm> update(Account account, DvirForm model, Map<String, String> queryStringParams) {
        return uploadForm(account, model);
    }

    private VtResponse<DvirForm> uploadForm(Account account, DvirForm dvirForm) {

        // Runs first so that both the JSON and the attached files cover only the points that
        // remain. It changes the caller's form in place.
        dvirForm = removeEmptyPoints(dvirForm);

        // Setup API body JSON.
        RequestBody jsonBody = getConverter().serialize(Collections.singletonList(dvirForm));
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", null, jsonBody);

        // Setup API body files.
        Map<String, Media> mapMediaByFileName = new HashMap<>();
        dvirForm.setRestState(RestState.DIRTY);
        List<DvirArea> areas = dvirForm.getAreas();
        for (DvirArea area : areas) {
            List<DvirPoint> points = area.getDvirPoints();
            for (DvirPoint point : points) {
                List<Media> medias = point.getMedia();
                for (Media media : medias) {
                    // A server id of 0 marks media not uploaded yet. Missing files are skipped and
                    // stay untracked, so they get nothing copied back.
                    if (media.getServerId() == 0) { // Only upload media not already on server.
                        File mediaFile = new File(media.getAbsolutePath());
                        if (mediaFile.exists()) {
                            bodyBuilder.addFormDataPart(
                                    media.getFileName(),
                                    media.getFileName(),
                                    RequestBody.create(OkHttpHelper.Companion.getJpegMediaType(), mediaFile));

                            mapMediaByFileName.put(media.getFileName(), media);
                        }
                    }
                }
            }
        }

        // Send request to server.
        Map queryStringParams = new HashMap();
        // For example, a form with serverId 0 is sent with _method=POST, and one with serverId 15
        // with _method=PUT.
        queryStringParams.put("_method", dvirForm.getServerId() == 0 ? "POST" : "PUT");
        Response postResponse = getHttpHelper().executeAndCheck(getHttpHelper().newPostCall(account, getPath(), bodyBuilder.build(), queryStringParams));

        // Parse response JSON and copy server IDs to local model objects.
        VtResponse<DvirForm> response = parseOne(postResponse, account);
        DvirForm form = response.getBody();
        if (form != null) {
            copyServerIds(mapMediaByFileName, form);
        }

        return response;
    }

    /**
     * For each response media whose file name was uploaded, it stores the response server id into
     * the local media through setUpdatedMillis. It then gives the response media the local id and
     * saves the local media through the point media adapter.
     */
    private void copyServerIds(Map<String, Media> mapMediaByFileName, DvirForm responseVal) {
        List<DvirArea> areas = responseVal.getAreas();
        for (DvirArea area : areas) {
            List<DvirPoint> points = area.getDvirPoints();
            for (DvirPoint point : points) {
                List<Media> medias = point.getMedia();
                for (Media media : medias) {
                    Media localMedia = mapMediaByFileName.get(media.getFileName());
                    if (localMedia != null) {
                        localMedia.setUpdatedMillis(media.getServerId());
                        media.setId(localMedia.getId());
                        dvirMediaDbHelper.update(localMedia);
                    }
                }
            }
        }
    }

    @Override
    protected void onListParsed(List<DvirForm> dvirFormList, Account account) {
        for (DvirForm dvirForm : dvirFormList) {
            // Templates are used as is. Only filled-in forms are merged with the stored template
            // of the same name.
            if (!dvirForm.isTemplate()) {
                dvirForm = mergeStoredAreas(dvirForm);
            }

            List<Media> medias = dvirForm.getMedia();
            for (Media media : medias) {
                parserUtils.downloadMedia(media, account);
            }

            // Every point's media is handed to downloadMedia as well, after the form-level media.
            uploadMedia(parserUtils, dvirForm, account);
        }
    }

    // Adds the stored template's points that the form's matching areas lack, and links the
    // template areas to the form's areas and points.
    private DvirForm mergeStoredAreas(DvirForm dForm) {

        // Looks up the stored template whose name equals the form's name and indexes the form's
        // own areas by name. Each template area uses the form area with the same name, whose point
        // list must accept add. Example: if form area "Brakes" has point A and the template's
        // "Brakes" has A and B, then B is appended to the form area with value "true", the
        // template's index and the form area's sync time. The template area then takes the form
        // area's id, a copy of [A, B], and the form's id.
        List<DvirArea> inAreas = dForm.getAreas();
        String areaNameMatch = dForm.getName();
        DvirForm templateForm = dvirFormDbHelper.findTemplateByName(areaNameMatch);
        List<DvirArea> storedAreas = templateForm.getAreas();
        Map<String, DvirArea> storedAreasByName = new HashMap<>();

        for (DvirArea area : inAreas) {
            storedAreasByName.put(area.getName(), area);
        }

        for (DvirArea templateArea : storedAreas) {

            DvirArea matchingArea = storedAreasByName.get(templateArea.getName());
            List<DvirPoint> storedPoints = matchingArea.getDvirPoints();
            Set<String> storedPointNames = new HashSet<>();

            for (DvirPoint dp : storedPoints) {
                storedPointNames.add(dp.getName());
            }

            for (DvirPoint storedPoint : templateArea.getDvirPoints()) {
                if (!storedPointNames.contains(storedPoint.getName())) {
                    DvirPoint point = new DvirPoint();
                    point.setDvirAreaId(matchingArea.getId());
                    point.setIndex(storedPoint.getIndex());
                    point.setName(storedPoint.getName());
                    point.setValue("true");
                    point.setTimestamp(matchingArea.getSyncTime());
                    storedPoints.add(point);
                }
            }

            templateArea.setId(matchingArea.getId());
            // The array copy gives the template area a fixed-size list that no longer shares
            // storage with the form area's list.
            templateArea.setDvirPoints(Arrays.asList(storedPoints.toArray(new DvirPoint[storedPoints.size()])));
            templateArea.setDvirFormId(dForm.getId());
        }

        return dForm;
    }

    // Keeps only points that have media, a comment or a value other than passed.
    private DvirForm removeEmptyPoints(DvirForm dForm) {

        // A point is kept if it has media, a non-empty comment, or a value that differs from the
        // PASSED text, compared without regard to case. A null value counts as different and is
        // kept. Example: a passed point with no media and no comment is dropped, while the same
        // point with a comment stays.
        List<DvirArea> areas = dForm.getAreas();
        for (DvirArea area : areas) {
            List<DvirPoint> filteredPoints = java8.util.stream.StreamSupport.stream(area.getDvirPoints())
                    .filter((java8.util.function.Predicate<DvirPoint>) p -> !p.getMedia().isEmpty()
                            || !TriStateValue.PASSED.getText().equalsIgnoreCase(p.getValue())
                            || !TextUtils.isEmpty(p.getComment()))
                    .collect(java8.util.stream.Collectors.toList());
            area.setDvirPoints(filteredPoints);
        }

        dForm.setAreas(areas);
        return dForm;
    }

    /**
     * Walks every area and point of the form and passes each point's media to downloadMedia with
     * the account.
     */
    private void uploadMedia(MediaFileManager mediaFileUtils, DvirForm dForm, Account account) {
        for (DvirArea area : dForm.getAreas()) {
            for (DvirPoint p : area.getDvirPoints()) {
                for (Media m : p.getMedia()) {
                    mediaFileUtils.downloadMedia(m, account);
                }
            }
        }
    }
}
