/*
 * Shows when the driver's hours can next be reset and how long that reset takes, using a
 * ResetWindow built from the active hours algorithm and the current time. onCreateDialog shows one
 * of three things: an on-duty-or-driving notice, a not-applicable notice once the reset is
 * complete, or the reset type, time and duration. The single OK button closes the dialog.
 */
package com.solnonia.drivertraq.dialogs;

import com.solnonia.vtlib.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonia.format.TimeUtils;
import com.solnonia.model.impl.EventType;
import com.solnonia.vtlib.services.service_violation.ResetWindow;
import com.solnonia.vtlib.services.service_violation.ResetWindow.ResetType;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class GainTimeDialog extends SessionDialogFragment implements DialogInterface.OnClickListener {

	public static GainTimeDialog newInstance() {
		Bundle args = new Bundle();
		GainTimeDialog dialog = new GainTimeDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_gain_time_at, null);
		DateTime now = DateTime.now();
		ResetWindow resetWindow = new ResetWindow(getHosAlgorithm(), now);
		// The last history entry decides the first branch, so the algorithm must hold at least one
		// entry.
		EventType currEvent = getHosAlgorithm().getLastHistory().getEventType();

		LinearLayout detailsLL = view.findViewById(R.id.gainTimeDetailsLL);
		TextView naMsgTV = view.findViewById(R.id.gainTimeNaMessage);

		// Being on duty or driving takes precedence over a completed reset.
		if (currEvent == EventType.OnDuty || currEvent == EventType.Driving) {
			detailsLL.setVisibility(View.GONE);
			naMsgTV.setText(getResources().getText(R.string.gain_time_message_on_duty_or_driving));
			naMsgTV.setVisibility(View.VISIBLE);
		} else if (resetWindow.getResetType() == ResetType.RESET_COMPLETE) {
			detailsLL.setVisibility(View.GONE);
			naMsgTV.setText(getResources().getText(R.string.gain_time_message_na));
			naMsgTV.setVisibility(View.VISIBLE);
		} else {
			TextView whichTV = view.findViewById(R.id.gainTimeWhichTv);
			TextView whenTV = view.findViewById(R.id.gainTimeWhenTv);
			TextView howMuchTV = view.findViewById(R.id.gainTimeHowMuchTv);

			whichTV.setText(resetWindow.getResetType().getLabel());

			boolean is24Hour = DateFormat.is24HourFormat(getAppContext());
			String dateLabel;
			LocalDate today = now.toLocalDate();

			// The reset time is compared with now by calendar date, so at 23:50 a reset at 00:30
			// falls on the next date and uses the tomorrow format.
			if (resetWindow.getResetTime().toLocalDate().isEqual(today)) {
				String time = TimeUtils.instance.formatTime(resetWindow.getResetTime(), is24Hour);
				dateLabel = String.format(getString(R.string.gain_time_today_at_format), time);
			} else if (resetWindow.getResetTime().toLocalDate().isEqual(today.minusDays(1))) {
				String time = TimeUtils.instance.formatTime(resetWindow.getResetTime(), is24Hour);
				dateLabel = String.format(getString(R.string.gain_time_yesterday_at_format), time);
			} else if (resetWindow.getResetTime().toLocalDate().isEqual(today.plusDays(1))) {
				String time = TimeUtils.instance.formatTime(resetWindow.getResetTime(), is24Hour);
				dateLabel = String.format(getString(R.string.gain_time_tomorrow_at_format), time);
			} else {
				// Resets more than a day away use a fixed 12-hour pattern that includes the date,
				// whatever the 24-hour setting.
				dateLabel = org.joda.time.format.DateTimeFormat.forPattern("dd-MMM-yy hh:mm a").print(resetWindow.getResetTime());
			}

			whenTV.setText(dateLabel);
			howMuchTV.setText(TimeUtils.instance.formatDuration(resetWindow.getResetDuration()));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
			.setTitle(getString(R.string.gain_time_at))
			.setView(view)
			.setPositiveButton(android.R.string.ok, null);

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the neutral button dismisses here; clicks on any other button are ignored.
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			dialog.dismiss();
		}
	}
}
