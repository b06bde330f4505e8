/*
 * Lists the equipment visible to the current session as JSON, optionally filtered by the
 * HOS_EQUIPMENT_TYPE extra. Each entry carries the asset's createdMillis, description and type
 * plus a selected flag, and the reply echoes the request's REQUEST_CODE.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import com.google.gson.Gson;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.provider.adapters.AssetProvider;

import java.util.ArrayList;
import java.util.List;

class GetEquipmentListReceiver extends AbstractReceiver {

    private final AssetProvider assetDbHelper;
    private final Gson gson;

    GetEquipmentListReceiver(
            Context context,
            AssetProvider assetDbHelper,
            Gson gson,
            Intent intent
    ) {
        super(context, intent);
        this.assetDbHelper = assetDbHelper;
        this.gson = gson;
    }

    public void handle() {
        // An absent extra means Vehicle. getExtras() is dereferenced directly, so a request
        // without any extras throws.
        String equipmentType = getIntent().getExtras().getString("HOS_EQUIPMENT_TYPE", AssetType.Vehicle.name());

        // The session's visible ids decide which assets the provider returns.
        long[] visibleIds = getUserSession().getVisibleIds();
        List<IAsset> assets = assetDbHelper.findVisibleAssets(visibleIds);

        // "All" is matched case-sensitively and skips filtering.
        if (!equipmentType.equals("All")) {
            try {
                // valueOf needs the exact enum constant name. Anything else throws, which leads to
                // failure 90 and no list reply.
                AssetType type = AssetType.valueOf(equipmentType);
                assets = StreamSupport.stream(assets)
                        .filter((Predicate<IAsset>) e -> e.getAssetType() == type)
                        .collect(Collectors.toCollection(ArrayList::new));
            } catch (Exception e) {
                sendFailure(90, "Unknown specified equipment type");
                return;
            }
        }

        // The selected flag parses as a OR (b AND c): an asset is selected when it is the current
        // vehicle or a favorite. With vehicle id 7 and favorites {9}, assets 7 and 9 are selected
        // and 8 is not. Null favorites leave only the vehicle match.
        List<EquipmentListOptionModel> equipmentsList = StreamSupport.stream(assets)
                .map((Function<IAsset, EquipmentListOptionModel>) e -> new EquipmentListOptionModel(
                        e.getCreatedMillis(),
                        e.getDescription(),
                        e.getAssetType(),
                        getUserPreferenceUtil().getVehicleAssetId() == e.getCreatedMillis() ||
                                getUserPreferenceUtil().getFavoriteIds() != null &&
                                        getUserPreferenceUtil().getFavoriteIds().contains(e.getCreatedMillis()))
                )
                .collect(Collectors.toCollection(ArrayList::new));

        Intent intent = new Intent(getIntent().getAction().concat("_RESULT"))
                .putExtra("RESULT_CODE", Activity.RESULT_OK)
                .putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", -1))
                .putExtra("HOS_EXTRA_EQUIPMENTS_JSON", gson.toJson(equipmentsList));

        getContext().sendBroadcast(intent);

    }


    /**
     * Gson turns the field names into JSON keys and by default writes the type as the enum name.
     */
    private static class EquipmentListOptionModel {

        private final long equipmentClientId;
        private final String equipmentName;
        private final AssetType equipmentType;
        private final boolean selected;

        EquipmentListOptionModel(
                long equipmentClientId,
                String equipmentName,
                AssetType equipmentType,
                boolean selected
        ) {
            this.equipmentClientId = equipmentClientId;
            this.equipmentName = equipmentName;
            this.equipmentType = equipmentType;
            this.selected = selected;
        }
    }

}
