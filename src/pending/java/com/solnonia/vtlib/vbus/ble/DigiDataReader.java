package com.solnonia.vtlib.vbus.ble;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import b.a.g_2;

import com.a.a.a.j;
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

/**
 * Subscribes to vehicle fields on a networked Digi device. Recent samples update the current data
 * at once; older samples go into a queue ordered by timestamp.
 */
class DigiDataReader extends AbstractVbusManager {
  private static final String logTag = DigiDataReader.class.getSimpleName();
  private static final Duration retryInterval = Duration.standardSeconds(3);
  /**
   * Only these four fields are subscribed, although storeValue handles many more names.
   */
  private static final List<String> vehicleDataFields;

  private final com.a.a.a_2 digiDevice;
  /**
   * All changes to the current data from device callbacks are made while holding this lock.
   */
  private final Object dataLock = new Object();

  private String ecuName;
  private String can0EcuName;
  private String vin;

  /**
   * Orders samples oldest first, so poll() removes the sample with the earliest timestamp.
   */
  private Comparator<VehicleSample> timestampComparator =
      (lhs, rhs) -> lhs.value.b().compareTo(rhs.value.b());

  /**
   * 20 is only the starting capacity. The queue grows and is capped at 38000 entries in the data
   * listener.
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

  private static class VehicleSample {
    final String fieldName;
    final j value;

    VehicleSample(String fieldName, j value) {
      this.fieldName = fieldName;
      this.value = value;
    }
  }

  DigiDataReader(Context appContext, AppPreferences devicePreferences, IUserSession userSession,
                 Handler workerHandler, IAsset selectedVehicle, String managerName,
                 InetAddress address, g_2<VbusData> vbusDataObserver,
                 ConnectionErrorListener errorHandler) {
    super(appContext, devicePreferences, userSession, workerHandler, selectedVehicle, managerName,
        vbusDataObserver, errorHandler);

    this.digiDevice = new com.a.a.a_2(address.getHostAddress());
  }

  @Override
  public void connect() {
    digiDevice.a(5000, new com.a.a.a.b_2() {
      @Override
      public void b(com.a.a.a_2 device, int code) {
        super.b(device, code);

        a(device, 15000L, code);
      }
    });

    digiDevice.a(DateTime.now(), new com.a.a.a.k<DateTime>() {
      @Override
      public boolean a() {
        return false;
      }

      @Override
      public void a(Throwable throwable, DateTime response) {
        if (throwable != null) {
          Log.e(logTag, "Error setting Digi Device time.", throwable);
        } else {
          Log.d(logTag, "Successfully set device time to: " + response.toString());
        }
      }
    });

    // The subscription request and the data listener are registered separately for each field. The
    // listener acts only on SUBSCRIPTION events.
    for (final String fieldName : vehicleDataFields) {
      digiDevice.a(fieldName, 2, new com.a.a.a.k<Void>() {
        @Override
        public boolean a() {
          return false;
        }

        @Override
        public void a(Throwable throwable, Void response) {
          if (throwable != null) {
            Log.e(logTag, "Error subscribing to vehicle data field: " + fieldName, throwable);
          } else {
            Log.d(logTag, "=================== Subscribed to " + fieldName);
          }
        }
      });

      digiDevice.a(fieldName, new com.a.a.a.i() {
        @Override
        public boolean a() {
          return false;
        }

        @Override
        public void a(com.a.a.a.h dataEvent) {
          j sample = dataEvent.c();

          if (dataEvent.a() == com.a.a.a.c_2.a_2.SUBSCRIPTION) {
            // Samples older than 16 seconds are queued instead of applied
            if (sample.b().plusSeconds(16).isBeforeNow()) {
              queuedSamples.add(new VehicleSample(fieldName, sample));

              Log.d(logTag, "Will be Queued: " + fieldName + ": " + sample.a() +
                  " , Time: " + sample.b());

              // Once the queue holds more than 38000 entries, the oldest sample is dropped, which
              // keeps the size at 38000.
              if (queuedSamples.size() > 38000) {
                queuedSamples.poll();
              }
            } else {
              Log.d(logTag, "Realtime:" + fieldName + ": " + sample.a() +
                  " , Time: " + sample.b());

              handleSample(fieldName, sample);
            }
          }
        }
      });
    }

    digiDevice.b(new com.a.a.a.k<Set<String>>() {
      @Override
      public boolean a() {
        return false;
      }

      @Override
      public void a(Throwable throwable, Set<String> response) {
        if (throwable != null) {
          Log.e(logTag, "Error fetching ECUs", throwable);
        } else if (response.size() > 0) {
          // Only the first ECU the set yields is used to request the VIN. An empty set does
          // nothing.
          ecuName = response.iterator().next();

          requestVin(ecuName);
        }
      }
    });

    digiDevice.a(com.a.a.a.d_2.a_2.CAN0, new com.a.a.a.k<Set<String>>() {
      @Override
      public boolean a() {
        return false;
      }

      @Override
      public void a(Throwable throwable, Set<String> response) {
        if (throwable != null) {
          Log.e(logTag, "Error fetching ECUs", throwable);
        } else if (response.size() > 0) {
          // estimateOdometer passes this name to the device, so it is called only after a CAN0 ECU
          // has been found.
          can0EcuName = response.iterator().next();

          estimateOdometer();
        }
      }
    });
  }

  @Override
  public void unregister() {
    digiDevice.b();
    digiDevice.c();
    digiDevice.a();
  }

  /**
   * Java locks are reentrant, so calling this from storeSample while it already holds dataLock
   * does not block.
   */
  private void storeValue(VbusData data, String fieldName, Double fieldValue) {
    synchronized (dataLock) {
      switch (fieldName) {
        case "EngineOilPressure":
          data.c(fieldValue);
          break;
        case "PTOStatus":
          // Any nonzero value means true here. SeatBelt, by contrast, is true only for exactly 1.
          data.b(fieldValue == 0d ? false : true);
          break;
        case "EngineCoolantTemp":
          data.b(fieldValue);
          break;
        case "Throttle":
          data.o(fieldValue);
          break;
        case "ParkingBrake":
          // intValue drops the fractional part.
          data.a(Integer.valueOf(fieldValue.intValue()));
          break;
        case "TripDistance":
          data.s(fieldValue);
          break;
        case "FuelLevel":
          data.g(fieldValue);
          break;
        case "EngineSpeed":
          data.d(fieldValue);
          data.b(DateTime.now());
          break;
        case "TotalEngineHours":
          data.e(fieldValue);
          data.c(DateTime.now());
          break;

        case "HiResTotalDistance":
          // Example: 1500 becomes 1.5.
          data.j(fieldValue / 1000);
          break;

        case "TotalDistance_HOS":
          data.n(fieldValue);
          data.e(DateTime.now());
          break;

        case "TotalFuelUsed":
          data.p(fieldValue);
          break;
        case "IgnitionSwitchStatus":
          data.a(fieldValue == 0d ? false : true);
          break;
        case "VehicleSpeed":
          data.t(fieldValue);
          data.g(DateTime.now());
          break;
        case "FuelRate":
          data.h(fieldValue);
          break;
        case "FuelEconomy":
          data.f(fieldValue);
          break;
        case "BatteryPotential":
          data.a(fieldValue);
          break;
        case "SeatBelt":
          data.c(fieldValue == 1 ? true : false);
          break;
        case "TransCurrentGear":
          data.b(Integer.valueOf(fieldValue.intValue()));
          break;
        default:
          // Fields with no case of their own are stored as text under their own name.
          Log.v(logTag, "adding fieldKey: " + fieldName + " fieldVal: " + fieldValue);
          data.b(fieldName, fieldValue.toString());
          break;
      }
    }
  }

