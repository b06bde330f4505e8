/*
 * Displays one day of asset data on a Google map: alert markers, a path polyline for each asset,
 * way point markers and zone polygons, each layer toggled from the options menu. onCreate reads
 * the toggles, map type and way point style from private shared preferences, and onPause writes
 * them back together with the camera position. Once the map arrives asynchronously in
 * onCreateView, four cursor loaders start. Their results pass through dispatchLoadedData to the
 * drawing methods, each of which removes its previous map objects before adding new ones. Local
 * broadcasts drive the sync progress spinner, and a Handler posts a repeating incremental sync
 * request between onResume and onPause.
 */
package com.solnonia.hvat.asset.map;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.text.format.DateFormat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solnonia.format.TimeUtils;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener;
import com.solnonia.vtlib.model.impl.AssetEvent;
import com.solnonia.vtlib.model.impl.Zone;
import com.solnonia.vtlib.permission.Permission;
import com.solnonia.vtlib.permission.PermissionManager;
import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.adapters.AssetEventTable;
import com.solnonia.vtlib.provider.adapters.ZoneAdapter;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DateTextHelper;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Shows the alerts, paths, way points and zones of the assets on a map.
 */
@Deprecated
public class AssetMapFragment extends BaseFragment
		implements ActionBar.OnNavigationListener, LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback {

	private static final String TAG = AssetMapFragment.class.getSimpleName();

	/**
	 * Indexed by mapTypeIndex: positions 0 to 3 match the normal, hybrid, satellite and terrain
	 * menu items, and the index, not the map type constant, is what gets persisted.
	 */
	private final static int[] MAP_TYPES = { GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID,
			GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN };

	/**
	 * Selects the icon drawWayPoints uses. It is stored in preferences by name(), so renaming a
	 * constant makes WayPointStyle.valueOf in onCreate throw for values saved under the old name.
	 */
	private enum WayPointStyle {
		ARROW,  // look like an arrow pointing in the direction of travel
		DIAMOND,
		FLAG
	}

	private final int refreshIntervalSeconds = 40;

	private SharedPreferences preferences;
	private boolean showAlerts = true;
	private boolean showAssetPaths;
	private boolean showMapLayer = true;
	private boolean showLocation = true;
	private boolean showWayPoints;
	private boolean showZones = true;

	private BitmapDescriptor diamondIcon;
	private BitmapDescriptor flagIcon;
	private BitmapDescriptor arrowIcon;
	private BitmapDescriptor alertIcon;

	/**
	 * Survives configuration changes because the instance is retained; onCreateView detaches it
	 * from its old parent before inflating again.
	 */
	View rootView;
	private Menu menu;
	private GoogleMap map;
	/**
	 * Index into MAP_TYPES, 0 when nothing has been stored yet.
	 */
	private int mapTypeIndex;
	/**
	 * center and zoom are set by restoreCameraState and are read only when the map becomes ready.
	 */
	private LatLng center;
	private float zoom;
	private WayPointStyle wayPointStyle;
	private String unitOfDistance = "MPH";
	private TextView dateText;
	/**
	 * Created with this fragment as its callback, so every message it delivers, whatever its what
	 * value, runs handleMessage and requests a sync.
	 */
	private Handler refreshHandler = new Handler(this);

	/**
	 * clearAlertMarkers empties this array when the map becomes ready; the markers for alert
	 * events are held in assetMarkers instead.
	 */
	private LongSparseArray<Marker> alertMarkers = new LongSparseArray<Marker>();
	private List<Marker> assetMarkers = new ArrayList<>();
	/**
	 * Keyed by asset id, one polyline for each asset that has at least two points.
	 */
	private LongSparseArray<Polyline> pathLines = new LongSparseArray<>();
	private List<Marker> wayPointMarkers = new ArrayList<Marker>();
	/**
	 * Keyed by zone id, which lets drawZones find polygons to replace and those whose zone has
	 * disappeared.
	 */
	private LongSparseArray<Polygon> zonePolygons = new LongSparseArray<>();

	private SyncRequestManager syncRequester;
	private AssetEventTable assetEventDao;
	private ZoneAdapter zoneDao;

	public AssetMapFragment() {
	}

	public static AssetMapFragment newInstance() {
		// The arguments bundle is empty; no caller-supplied values are stored.
		Bundle args = new Bundle();

		AssetMapFragment fragment = new AssetMapFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Finds the major OpenGL ES version supported by the device.
	 */
	private static int getGlEsVersion(Context context) {
		// Starts at 1, so a device that reports no OpenGL ES feature entry is treated as below
		// version 2 and checkPlayServices refuses the map.
		int reqGlEsVersion = 1;

		PackageManager packageManager = context.getPackageManager();
		FeatureInfo[] configurationInfos = packageManager.getSystemAvailableFeatures();

		if (configurationInfos != null && configurationInfos.length > 0) {

			for (FeatureInfo info : configurationInfos) {

				// The feature entry with a null name carries the OpenGL ES version; only the first
				// such entry is read, and then the loop stops.
				if (info.name == null) {
					// This is a OpenGL ES Feature info
					if (info.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
						reqGlEsVersion = getGlMajorVersion(info.reqGlEsVersion);
					}

					break;
				}
			}
		}

		return reqGlEsVersion;
	}

	private static int getGlMajorVersion(int version) {
		// The major version sits in the upper 16 bits: masking off the low half and shifting turns
		// 0x00020000 into 2 and 0x00030001 into 3.
		return (~0xFFFF & version) >> 16;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Retaining the instance keeps rootView, the drawn map objects and the loaded toggles
		// across configuration changes instead of rebuilding them.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The icons can only be created once the maps API is initialized.
		final int mapInitResult = MapsInitializer.initialize(getAppContext());

		// If initialization fails, the four icon fields stay null.
		if (mapInitResult == ConnectionResult.SUCCESS) {
			diamondIcon = BitmapDescriptorFactory.fromResource(R.drawable.way_point_diamond);
			flagIcon = BitmapDescriptorFactory.fromResource(R.drawable.way_point_flag);
			arrowIcon = BitmapDescriptorFactory.fromResource(R.drawable.way_point_arrow);
			alertIcon = BitmapDescriptorFactory.fromResource(R.drawable.vt_alert);
		}

		assetEventDao = getAppComponent().getAssetEventTable();
		zoneDao = getAppComponent().getZoneAdapter();
		syncRequester = getAppComponent().getSyncRequestManager();
		// Requested on every creation, before the map or the loaders exist; the periodic requests
		// only start in onResume.
		syncRequester.requestAllSync(RequestType.INCREMENTAL_SYNC, getUserSession());

		// Paired with removeChangeListener in onDestroy; the listener restarts the loaders that
		// depend on the date.
		getUserPreferences().addChangeListener(preferenceListener);

		preferences = getActivity()
				.getSharedPreferences("com.solnonia.hvat.AssetMap.ASSET_MAP_PREFS", Context.MODE_PRIVATE);

		// Each read falls back to the field's initializer, so with nothing stored, alerts,
		// location and zones are shown while paths and way points are hidden.
		showAlerts = preferences.getBoolean(PREF_KEY_SHOW_ALERTS, showAlerts);
		showAssetPaths = preferences.getBoolean(PREF_KEY_SHOW_ASSET_PATHS, showAssetPaths);
		showLocation = preferences.getBoolean(PREF_KEY_SHOW_LOCATION, showLocation);
		showWayPoints = preferences.getBoolean(PREF_KEY_SHOW_WAY_POINTS, showWayPoints);
		showZones = preferences.getBoolean(PREF_KEY_SHOW_ZONES, showZones);
		mapTypeIndex = preferences.getInt(PREF_KEY_MAP_TYPE_INDEX, 0);
		// valueOf needs an exact constant name; onPause stores wayPointStyle.name(), so values
		// written by this class round-trip.
		wayPointStyle = WayPointStyle.valueOf(preferences.getString(PREF_KEY_WAY_POINT_STYLE, WayPointStyle.ARROW.name()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Because the instance is retained, rootView may still belong to the previous activity's
		// view hierarchy, so it is removed from that parent before a fresh view is inflated.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();

			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		try {
			rootView = inflater.inflate(R.layout.asset_map_activity, container, false);
		}
		catch (InflateException e) {
		}

		// Must run after onCreate, because its fallback branch reads the preferences opened there.
		restoreCameraState(savedInstanceState);

		dateText = (TextView) rootView.findViewById(R.id.tvSelectedDate);

		// Checks if Google Play services is available.
		if (checkPlayServices()) {
			// The map is delivered asynchronously. Everything that draws on it, including starting
			// the loaders, waits for this callback, so map is set before any loader result
			// arrives.
			getMapFragment().getMapAsync((GoogleMap googleMap) -> {
				AssetMapFragment.this.map = googleMap;
				AssetMapFragment.this.map.setMapType(MAP_TYPES[mapTypeIndex]);
				configureUiSettings();

				// Uses the center and zoom chosen by restoreCameraState.
				CameraPosition camPosition = new CameraPosition.Builder()
						.target(center)
						.zoom(zoom).build();

				AssetMapFragment.this.map.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition));

				// My-location is switched on only when the location permission is held; otherwise
				// the stored flag is kept but does not affect the map.
				if (PermissionManager.hasPermission(getAppContext(), Permission.Location)) {
					AssetMapFragment.this.map.setMyLocationEnabled(showLocation);
				}

				clearAlertMarkers();

				// initLoader reuses an existing loader with the same id and redelivers its last
				// cursor, so a recreated view gets its layers redrawn without a new query.
				getLoaderManager().initLoader(LOADER_ASSETS, null, AssetMapFragment.this);
				getLoaderManager().initLoader(LOADER_ALERTS, null, AssetMapFragment.this);
				getLoaderManager().initLoader(LOADER_PATH, null, AssetMapFragment.this);
				getLoaderManager().initLoader(LOADER_ZONES, null, AssetMapFragment.this);
			});
		}

		return rootView;
	}

	private MapFragment getMapFragment() {
		// Looks in the fragment manager first and, if the map fragment is not found there, among
		// this fragment's child fragments.
		Fragment rawMapFrag = getFragmentManager().findFragmentById(R.id.map);
		MapFragment mapFrag = null;

		if (rawMapFrag == null) {
			mapFrag = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		}
		else {
			mapFrag = (MapFragment) rawMapFrag;
		}

		return mapFrag;
	}

	/**
	 * Restore the map's camera state from the last known bundle, or to some default values otherwise.
	 *
	 * @param savedInstanceState Last known bundle.
	 */
	private void restoreCameraState(Bundle savedInstanceState) {
		// Three sources, in order of priority: the saved instance bundle, the launching intent's
		// extras when they hold a latitude or longitude, and finally the preferences written in
		// onPause.
		Bundle extras = getActivity().getIntent().getExtras();
		double latitude, longitude;

		if (savedInstanceState != null) {
			// If the map was null when state was saved, these keys are absent and getFloat returns
			// 0.
			latitude = savedInstanceState.getFloat(KEY_MAP_CENTER_LAT);
			longitude = savedInstanceState.getFloat(KEY_MAP_CENTER_LNG);
			zoom = savedInstanceState.getFloat(KEY_ZOOM_LEVEL);
		}
		else if (extras != null && (extras.get(KEY_MAP_CENTER_LAT) != null || extras.get(KEY_MAP_CENTER_LNG) != null)) {
			// A missing coordinate defaults to 0, zoom is fixed at 15, and an alert-location flag
			// in the extras forces the alert layer on.
			latitude = extras.getFloat(KEY_MAP_CENTER_LAT, 0);
			longitude = extras.getFloat(KEY_MAP_CENTER_LNG, 0);
			zoom = 15.0f;

			if (extras.getBoolean(KEY_HAS_ALERT_LOCATION)) {
				showAlerts = true;

			}
		}
		else {
			// These defaults apply only until onPause has stored a camera position.
			latitude = preferences.getFloat(KEY_MAP_CENTER_LAT, 41.9f);
			longitude = preferences.getFloat(KEY_MAP_CENTER_LNG, -87.3f);
			zoom = preferences.getFloat(KEY_ZOOM_LEVEL, 1.0f);
		}

		// The coordinates travel as floats, so center has only float precision even though LatLng
		// holds doubles.
		center = new LatLng(latitude, longitude);
	}

	private void clearAlertMarkers() {
		// Each marker is removed from the map before the array is cleared, because clearing alone
		// would leave them drawn.
		for (int i = 0; i < alertMarkers.size(); i++) {
			Marker marker = alertMarkers.valueAt(i);

			marker.remove();
		}

		alertMarkers.clear();
	}

	@SuppressWarnings("MissingPermission")
	private void configureUiSettings() {
		// Called only from the map-ready callback, because map is null before then.
		UiSettings settings = map.getUiSettings();

		settings.setZoomControlsEnabled(true);
		settings.setCompassEnabled(true);
		settings.setMyLocationButtonEnabled(true);
		settings.setScrollGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setRotateGesturesEnabled(false);
	}

	@Override
	public boolean onNavigationItemSelected(int i, long l) {
		// Consumes every action bar navigation selection without acting on it.
		return true;
	}

	@SuppressWarnings("MissingPermission")
	@Override
	public void onResume() {
		super.onResume();

		// Shows or hides the refresh spinner from the current pending state, because broadcasts
		// sent while paused were not received.
		updateSyncIndicator();

		// Listen for sync request updates.
		IntentFilter intents = new IntentFilter();

		intents.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING");
		intents.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED");
		intents.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED");
		intents.addAction("com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT");

		// Registered here and unregistered in onPause, so sync broadcasts update the UI only while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(syncReceiver, intents);

		unitOfDistance = preferences.getString(PREF_KEY_UNIT_OF_DISTANCE, unitOfDistance);

		// Starts the periodic sync chain, which cancelRefresh stops in onPause.
		scheduleRefresh();
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(syncReceiver);

		// Persists the toggles, the map type, the way point style and, when the map exists, the
		// camera; onCreate and restoreCameraState read them back. commit writes synchronously.
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(PREF_KEY_SHOW_ALERTS, showAlerts);
		editor.putBoolean(PREF_KEY_SHOW_ASSET_PATHS, showAssetPaths);
		editor.putBoolean(PREF_KEY_SHOW_LOCATION, showLocation);
		editor.putBoolean(PREF_KEY_SHOW_WAY_POINTS, showWayPoints);
		editor.putBoolean(PREF_KEY_SHOW_ZONES, showZones);

		// Skipped when the map never became ready, which leaves the last stored camera position in
		// place.
		if (map != null) {
			editor.putFloat(KEY_MAP_CENTER_LNG, (float) map.getCameraPosition().target.longitude);
			editor.putFloat(KEY_MAP_CENTER_LAT, (float) map.getCameraPosition().target.latitude);
			editor.putFloat(KEY_ZOOM_LEVEL, map.getCameraPosition().zoom);
		}

		editor.putInt(PREF_KEY_MAP_TYPE_INDEX, mapTypeIndex);
		editor.putString(PREF_KEY_WAY_POINT_STYLE, wayPointStyle.name());

		editor.commit();

		cancelRefresh();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Uses the same keys as the preferences, so restoreCameraState can read either source the
		// same way.
		if (map != null) {
			outState.putFloat(KEY_MAP_CENTER_LNG, (float) map.getCameraPosition().target.longitude);
			outState.putFloat(KEY_MAP_CENTER_LAT, (float) map.getCameraPosition().target.latitude);
			outState.putFloat(KEY_ZOOM_LEVEL, map.getCameraPosition().zoom);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches addChangeListener in onCreate, so the listener lives for the whole instance,
		// across view recreations.
		getUserPreferences().removeChangeListener(preferenceListener);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroyView() {
		// Removes the map fragment from the fragment manager, if it is still resumed, before the
		// view hierarchy that holds it is torn down.
		MapFragment f = getMapFragment();

		if (f.isResumed()) {
			getFragmentManager().beginTransaction().remove(f).commit();
		}

		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is kept so showSyncProgress and hideSyncProgress can reach the refresh item
		// outside menu callbacks; calling onPrepareOptionsMenu applies the current toggles at
		// once.
		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
		onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Nothing is updated until the map exists; invalidateOptionsMenu in setWayPointStyle
		// brings control back here to refresh the checks.
		if (map != null) {
			menu.findItem(R.id.menu_assetmap).setVisible(true);
			menu.findItem(R.id.mapType).setVisible(true);
			menu.findItem(R.id.menu_show_alerts).setChecked(showAlerts);
			menu.findItem(R.id.menu_my_location).setChecked(showLocation);
			menu.findItem(R.id.menu_show_asset_paths).setChecked(showAssetPaths);
			menu.findItem(R.id.menu_show_way_points).setChecked(showWayPoints);
			menu.findItem(R.id.menu_show_zones).setChecked(showZones);

			// In landscape the map and settings items are forced onto the action bar; in portrait
			// they keep whatever the menu resource declares.
			switch (getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					menu.findItem(R.id.menu_assetmap).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menu.findItem(R.id.menu_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					break;
			}

			menu.findItem(R.id.menu_way_point_arrow).setChecked(wayPointStyle == WayPointStyle.ARROW);
			menu.findItem(R.id.menu_way_point_diamond).setChecked(wayPointStyle == WayPointStyle.DIAMOND);
			menu.findItem(R.id.menu_way_point_flag).setChecked(wayPointStyle == WayPointStyle.FLAG);
		}
	}

	/**
	 * Set the map type by index.
	 * This index matches the index of MAP_TYPES.
	 *
	 * @param mapType To set.
	 * @param menuIndex Of the menu item representing the mapType.
	 */
	private void setMapTypeIndex(int mapType, int menuIndex) {
		// The type and its index are set together, so the index persisted in onPause matches the
		// drawn type; for example, the satellite item passes MAP_TYPES[2] and 2.
		map.setMapType(mapType);
		mapTypeIndex = menuIndex;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (item.getItemId() == R.id.mapType) {
			// Opening the map type submenu resets its checks from mapTypeIndex, because choosing a
			// type does not update the items' checked states.
			Menu mapTypesMenu = item.getSubMenu();

			// Clear previous selection.
			mapTypesMenu.findItem(R.id.mapType_normal).setChecked(false);
			mapTypesMenu.findItem(R.id.mapType_hybrid).setChecked(false);
			mapTypesMenu.findItem(R.id.mapType_satellite).setChecked(false);
			mapTypesMenu.findItem(R.id.mapType_terrain).setChecked(false);

			// Show default checked.
			if (mapTypeIndex == 0) {
				mapTypesMenu.findItem(R.id.mapType_normal).setChecked(true);
			}
			else if (mapTypeIndex == 1) {
				mapTypesMenu.findItem(R.id.mapType_hybrid).setChecked(true);
			}
			else if (mapTypeIndex == 2) {
				mapTypesMenu.findItem(R.id.mapType_satellite).setChecked(true);
			}
			else if (mapTypeIndex == 3) {
				mapTypesMenu.findItem(R.id.mapType_terrain).setChecked(true);
			}
		}
		else if (item.getItemId() == R.id.mapType_normal) {
			setMapTypeIndex(MAP_TYPES[0], 0);
		}
		else if (item.getItemId() == R.id.mapType_hybrid) {
			setMapTypeIndex(MAP_TYPES[1], 1);
		}
		else if (item.getItemId() == R.id.mapType_satellite) {
			setMapTypeIndex(MAP_TYPES[2], 2);
		}
		else if (item.getItemId() == R.id.mapType_terrain) {
			setMapTypeIndex(MAP_TYPES[3], 3);
		}
		else if (item.getItemId() == R.id.menu_show_alerts) {
			// Each toggle inverts the item's current check, writes the result back to the item,
			// then updates existing map objects without reloading data: an item that was checked
			// turns its layer off.
			showAlerts = !item.isChecked();
			item.setChecked(showAlerts);
			updateAssetMarkerVisibility();
		}
		else if (item.getItemId() == R.id.menu_my_location) {
			showLocation = !item.isChecked();
			item.setChecked(showLocation);

			if (PermissionManager.hasPermission(getAppContext(), Permission.Location)) {
				// Same permission gate as in the map-ready callback.
				map.setMyLocationEnabled(showLocation);
			}
		}
		else if (item.getItemId() == R.id.menu_show_asset_paths) {
			showAssetPaths = !item.isChecked();
			item.setChecked(showAssetPaths);
			updatePathVisibility();
		}
		else if (item.getItemId() == R.id.menu_show_way_points) {
			showWayPoints = !item.isChecked();
			item.setChecked(showWayPoints);
			updateWayPointVisibility();
		}
		else if (item.getItemId() == R.id.menu_show_zones) {
			showZones = !item.isChecked();
			item.setChecked(showZones);
			updateZoneVisibility();
		}
		else if (item.getItemId() == R.id.menu_way_point_arrow) {
			setWayPointStyle(WayPointStyle.ARROW);
		}
		else if (item.getItemId() == R.id.menu_way_point_diamond) {
			setWayPointStyle(WayPointStyle.DIAMOND);
		}
		else if (item.getItemId() == R.id.menu_way_point_flag) {
			setWayPointStyle(WayPointStyle.FLAG);
		}
		else if (item.getItemId() == R.id.menu_refresh) {
			// The spinner appears at once; the sync broadcasts hide it when the request completes,
			// is cancelled or times out.
			showSyncProgress();
			syncRequester.requestAllSync(RequestType.INCREMENTAL_SYNC, getUserSession());
		}
		else {
			// Unrecognized items go to the superclass; every item handled above reports true.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Change the representation for way points
	 * between diamond icons, flags, or arrows pointing in the direction of travel.
	 *
	 * @param newWayPointStyle The way point drawing style to use.
	 */
	private void setWayPointStyle(WayPointStyle newWayPointStyle) {
		// Markers get their icon when drawWayPoints builds them, so the path loader is restarted,
		// which reruns both drawPaths and drawWayPoints with the new style.
		wayPointStyle = newWayPointStyle;
		getActivity().invalidateOptionsMenu();

		// Reload way points
		getLoaderManager().restartLoader(LOADER_PATH, null, this);
	}

	/**
	 * Show the markers on the map for all the asset events that have an alert.
	 *
	 * @param cur Cursor that has the asset data in it.
	 */
	private void showAssetMarkers(Cursor cur) {
		// Remove the previous markers.
		for (Marker marker : assetMarkers) {
			// Markers from the previous cursor are removed first, so reloads do not stack
			// duplicates.
			marker.remove();
		}
		assetMarkers.clear();

		// On an empty cursor, moveToFirst leaves the position after the last row, so the loop body
		// never runs.
		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			AssetEvent assetEvent = assetEventDao.cursorToEvent(cur);

			// Only add an event marker if there's an alert.
			if (assetEvent.getZoneName() != null) {

				// Each marker is created with the current showAlerts flag, so a hidden layer stays
				// hidden across reloads; the snippet joins the zone name and direction with a
				// dash.
				MarkerOptions markerOptions = new MarkerOptions()
						.position(assetEvent.getLatLng())
						.title(assetEvent.getAssetName())
						.snippet(assetEvent.getZoneName() + " - " + assetEvent.getZoneDir())
						.visible(showAlerts)
						.icon(alertIcon);

				Marker marker = map.addMarker(markerOptions);

				assetMarkers.add(marker);

			}

			cur.moveToNext();
		}
	}

	/**
	 * Show / hide all alert markers.
	 */
	private void updateAssetMarkerVisibility() {
		for (Marker marker : assetMarkers) {
			marker.setVisible(showAlerts);
		}
	}

	/**
	 * Handles the result of the assets loader; nothing is done with it.
	 *
	 * @param cursor to read in.
	 */
	private void onEmptyLoad(Cursor cursor) {
	}

	/**
	 * Draw lines for each asset's path.
	 *
	 * @param cur to read in.
	 */
	private void drawPaths(Cursor cur) {
		// Remove the currently displayed path lines.
		for (int i = 0; i < pathLines.size(); i++) {
			// The cursor must be sorted by asset id and then event time, as LOADER_PATH requests;
			// consecutive rows of one asset become one line in time order.
			Polyline line = pathLines.valueAt(i);

			line.remove();
		}

		pathLines.clear();

		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			// Columns: 0 asset id, 2 latitude, 3 longitude
			long currentAssetId = cur.getLong(0);
			List<LatLng> points = new ArrayList<LatLng>();

			// Add the first point
			points.add(new LatLng(cur.getDouble(2), cur.getDouble(3)));

			// Caps each path at 1440 points: the first row plus the rows with i from 1 to 1439.
			// Rows past the cap are still stepped over, so the cursor reaches the next asset.
			int maxPathLength = 24 * 60;

			// The inner loop stops on the first row of the next asset, which the outer loop then
			// reads as that asset's first point. When moveToNext fails, the cursor is after the
			// last row and the outer loop ends. For rows A, A, A, B the A path has three points.
			for (int i = 1; cur.moveToNext() && cur.getLong(0) == currentAssetId; i++) {
				if (i < maxPathLength) {
					points.add(new LatLng(cur.getDouble(2), cur.getDouble(3)));
				}
			}

			// One point cannot form a line, so an asset with a single row gets no polyline; in the
			// A, A, A, B example, B is skipped.
			if (points.size() > 1) {
				int width = 5;
				int strokeColor = Color.BLUE;
				// zIndex 20 draws paths above the zone polygons, which use 10.
				PolylineOptions pathOptions = new PolylineOptions()
						.width(width)
						.color(strokeColor)
						.visible(showAssetPaths)
						.zIndex(20);

				pathOptions.addAll(points);

				Polyline polyline = map.addPolyline(pathOptions);

				pathLines.put(currentAssetId, polyline);
			}
		}
	}

	/**
	 * Show / hide all paths.
	 */
	private void updatePathVisibility() {
		for (int i = 0; i < pathLines.size(); i++) {
			Polyline line = pathLines.valueAt(i);

			line.setVisible(showAssetPaths);
		}
	}

	/**
	 * Add markers to the map for each log assetEvent location.
	 *
	 * @param cur Cursor that has the asset data in it.
	 */
	private void drawWayPoints(Cursor cur) {
		// Remove the previous markers.
		for (int i = 0; i < wayPointMarkers.size(); i++) {
			// Receives the same cursor that drawPaths has just walked; the moveToFirst below
			// rewinds it.
			wayPointMarkers.get(i).remove();
		}

		wayPointMarkers.clear();

		// Chosen once per draw, so every way point in this pass shares the current style's icon.
		BitmapDescriptor markerIcon = null;

		// Pick the bitmap descriptor for the way point.
		if (wayPointStyle == WayPointStyle.ARROW) {
			markerIcon = arrowIcon;
		}
		else if (wayPointStyle == WayPointStyle.DIAMOND) {
			markerIcon = diamondIcon;
		}
		else if (wayPointStyle == WayPointStyle.FLAG) {
			markerIcon = flagIcon;
		}

		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			// Columns: 0 asset id, 1 asset name, 2 latitude, 3 longitude
			long currentAssetId = cur.getLong(0);

			// Same 1440 cap as drawPaths, checked against the inner counter.
			long maxPoints = 24 * 60;

			// Each pass steps to the next row before reading it, so markers come from a group's
			// second row onward; the loop ends on the next asset's first row or past the end.
			for (int i = 1; cur.moveToNext() && cur.getLong(0) == currentAssetId; i++) {
				if (i < maxPoints) {
					double lat1 = cur.getDouble(2);
					double lng1 = cur.getDouble(3);
					LatLng position1 = new LatLng(lat1, lng1);
					String name = cur.getString(1);
					// buildReportSnippet reads column 4 of the current row, so it must run before
					// the arrow branch moves the cursor.
					String snippet = buildReportSnippet(cur);

					float markerRotation = 0;

					// The arrow branch peeks at the next row of the same asset to aim the arrow;
					// the last row of a group keeps rotation 0.
					if (wayPointStyle == WayPointStyle.ARROW) {
						// Calculate rotation for the arrow
						if (cur.moveToNext() && cur.getLong(0) == currentAssetId) {
							double lat2 = cur.getDouble(2);
							double lng2 = cur.getDouble(3);
							LatLng position2 = new LatLng(lat2, lng2);
							// atan2 of the longitude change over the latitude change gives the
							// angle from north toward east, treating degrees as a flat grid: a
							// move with unchanged latitude and rising longitude gives π/2.
							double bearingRadians = Math.atan2(position2.longitude - position1.longitude,
									position2.latitude - position1.latitude);

							// Convert radians into degrees
							markerRotation = (float) (bearingRadians / Math.PI * 180 + 360);
						}

						// Steps back to the current row whether the peek succeeded, reached
						// another asset or ran past the end, so the for loop's moveToNext lands on
						// the row after this one instead of skipping it.
						cur.moveToPrevious();
					}

					// The position is built from the values read before the peek.
					MarkerOptions markerOptions = new MarkerOptions()
							.position(new LatLng(lat1, lng1))
							.title(name)
							.snippet(snippet)
							.visible(showWayPoints)
							.rotation(markerRotation)
							.icon(markerIcon);

					Marker marker = map.addMarker(markerOptions);

					wayPointMarkers.add(marker);
				}
			}
		}
	}

	/**
	 * Show / hide all way points.
	 */
	private void updateWayPointVisibility() {
		for (int i = 0; i < wayPointMarkers.size(); i++) {
			Marker marker = wayPointMarkers.get(i);
			marker.setVisible(showWayPoints);
		}
	}

	/**
	 * Redraws every zone in the cursor and removes the polygons of zones no longer present.
	 * Example: with polygons for zones 1, 2 and 3 and a cursor holding 2, 3 and 4, zones 2 and 3
	 * are removed and redrawn, 4 is added and 1 is deleted.
	 */
	private void drawZones(Cursor cur) {
		final int zoneFillColor = ContextCompat.getColor(getAppContext(), R.color.zone_fill);
		final int zoneStrokeColor = ContextCompat.getColor(getAppContext(), R.color.zone_stroke);
		// Every id currently drawn starts out marked for deletion.
		final List<Long> idsToDelete = new ArrayList<>(zonePolygons.size());

		// Mark all Polygons for deletion
		// The ones that are still within the cursor will be unmarked.
		for (int i = 0; i < zonePolygons.size(); i++) {
			idsToDelete.add(zonePolygons.keyAt(i));
		}

		cur.moveToFirst();

		while (!cur.isAfterLast()) {
			Zone zone = zoneDao.parseZone(cur);
			long zoneId = zone.getId();

			if (zonePolygons.get(zoneId) != null) {
				// Polygon already exists in our map, remove from deletion list
				idsToDelete.remove(zoneId);
				// The old polygon is removed from the map because a new one is always built below
				// and replaces it in zonePolygons.
				zonePolygons.get(zoneId).remove();
			}

			// Build Polygon
			PolygonOptions polygonOptions = new PolygonOptions()
					.fillColor(zoneFillColor)
					.strokeColor(zoneStrokeColor)
					.strokeWidth(3)
					.visible(showZones)
					.zIndex(10);

			// The shape's coordinates carry longitude in x and latitude in y, so they are swapped
			// into LatLng order.
			for (com.vividsolutions.jts.geom.Coordinate coord : zone.getShape().getCoordinates()) {
				polygonOptions.add(new LatLng(coord.y, coord.x));
			}

			// Draw polygon
			Polygon polygon = map.addPolygon(polygonOptions);

			// Save reference
			zonePolygons.put(zoneId, polygon);

			cur.moveToNext();
		}

		// Remove Polygons for zones that no longer exist within the cursor's data.
		for (Long id : idsToDelete) {
			// Only ids drawn before this load and absent from the cursor remain in the list, so
			// each still has a polygon to remove.
			zonePolygons.get(id).remove();
			zonePolygons.remove(id);
		}
	}

	/**
	 * Show / hide all zones.
	 */
	private void updateZoneVisibility() {
		for (int i = 0; i < zonePolygons.size(); i++) {
			Polygon polygon = zonePolygons.valueAt(i);

			polygon.setVisible(showZones);
		}

	}

	/**
	 * Does nothing before onCreateOptionsMenu has stored the menu, or when the menu has no refresh
	 * item; otherwise the refresh action shows an indeterminate progress layout.
	 */
	private void showSyncProgress() {
		MenuItem refreshItem = null;

		if (menu != null) {
			refreshItem = menu.findItem(R.id.menu_refresh);
		}

		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	private void hideSyncProgress() {
		MenuItem refreshItem = null;

		if (menu != null) {
			refreshItem = menu.findItem(R.id.menu_refresh);
		}

		if (refreshItem != null) {
			// A null action view restores the normal refresh item.
			refreshItem.setActionView(null);
		}
	}

	/**
	 * Schedules a polling sync request after the user's refresh interval.
	 * Started in onResume and cancelled in onPause.
	 */
	private void scheduleRefresh() {
		// Removing pending what-0 messages first keeps a repeated onResume from starting a second
		// chain. The preference is in seconds: an interval of 60 posts the message after 60000 ms.
		refreshHandler.removeMessages(0);
		long refreshInterval = getUserPreferences().getApplicationUpdateInterval() * 1000;
		refreshHandler.sendEmptyMessageDelayed(0, refreshInterval);
	}

	/**
	 * Stops the sync request job from running.
	 */
	private void cancelRefresh() {
		// Clears every pending message and callback, which ends the chain that handleMessage keeps
		// re-posting.
		refreshHandler.removeCallbacksAndMessages(null);
	}

	private void updateSyncIndicator() {
		// Reflects whether a full sync for the current session is still pending.
		if (syncRequester.isAllPending(getUserSession())) {
			showSyncProgress();
		}
		else {
			hideSyncProgress();
		}
	}

	private String buildReportSnippet(Cursor cur) {
		// Column 4 is the event time
		DateTime reportTime = new DateTime(cur.getLong(4));

		// The report time is formatted in 24-hour or 12-hour style to match the device setting.
		boolean is24HourTime = DateFormat.is24HourFormat(getAppContext());
		String lastReport = TimeUtils.instance.formatDateYy(reportTime, is24HourTime);
		String snippet = "Last Report: " + lastReport;

		return snippet;
	}

	/**
	 * Only the data date and use-current-day keys matter, because they change the day that
	 * onCreateLoader queries. isAdded guards getString and getLoaderManager, which need an
	 * attached fragment.
	 */
	private final OnUserPreferenceChangeListener preferenceListener = (key) -> {
		if (isAdded() && (key.equals(getString(R.string.preference_data_date_key))
				|| key.equals(getString(R.string.preference_data_use_current_day_key)))) {

			syncRequester.requestAllSync(RequestType.INCREMENTAL_SYNC, getUserSession());

			// Only the alert and path loaders filter by date; assets and zones are loaded without
			// a time filter and are left alone.
			getLoaderManager().restartLoader(LOADER_ALERTS, null, this);
			getLoaderManager().restartLoader(LOADER_PATH, null, this);
		}
	};

	/**
	 * Reacts to sync request status updates.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles only broadcasts for the ALL object type, matching the requestAllSync calls;
			// the name is compared ignoring case.
			String syncRequestName =
					intent.getStringExtra(SyncObjectType.extra.getName());

			if (SyncObjectType.ALL.getName().equalsIgnoreCase(syncRequestName)) {

				switch (intent.getAction()) {
					case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_STARTING":
						// STARTING returns early, so the date label is refreshed only after a sync
						// completes, is cancelled or times out, or for any other action.
						showSyncProgress();

						return;
					case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_COMPLETED":
					case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_CANCELLED":
					case "com.solnonia.vtlib.EXTRA_SYNC_REQUEST_TIMEOUT":
						hideSyncProgress();

						break;

					default:
				}

				// Rewrites the date label from the user preferences, relative to the current time.
				DateTextHelper.setDateText(dateText, getUserPreferences(), DateTime.now());
			}
		}
	};

	/**
	 * Requests a sync and schedules the next one.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Runs for each message from refreshHandler; re-posting keeps the sync repeating until
		// cancelRefresh clears the queue. The interval is reread each time, so a changed
		// preference applies from the next cycle.
		syncRequester.requestAllSync(RequestType.INCREMENTAL_SYNC, getUserSession());

		long interval = getUserPreferences().getApplicationUpdateInterval() * 1000;

		refreshHandler.sendEmptyMessageDelayed(0, interval);

		return true;
	}

	/**
	 * Loader ids, used with initLoader and restartLoader and to route results in
	 * dispatchLoadedData.
	 */
	private static final int LOADER_ASSETS = 0;
	private static final int LOADER_ALERTS = 1;
	private static final int LOADER_PATH = 2;
	private static final int LOADER_ZONES = 3;
	/**
	 * The camera keys serve the saved instance bundle, the launching intent's extras and the
	 * shared preferences alike.
	 */
	private static final String KEY_MAP_CENTER_LAT = "com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LAT";
	private static final String KEY_MAP_CENTER_LNG = "com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_CENTER_LNG";
	private static final String KEY_ZOOM_LEVEL = "com.solnonia.HVAT.AssetMap.AssetMapActivity.ZOOM_LEVEL";
	/**
	 * Read from the launching intent's extras; when true, the alert layer is forced on.
	 */
	private static final String KEY_HAS_ALERT_LOCATION = "com.solnonia.HVAT.Alerts.AlertActivity.HasAlertLoc";
	private static final String PREF_KEY_SHOW_ALERTS = "com.solnonia.HVAT.AssetMap.AssetMapActivity.SHOW_ALERTS";
	private static final String PREF_KEY_SHOW_ASSET_PATHS = "com.solnonia.HVAT.AssetMap.AssetMapActivity.SHOW_ASSET_PATHS";
	private static final String PREF_KEY_SHOW_LOCATION = "com.solnonia.HVAT.AssetMap.AssetMapActivity.SHOW_LOCATION";
	private static final String PREF_KEY_SHOW_WAY_POINTS = "com.solnonia.HVAT.AssetMap.AssetMapActivity.SHOW_WAY_POINTS";
	private static final String PREF_KEY_SHOW_ZONES = "com.solnonia.HVAT.AssetMap.AssetMapActivity.SHOW_ZONES";
	private static final String PREF_KEY_MAP_TYPE_INDEX = "com.solnonia.HVAT.AssetMap.AssetMapActivity.MAP_TYPE_INDEX";
	private static final String PREF_KEY_UNIT_OF_DISTANCE = "com.solnonia.HVAT.AssetMap.AssetMapActivity.UNIT_OF_DISTANCE";
	private static final String PREF_KEY_WAY_POINT_STYLE = "com.solnonia.HVAT.AssetMap.AssetMapActivity.WAY_POINT_STYLE";

	/**
	 * Creates the loaders for the selected day's data.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The range covers one whole day: endDate is the start of the day after the chosen or
		// current day, and startDate is one day earlier. For a data date at 15:30, startDate is
		// that day's midnight and endDate the next midnight; both bounds are inclusive, so a row
		// exactly at the next midnight also matches.
		DateTime startDate, endDate;

		if (getUserPreferences().getUseDataDateCurrentDay()) {
			endDate = DateTime.now().withTimeAtStartOfDay().plusDays(1);
		}
		else {
			endDate = getUserPreferences().getDataDate().withTimeAtStartOfDay().plusDays(1);
		}

		startDate = endDate.minusDays(1);

		CursorLoader loader = null;
		String selection;

		switch (id) {

			case LOADER_ASSETS:
				loader = new CursorLoader(getAppContext(), VtContract.Asset2.CONTENT_URI, null, null, null, null);
				break;

			case LOADER_ALERTS:
				// The millisecond bounds are concatenated into the selection, so no selection
				// arguments are passed.
				selection = startDate.getMillis() + "<=date and date<=" + endDate.getMillis();

				loader = new CursorLoader(getAppContext(), VtContract.AssetEvent2.CONTENT_URI, null, selection, null, null);
				break;

			case LOADER_PATH:
				// Besides the day range, rows with server_id 0, or with a latitude or longitude of
				// absolute value 1 or less, are excluded.
				selection = startDate.getMillis() + "<=event_time and event_time<=" + endDate.getMillis()
						+ " and server_id != 0 and abs(latitude) > 1 and abs(longitude) > 1";

				// Column order matches the indices read in drawPaths, drawWayPoints and buildReportSnippet
				String[] COLUMNS = {
						"asset_id",
						"asset_name",
						"latitude",
						"longitude",
						"event_time"
				};

				// Sorting by asset id and then event time is required: drawPaths and drawWayPoints
				// group consecutive rows per asset and take points in time order.
				loader = new CursorLoader(getAppContext(), VtContract.Fact2.CONTENT_URI, COLUMNS, selection,
						null, "asset_id ASC, event_time ASC");
				break;

			case LOADER_ZONES:
				loader = new CursorLoader(getAppContext(), VtContract.Zone2.CONTENT_URI, null, null, null, null);
				break;
		}

		// Stays null for an id not listed above.
		return loader;
	}

	/**
	 * Triggered when cursor loading is finished.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		dispatchLoadedData(cursorLoader, cursor);
	}

	public void dispatchLoadedData(Loader<Cursor> cursorLoader, Cursor cursor) {
		switch (cursorLoader.getId()) {

			case LOADER_ASSETS:
				// Asset rows are loaded, but nothing is drawn from them.
				onEmptyLoad(cursor);
				break;
			
			case LOADER_ALERTS:
				showAssetMarkers(cursor);
				break;
			
			case LOADER_PATH:
				// One cursor feeds two consumers in turn; drawWayPoints rewinds it with
				// moveToFirst after drawPaths leaves it past the end.
				drawPaths(cursor);
				drawWayPoints(cursor);
				break;
			
			case LOADER_ZONES:
				drawZones(cursor);
				break;
		}
	}

	/**
	 * Nothing is released on reset; drawn map objects stay until the next load replaces them.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	}

	/**
	 * Play services check when loading the fragment.
	 *
	 * @return true to continue loading, false to abort.
	 */
	protected boolean checkPlayServices() {
		// Returns true only when Play services report success and the device has OpenGL ES 2 or
		// later; every other path returns false, so onCreateView never requests the map.
		final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		final int result = api.isGooglePlayServicesAvailable(getAppContext());

		if (result == ConnectionResult.SUCCESS) {
			if (getGlEsVersion(getAppContext()) >= 2) {
				return true;
			}
			else {
				// Maps need OpenGL ES 2 or later.
				Toast.makeText(getAppContext(), R.string.error_no_maps, Toast.LENGTH_LONG).show();
				// Leaves the screen, because the map cannot be shown on this device.
				getActivity().onBackPressed();
			}
		}
		else if (result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			// The four named statuses only show a toast and keep the screen open; any other status
			// also leaves it.
			Toast.makeText(getAppContext(), R.string.error_google_play_out_dated, Toast.LENGTH_LONG).show();
		}
		else if (result == ConnectionResult.SERVICE_MISSING) {
			Toast.makeText(getAppContext(), R.string.error_google_play_not_installed, Toast.LENGTH_LONG).show();
		}
		else if (result == ConnectionResult.SERVICE_INVALID) {
			Toast.makeText(getAppContext(), R.string.error_invalid_google_services, Toast.LENGTH_LONG).show();
		}
		else if (result == ConnectionResult.SERVICE_DISABLED) {
			Toast.makeText(getAppContext(), R.string.error_google_services_disabled, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(getAppContext(), R.string.error_no_maps, Toast.LENGTH_LONG).show();
			getActivity().onBackPressed();
		}

		// For statuses the user can resolve, the Play services dialog is shown as well, and
		// dismissing it presses back through ErrorDialogFragment.
		if (api.isUserResolvableError(result)) {
			ErrorDialogFragment.newInstance(result).show(getFragmentManager(), "errorDialog");
		}

		return false;
	}

	/**
	 * Shows the Play services error dialog for the status passed to newInstance and leaves the
	 * screen when dismissed.
	 */
	public static class ErrorDialogFragment extends DialogFragment {

		/**
		 * Creates a dialog fragment for the given Play services status code.
		 */
		static ErrorDialogFragment newInstance(int errorCode) {
			Bundle args = new Bundle();

			// The status travels in the arguments bundle, so a recreated dialog can rebuild itself
			// from getArguments.
			args.putInt("status", errorCode);

			ErrorDialogFragment dialog = new ErrorDialogFragment();

			dialog.setArguments(args);

			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();

			// Request code 0 is passed; this class reads no activity result for it.
			return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),
					args.getInt("status"), 0);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);

			// getActivity returns null once the fragment is detached, hence the check before
			// pressing back.
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		}
	}
}
