/*
 * Connects to a networked vehicle-data device through the WVA client, sets its clock, subscribes
 * to a fixed list of vehicle data fields, and looks up one ECU for the VIN and one CAN0 ECU for
 * fault-code alarms. Subscription samples no more than 16 seconds old go through handleSample and
 * storeSample, which write into the current VbusData via storeValue and then replace it with the
 * result of processData. Older samples go into a timestamp-ordered queue instead. All changes to
 * the current data happen while holding dataLock, because device callbacks may arrive on other
 * threads. start just calls connect, and unregister removes the listeners before closing the event
 * channel.
 */
package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import io.reactivex.Observer;

import com.digi.wva.async.VehicleDataResponse;
import com.solnonia.model.IAsset;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.vbus.connection.ConnectionErrorListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONException;

class DigiDataReader extends AbstractVbusManager {
  private static final String logTag = DigiDataReader.class.getSimpleName();
  private static final Duration retryInterval = Duration.standardSeconds(3);
  /**
   * Fields that connect subscribes to, each with its own listener. The static block wraps the list
   * as unmodifiable, so the shared list cannot be changed through this reference.
   */
  private static final List<String> vehicleDataFields;

  private final com.digi.wva.WVA digiDevice;
  /**
   * Guards every read-modify-write of the current VbusData. storeValue, storeSample, the VIN
   * callback and the fault-code listener all lock it, because the callbacks ask not to run on the
   * UI thread.
   */
  private final Object dataLock = new Object();

  private String ecuName;
  private String can0EcuName;
  /**
   * Set once the VIN fetch succeeds. Until then it is null, and createEmptyData copies that null
   * into new data.
   */
  private String vin;

  /**
   * Orders samples by the time the device reported, ascending. The queue head is therefore the
   * oldest sample: one stamped at 10:00:00 comes out before one stamped at 10:00:05.
   */
  private Comparator<VehicleSample> timestampComparator =
      (lhs, rhs) -> lhs.value.getTime().compareTo(rhs.value.getTime());

  /**
   * Thread-safe priority queue. Its initial capacity of 20 grows as needed, and the listener in
   * connect caps it at 38000 entries.
   */
  private Queue<VehicleSample> queuedSamples =
      new PriorityBlockingQueue<>(20, timestampComparator);

  static {
    ArrayList<String> fields = new ArrayList<>();

    fields.add("EngineSpeed");
    fields.add("TotalDistance_HOS");
    fields.add("TotalEngineHours");
    fields.add("VehicleSpeed");

    vehicleDataFields = Collections.unmodifiableList(fields);
  }

  /**
   * Keeps the field name with its raw response, so a queued sample still records which field it
   * belongs to.
   */
  private static class VehicleSample {
    final String fieldName;
    final VehicleDataResponse value;

    VehicleSample(String fieldName, VehicleDataResponse value) {
      this.fieldName = fieldName;
      this.value = value;
    }
  }

  DigiDataReader(Context appContext, AppPreferences devicePreferences, IUserSession userSession,
                 Handler workerHandler, IAsset selectedVehicle, String managerName,
                 InetAddress address, Observer<VbusData> vbusDataObserver,
                 ConnectionErrorListener errorHandler) {
    super(appContext, devicePreferences, userSession, workerHandler, selectedVehicle, managerName,
        vbusDataObserver, errorHandler);

    this.digiDevice = new com.digi.wva.WVA(address.getHostAddress());
  }

  /**
   * The connection starts a reader through start; this reader's start is its connect.
   */
  @Override
  public void start() {
    connect();
  }

