/*
 * Loads DVIR inspection forms that have defects, for the driver's vehicle and attached trailers
 * over the 30 days up to a given time, and passes them to a view. loadHistory checks connectivity,
 * shows progress and runs fetchHistory on the IO scheduler. Results come back on the main thread
 * to onHistoryLoaded, and failures to onHistoryError. fetchHistory builds the query, fetchAllPages
 * follows paging, and buildHistoryItems turns each form into a DvirHistoryItem that keeps only its
 * defective points. historySubscription is the only field that changes after construction.
 */
package com.solnonia.drivertraq.dvir;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import com.solnonia.vtlib.R;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IUser;
import com.solnonia.vtlib.api.VtResponse;
import com.solnonia.vtlib.api.DvirFormHistoryApi;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.form.view.TriStateValue;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirFormHistory;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.network.PageLinks;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DateParser;
import com.solnonia.vtlib.util.NetworkHelper;
import com.solnonia.vtlib.util.UserPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

public class DvirHistoryPresenter implements DvirHistoryContract.DvirHistoryPresenter {
    private static final String TAG = DvirHistoryPresenter.class.getSimpleName();
    private final AssetRepository assetRepository;
    private final Context context;
    /**
     * Assigned by loadHistory and read there on the next call to decide whether a load is already
     * running.
     */
    private io.reactivex.disposables.Disposable historySubscription;
    private final DvirFormHistoryApi formService;
    private final NetworkHelper networkMonitor;
    private final SchedulerProvider schedulerProvider;
    private final UserPermissions userRepository;
    private final DvirHistoryContract.DvirHistoryView view;

    public DvirHistoryPresenter(Context context, DvirHistoryContract.DvirHistoryView dvirHistoryView, DvirFormHistoryApi dvirFormHistoryApi, AssetRepository assetRepository, NetworkHelper networkHelper, SchedulerProvider schedulerProvider, UserPermissions userPermissions) {
        this.context = context;
        this.view = dvirHistoryView;
        this.formService = dvirFormHistoryApi;
        this.assetRepository = assetRepository;
        this.networkMonitor = networkHelper;
        this.schedulerProvider = schedulerProvider;
        this.userRepository = userPermissions;
    }

    @Override
    public void loadHistory(final IUserSession userSession, final DateTime dateTime) {
        io.reactivex.disposables.Disposable disposable = this.historySubscription;
        // A new request starts only when there is no earlier subscription or the earlier one
        // is disposed. Otherwise the call does nothing, so repeated taps cannot stack
        // requests.
        if (disposable == null || disposable.isDisposed()) {
            if (!this.networkMonitor.isNetworkConnected()) {
                this.view.showMessage(this.context.getString(R.string.dvir_history_no_network_connection));
            } else {
                this.view.showProgress();
                // Any exception thrown in fetchHistory, from lookups, the first request or later
                // pages, reaches onHistoryError on the main-thread scheduler. Both callbacks
                // therefore update the view on the main thread.
                this.historySubscription = io.reactivex.Observable.fromCallable(() -> fetchHistory(userSession, dateTime))
                        .subscribeOn(this.schedulerProvider.getIoScheduler()).observeOn(this.schedulerProvider.getMainThreadScheduler())
                        .subscribe(list -> onHistoryLoaded(list), th -> onHistoryError(th));
            }
        }
    }

    private List<DvirHistoryItem> fetchHistory(IUserSession userSession, DateTime dateTime) throws Exception {
        // The driver's daily record for this time decides which vehicle and trailers are queried.
        IDriverDaily driverDaily = userSession.getHosAlgorithm().getDriverDaily(dateTime);
        IAsset vehicleAsset = this.assetRepository.getVehicleAsset(driverDaily);
        // Each trailer contributes its getUpdatedMillis value, and the values are joined with
        // commas. For example, trailers with values 11 and 12 give "11,12".
        String equipmentIds = StreamSupport.stream(this.assetRepository.getAttachedTrailers(driverDaily))
                .map(DvirHistoryPresenter::formatEquipmentId).collect(Collectors.joining(","));
        // The vehicle goes first: vehicle 10 gives "10,11,12". With no trailers this yields "10,",
        // and with neither a vehicle nor trailers the id string is empty.
        if (vehicleAsset != null) {
            equipmentIds = vehicleAsset.getUpdatedMillis() + "," + equipmentIds;
        }
        HashMap query = new HashMap();
        // The window runs from 30 days before dateTime up to dateTime, with both ends printed in
        // the same ISO UTC millisecond format.
        query.put("dvir.from-start-time", DateParser.isoUtcMillisFormat.print(dateTime.minusDays(30)));
        query.put("dvir.to-start-time", DateParser.isoUtcMillisFormat.print(dateTime));
        query.put("equipment-id", equipmentIds);
        query.put("is-template", "false");
        query.put("defects-only", "true");
        query.put("sort", "-start_time");
        // The first page is requested here on the IO thread, and fetchAllPages reuses the same
        // account for every later page.
        return fetchAllPages(userSession.getAccount(), this.formService.getList(userSession.getAccount(), query));
    }

