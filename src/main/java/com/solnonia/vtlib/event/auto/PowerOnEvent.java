/*
 * Records an engine power-on event, typed by the personal-use preference. recordEvent marks the
 * app as powered on, returns null when the AOBRD rule skips the event, and otherwise may open the
 * personal-use warning before writing the record through EventRecorder. The builder adds the
 * shipping document number and the trailer description looked up through AssetProvider, as
 * PowerOffEvent does.
 */
package com.solnonia.vtlib.event.auto;

import android.content.Intent;

import com.solnonia.drivertraq.dialogs.PersonalUseWarningActivityDialog;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.provider.adapters.AssetProvider;

import org.joda.time.DateTime;

public final class PowerOnEvent extends AutoEvent {

    private final AssetProvider assetDbHelper;

    public PowerOnEvent(IUserSession userSession,
                        VbusData vbusData,
                        AssetProvider assetDbHelper,
                        DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        this.assetDbHelper = assetDbHelper;
    }

    @Override
    public EventType getEventType() {
        return (getUserPreferenceUtil().isPersonalUseEnabled()) ? EventType.PowerOnRP : EventType.PowerOn;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {

        long trailerId = getUserPreferenceUtil().getTrailerAssetId();
        IAsset trailerAsset = assetDbHelper.getById(trailerId);
        // Stays empty when the trailer id from preferences matches no asset.
        String trailerNumber = "";
        if (trailerAsset != null) {
            trailerNumber = trailerAsset.getDescription();
        }

        return super.createHistoryBuilder(eventType)
                .withShippingDocsManifestNo(getUserPreferenceUtil().getShipmentDocsManifest())
                .withTrailerNumbers(trailerNumber);
    }

    @Override
    public IDriverHistory recordEvent() {

        // Set before the AOBRD check, so the app counts as powered on even when no record is
        // written.
        getAppState().setPoweredOn(true);

        IDriverHistory historyRecord = null;

        // Under AOBRD only events of type 1 are recorded
        if (RegulationMode.AOBRD.equals(getRegulationMode()) && getEventType().getType() != 1) {
            return null;
        }

        // The warning needs personal use enabled and the device preference for this session asking
        // for it; the dialog opens before the record is written.
        if (getUserPreferenceUtil().isPersonalUseEnabled() &&
                getDevicePrefs().shouldShowPersonalUseWarning(getUserSession())) {
            Intent i = new Intent(getAppContext(), PersonalUseWarningActivityDialog.class);
            // Starting an activity from an application context, outside any activity, requires
            // FLAG_ACTIVITY_NEW_TASK on Android.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(i);
        }

        historyRecord = super.recordEvent();

        return historyRecord;
    }
}
