/*
 * Process-wide singleton that fronts the tracker link. initialize either binds to UartService or
 * takes a service directly, and creates the Uart wrapper, the TrackerModel and the
 * MsgHandlerThread. Connection, request and status sending, characteristic reads and TX
 * notification are then delegated to Uart and that thread. Firmware upgrade and diagnostics each
 * run on their own handler thread, gated by network and device-connection checks. mUart, mModel
 * and mMHT stay null until initialize runs, and with the Context variant mUart appears only when
 * the bind callback arrives.
 */
package com.pt.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.pt.sdk.request.GetDeviceStatus;
import com.pt.ws.DeviceInfo;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.PtError;
import com.pt.ws.TelemeteryMgt;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackerService
{
  public static final String TAG = "PT";
  /**
   * Fixed id passed to startForeground; stopForeground(true) removes this same notification.
   */
  private static final int UART_NOTI_ID = 11;
  /**
   * 2000 ms; isUpgradeAvailable passes it as the timeout for its status request.
   */
  public static final int DEFAULT_REQ_TIME_OUT = 2 * 1000; // in msec.
  /**
   * Size limit that writeControlData applies to each write chunk.
   */
  private static final int BLE_NUS_MAX_DATA_LEN = 20;

  /**
   * Created when the class loads; every caller shares this one instance and its state.
   */
  private static TrackerService ourInstance = new TrackerService();
  public static TrackerService getInstance()
  {
    return ourInstance;
  }

  protected Service mUartService = null;
  protected TrackerModel mModel = null;
  private boolean mSvcBound = false;
  protected Uart mUart = null;
  /**
   * Callbacks arrive asynchronously after bindService, so until onServiceConnected runs,
   * mUartService is null and connect and disconnect throw IllegalStateException.
   */
  protected ServiceConnection mServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      mUartService = ((UartService.LocalBinder) iBinder).getService();
      Log.d(TAG, "TS: onServiceConnected mUartService= " + mUartService);
      mSvcBound = true;
      // A new Uart is built on every connect callback and replaces any earlier one.
      mUart = new Uart(TrackerService.getInstance(), mUartService);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
      Log.e(TAG, "TS: onServiceDisconnected; Cleanup not performed");
      // Only the bound flag is cleared; mUartService and mUart keep their references, so later
      // calls still go through them.
      mSvcBound = false;
    }
  };

  /**
   * Keyed by the type's numeric value; mMHT is null before initialize, so calling this earlier
   * throws NullPointerException.
   */
  public void setReqHandler(BaseRequest.Type type, RequestHandler handler)
  {
    mMHT.setReqHandler(type.value(), handler);
  }

  /**
   * Application is required to call either of the initialize API.
   *
   * @param context
   *  Application or Activity context
   */
  public void initialize(Context context)
  {
    // mUartService is set only in the bind callback, so a second call made before that callback
    // binds again and recreates the model and message thread.
    if (null == mUartService)
    {
      if (Sdk.getInstance().isInitialized() != true)
      {
        throw new IllegalStateException("Sdk is not initialized.");
      }

      // Bind to SDK service
      Intent gattServiceIntent = new Intent(context.getApplicationContext(), UartService.class);
      // Uses the application context so the binding is not tied to the calling activity;
      // BIND_AUTO_CREATE creates the service if it is not running.
      context.getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

      mModel = new TrackerModel();
      mMHT = new MsgHandlerThread(context.getApplicationContext(), this);

      /*
          Call startService() so that UartService keeps running regardless of bind/unbind state.
       */
      context.getApplicationContext().startService(gattServiceIntent);
      Log.d(TAG, "TS: initialize");
    }
  }

  /**
   * For callers that are themselves the service: nothing is bound, so mSvcBound stays false. As a
   * result, destroy neither stops nor unbinds, and runInForeground and runInForegroundCancel do
   * nothing.
   */
  public void initialize(Service client)
  {
    if (Sdk.getInstance().isInitialized() != true)
    {
      throw new IllegalStateException("Sdk is not initialized.");
    }

    mUartService = client;
    mUart = new Uart(this, client);
    mModel = new TrackerModel();
    mMHT = new MsgHandlerThread(client.getApplicationContext(), this);
    Log.d(TAG, "TS: initialize, with client Service");
  }

  /**
   * API from Client
   * */
  public boolean connect(final String deviceAddr)
  {
    Log.d(TAG, "TS: connecting ..." + deviceAddr);
    if (Sdk.getInstance().isInitialized() != true)
    {
      throw new IllegalStateException("Sdk is not initialized.");
    }

    if (null == mUartService)
    {
      throw new IllegalStateException("Service not initialized");
    }

    return mUart.connect(deviceAddr);
  }

  public void disconnect()
  {
    if (null == mUartService)
    {
      throw new IllegalStateException("Service not initialized");
    }

    // Order: drop the link, then reset the message thread, then cancel any upgrade, which also
    // cancels pending requests.
    mUart.disconnect();
    mMHT.reset();
    cancelUpgrade();
    Log.d(TAG, "TS: service disconnected");
  }

  /**
   * Reports false rather than throwing when no service is set.
   */
  public boolean isConnected()
  {
    boolean state = false;

    if (null != mUartService)
    {
      state = mUart.isConnected();
    }

    return state;
  }

  /**
   * mMHT is created by initialize; mUHT and mDHT are created fresh for each upgrade or diagnostics
   * run.
   */
  protected MsgHandlerThread mMHT = null;
  protected UpgradeHandlerThread mUHT = null;
  protected DiagsHandlerThread mDHT = null;

  /**
   * Turns off TX notification and foreground mode while the service is still set, since both steps
   * check mUartService first.
   */
  public void destroy(final Context context)
  {
    setTXNotification(false);
    runInForegroundCancel();
    cancelUpgrade();

    if (null != mMHT)
    {
      mMHT.interrupt();
      mMHT.quit();
    }

    // True only after the Context initialize path has bound; here the service is stopped and
    // unbound, and mUartService is cleared.
    if (mSvcBound)
    {
      mUartService.stopSelf();
      context.getApplicationContext().unbindService(mServiceConnection);
      mSvcBound = false;
      mUartService = null;
    }

    Log.d(TAG, "TS: destroyed.");
  }

  /**
   * Unlike destroy, this does not stop or unbind the service; disconnect throws
   * IllegalStateException if no service is set.
   */
  protected void shutdown(final Context context)
  {
    setTXNotification(false);
    runInForegroundCancel();
    disconnect(); // cleanup Uart data structures
    close();
    
    if (null != mMHT)
    {
      mMHT.interrupt();
      mMHT.quit();
    }
    
    Log.d(TAG, "TS: shutdown.");
  }

  /**
   * Splits data into chunks of at most 20 bytes and writes each synchronously. For example, 45
   * bytes go out as 20, 20 and 5. It returns false at the first failed chunk, leaving earlier
   * chunks already sent, and true only when every chunk succeeds.
   */
  protected boolean writeControlData(final byte[] data)
  {
    boolean reqHandle = false; // default failure

    if (null == data || 0 == data.length)
    {
      throw new IllegalArgumentException(); // null or zero length data
    }

    if (null == mUartService)
    {
      throw new IllegalStateException("Service not initialized");
    }

    final int len = data.length;
    int i = 0;
    while (i < len)
    {
      int _len = len - i;
      if (_len > TrackerService.BLE_NUS_MAX_DATA_LEN) // bleNUS data max is 20 bytes
      {
        _len = TrackerService.BLE_NUS_MAX_DATA_LEN;
      }

      // The end index is exclusive, so this copies bytes i through i+_len-1.
      byte[] xfer = Arrays.copyOfRange(data, i, i + _len);
      reqHandle = mUart.writeRXCharacteristicSync(xfer);
      if (false == reqHandle) break;
      i += _len;
    }

    return reqHandle;
  }

  public void close()
  {
    Log.d(TAG, "TS: closed.");
    if (null != mUartService)
    {
      mUart.close();
    }
  }

  /**
   * Skipped silently when there is no service or the device is not connected.
   */
  protected void setTXNotification(Boolean state)
  {
    if (null != mUartService)
    {
      if (mUart.isConnected())
      {
        mUart.setTXNotification(state);
      }
    }
  }

  /**
   * Throws NullPointerException before initialize, because mModel is still null.
   */
  public DeviceInfo getDeviceInfo()
  {
    return mModel.mDevInfo;
  }

  protected TrackerModel getModel()
  {
    return mModel;
  }

  public void runInForeground(final Context context, final PendingIntent pendingIntent)
  {
    // Needs a service, a live device connection and a bound service, so the Service-initialize
    // path never enters the foreground.
    if ((null != mUartService) && mUart.isConnected() && mSvcBound)
    {
      Notification.Builder builder = new Notification.Builder(mUartService).setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(mUartService.getResources().getString(R.string.app_name))
          .setContentText(mUartService.getResources().getString(R.string.tracker_running))
          .setWhen(System.currentTimeMillis()).setOngoing(true).setContentIntent(pendingIntent);

      NotificationManager nm = (NotificationManager) mUartService.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notification = builder.build();
      Log.d(TAG, "TS: US in f/g");
      mUartService.startForeground(UART_NOTI_ID, notification);
    }
  }

  public void runInForegroundCancel()
  {
    if ((null != mUartService) && mSvcBound)
    {
      Log.d(TAG, "TS: US f/g cancel");
      mUartService.stopForeground(true);
    }
  }

  /**
   * Returns 0 when a new UpgradeHandlerThread is started and -1 when one is already running. It
   * throws for a missing API key, no active network or a disconnected device.
   */
  public int upgrade()
  {
    if (TextUtils.isEmpty(Sdk.getInstance().getApiKey()))
    {
      throw new IllegalArgumentException("API Key is not configured!");
    }

    ConnectivityManager conMan = (ConnectivityManager) mUartService.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = conMan.getActiveNetworkInfo();
    boolean networkConnected = ((netInfo != null) && (netInfo.isConnected()));

    if (networkConnected != true)
    {
      throw new IllegalStateException("No network connectivity!");
    }
    
    if (mUart.isConnected() != true)
    {
      throw new IllegalStateException("Device is disconnected!");
    }

    int status = 0;

    if (isUpgrading() != true)
    {
      mUHT = new UpgradeHandlerThread(this);
      mUHT.init();
    }
    else
    {
      status = -1;
    }

    return status;
  }

  public boolean isUpgrading()
  {
    // A thread whose mState is 100 no longer counts, so a new upgrade may start in its place.
    return (null != mUHT) && (mUHT.mState != 100);
  }
  
  /**
   * Clears mUHT after cancelling it, so isUpgrading then reports false.
   */
  public void cancelUpgrade()
  {
    if (isUpgrading())
    {
      mUHT.cancel();
      mUHT = null;
      mMHT.cancelAllRequests(); // cancel any pending request received during the upgrade process
    }
  }

  /**
   * Always returns 0.
   */
  @Deprecated
  public int getUpgradeProgress()
  {
    return 0;
  }

  /**
   * Blocks the caller until the status request's handler calls onRecv or onError. It returns true
   * without asking when an upgrade is already running.
   */
  public boolean isUpgradeAvailable()
  {
    if (TextUtils.isEmpty(Sdk.getInstance().getApiKey()))
    {
      throw new IllegalArgumentException("API Key is not configured!");
    }

    ConnectivityManager conMan = (ConnectivityManager) mUartService.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = conMan.getActiveNetworkInfo();
    boolean networkConnected = ((netInfo != null) && (netInfo.isConnected()));

    if (networkConnected != true)
    {
      throw new IllegalStateException("No network connectivity!");
    }
    
    if (mUart.isConnected() != true)
    {
      throw new IllegalStateException("Device is disconnected!");
    }

    boolean avail = true;

    if (isUpgrading())
    {
      // upgrade already in progress; report as available
    } else
    {
      Log.d(TAG, "Chk for upgrade ...");
      final CountDownLatch latch = new CountDownLatch(1);
      final AtomicBoolean fwPresent = new AtomicBoolean();
      fwPresent.set(false);
      GetDeviceStatus req = new GetDeviceStatus();
      sendRequest(req, new StatusHandler()
      {
        @Override
        public void onRecv(Context context, BaseStatus status)
        {
          // Posts telemetry, then queries firmware, inside the callback; both finish before the
          // latch is released.
          TelemeteryMgt.post(mUart.mBluetoothDeviceAddress, status, mModel.mDevInfo);

          // check if new fw available
          PtError wsResp = new PtError();
          List<Firmware> firmware = FirmwareMgt.get(mUart.mBluetoothDeviceAddress, getDeviceInfo(), wsResp);

          // A null list means the web service failed, and wsResp is logged; an empty list means no
          // firmware. In both cases fwPresent stays false.
          if (null != firmware)
          {
            if (firmware.isEmpty() == false)
            {
              fwPresent.set(true);
            }
          } 
          else
          {
            Log.w(TAG, "PT WS Error:" + wsResp.toString());
          }
          
          // Reached on both the null and non-null paths; without it, await would never return.
          latch.countDown();
        }

        @Override
        public void onError(Context context)
        {
          latch.countDown();
        }
      }, DEFAULT_REQ_TIME_OUT);
      
      try
      {
        // An interrupt is swallowed, and the result is whatever fwPresent holds at that moment,
        // which is false unless onRecv has already set it.
        latch.await();
      } catch (InterruptedException e)
      {
      }
      
      Log.d(TAG, "Chk for upgrade done.");
      avail = fwPresent.get();
    }
    
    return avail;
  }

  /**
   * Unlike upgrade, there is no API-key check and no guard against a run in progress; each call
   * replaces mDHT with a new thread.
   */
  public void runDiags()
  {
    ConnectivityManager conMan = (ConnectivityManager) mUartService.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = conMan.getActiveNetworkInfo();
    boolean networkConnected = ((netInfo != null) && (netInfo.isConnected()));

    if (networkConnected != true)
    {
      throw new IllegalStateException("No network connectivity!");
    }
    
    if (mUart.isConnected() != true)
    {
      throw new IllegalStateException("Device is disconnected!");
    }

    Log.i(TAG, "Run diags ...");
    mDHT = new DiagsHandlerThread(this);
    mDHT.init();
  }

  /**
   * Send requests to PT Tracker
   * 
   * @param req
   *      Request to send to PT Tracker 
   * @param hdlr
   *     Callback to recv response (and status)
   * @param to
   *    time to wait before error callback is invoked
   */
  public void sendRequest(final BaseRequest req, final StatusHandler hdlr, final int to)
  {
    // Rejects an empty payload before it reaches the message thread.
    if (0 == req.toBytes().length) throw new IllegalArgumentException("payload length is zero!");

    mMHT.sendRequest(req, hdlr, to);
  }

  /**
   * Send status to PT Tracker
   * 
   * @param msg
   *      Status message to send to PT Tracker
   *  
   * */
  public void sendStatus(final BaseStatus msg)
  {
    if (0 == msg.toBytes().length) throw new IllegalArgumentException("payload length is zero!");

    mMHT.sendStatus(msg);
  }

  /**
   * Throws NullPointerException if mUart has not been set by initialize or the bind callback.
   */
  protected void readCharacteristics(UUID service, UUID characteristic)
  {
    mUart.readCharacteristic(service, characteristic);
  }

  /**
   * To Enable the developer mode
   * 
   * @param on
   *     true/false for developer mode on/off
   *          */
  public void setDevMode(boolean on)
  {
    // Stored on the model, so a later initialize resets it to false.
    mModel.mDevMode = on;
  }

  public boolean isDevMode()
  {
    return mModel.mDevMode;
  }
}
