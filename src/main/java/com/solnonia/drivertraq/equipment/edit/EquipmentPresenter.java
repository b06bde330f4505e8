/*
 * Carries out the equipment add/edit screen's load, create and update requests against
 * AssetRepository and passes outcomes to the view. Create and update both refuse a serial that
 * another asset already holds, reporting showDuplicateNameError instead of a result.
 */
package com.solnonia.drivertraq.equipment.edit;

import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.util.AssetRepository;

import java.util.Map;

public class EquipmentPresenter implements EquipmentContract.Presenter {
    private static final String TAG = EquipmentPresenter.class.getSimpleName();

    private AssetRepository assetRepository;
    private EquipmentContract.View2 view;

    public EquipmentPresenter( EquipmentContract.View2 view, AssetRepository assetRepository ) {
        this.assetRepository = assetRepository;
        this.view = view;
    }

    /**
     * A missing asset is only logged, and the view gets no callback.
     */
    @Override public void loadEquipment( long assetId ) {
        IAsset asset = assetRepository.getAssetById( assetId );

        if( asset != null ) {
            view.showEquipment( asset );
        } else {
            Log.e( TAG, "No equipment with ID " + assetId + " found." );
        }
    }

    @Override
    public void createEquipment(AssetType assetType, String serial, Map<String, String> attributeSet, String vin, double odometer,
                                GpsSource gpsSource, IftaState iftaState, RegulationMode regulationMode, boolean active, boolean retired,
                                String assetName, long[] attributes) {
        boolean result;

        // The duplicate check is made on the serial, not on assetName.
        if (assetRepository.hasAssetNamed(serial)) {
            view.showDuplicateNameError();
        } else {
            result = assetRepository.createAsset(assetType, serial, attributeSet, vin, odometer, gpsSource, iftaState, regulationMode,
                    active, retired, assetName, attributes);
            view.onCreateResult(result);
        }
    }

    @Override
    public void updateEquipment(AssetType assetType, long assetId, String serial, Map<String, String> attributeSet, String vin, double odometer,
                                GpsSource gpsSource, IftaState iftaState, RegulationMode regulationMode, boolean active, boolean retired,
                                String assetName) {
        // saveAsset returns an int, and only a value above zero is reported to the view as
        // success.
        int result = 0;

        IAsset asset = assetRepository.getAssetById( assetId );
        // An unknown assetId returns without any view callback.
        if (asset != null) {

            // Only a change of serial triggers the duplicate check; a change of asset type alone
            // does not.
            boolean serialChanged = !asset.getDescription().contentEquals(serial);

            // An asset keeping its own serial skips the duplicate check, so it never
            // collides with itself.
            if (!serialChanged || !assetRepository.hasAssetNamed(serial)) {
                asset.setSerial(serial).setVin(assetName).setName(vin).setIftaState(iftaState).setMileage(odometer).setAttributes(attributeSet)
                        .setAssetType(assetType).setGpsSource(gpsSource).setRegulationMode(regulationMode).setActive(active).setRetired(retired);
                result = assetRepository.saveAsset(asset);
                view.onUpdateResult(result > 0);
            } else {
                view.showDuplicateNameError();
            }
        }
    }
}
