/*
 * Defines the view and presenter sides of the equipment add/edit screen. The presenter loads,
 * creates or updates an asset and reports back through the view's callbacks, including a separate
 * callback for a duplicate-name error.
 */
package com.solnonia.drivertraq.equipment.edit;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.IftaState;
import com.solnonia.model.impl.RegulationMode;

import java.util.Map;

public interface EquipmentContract {

    interface View2 {
        void showEquipment( IAsset asset );
        /**
         * Receives whether the repository create succeeded. Not called when the duplicate check
         * stops the create.
         */
        void onCreateResult(boolean result);
        void onUpdateResult(boolean result);
        void showDuplicateNameError();
    }

    interface Presenter {

        void loadEquipment( long id );
        /**
         * Updates an existing asset found by assetId. Create instead takes an attributes array and
         * no id.
         */
        void updateEquipment( AssetType type, long assetId, String serial, Map<String, String> attributeSet, String vin, double mileage,
                              GpsSource gpsSource, IftaState iftaState, RegulationMode regulationMode, boolean active, boolean retired, String assetName);
        void createEquipment( AssetType type, String serial, Map<String, String> attributeSet, String vin, double odometer, GpsSource gpsSource,
                              IftaState iftaState, RegulationMode regulationMode, boolean active, boolean retired, String assetName, long[] attributes );

    }
}
