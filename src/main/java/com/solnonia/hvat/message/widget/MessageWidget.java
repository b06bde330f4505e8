/*
 * Home-screen widget provider whose button broadcasts back to this class to send the location
 * message. onUpdate swaps in a fresh location listener, registers it with the best enabled
 * fine-accuracy provider, and points each widget's button at a broadcast carrying buttonAction.
 * Fixes from the listener and addresses geocoded on a worker thread are stored in static fields.
 * When that action arrives, onReceive passes them to MessageHelper.sendLocationMessage. onDisabled
 * unregisters the listener and drops it.
 */
package com.solnonia.hvat.message.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solnonia.hvat.message.main.MessageHelper;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MessageWidget extends AppWidgetProvider {
	/**
	 * The same string tags the button's broadcast intent in onUpdate and is matched in onReceive.
	 */
	public static String buttonAction = "MessageButton";
	private Context context;
	/**
	 * Static, so whichever provider instance receives the button broadcast reads the values
	 * written by the listener registered in onUpdate.
	 */
	private static Address address = null;
	private static Location location = null;
	private static LocationListener locationListener = null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Kept for the listener's geocoder thread, which has no context of its own.
		this.context = context;
		LocationManager locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		if (locationListener != null) {
			// Removing the old listener before creating a new one keeps repeated updates from
			// stacking registrations with the location manager.
			locationManager.removeUpdates(locationListener);
		}
		locationListener = new WidgetLocationListener();

		// Register the listener with the Location Manager to receive location updates
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null && PermissionManager.hasPermission(context, Permission.Location)) {
			locationManager.requestLocationUpdates(provider, 30000, 20, locationListener);  // 20 metres 30 seconds
		}

		for (int widgetId : appWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.message_widget);
			Intent intent = new Intent(context, MessageWidget.class);
			intent.setAction(buttonAction);
			// Every widget gets an equal intent with request code 0, so all buttons share one
			// broadcast and send the same message.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.btnMessage, pendingIntent);
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// super.onReceive has already routed the framework's widget actions to onUpdate, onDeleted
		// and onDisabled; only the button action sends.
		if (intent.getAction().equals(buttonAction)) {
			try {
				MessageHelper.sendLocationMessage(context, location, address);
			} catch (Exception e) {
				// Any failure while building or sending the message ends in a short toast rather
				// than escaping the receiver.
				Toast.makeText(context, context.getString(R.string.sending_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Toast.makeText(context, context.getString(R.string.see_ya), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		if (locationListener != null) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Clearing the field lets a later onUpdate register a listener without first removing
			// a stale one.
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
	}

	private class WidgetLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			// Written through the outer instance, but the target is the static field, so every
			// provider instance sees the fix.
			MessageWidget.this.location = location;
			// The geocoder blocks on the network, so it runs off the main thread.
			new Thread(() -> {
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				try {
					List<Address> addList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addList != null && addList.size() > 0) {
						// Replaced only when a result comes back, so a failed or empty lookup
						// keeps the previous address.
						address = addList.get(0);
					}
				} catch (IOException e) {
					Log.e(getClass().getSimpleName(), "Error geocoding lat lon", e);
				}
			}).start();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
