/*
 * Shows the device's latest coordinates and geocoded address, and sends them as a location message
 * when the button is pressed. onResume registers a LocationTracker with the best enabled
 * fine-accuracy provider and onPause removes it. Each fix updates the coordinate text at once and
 * resolves an address on a worker thread, which is posted back to the UI thread. The send button
 * checks SMS and phone permissions, passes location and address to
 * MessageHelper.sendLocationMessage, then stays disabled until a Handler message one second later
 * re-enables it.
 */
package com.solnonia.hvat.message.main;

import com.solnonia.vtlib.R;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnonia.hvat.message.configure.ConfigureActivity;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionCallback;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.util.BaseFragment;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MessageFragment extends BaseFragment implements Handler.Callback {

	private LocationManager locationManager;
	private LocationListener locationListener;
	private Button configureButton;
	private TextView lonLatView;
	private TextView addressView;
	private ImageButton messageButton;

	/**
	 * Runs handleMessage on the thread that created the fragment; its only message is the delayed
	 * re-enable of the send button.
	 */
	private Handler handler = new Handler(this);

	/**
	 * Both stay null until a fix or geocode arrives; the formatters then show their
	 * unknown-location and unknown-address texts, and sending still works without a map link.
	 */
	private Location location = null;
	private Address address;

	public static MessageFragment newInstance() {
		Bundle extras = new Bundle();
		MessageFragment fragment = new MessageFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreateView, so a rotation keeps the last known position instead of falling
		// back to unknown until the next fix.
		outState.putParcelable("address", address);
		outState.putParcelable("location", location);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_fragment, container, false);

		if (savedInstanceState != null) {
			address = savedInstanceState.getParcelable("address");
			location = savedInstanceState.getParcelable("location");
		}

		lonLatView = (TextView) view.findViewById(R.id.message_lon_lat_textview);
		// For example, latitude 51.5074 and longitude -0.1278 format with "%6.3f" into "
		// (51.507,-0.128 )".
		lonLatView.setText(MessageHelper.formatLocation(location));
		addressView = (TextView) view.findViewById(R.id.message_address);
		addressView.setText(MessageHelper.formatAddress(address));
		configureButton = (Button) view.findViewById(R.id.message_configureButton);
		messageButton = (ImageButton) view.findViewById(R.id.message_messageButton);

		bindListeners();

		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager) getAppContext().getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		locationListener = new LocationTracker();

		return view;
	}

	private void bindListeners() {
		configureButton.setOnClickListener(
				view -> startActivityForResult(new Intent(getAppContext(),
						ConfigureActivity.class), 1)
		);

		messageButton.setOnClickListener(
				view -> {
					// Both permissions must already be held to send at once; otherwise they are
					// requested together, and the send happens only in the granted callback.
					if (PermissionManager.hasPermission(getAppContext(), Permission.SMS) && PermissionManager.hasPermission(getAppContext(), Permission.Phone)) {
						sendMessage();
					} else {
						PermissionManager mgr = new PermissionManager(getActivity());
						mgr.requestPermissions(new Permission[]{Permission.SMS, Permission.Phone}, 0, new PermissionCallback() {
							@Override public void onPermissionsGranted(int requestCode, List<Permission> grantedPermissions) {
								sendMessage();
							}
							// A denial sends nothing and leaves the button enabled.
							@Override public void onPermissionsDenied(int requestCode, List<Permission> deniedPermissions) {}
						});
					}
				}
		);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the button here because onPause drops any pending re-enable message, which
		// would otherwise leave it disabled after a quick pause during the one-second lockout.
		messageButton.setEnabled(true);
		// Register the listener with the Location Manager to receive location updates
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null && PermissionManager.hasPermission(getAppContext(), Permission.Location)) {
			// Updates arrive at most every 30000 ms and only after 20 metres of movement; with no
			// enabled provider or no location permission, nothing is registered and location stays
			// as restored.
			locationManager.requestLocationUpdates(provider, 30000, 20, locationListener);  // 20 metres 30 seconds
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (PermissionManager.hasPermission(getAppContext(), Permission.Location)) {
			locationManager.removeUpdates(locationListener);
		}
		// Passing null clears every pending message, including the button re-enable.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean handleMessage(Message msg) {
		messageButton.setEnabled(true);
		return true;
	}

	/**
	 * Sends the location message to all the stored contacts.
	 * <p>
	 * Disables the message button for one second.
	 */
	private void sendMessage() {
		MessageHelper.sendLocationMessage(getAppContext(), location, address);
		messageButton.setEnabled(false);
		// The what value 0 is ignored by handleMessage; only the 1000 ms delay matters.
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	private class LocationTracker implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			location = loc;
			final Context context = getAppContext();
			// The geocoder lookup can block, so it runs on a new thread per fix; several may be in
			// flight, and the last one to post wins.
			new Thread(() -> {
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				try {
					List<Address> addList = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
					if (addList != null && addList.size() > 0) {
						final Address found = addList.get(0);
						// Posting to the view moves the field write and text update onto the UI
						// thread, the thread that reads address when sending.
						addressView.post(() -> {
							address = found;
							addressView.setText(MessageHelper.formatAddress(address));
						});
					}
				} catch (IOException e) {
					Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
				}
			}).start();
			lonLatView.setText("Loc: " + MessageHelper.formatLocation(location));
			// Shows the previous address until the background lookup for this fix posts its
			// result.
			addressView.setText(MessageHelper.formatAddress(address));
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
