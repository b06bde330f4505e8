/*
 * Hooks or drops a trailer for the current session based on the intent's action type, which
 * defaults to HOOK. The trailer is resolved by name. An empty name, or an unmatched name equal to
 * the placeholder's description, resolves to the placeholder from getTrailerNone. Hooking an
 * unknown name may first create the trailer asset when the user is a fleet or asset admin. A hook
 * or drop that changes the trailer goes through recordTrailerSwitch, which updates the daily's
 * legacy notes, the trailer preference and the attached trailer ids, requests a sync, refreshes
 * the daily and records a note.
 */
package com.solnonia.hos_integration.receivers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solnonia.drivertraq.certify.VehiclesUsedUtil;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.impl.AssetType;
import com.solnonia.model.impl.GpsSource;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.events.VbusDataEvent;
import com.solnonia.vtlib.event2.NoteEvent;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.AssetRepository;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.EnumParser;
import com.solnonia.vtlib.util.UserPermissions;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

class TrailerReceiver extends AbstractReceiver {

	private enum TrailerActionType {
		HOOK, DROP;
	}

	private final DailyLogManager driverDailyUtil;
	private final AssetRepository equipmentUtil;
	private final UserPermissions userUtils;
	private final SyncRequestManager syncHelper;

	TrailerReceiver(Context context, Intent intent, DailyLogManager driverDailyUtil, AssetRepository equipmentUtil,
			UserPermissions userUtils, SyncRequestManager syncHelper) {
		super(context, intent);
		this.driverDailyUtil = driverDailyUtil;
		this.equipmentUtil = equipmentUtil;
		this.userUtils = userUtils;
		this.syncHelper = syncHelper;
	}

	public void handle() {

		TrailerActionType hookAction = EnumParser.parseEnum(TrailerActionType.class,
				getIntent().getStringExtra("HOS_ACTION_TYPE"), TrailerActionType.HOOK);

		IAsset trailer;

		String trailerName = getIntent().getStringExtra("HOS_TRAILER_NAME");
		// The trailer stays null only when a non-empty name matches no trailer asset and is not
		// the placeholder's description.
		if (!TextUtils.isEmpty(trailerName)) {
			trailer = equipmentUtil.getAssetByNameAndType(trailerName, AssetType.Trailer);

			// The placeholder is compared by description ignoring case, so sending its description
			// names it even though no stored asset matches.
			if (trailer == null && trailerName.equalsIgnoreCase(AssetRepository.Companion.getTrailerNone().getDescription())) {
				trailer = AssetRepository.Companion.getTrailerNone();
			}
		} else {
			trailer = AssetRepository.Companion.getTrailerNone();
		}

		switch (hookAction) {
			case HOOK:
				hookTrailer(trailer, trailerName);
				break;
			case DROP:
				dropTrailer(trailer);
				break;
		}
	}

	private void dropTrailer(IAsset trailer) {
		if (trailer == null) {
			sendFailure(31, "Trailer drop failed! No trailer to dropped.");
		} else {
			IAsset sessionTrailer = equipmentUtil.getSessionAsset(getUserSession());

			// A drop succeeds only when the resolved trailer has the session trailer's created
			// time and the session trailer is not the placeholder; dropping when only the
			// placeholder is attached therefore reports 31.
			if (trailer.getCreatedMillis() == sessionTrailer.getCreatedMillis() &&
					!sessionTrailer.getDescription().equalsIgnoreCase(AssetRepository.Companion.getTrailerNone().getDescription())) {
				// A drop is recorded as a switch to the placeholder, with the hooked trailer as
				// the previous one.
				recordTrailerSwitch(AssetRepository.Companion.getTrailerNone(), sessionTrailer);
				sendSuccess();
			} else {
				sendFailure(31, "Trailer drop failed! Trailer was not hooked.");
			}
		}
	}

	private void hookTrailer(IAsset trailer, final String trailerName) {

		// Because an empty name resolves to the placeholder, a null trailer here comes from a
		// non-empty name that matched nothing, so the created asset gets that name.
		if (trailer == null && userUtils.isFleetOrAssetAdmin(getUserPreferenceUtil().getUserId())) {
			equipmentUtil.createAsset(AssetType.Trailer, trailerName, new HashMap<>(), "", 0.0, GpsSource.EITHER_DEVICE, null, RegulationMode.ELD, false, false, "", getUserSession().getVisibleIds());
			// The new asset is looked up again by name; if the lookup still misses, the null check
			// below reports 30.
			trailer = equipmentUtil.getAssetByNameAndType(trailerName, AssetType.Trailer);
			syncHelper.requestAssetSync(RequestType.INCREMENTAL_SYNC, getUserSession());
		}

		// The current trailer's created time decides whether hooking changes anything; hooking the
		// trailer already attached reports success without recording a switch.
		IAsset currentTrailer = equipmentUtil.getSessionAsset(getUserSession());

		if (trailer == null) {
			sendFailure(30, "Trailer hook failed! Trailer not found.");
		} else {

			if (trailer.getCreatedMillis() != currentTrailer.getCreatedMillis()) {
				recordTrailerSwitch(trailer, currentTrailer);
			}

			sendSuccess();
		}
	}

	private void recordTrailerSwitch(IAsset trailer, IAsset currentTrailer) {
		// Resolves now to the account's local date and edits the daily for that date.
		final LocalDate accountDate = getHosAlgorithm().getLocalDate(DateTime.now());
		IDriverDaily daily = getHosAlgorithm().getDailyForDate(accountDate);

		List<String>
			trailersUsed = daily.getLegacyNotes();
		// The list read with getLegacyNotes is written back with setLegacyNotes after the new
		// description is added.
		trailersUsed = VehiclesUsedUtil.addFirstUnique(trailersUsed, trailer.getDescription());
		daily.setLegacyNotes(trailersUsed);

		String oldTrailer = currentTrailer == null ? "" : currentTrailer.getDescription();
		// The trailer preference takes the new id, which on a drop is the placeholder's created
		// time.
		getUserPreferenceUtil().setTrailerAssetId(trailer.getCreatedMillis());
		// The attached trailers (which the daily, the dashboard and the equipment list read) switch too.
		List<Long> attached = new java.util.ArrayList<>(getUserPreferenceUtil().getAttachedTrailerAssetIds());
		// Removes by value. For example, attached [5, 9] switching from 5 to 7 becomes [9, 7];
		// with no current trailer the id 0 is removed, which changes the list only if it holds 0.
		attached.remove(Long.valueOf(currentTrailer == null ? 0L : currentTrailer.getCreatedMillis()));
		// The placeholder is compared by reference to getTrailerNone's return value, so a drop
		// removes the old id without adding one.
		if (trailer != AssetRepository.Companion.getTrailerNone()) attached.add(trailer.getCreatedMillis());
		getUserPreferenceUtil().setAttachedTrailerAssetIds(attached);
		syncHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, getUserSession());
		driverDailyUtil.refreshDaily(getUserSession());

		// A drop records, for example, "Switched trailer T5 to trailer " followed by the
		// placeholder's description.
		String logText = "Switched trailer " + oldTrailer + " to trailer " + trailer.getDescription();
		VbusData vbusData = EventBus.getDefault().getStickyEvent(VbusDataEvent.class).getVbusData();
		NoteEvent noteEvent = new NoteEvent(getUserSession(), vbusData, logText, DateTime.now());
		noteEvent.recordEvent();
	}
}
