/*
 * Turns an incoming Intent that names a vehicle and/or a trailer into a Dvir, or into an error
 * code and message when the request can't be served. createDvirResult checks the extras in a fixed
 * order, looks up the assets through AssetRepository, and then calls buildDvirForms.
 * buildDvirForms picks one form template for each asset that was found, and DvirManager builds the
 * Dvir from those forms. Failed checks come back inside IntegrationPointsDvir rather than as
 * exceptions.
 */
package com.solnonia.hos_integration.util;

import android.content.Intent;

import com.solnonia.model.IAsset;
import com.solnonia.model.impl.AssetType;
import com.solnonia.vtlib.form.model.InspectionType;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.model.impl.Dvir;
import com.solnonia.vtlib.model.impl.DvirForm;
import com.solnonia.vtlib.provider.contract.DvirFormProvider;
import com.solnonia.vtlib.util.DvirManager;
import com.solnonia.vtlib.util.AssetRepository;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Create DVIR objects
 */
public class IntegrationPointsDvirHelper {

    private final AssetRepository equipmentUtil;
    private final DvirManager dvirUtil;
    private final DvirFormProvider dvirFormDbHelper;

    public IntegrationPointsDvirHelper(DvirFormProvider dvirFormProvider, DvirManager dvirUtil,
                                       AssetRepository equipmentUtil) {
        this.dvirUtil = dvirUtil;
        this.equipmentUtil = equipmentUtil;
        this.dvirFormDbHelper = dvirFormProvider;
    }

    /**
     * Create DVIR object from the given Intent object
     */
    public IntegrationPointsDvir createDvirResult(Intent data) {

        // Missing extras become "", so the emptiness check and the name lookups below get a string
        // rather than null.
        String vehicleName = java.util.Objects.toString(data.getStringExtra("HOS_DVIR_VEHICLE_NAME"), "");
        String trailerName = java.util.Objects.toString(data.getStringExtra("HOS_DVIR_TRAILER_NAME"), "");

        // Code 54 is returned only when both names are empty; one name is enough to go on, e.g. a
        // vehicle name with no trailer name.
        if (vehicleName.length() == 0 && trailerName.length() == 0)
            return new IntegrationPointsDvir(null,
                    54,
                    "No Vehicle or Trailer to Inspect");

        InspectorType inspectorType;
        try {
            // valueOf throws NullPointerException when the extra is absent and
            // IllegalArgumentException when the text matches no constant; both cases give code 52.
            inspectorType = InspectorType.valueOf(data.getStringExtra("HOS_DVIR_INSPECTOR_TYPE"));
        } catch (IllegalArgumentException | NullPointerException e) {
            return new IntegrationPointsDvir(null,
                    52,
                    "Invalid inspector type"
            );
        }

        InspectionType inspectionType;
        try {
            // Trip type is checked after inspector type, so a request where both are invalid
            // reports 52, not 53.
            inspectionType = InspectionType.valueOf(data.getStringExtra("HOS_DVIR_TRIP_TYPE"));
        } catch (IllegalArgumentException | NullPointerException e) {
            return new IntegrationPointsDvir(null,
                    53,
                    "Invalid trip type"
            );
        }

        // An empty name is still passed to the lookup; only a null result counts as no asset.
        IAsset vehicle = equipmentUtil.getAssetByNameAndType(vehicleName, AssetType.Vehicle);
        IAsset trailer = equipmentUtil.getAssetByNameAndType(trailerName, AssetType.Trailer);

        // Code 50 is returned only when neither asset is found; if one is found, the other is left
        // out of the DVIR.
        if (vehicle == null && trailer == null)
            return new IntegrationPointsDvir(null,
                    50,
                    "Vehicle or Trailer not found"
            );

        // One timestamp is taken here so every form in this DVIR gets the same inspection time.
        DateTime dateTime = DateTime.now();

        List<DvirForm> forms = buildDvirForms(dateTime, vehicle, trailer);

        // forms can be empty if no template was found for any asset; it is still passed to
        // createDvir.
        Dvir dvir = dvirUtil.createDvir(forms, inspectionType, inspectorType);
        return new IntegrationPointsDvir(dvir, null, null);
    }

    /**
     * Build a list of DVIR forms
     */
    private List<DvirForm> buildDvirForms(DateTime dateTime, IAsset vehicle, IAsset trailer) {
        // The vehicle form is added before the trailer form, so the list holds at most two forms
        // in that order.
        List<DvirForm> forms = new ArrayList<>();

        if (vehicle != null) {
            DvirForm template = equipmentUtil.getDvirForm(vehicle);
            // If the vehicle has no form of its own, the template named "Tractor" is used; if that
            // is missing too, the vehicle gets no form.
            if (template == null) {
                template = dvirFormDbHelper.findTemplateByName("Tractor");
            }
            if (template != null) {
                DvirForm form = dvirUtil.createDvirFormFromTemplate(template, vehicle.getCreatedMillis(), dateTime);
                forms.add(form);
            }
        }

        if (trailer != null) {
            DvirForm template = equipmentUtil.getDvirForm(trailer);
            // The trailer fallback uses the "Trailer" template, with the same skip when it is
            // missing.
            if (template == null) {
                template = dvirFormDbHelper.findTemplateByName("Trailer");
            }
            if (template != null) {
                DvirForm form = dvirUtil.createDvirFormFromTemplate(template, trailer.getCreatedMillis(), dateTime);
                forms.add(form);
            }
        }

        return forms;
    }

    /**
     * Container for DVIR result which can either be a DVIR object or an error code/desc
     */
    public static class IntegrationPointsDvir {

        /**
         * createDvirResult builds this in one of two shapes: dvir set with both error fields null,
         * or dvir null with a code and a description.
         */
        private final Dvir dvir;
        private final Integer resultErrorCode;
        private final String resultErrorDesc;

        IntegrationPointsDvir(Dvir dvir, Integer resultErrorCode, String resultErrorDesc) {
            this.dvir = dvir;
            this.resultErrorCode = resultErrorCode;
            this.resultErrorDesc = resultErrorDesc;
        }

        public Dvir getDvir() {
            return dvir;
        }

        public int getResultErrorCode() {
            return resultErrorCode;
        }

        public String getResultErrorDesc() {
            return resultErrorDesc;
        }
    }
}
