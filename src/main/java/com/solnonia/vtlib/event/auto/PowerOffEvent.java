/*
 * Records an engine power-off event, typed by the personal-use preference. recordEvent first marks
 * the app as powered off, then returns null if the AOBRD rule skips the event, and otherwise
 * writes the record through EventRecorder. The builder adds the shipping document number and the
 * current trailer's description, looked up through AssetProvider. After the record is written it
 * may clear yard moves, flags the personal-use warning as shown and signals the end of auto
 * driving with the record's time.
 */
package com.solnonia.vtlib.event.auto;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DriverHistory;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.event.manual.ClearYardMovesEvent;
import com.solnonia.vtlib.provider.adapters.AssetProvider;

import org.joda.time.DateTime;

public final class PowerOffEvent extends AutoEvent {

    /**
     * Looks up the trailer asset whose description goes on the record as its trailer number.
     */
    private final AssetProvider assetDbHelper;

    public PowerOffEvent(IUserSession userSession,
                         VbusData vbusData,
                         AssetProvider assetDbHelper,
                         DateTime eventTime) {
        super(userSession, vbusData, eventTime);
        this.assetDbHelper = assetDbHelper;
    }

    @Override
    public EventType getEventType() {

        return (getUserPreferenceUtil().isPersonalUseEnabled()) ? EventType.PowerOffRP : EventType.PowerOff;
    }

    @Override
    protected DriverHistory.Builder createHistoryBuilder(EventType eventType) {

        long trailerId = getUserPreferenceUtil().getTrailerAssetId();
        IAsset trailerAsset = assetDbHelper.getById(trailerId);
        // Stays empty when no asset matches the trailer id from preferences, so the record still
        // gets a trailer value.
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

        // Set before the AOBRD check, so the powered-off state changes even when no record is
        // written and null is returned.
        getAppState().setPoweredOn(false);

        IDriverHistory historyRecord = null;

        // Under AOBRD only events of type 1 are recorded
        if (RegulationMode.AOBRD.equals(getRegulationMode()) && getEventType().getType() != 1) {
            return null;
        }

        historyRecord = super.recordEvent();

        // Yard moves are cleared with the power-off record's own time, so the ClearYM record lines
        // up with it.
        if (getUserPreferenceUtil().isYardMovesEnabled()) {
            new ClearYardMovesEvent(getUserSession(), getVbusData(), 
                    historyRecord.getEventTime())
                    .recordEvent();
        }

        // These device preferences are also what PowerOnEvent consults before it shows the
        // personal-use warning.
        getDevicePrefs().setPersonalUseWarningShown(getUserSession(), true);
        getEldEventActions().onAutoDrivingEnd(historyRecord.getEventTime());
        return historyRecord;
    }
}
