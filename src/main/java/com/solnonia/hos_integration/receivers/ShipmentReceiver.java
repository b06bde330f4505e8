/*
 * Handles shipment intents. A request with the get-manifest action is answered with a result
 * broadcast built from the current daily, and any other action adds or removes shipment ids and
 * descriptions. An update reads two comma-separated lists from user preferences, merges in or
 * subtracts the intent's arrays, and writes the joined lists back to preferences and onto the
 * current daily. It then shares that daily with the other sessions, saves it and requests a
 * preference sync. The update path replies through sendSuccess or, on any exception, through
 * sendFailure.
 */
package com.solnonia.hos_integration.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.EnumParser;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.joda.time.DateTime;

public class ShipmentReceiver extends AbstractReceiver {

	private static final String TAG = ShipmentReceiver.class.getSimpleName();
	private final DailyLogManager driverDailyUtil;
	private final SyncRequestManager syncHelper;

	/**
	 * Selects whether the intent's ids and descriptions are merged into or subtracted from the
	 * stored lists; updateShipments passes ADD as the parser's fallback value.
	 */
	public enum ShipmentActionType {
        ADD, REMOVE;
    }

    ShipmentReceiver(Context context, Intent intent, DailyLogManager driverDailyUtil, SyncRequestManager syncHelper) {
        super(context, intent);
        this.driverDailyUtil = driverDailyUtil;
        this.syncHelper = syncHelper;
    }

	public void handle() {
		
		String action = getIntent().getAction();
		
		// Only this exact action reads the manifest; every other action, including a null one, is
		// treated as an add/remove update.
		if ("com.solnonia.intent.action.HOS_GET_SHIPPING_MANIFEST".equals(action)) {
			sendShippingManifest();
		} else {
			updateShipments();
		}
	}

	private void updateShipments() {

		ShipmentActionType actionType = EnumParser.parseEnum(ShipmentActionType.class,
				getIntent().getStringExtra("HOS_ACTION_TYPE"), ShipmentActionType.ADD);

		try {
			final String preferenceShipmentIds = getUserPreferenceUtil().getShipmentDocsManifest();
			// LinkedHashSet keeps the stored order and drops duplicates. For example, stored "A,B"
			// plus an ADD of B and C joins back to "A,B,C", and a REMOVE of A leaves "B".
			final Set<String> updatedIds = new LinkedHashSet<>();
			// Splitting an empty preference yields one empty string, and "A,,B" yields an empty
			// middle entry; removeEmptyEntries later drops these so the joined CSV gets no stray
			// commas.
			Collections.addAll(updatedIds, preferenceShipmentIds.split(","));

			final Set<String> preferenceShipmentDescriptions = new LinkedHashSet<>();
			Collections.addAll(preferenceShipmentDescriptions,
								getUserPreferenceUtil().getShippingDocsShipperCommodity().split(","));

			// A missing array extra gives null here, which makes Collections.addAll throw; the
			// catch below turns that into a failure reply.
			final String[] extraShipmentIds = getIntent().getStringArrayExtra("HOS_SHIPMENT_ID");
			final Set<String> shipmentIdSet = new LinkedHashSet<>();
			Collections.addAll(shipmentIdSet, extraShipmentIds);

			final String[] extraShipmentDescriptions = getIntent().getStringArrayExtra("HOS_SHIPMENT_DESCRIPTION");
			final Set<String> shipmentDescriptionSet = new LinkedHashSet<>();
			Collections.addAll(shipmentDescriptionSet, extraShipmentDescriptions);

			// Ids and descriptions are kept as two independent sets, so a REMOVE deletes any
			// matching description even if its id was never stored.
			if (actionType == ShipmentActionType.ADD) {
                updatedIds.addAll(shipmentIdSet);
                preferenceShipmentDescriptions.addAll(shipmentDescriptionSet);
			} else {
                updatedIds.removeAll(shipmentIdSet);
                preferenceShipmentDescriptions.removeAll(shipmentDescriptionSet);
			}

            removeEmptyEntries(updatedIds);
            removeEmptyEntries(preferenceShipmentDescriptions);

			final IDriverDaily daily = getHosAlgorithm().getDailyAt(DateTime.now());

			final String updatedIdCsv = TextUtils.join(",", updatedIds);
			final String updatedDescriptionCsv = TextUtils.join(",", preferenceShipmentDescriptions);

            // The same joined strings go to preferences and to the daily, so both hold identical
            // lists after a successful update.
            getUserPreferenceUtil().setShipmentDocsManifest(updatedIdCsv);
            getUserPreferenceUtil().setShippingDocsShipperCommodity(updatedDescriptionCsv);

			daily.setPlace(updatedIdCsv);
			daily.setLabelText(updatedDescriptionCsv);

			// Other sessions receive the shipping info before this session's daily is saved.
			for (IUserSession session : getUserSession().getOtherSessions()) {
				driverDailyUtil.shareShippingInfo(session, daily);
			}

			driverDailyUtil.saveDaily(getUserSession(), daily);
			syncHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, getUserSession());
			sendSuccess();
		} catch (Exception e) {
			// The failure code is 20 for ADD and 21 for REMOVE; actionType is parsed before the
			// try, so it is set here.
			int errorCode = 20;

			if (actionType != ShipmentActionType.ADD) {
				errorCode = 21;
			}

			Log.e(TAG, "ADD/REMOVE shipment from intent failed", e);
			sendFailure(errorCode, e.getMessage());
		}
	}

	/**
	 * Uses an explicit Iterator because removing from the set inside a for-each loop would throw
	 * ConcurrentModificationException; TextUtils.isEmpty drops both null and empty strings.
	 */
	private void removeEmptyEntries(Set<String> entries) {
        for (Iterator<String> iterator = entries.iterator(); iterator.hasNext();) {
            String entry = iterator.next();
            if (TextUtils.isEmpty(entry)) iterator.remove();
        }
    }

    private void sendShippingManifest() {

		final IDriverDaily daily = getHosAlgorithm().getDailyAt(DateTime.now());

		// The reply action is the request action plus "_RESULT"; the action is non-null here
		// because handle only routes this exact action to this method.
		final Intent result = new Intent(getIntent().getAction().concat("_RESULT"));
		result.putExtra("RESULT_CODE", Activity.RESULT_OK);
		result.putExtra("HOS_EXTRA_SM_DRIVER_ID", daily.getOdometer());
		result.putExtra("HOS_EXTRA_SM_SHIPPER_NAME", daily.getSignatureName());
		// These two extras are split back into arrays on commas, while the other two are sent as
		// single values read from the daily's getters.
		result.putExtra("HOS_EXTRA_SM_DOCUMENT_NUMBERS", daily.getVehicleId().split(","));
		result.putExtra("HOS_EXTRA_SM_COMMODITY", daily.getEndLocation().split(","));

		getContext().sendBroadcast(result);
	}

}