  @Override
  public void connect() {
    // When the event channel fails to connect, the listener runs the superclass handling and then
    // passes the device, 15000 ms and the failure code to reconnectAfter.
    digiDevice.connectEventChannel(5000, new com.digi.wva.async.EventChannelStateListener() {
      @Override
      public void onFailedConnection(com.digi.wva.WVA device, int code) {
        super.onFailedConnection(device, code);

        reconnectAfter(device, 15000L, code);
      }
    });

    // The staleness check below compares device sample times with this handset's clock, so the
    // device clock is set from it. A failure here is only logged.
    digiDevice.setTime(DateTime.now(), new com.digi.wva.async.WvaCallback<DateTime>() {
      @Override
      public boolean runsOnUiThread() {
        return false;
      }

      @Override
      public void onResponse(Throwable throwable, DateTime response) {
        if (throwable != null) {
          Log.e(logTag, "Error setting Digi Device time.", throwable);
        } else {
          Log.d(logTag, "Successfully set device time to: " + response.toString());
        }
      }
    });

    // For each field, a subscription request goes out and a listener keyed by the same field name
    // is registered. Both are asynchronous, and errors are only logged.
    for (final String fieldName : vehicleDataFields) {
      digiDevice.subscribeToVehicleData(fieldName, 2, new com.digi.wva.async.WvaCallback<Void>() {
        @Override
        public boolean runsOnUiThread() {
          return false;
        }

        @Override
        public void onResponse(Throwable throwable, Void response) {
          if (throwable != null) {
            Log.e(logTag, "Error subscribing to vehicle data field: " + fieldName, throwable);
          } else {
            Log.d(logTag, "=================== Subscribed to " + fieldName);
          }
        }
      });

      digiDevice.setVehicleDataListener(fieldName, new com.digi.wva.async.VehicleDataListener() {
        @Override
        public boolean runsOnUiThread() {
          return false;
        }

        @Override
        public void onEvent(com.digi.wva.async.VehicleDataEvent dataEvent) {
          VehicleDataResponse sample = dataEvent.getResponse();

          // Only SUBSCRIPTION events are handled. For example, a sample stamped 20 s ago is
          // queued, while one stamped 5 s ago is applied at once.
          if (dataEvent.getType() == com.digi.wva.async.AbstractEvent.Type.SUBSCRIPTION) {
            // Samples older than 16 seconds are queued instead of applied
            if (sample.getTime().plusSeconds(16).isBeforeNow()) {
              queuedSamples.add(new VehicleSample(fieldName, sample));

              Log.d(logTag, "Will be Queued: " + fieldName + ": " + sample.getValue() +
                  " , Time: " + sample.getTime());

              // Once an add pushes the size past 38000, poll drops the head, which by the
              // comparator is the oldest sample. This keeps the queue bounded.
              if (queuedSamples.size() > 38000) {
                queuedSamples.poll();
              }
            } else {
              Log.d(logTag, "Realtime:" + fieldName + ": " + sample.getValue() +
                  " , Time: " + sample.getTime());

              handleSample(fieldName, sample);
            }
          }
        }
      });
    }

    // Only the first name the returned set iterates is used. An empty set does nothing, so no VIN
    // is requested and vin stays null.
    digiDevice.fetchEcus(new com.digi.wva.async.WvaCallback<Set<String>>() {
      @Override
      public boolean runsOnUiThread() {
        return false;
      }

      @Override
      public void onResponse(Throwable throwable, Set<String> response) {
        if (throwable != null) {
          Log.e(logTag, "Error fetching ECUs", throwable);
        } else if (response.size() > 0) {
          ecuName = response.iterator().next();

          requestVin(ecuName);
        }
      }
    });

    // Same pattern for CAN0 fault-code ECU names. The first name found is stored before
    // estimateOdometer runs, because the alarm it creates is addressed to can0EcuName.
    digiDevice.fetchFaultCodeEcuNames(com.digi.wva.async.FaultCodeCommon.Bus.CAN0, new com.digi.wva.async.WvaCallback<Set<String>>() {
      @Override
      public boolean runsOnUiThread() {
        return false;
      }

      @Override
      public void onResponse(Throwable throwable, Set<String> response) {
        if (throwable != null) {
          Log.e(logTag, "Error fetching ECUs", throwable);
        } else if (response.size() > 0) {
          can0EcuName = response.iterator().next();

          estimateOdometer();
        }
      }
    });
  }

  @Override
  public void unregister() {
    // Listeners are removed before the event channel is closed.
    digiDevice.removeAllVehicleDataListeners();
    digiDevice.removeFaultCodeListener();
    digiDevice.disconnectEventChannel();
  }

