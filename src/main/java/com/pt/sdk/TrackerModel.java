/*
 * Defines the broadcast action names and the data extra key used by the tracker SDK. It also holds
 * the per-tracker device info and developer-mode flag, which TrackerService reads and writes
 * through its model. getTrackerEventsIntentFilter bundles the event actions into one IntentFilter
 * that a receiver can register.
 */
package com.pt.sdk;

import android.content.IntentFilter;

import com.pt.ws.DeviceInfo;

public class TrackerModel
{
  public static final String TAG = "PT";
  /**
   * TrackerService keeps its own private copy of this 20-byte limit and uses that copy when it
   * splits writes into chunks.
   */
  public static final int    BLE_NUS_MAX_DATA_LEN = 20;
  public static final String ACTION_GATT_CONNECTED = "com.pt.UART.ACTION_GATT_CONNECTED";
  public static final String ACTION_GATT_DISCONNECTED = "com.pt.UART.ACTION_GATT_DISCONNECTED";
  public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.pt.UART.ACTION_GATT_SERVICES_DISCOVERED";
  public static final String ACTION_DATA_AVAILABLE = "com.pt.UART.ACTION_DATA_AVAILABLE";
  public static final String EXTRA_DATA = "com.pt.UART.EXTRA_DATA";
  public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART";
  public static final String DEVICE_SYNC_OK = "com.pt.UART.DEVICE_SYNC_OK";
  public static final String DEVICE_SYNC_FAILURE = "com.pt.UART.DEVICE_SYNC_FAIL";
  public static final String ACTION_UPLOAD_PROGRESS = "com.pt.FUP.ACTION_UPLOAD_PROGRESS";
  public static final String ACTION_UPLOAD_FAILED = "com.pt.FUP.ACTION_UPLOAD_FAILED";
  public static final String ACTION_UPLOAD_COMPLETED = "com.pt.FUP.ACTION_UPLOAD_COMPLETED";
  public static final String ACTION_UPGRADE_NOT_REQUIRED = "com.pt.FUP.ACTION_UPGRADE_NOT_REQUIRED";
  public static final String ACTION_DIAG_DUMP_COMPLETED = "com.pt.FUP.ACTION_DIAG_DUMP_COMPLETED";
  public static final String ACTION_DIAG_DUMP_FAILED    = "com.pt.FUP.ACTION_DIAG_DUMP_FAILED";

  /**
   * Starts null, and TrackerService.getDeviceInfo returns it unchanged, so callers can get null
   * until something assigns it.
   */
  public DeviceInfo mDevInfo = null;
  /**
   * Read and written only through TrackerService.setDevMode and isDevMode.
   */
  protected boolean mDevMode = false;

  /**
   * Package-private, so only com.pt.sdk code can create a model; each TrackerService.initialize
   * call builds a fresh one, dropping earlier device info and the dev-mode setting.
   */
  TrackerModel()
  {
  }

  /**
   * Registers 12 actions; ACTION_DATA_AVAILABLE is not among them, so a receiver using only this
   * filter does not get data-available broadcasts.
   */
  protected static IntentFilter getTrackerEventsIntentFilter()
  {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_GATT_CONNECTED);
    intentFilter.addAction(ACTION_GATT_DISCONNECTED);
    intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
    intentFilter.addAction(DEVICE_DOES_NOT_SUPPORT_UART);
    intentFilter.addAction(ACTION_UPLOAD_PROGRESS);
    intentFilter.addAction(ACTION_UPLOAD_FAILED);
    intentFilter.addAction(ACTION_UPLOAD_COMPLETED);
    intentFilter.addAction(ACTION_UPGRADE_NOT_REQUIRED);
    intentFilter.addAction(DEVICE_SYNC_OK);
    intentFilter.addAction(DEVICE_SYNC_FAILURE);
    intentFilter.addAction(ACTION_DIAG_DUMP_COMPLETED);
    intentFilter.addAction(ACTION_DIAG_DUMP_FAILED);

    return intentFilter;
  }

}
