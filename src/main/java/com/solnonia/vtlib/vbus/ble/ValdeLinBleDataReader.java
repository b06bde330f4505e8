/*
 * Reads vehicle data over Bluetooth LE. Once connected it discovers GATT services, enables
 * notifications on one characteristic, and writes to another to grant credits. Each notification
 * uses up one credit, and more are requested when fewer than 10 remain. Notification payloads,
 * minus their first three bytes, are decoded on the worker handler and joined into CRLF-terminated
 * messages. Each bracketed message of KEY:VALUE pairs is written into the current VbusData and
 * then passed through processData. The base reader obtains the callback through getGattCallback,
 * and a disconnect reports a connection error that asks for a reset.
 */
package com.solnonia.vtlib.vbus.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.reactivex.Observer;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.crashreports.CrashLogger;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kotlin.text.StringsKt;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public final class ValdeLinBleDataReader extends BaseBleDataReader {
	private final BluetoothGattCallback gattCallback;
	private final String logTag;
	/**
	 * Delay before the one-time check that repeats service discovery.
	 */
	private final Duration scanPeriod;
	/**
	 * Holds the unfinished message between chunks. It is only touched inside processChunk, which
	 * runs from runnables posted to the worker handler.
	 */
	private StringBuilder messageBuilder;
	private UUID creditCharacteristicUuid;
	private UUID notifyCharacteristicUuid;
	private BluetoothGattCharacteristic creditCharacteristic;
	/**
	 * Notifications the device may still send. It is reset to 100 when a credit write is accepted
	 * and decremented once per notification.
	 */
	private int credits;
	private boolean servicesDiscovered;

	public ValdeLinBleDataReader(Context appContext, AppPreferences devicePreferences, IUserSession userSession,
														 Handler workerHandler, IAsset selectedVehicle, String managerName, BluetoothDevice btDevice,
														 Observer<VbusData> vbusDataObserver, ConnectionErrorListener errorHandler) {
		super(appContext, devicePreferences, userSession, workerHandler, selectedVehicle, managerName, btDevice,
				vbusDataObserver, errorHandler);

		logTag = "CalAmp4230BleDataReader";
		scanPeriod = Duration.standardMinutes(3);
		messageBuilder = new StringBuilder();
		creditCharacteristicUuid = UUID.fromString("F3B3DC02-0451-1126-4029-BAB249EA4311");
		notifyCharacteristicUuid = UUID.fromString("F3B3DC01-0451-1126-4029-BAB249EA4311");

		gattCallback = new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				Log.i("onConnectionStateChange", "Status: " + status);
				switch (newState) {
					case BluetoothProfile.STATE_CONNECTED:
						if (gatt != null) {
							gatt.discoverServices();

							// Retry service discovery if it has not completed after the scan period
							workerHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The check runs once. If discovery has still not succeeded,
									// discovery is started again, but this runnable does not
									// repost itself.
									if (servicesDiscovered)
										workerHandler.removeCallbacks(this);
									else
										gatt.discoverServices();
								}
							}, scanPeriod.getMillis());
						}
						break;
					case BluetoothProfile.STATE_DISCONNECTED:

						if (getDevicePrefs().isDebugMode()) {
							CrashLogger.logMessage(logTag, "gattCallback Bluetooth LE Disconnected");
						}

						// Reported on the worker handler. The true flag goes with a message saying
						// the connection will be reset.
						workerHandler.post(new Runnable() {
							@Override
							public void run() {
								String errMsg = String.format("Request time out. %s connection will be reset.", managerName);
								errorHandler.onConnectionError(errMsg, true);
							}
						});

						break;
					default:
						Log.e(logTag, "gattCallback Bluetooth LE unknown connection status");

						if (getDevicePrefs().isDebugMode()) {
							CrashLogger.logMessage(logTag, "gattCallback Bluetooth LE unknown connection status");
						}
				}
			}

			@Override
			public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
				// Set on success before the characteristics are walked, so the delayed check in
				// onConnectionStateChange skips rediscovery.
				servicesDiscovered = status == BluetoothGatt.GATT_SUCCESS;

				for (final BluetoothGattService service : gatt.getServices()) {
					for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
						if (characteristic.getUuid().equals(creditCharacteristicUuid)) {
							creditCharacteristic = characteristic;
						} else if (characteristic.getUuid().equals(notifyCharacteristicUuid)) {
							gatt.setCharacteristicNotification(characteristic, true);

							// Client characteristic configuration descriptor
							UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
							BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
							// Notifications are enabled locally first, then the descriptor write
							// tells the device. Its completion arrives in onDescriptorWrite.
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

							gatt.writeDescriptor(descriptor);
						}
					}
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicWrite(gatt, characteristic, status);

				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.e(logTag, "Failed to write credits");

					if (getDevicePrefs().isDebugMode()) {
						CrashLogger.logMessage(logTag, "Failed to write credits");
					}
				}
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				super.onDescriptorWrite(gatt, descriptor, status);

				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.e(logTag, "Callback: Error writing GATT Descriptor: " + status);

					if (getDevicePrefs().isDebugMode()) {
						CrashLogger.logMessage(logTag, "Callback: Error writing GATT Descriptor: " + status);
					}
				}

				// Credits are requested even when the descriptor write failed, so the first grant
				// always follows notification setup.
				requestCredits();
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				// Starting from 100, the 91st notification brings credits to 9 and triggers a new
				// request. If the write is accepted, credits go back to 100.
				--credits;

				// Ask for more credits before the device runs out
				if (credits < 10) {
					requestCredits();
				}

				byte[] value = characteristic.getValue();
				// The first three bytes are cut off before decoding. The rest is decoded as UTF-8
				// on the worker handler, and handler posts keep chunks in arrival order.
				final byte[] withoutSeqNo = Arrays.copyOfRange(value, 3, value.length);

				workerHandler.post(new Runnable() {
					@Override
					public void run() {
						processChunk(new String(withoutSeqNo, StandardCharsets.UTF_8));
					}
				});
			}

			// Writes the single byte 100. credits is reset only when writeCharacteristic returns
			// true, meaning the request was queued. The actual outcome arrives in
			// onCharacteristicWrite, which only logs failures. A null gatt leaves credits
			// unchanged.
			private void requestCredits() {
				creditCharacteristic.setValue(new byte[]{100});

				Boolean status = null;

				BluetoothGatt gattCallbackGatt = getGattCallbackGatt();

				if (gattCallbackGatt != null) {
					status = gattCallbackGatt.writeCharacteristic(creditCharacteristic);
				}

				if (status != null && status) {
					credits = 100;
				}
			}
		};
	}

	@Override
	protected BluetoothGattCallback getGattCallback() {
		return gattCallback;
	}

	// Accumulates chunks until a CRLF terminates a message
	private void processChunk(String chunk) {
		// Each CRLF ends a message. Text before the first completes the pending message, each
		// piece between two CRLFs is a whole message, and text after the last starts the next one.
		// Example: buffer "[LA:1" plus chunk "2]\r\n[LO" parses "[LA:12]" and leaves "[LO".
		if (chunk.contains("\r\n")) {
			// Split with limit 0 keeps a trailing empty element. A chunk ending in CRLF, such as
			// "A\r\n", gives ["A", ""], which completes "A" and leaves the buffer empty.
			List<String> dataArray = StringsKt.split(chunk, new String[]{"\r\n"}, false, 0);

			for (int i = 0; i < dataArray.size() - 1; i++) {
				messageBuilder.append(dataArray.get(i));

				String message = messageBuilder.toString();

				parseMessage(message);

				messageBuilder = new StringBuilder();
			}

			messageBuilder.append(dataArray.get(dataArray.size() - 1));
		} else {
			messageBuilder.append(chunk);
		}
	}

	// Parses a message of the form [KEY:VALUE;KEY:VALUE;...]
	private void parseMessage(String message) {
		// Text without both brackets is dropped silently. This includes the empty messages
		// produced by consecutive CRLFs.
		if (StringsKt.startsWith(message, '[', false) &&
				StringsKt.endsWith(message, ']', false)) {
			// trim removes all leading and trailing bracket characters, and the rest is split on
			// semicolons. A trailing semicolon yields an empty tag, whose missing value throws and
			// is caught below.
			for (String tag : StringsKt.split(StringsKt.trim(message, '[', ']'), new String[]{";"}, false, 0)) {
				try {
					List<String> parts = StringsKt.split(tag, new String[]{":"}, false, 0);
					// Only the text between the first and second colon is used, so "T:1:2" gives
					// "1". Unknown keys are ignored, and a tag without a colon is caught and
					// logged.
					String value = parts.get(1);

					switch (parts.get(0)) {
						case "LA":
							getCurrentData().setLatitude(parseCoordinate(value));
							getCurrentData().setLocationTimestamp(DateTime.now());
							break;

						case "LO":
							getCurrentData().setLongitude(parseCoordinate(value));
							getCurrentData().setLocationTimestamp(DateTime.now());
							break;

						case "VS":
							getCurrentData().setVehicleSpeed(parseSpeed(value));
							getCurrentData().setSpeedTimestamp(DateTime.now());
							break;

						case "ES":
							getCurrentData().setEngineSpeedRpm(parseTenths(value));
							getCurrentData().setEngineRpmTimestamp(DateTime.now());
							break;

						case "EH":
							getCurrentData().setEngineTotalHours(parseScaledBy20(value));
							getCurrentData().setEngineHoursTimestamp(DateTime.now());
							break;

						case "T":
							// The record timestamp comes from the device, while the other keys
							// stamp their values with the handset's current time.
							getCurrentData().setTimestamp(parseEpochSeconds(value));
							break;

						case "OD":
							getCurrentData().setOdometer(parseThousandths(value));
							getCurrentData().setOdometerTimestamp(DateTime.now());
							break;

						case "VIN":
							getCurrentData().setVin(value);
							break;
					}
				} catch (Exception e) {
					Log.e(logTag, "Error parsing valdelin data: " + tag);

					if (getDevicePrefs().isDebugMode()) {
						CrashLogger.logException(e);
					}
				}
			}

			// Runs once per bracketed message, even if every tag failed to parse.
			setCurrentData(processData(getCurrentData()));
		}
	}

	private double parseScaledBy20(String s) {
		// For example, "2000" becomes 100.0.
		return Double.valueOf(s) / 20d;
	}

	// Zero means no value; values beyond +/-180 are in units of 1e-7 degrees
	private Double parseCoordinate(String s) {
		// For example, "45.5" stays 45.5, "-1234567890" becomes -123.456789, and "0" becomes null.
		// Non-numeric text throws, and parseMessage catches it.
		double parsed = Double.valueOf(s);

		if (parsed == 0d)
			return null;
		else if (Math.abs(parsed) <= 180)
			return parsed;
		else
			return parsed / 10000000d;
	}

	private double parseThousandths(String s) {
		// For example, "123456" becomes 123.456.
		return Double.valueOf(s) / 1000d;
	}

	private double parseSpeed(String s) {
		// Multiplied by 3600 and divided by 100000, so "2500" becomes 90.0.
		return Double.valueOf(s) * 3600 / 100000d;
	}

	private double parseTenths(String s) {
		// For example, "12345" becomes 1234.5.
		return Double.valueOf(s) / 10d;
	}

	private DateTime parseEpochSeconds(String s) {
		// Seconds are multiplied by 1000 to get milliseconds. A decimal value such as "1.5" throws
		// in parseLong and is caught by parseMessage.
		return new DateTime(Long.parseLong(s) * 1000);
	}
}