    private static String formatEquipmentId(IAsset asset) {
        return String.valueOf(asset.getUpdatedMillis());
    }

    private void onHistoryLoaded(List list) {
        // The view is reset before the list is shown, and onHistoryError resets it the same way
        // before showing a message.
        this.view.showEmpty();
        this.view.showHistory(list);
    }

    private void onHistoryError(Throwable th) {
        this.view.showEmpty();
        Log.e(TAG, "Error retrieving DVIR form history", th);
        // Connectivity is checked again at failure time. If the connection dropped during the
        // load, the user sees the no-network text instead of the raw exception message.
        if (!this.networkMonitor.isNetworkConnected()) {
            this.view.showMessage(this.context.getString(R.string.dvir_history_no_network_connection));
        } else {
            this.view.showMessage(th.getMessage());
        }
    }

    // Follows the "Link" header until no further page is announced.
    private List<DvirHistoryItem> fetchAllPages(Account account, VtResponse<List<DvirFormHistory>> vtResponse) {
        // Items build up page by page, in the order the server returned them.
        ArrayList historyItems = new ArrayList();
        historyItems.addAll(buildHistoryItems(vtResponse.getBody()));
        PageLinks paginationLinks = new PageLinks(vtResponse.getRawResponse().header("Link"));
        // The loop ends when the latest page's Link header yields an empty next link. Each pass
        // replaces paginationLinks, so only the most recent page's header counts.
        while (!paginationLinks.getNextLink().isEmpty()) {
            VtResponse<List<DvirFormHistory>> listByPath = this.formService.getListByPath(account, paginationLinks.getNextLink());
            historyItems.addAll(buildHistoryItems(listByPath.getBody()));
            paginationLinks = new PageLinks(listByPath.getRawResponse().header("Link"));
        }
        return historyItems;
    }

    private List<DvirHistoryItem> buildHistoryItems(List<DvirFormHistory> list) {
        String inspector;
        ArrayList historyItems = new ArrayList();
        for (DvirFormHistory dvirFormHistory : list) {
            // The asset found here supplies only the equipment name for the item.
            IAsset assetByKey = this.assetRepository.getAssetByKey(dvirFormHistory.getEquipmentId());
            ArrayList defectivePoints = new ArrayList();
            // Defective points from all areas are flattened into one list, keeping the order of
            // areas and points.
            for (DvirArea dvirArea : dvirFormHistory.getAreas()) {
                defectivePoints.addAll(StreamSupport.stream(dvirArea.getDvirPoints())
                        .filter(DvirHistoryPresenter::isDefective).collect(Collectors.toList()));
            }
            // Driver inspections show the user's full name, or an empty string if no user matches
            // the id. Other inspector types show their localized label.
            if (dvirFormHistory.getInspectorType() == InspectorType.DRIVER) {
                IUser user = this.userRepository.getUser(dvirFormHistory.getUserId());
                inspector = user == null ? "" : user.getFullName();
            } else {
                inspector = dvirFormHistory.getInspectorType().getLabel(this.context);
            }
            historyItems.add(new DvirHistoryItem.DvirHistoryItemBuilder().setDate(dvirFormHistory.getStartTime()).setPoints(defectivePoints).setId(dvirFormHistory.getServerId()).setEquipmentName(assetByKey.getDescription()).setInspectionType(dvirFormHistory.getInspectionType().getLabel(this.context)).setInspector(inspector).build());
        }
        return historyItems;
    }

    private static boolean isDefective(DvirPoint dvirPoint) {
        // A point counts only when its text value parses to DEFECTIVE.
        return TriStateValue.fromText(dvirPoint.getValue()) == TriStateValue.DEFECTIVE;
    }
}