  /**
   * Maps a field name to the matching VbusData setter. PTOStatus and IgnitionSwitchStatus treat
   * any nonzero value as true, but SeatBelt needs exactly 1, so 2.0 gives true for PTOStatus and
   * false for SeatBelt. Unknown names are kept as string fields through putField.
   */
  private void storeValue(VbusData data, String fieldName, Double fieldValue) {
    synchronized (dataLock) {
      switch (fieldName) {
        case "EngineOilPressure":
          data.setEngineOilPressure(fieldValue);
          break;
        case "PTOStatus":
          data.setPtoStatus(fieldValue == 0d ? false : true);
          break;
        case "EngineCoolantTemp":
          data.setEngineCoolantTemp(fieldValue);
          break;
        case "Throttle":
          data.setThrottle(fieldValue);
          break;
        case "ParkingBrake":
          // intValue truncates toward zero, so 1.9 is stored as 1.
          data.setParkingBrake(Integer.valueOf(fieldValue.intValue()));
          break;
        case "TripDistance":
          data.setTripDistance(fieldValue);
          break;
        case "FuelLevel":
          data.setFuelLevel(fieldValue);
          break;
        case "EngineSpeed":
          data.setEngineSpeedRpm(fieldValue);
          // Timestamps record when the value was applied on the handset, not the device sample
          // time.
          data.setEngineRpmTimestamp(DateTime.now());
          break;
        case "TotalEngineHours":
          data.setEngineTotalHours(fieldValue);
          data.setEngineHoursTimestamp(DateTime.now());
          break;

        case "HiResTotalDistance":
          // Divided by 1000 before storing, so 123456.0 is stored as 123.456.
          data.setHighResOdometer(fieldValue / 1000);
          break;

        case "TotalDistance_HOS":
          data.setOdometer(fieldValue);
          data.setOdometerTimestamp(DateTime.now());
          break;

        case "TotalFuelUsed":
          data.setFuelTotalUsed(fieldValue);
          break;
        case "IgnitionSwitchStatus":
          data.setIgnition(fieldValue == 0d ? false : true);
          break;
        case "VehicleSpeed":
          data.setVehicleSpeed(fieldValue);
          data.setSpeedTimestamp(DateTime.now());
          break;
        case "FuelRate":
          data.setFuelRate(fieldValue);
          break;
        case "FuelEconomy":
          data.setFuelEconomy(fieldValue);
          break;
        case "BatteryPotential":
          data.setBatteryVoltage(fieldValue);
          break;
        case "SeatBelt":
          data.setSeatBelt(fieldValue == 1 ? true : false);
          break;
        case "TransCurrentGear":
          data.setTransCurrentGear(Integer.valueOf(fieldValue.intValue()));
          break;
        default:
          Log.v(logTag, "adding fieldKey: " + fieldName + " fieldVal: " + fieldValue);
          data.putField(fieldName, fieldValue.toString());
          break;
      }
    }
  }

  /**
   * Requests the "VIN" element from the given ECU. On success the value is kept in the field, so
   * createEmptyData can reuse it, and is also written to the current data under the lock.
   */
  private void requestVin(String ecuId) {
    digiDevice.fetchEcuElementValue(ecuId, "VIN", new com.digi.wva.async.WvaCallback<String>() {
      @Override
      public boolean runsOnUiThread() {
        return false;
      }

      @Override
      public void onResponse(Throwable throwable, String response) {
        if (throwable != null) {
          Log.e(logTag, "Error fetching VIN", throwable);
        } else {
          vin = response;

          Log.d(logTag, "Retrieved VIN-->" + response + "<--");

          synchronized (dataLock) {
            getCurrentData().setVin(vin);
          }
        }
      }
    });
  }

  /**
   * Creates an ACTIVE fault-code alarm on CAN0 for can0EcuName with the value 10, then registers a
   * listener for fault-code events. A JSONException while creating the alarm is logged, and the
   * listener is still registered.
   */
  private void estimateOdometer() {
    try {
      digiDevice.createFaultCodeAlarm(com.digi.wva.async.FaultCodeCommon.Bus.CAN0, com.digi.wva.async.FaultCodeCommon.FaultCodeType.ACTIVE, can0EcuName, 10,
          new com.digi.wva.async.WvaCallback<Void>() {
            @Override
            public void onResponse(Throwable t, Void aVoid) {
              if (t != null) {
                Log.e(logTag, "Error setting up fault code alarm", t);
              }
            }
          });
    } catch (JSONException e) {
      Log.e(logTag, "", e);
    }

    digiDevice.setFaultCodeListener(new com.digi.wva.async.FaultCodeListener() {
      @Override
      public void onEvent(com.digi.wva.async.FaultCodeEvent dataEvent) {
        synchronized (dataLock) {
          String codeValue = dataEvent.getResponse().getValue();

          Log.d(logTag, "Fault Code -->" + codeValue + "<--");

          // Each new code overwrites the previous "FaultCode" entry, and the record timestamp is
          // reset to now.
          getCurrentData().putField("FaultCode", dataEvent.getResponse().getValue());
          getCurrentData().setTimestamp(DateTime.now());
        }
      }
    });
  }

  /**
   * Samples with a null value are dropped, so the field keeps whatever value was last stored.
   */
  private void handleSample(String fieldName, VehicleDataResponse sample) {
    Double sampleValue = sample.getValue();

    if (sampleValue == null) {
      return;
    }

    storeSample(fieldName, sampleValue);
  }

  /**
   * The store and the processData replacement happen in one locked block, so no other callback can
   * write between updating the data and replacing it.
   */
  private void storeSample(String fieldName, Double sampleValue) {
    synchronized (dataLock) {
      storeValue(getCurrentData(), fieldName, sampleValue);

      setCurrentData(processData(getCurrentData()));
    }
  }

  /**
   * Data rebuilt after the VIN has been fetched keeps it. Before the fetch, the VIN set here is
   * null.
   */
  @Override
  protected VbusData createEmptyData() {
    VbusData vbusData = super.createEmptyData();

    vbusData.setVin(vin);

    return vbusData;
  }
}