  private void requestVin(String ecuId) {
    digiDevice.a(ecuId, "VIN", new com.a.a.a.k<String>() {
      @Override
      public boolean a() {
        return false;
      }

      @Override
      public void a(Throwable throwable, String response) {
        if (throwable != null) {
          Log.e(logTag, "Error fetching VIN", throwable);
        } else {
          vin = response;

          Log.d(logTag, "Retrieved VIN-->" + response + "<--");

          // The VIN is also kept in vin so that createEmptyData can seed new data with it.
          synchronized (dataLock) {
            getCurrentData().e(vin);
          }
        }
      }
    });
  }

  private void estimateOdometer() {
    try {
      // A JSONException here is only logged, and the fault code listener below is registered
      // anyway.
      digiDevice.a(com.a.a.a.d_2.a_2.CAN0, com.a.a.a.d_2.b_2.ACTIVE, can0EcuName, 10,
          new com.a.a.a.k<Void>() {
            @Override
            public void a(Throwable t, Void aVoid) {
              if (t != null) {
                Log.e(logTag, "Error setting up fault code alarm", t);
              }
            }
          });
    } catch (JSONException e) {
      Log.e(logTag, "", e);
    }

    digiDevice.a(new com.a.a.a.f_2() {
      @Override
      public void a(com.a.a.a.e_2 dataEvent) {
        synchronized (dataLock) {
          String codeValue = dataEvent.c().a();

          Log.d(logTag, "Fault Code -->" + codeValue + "<--");

          getCurrentData().b(dataEvent.c().a());
          getCurrentData().a(DateTime.now());
        }
      }
    });
  }

  private void handleSample(String fieldName, j sample) {
    Double sampleValue = sample.a();

    // Samples with no value are ignored and leave the current data unchanged.
    if (sampleValue == null) {
      return;
    }

    storeSample(fieldName, sampleValue);
  }

  private void storeSample(String fieldName, Double sampleValue) {
    synchronized (dataLock) {
      storeValue(getCurrentData(), fieldName, sampleValue);

      // processData runs after every realtime sample while the lock is held.
      setCurrentData(processData(getCurrentData()));
    }
  }

  @Override
  protected VbusData createEmptyData() {
    VbusData vbusData = super.createEmptyData();

    // vin is still null if the VIN request has not returned yet.
    vbusData.e(vin);

    return vbusData;
  }
}
