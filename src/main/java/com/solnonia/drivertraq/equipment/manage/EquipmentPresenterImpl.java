package com.solnonia.drivertraq.equipment.manage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solnonia.drivertraq.equipment.manage.contract.EquipmentPresenter;
import com.solnonia.drivertraq.equipment.manage.contract.EquipmentView;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.util.AssetRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/**
 * Presenter of the manage-equipment list. It loads the vehicles and trailers the user may see,
 * reloads them when the asset table changes, filters them by the search text, and deletes an
 * asset (marked DELETING, then an asset sync) once the view has confirmed it.
 */
public class EquipmentPresenterImpl implements EquipmentPresenter {
    private static final String TAG = EquipmentPresenterImpl.class.getSimpleName();

    private final EquipmentView view;
    private final ContentResolver contentResolver;
    private final AssetRepository assetRepository;
    private IUserSession userSession;
    private final SchedulerProvider schedulerProvider;
    private final SyncRequestManager syncRequestManager;

    private final List<IAsset> equipments = new ArrayList<>();
    private String query = "";
    private Disposable loadDisposable;
    private boolean observing;

    private final ContentObserver assetObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadEquipments();
        }
    };

    public EquipmentPresenterImpl(EquipmentView view, ContentResolver contentResolver, AssetRepository assetRepository,
                                  IUserSession userSession, SchedulerProvider schedulerProvider, SyncRequestManager syncRequestManager) {
        this.view = view;
        this.contentResolver = contentResolver;
        this.assetRepository = assetRepository;
        this.userSession = userSession;
        this.schedulerProvider = schedulerProvider;
        this.syncRequestManager = syncRequestManager;
    }

    /** Starts watching the asset table, so a sync or an edit reloads the list. */
    @Override
    public void onStart() {
        if (!observing) {
            contentResolver.registerContentObserver(VtContract.Asset2.CONTENT_URI, true, assetObserver);
            observing = true;
        }
    }

    @Override
    public void onResume() {
        loadEquipments();
    }

    @Override
    public void onPause() {
        // The list is reloaded on resume; the observer stays until the screen goes away.
    }

    @Override
    public void onDestroy() {
        if (observing) {
            contentResolver.unregisterContentObserver(assetObserver);
            observing = false;
        }
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
    }

    @Override
    public void setUserSession(IUserSession userSession) {
        this.userSession = userSession;
    }

    @Override
    public void onAddClicked() {
        view.showCreateDialog();
    }

    @Override
    public void onEquipmentSelected(IAsset equipment) {
        view.showEditDialog(equipment);
    }

    @Override
    public void onDeleteEquipment(IAsset equipment) {
        view.showDeleteConfirmation(equipment);
    }

    /**
     * The confirmed deletion: the row is marked DELETING, as the other lists mark theirs, so the
     * lists leave it out and the asset sync sends the server a deletion.
     */
    @Override
    public void onEquipmentSaved(IAsset equipment) {
        ContentValues deleting = new ContentValues();
        deleting.put("rest_state", RestState.DELETING.name());
        if (contentResolver.update(VtContract.Asset2.CONTENT_URI, deleting, "_id=?",
                new String[]{String.valueOf(equipment.getCreatedMillis())}) > 0) {
            syncRequestManager.requestAssetSync(RequestType.INCREMENTAL_SYNC, userSession);
        }
        loadEquipments();
    }

    @Override
    public void onSearchQueryChanged(String query) {
        this.query = query == null ? "" : query.trim();
    }

    @Override
    public void filterEquipments() {
        view.showEquipments(filter(equipments, query));
    }

    /**
     * Vehicles and trailers whose description contains the query, case ignored; all of them for
     * an empty query.
     */
    static List<IAsset> filter(List<IAsset> equipments, String query) {
        String needle = query.toLowerCase(Locale.getDefault());
        List<IAsset> result = new ArrayList<>();
        for (IAsset asset : equipments) {
            String name = asset.getDescription();
            if (needle.isEmpty() || (name != null && name.toLowerCase(Locale.getDefault()).contains(needle))) {
                result.add(asset);
            }
        }
        return result;
    }

    private void loadEquipments() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            return;
        }
        view.showLoading();
        final long[] visibleIds = userSession.getVisibleIds();
        loadDisposable = Observable.fromCallable(() -> {
            List<IAsset> loaded = new ArrayList<>();
            for (IAsset asset : assetRepository.getAssetsByVisibilitySets(visibleIds)) {
                if (asset.getAssetType() == AssetType.Vehicle || asset.getAssetType() == AssetType.Trailer) {
                    loaded.add(asset);
                }
            }
            return loaded;
        })
                .subscribeOn(schedulerProvider.getIoScheduler())
                .observeOn(schedulerProvider.getMainThreadScheduler())
                .subscribe(loaded -> {
                    equipments.clear();
                    equipments.addAll(loaded);
                    filterEquipments();
                }, error -> {
                    Log.e(TAG, "Error loading equipment", error);
                    equipments.clear();
                    filterEquipments();
                });
    }
}
