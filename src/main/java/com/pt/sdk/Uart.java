/*
 * Drives a BLE GATT link to one device and carries a text control channel and a binary channel
 * over the RX/TX characteristics of RX_SERVICE_UUID. connect() opens the link. The callback then
 * chains service discovery, a CCCD write that turns on TX notifications, and, once that write
 * completes, sync(), which asks for device info through TrackerService. Incoming TX notifications
 * are assembled into control frames and handed to mTrackerService.mMHT as requests or statuses.
 * Outgoing writes go to RX or RX_BIN, and the Sync variants block on latches that the GATT
 * callbacks release; state changes reach the rest of the process as local broadcasts.
 */
package com.pt.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pt.sdk.request.GetDeviceInfo;
import com.pt.ws.DeviceInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class Uart {
	/**
	 * Text of the TX notification chunks received since the last frame end; onData appends to it
	 * and empties it once a chunk ends in 0x0D.
	 */
	protected StringBuilder mCtrlBuffer = new StringBuilder();

	/**
	 * Created fresh by each synchronous write and released from the GATT callbacks. mControlLatch
	 * is released by the RX write completion or by a later TX notification; mBinLatch is released
	 * by the RX_BIN write completion. Both are also released when the link drops.
	 */
	CountDownLatch mControlLatch = null;
	CountDownLatch mBinLatch = null;

    /**
     * Counts TX notifications after a control write. writeRXCharacteristicSync sets it to 10, and
     * once it goes negative it stops counting. Starting at 0, the first notification with no write
     * pending just drives it to -1.
     */
    private int controlLatchTimeout = 0;

	public final static String TAG = "PT";

	public static final UUID DIS_UUID = 
			  UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public final static UUID MAUNF_NAME_CHAR_UUID =
	  		  UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
	public static final UUID MODEL_CHAR_UUID =
	  		  UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL_CHAR_UUID =
	  		  UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
	public static final UUID HW_REV_CHAR_UUID =
	  		  UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
	public static final UUID FW_REV_CHAR_UUID =
	  		  UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
	public static final UUID SW_REV_CHAR_UUID =
	  		  UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
	public static final UUID SYSID_CHAR_UUID =
	  		  UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb");
	
	public static final UUID TX_POWER_UUID =
	  		  UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
	public static final UUID TX_POWER_LEVEL_UUID =
	  		  UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
	public static final UUID CCCD =
	  		  UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID RX_SERVICE_UUID =
	  		  UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID =
	  		  UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID =
	  		  UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_BIN_CHAR_UUID =
	  		  UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_BIN_CHAR_UUID =
	  		  UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e");

	/**
	 * Set to CONNECTING by connect() and to CONNECTED or DISCONNECTED by the GATT callback;
	 * isConnected() reads it.
	 */
	protected int mConnectionState = STATE_DISCONNECTED;
	
	protected static final int STATE_DISCONNECTED = 0;
	protected static final int STATE_CONNECTING = 1;
	protected static final int STATE_CONNECTED = 2;

	protected BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null until connect() creates it and again after close(); the read, notification and write
	 * methods return false while it is null.
	 */
	protected BluetoothGatt mBluetoothGatt;
	/**
	 * Address the current mBluetoothGatt was opened for; connect() reuses the GATT object only
	 * when asked for this same address.
	 */
	protected String mBluetoothDeviceAddress;
    protected BluetoothManager mBluetoothManager;
	
	/**
	 * Holds the model and mMHT handler that parsed frames and sync results are handed to.
	 */
	protected TrackerService mTrackerService = null;
	/**
	 * Context used for system services, connectGatt and LocalBroadcastManager, so every
	 * broadcastUpdate intent stays inside this process.
	 */
	protected Service mClientService = null;

    /**
     * Looks up the BluetoothManager and its adapter through the given service and throws
     * IllegalArgumentException if either is missing, so no Uart is built without an adapter.
     * mBluetoothManager is still null when this check runs, so the lookup always happens.
     */
    public Uart(TrackerService trackerService,Service service) {
    	if (mBluetoothManager == null) {
        	mBluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
            	throw new IllegalArgumentException("US: Unable to initialize BluetoothManager.");
            }
        } 

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
        	throw new IllegalArgumentException("US: Unable to obtain a BluetoothAdapter.");
        }

        mTrackerService = trackerService;
        mClientService  = service;
    }
	
	/**
	 * Sends GetDeviceInfo through the TrackerService singleton, passing 2000 with it. On a reply
	 * it builds a DeviceInfo from the product, VIN, serial and the MAIN_VI and BLE_VI version
	 * entries, stores it in the model and broadcasts DEVICE_SYNC_OK. On error it clears the stored
	 * info and broadcasts DEVICE_SYNC_FAIL. It is started from onDescriptorWrite, after the CCCD
	 * write has completed.
	 */
	void sync(){
		Log.i(TAG, "Sync device ...");
		GetDeviceInfo request = new GetDeviceInfo();
		TrackerService.getInstance().sendRequest(request, new StatusHandler(){	
			public void onRecv(Context context,BaseStatus status){
				String product = status.getValue(BaseStatus.Key.PRODUCT);
				String vin     = status.getValue(BaseStatus.Key.VIN);
				String serial  = status.getValue(BaseStatus.Key.SERIAL);
				VersionInfoParam miVi = new VersionInfoParam(status, BaseStatus.Key.MAIN_VI);
				VersionInfoParam biVi = new VersionInfoParam(status, BaseStatus.Key.BLE_VI);

				mTrackerService.mModel.mDevInfo = new DeviceInfo(product,vin,serial,miVi.vi,biVi.vi);
				broadcastUpdate("com.pt.UART.DEVICE_SYNC_OK");

			}
			public void onError(Context context){
				mTrackerService.mModel.mDevInfo = null;
				Log.e(TAG, "Failed to get device info, ");
				broadcastUpdate("com.pt.UART.DEVICE_SYNC_FAIL");	
			}
		} , 2000);
	}

    /**
     * Callbacks arrive asynchronously from the Bluetooth stack; besides driving the setup chain,
     * they are what release the latches the Sync writes wait on.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
    	
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            // On connect, marks CONNECTED, broadcasts, then starts discovery on mBluetoothGatt;
            // the result continues the setup in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = "com.pt.UART.ACTION_GATT_CONNECTED";
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction);
                Log.i(TAG, "US: Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.d(TAG, "US: Attempting to start service discovery:" +  mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Both latches are released so a thread blocked in a Sync write returns instead of
                // waiting for a completion that will not come; that write still returns true.
                intentAction = "com.pt.UART.ACTION_GATT_DISCONNECTED";
                mConnectionState = STATE_DISCONNECTED;
                if (mControlLatch != null) mControlLatch.countDown();
                if (mBinLatch != null) mBinLatch.countDown();
                Log.i(TAG, "US: Disconnected from GATT server.");
                broadcastUpdate(intentAction);
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery goes on to enable TX notifications; on failure the setup
            // chain stops here and nothing is broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	Log.i(TAG, "US: onServicesDiscovered mBluetoothGatt = " + mBluetoothGatt);
                broadcastUpdate("com.pt.UART.ACTION_GATT_SERVICES_DISCOVERED");
                setTXNotification(true);
            } else {
                Log.i(TAG, "US: onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read results go through onData, which logs and reports only the device-information
            // characteristics it lists; other reads are dropped there.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onData("com.pt.UART.ACTION_DATA_AVAILABLE", characteristic);
            }
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        	// Example: after a control write sets the counter to 10, notifications 1 to 10 take it
        	// down to 0, the 11th releases the latch and leaves -1, and later ones are not
        	// counted. Counted or not, every notification is still passed to onData below.
        	if (controlLatchTimeout >= 0) {
        		if (characteristic.getUuid().compareTo(TX_CHAR_UUID) == 0) {
        			if (controlLatchTimeout <=0 && mControlLatch != null) {
        				mControlLatch.countDown();
        			}
        			controlLatchTimeout--;
        		}
        	}
        	onData("com.pt.UART.ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        	// An RX or RX_BIN write completion releases its latch whatever the status, so a failed
        	// write also unblocks the waiting caller.
        	if (characteristic.getUuid().compareTo(RX_CHAR_UUID) == 0) {
        		mControlLatch.countDown();
        	} else if (characteristic.getUuid().compareTo(RX_BIN_CHAR_UUID) == 0) {
                if (mBinLatch != null) 
                	mBinLatch.countDown();
        	} 
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "US: DescrWrite " + descriptor.getUuid());
            // Any completed CCCD write, whatever its status or value, starts sync(); this is the
            // last step of the chain begun in connect().
            if (descriptor.getUuid().compareTo(CCCD) == 0) {
                sync();
            }
        }

        
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.v(TAG, "US: ReliableWrite ");
        }
    };
    
    /**
     * Sends an action-only intent through LocalBroadcastManager, so only receivers registered in
     * this process see it.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(mClientService).sendBroadcast(intent);
    }

    /**
     * Reassembles control frames from TX notifications. Each chunk is decoded with the default
     * charset and appended; when a chunk's last byte is 0x0D the buffer is handled and cleared. A
     * buffer starting with "$" becomes a ControlFrame dispatched by the first letter of its type:
     * R goes to onRxRequest and S to onRxStatus. TX_BIN and the listed device-information values
     * are only logged, then reported through onRxChar.
     */
    private void onData(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
        	byte[] b = characteristic.getValue();
        	mCtrlBuffer.append(new String(b));
        	// Example: chunks "$S1," and "ok\r" leave "$S1,ok\r" after the second, which starts
        	// with "$" and is parsed; a lone chunk "xy\r" is discarded by the reset below.
        	if (b[b.length-1] == 0x0D) {
        		if (mCtrlBuffer.indexOf("$") == 0) {
        			ControlFrame frame = new ControlFrame(mCtrlBuffer);
        			if (frame.mType.startsWith("R")) {
        				mTrackerService.mMHT.onRxRequest(new BaseRequest(frame));
        			} else if (frame.mType.startsWith("S")) {
        				mTrackerService.mMHT.onRxStatus(new BaseStatus(frame));
        			} else {
        				Log.w(TAG, "US: Unexpected control frame: " + frame.mType);                			
        			}
        		}
        		// Cleared whether or not a frame was parsed, so leftover text never prefixes the
        		// next frame.
        		mCtrlBuffer.setLength(0); // reset data frame
        	}
        } else if (TX_BIN_CHAR_UUID.equals(characteristic.getUuid())) {
        	Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
        	mTrackerService.mMHT.onRxChar();
        } else if (FW_REV_CHAR_UUID.equals(characteristic.getUuid())) {
        	Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
        	mTrackerService.mMHT.onRxChar();
        } else if (SW_REV_CHAR_UUID.equals(characteristic.getUuid())) {
        	Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
        	mTrackerService.mMHT.onRxChar();
        } else if (HW_REV_CHAR_UUID.equals(characteristic.getUuid())) {
        	Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
        	mTrackerService.mMHT.onRxChar();
        } else if (SERIAL_CHAR_UUID.equals(characteristic.getUuid())) {
        	Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
        	mTrackerService.mMHT.onRxChar();
        } else if (MODEL_CHAR_UUID.equals(characteristic.getUuid())) {
        	Log.e(TAG, String.format("Received %s", new String(characteristic.getValue())));
        	mTrackerService.mMHT.onRxChar();
        }
    }

    /**
     * Returns true once an attempt is started, not when the link is up; CONNECTED comes later from
     * the callback. With a matching address and an existing GATT object it reconnects that object.
     * Otherwise it opens a new one with autoConnect set, which lets the stack connect whenever the
     * device becomes available.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "US: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.i(TAG, "US: Trying to use an existing GATT connection.");
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "US: Device not found.  Unable to connect.");
            return false;
        } else {
        	mBluetoothGatt = device.connectGatt(mClientService, true, mGattCallback);
            
            Log.i(TAG, "US: Trying to create a new connection.");
            
            mBluetoothDeviceAddress = address;
            mConnectionState = STATE_CONNECTING;
            return true;
        }

    }
    
    /**
     * Asks the stack to drop the link; the result arrives as a DISCONNECTED callback. The GATT
     * object is kept for reuse by connect() until close().
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return;
        }
 		mBluetoothGatt.disconnect();
    }

    /**
     * Releases the GATT object and forgets the address, so the next connect() opens a fresh one.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            Log.i(TAG, "US: GATT closed");
            
            mBluetoothDeviceAddress = null;
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Starts an asynchronous read; the value arrives in onCharacteristicRead and then onData.
     * False means the request was not issued.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }

        Log.w(TAG, "US: readCharacteristic >>");
        final boolean ret = mBluetoothGatt.readCharacteristic(characteristic);
        if (!ret) {
            Log.w(TAG, "US: readCharacteristic failed");
        }
        return ret;
    }

    /**
     * Returns false if the service is not among those discovered on this link.
     */
    public boolean readCharacteristic(final UUID serviceUuid,UUID characteristicUuid) {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }

        
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        if (service == null) return false;
        return readCharacteristic(service.getCharacteristic(characteristicUuid));
    }

    
    /**
     * Writes the TX CCCD to turn notifications on or off; its completion triggers sync() through
     * onDescriptorWrite. Broadcasts DEVICE_DOES_NOT_SUPPORT_UART when the service or TX
     * characteristic is missing.
     */
    public boolean setTXNotification(Boolean enabled) {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }

        boolean ret = false;

    	BluetoothGattService gattServices = mBluetoothGatt.getService(RX_SERVICE_UUID);
    	if (gattServices == null) {
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return ret;
        }
        
    	BluetoothGattCharacteristic tx = gattServices.getCharacteristic(TX_CHAR_UUID);
    	if (tx == null) {
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return ret;
        }
    	
        mBluetoothGatt.setCharacteristicNotification(tx,true);
        BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD);
        cccd.setValue(enabled? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        ret = mBluetoothGatt.writeDescriptor(cccd);
        if (!ret) {
            Log.w(TAG, "US: setTXNotification failed");
        }
        return ret;
    }
    
    /**
     * Writes a control message to RX and blocks the caller until the control latch opens. False
     * means nothing was sent; true means the write was issued, not that it succeeded.
     */
    public boolean writeRXCharacteristicSync(final byte[] b) {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }
        boolean ret = false;
        
    	BluetoothGattService gattServices = mBluetoothGatt.getService(RX_SERVICE_UUID);
    	if (gattServices == null) {
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return ret;
        }
        
    	BluetoothGattCharacteristic rx = gattServices.getCharacteristic(RX_CHAR_UUID);
    	if (rx == null) {
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return ret;
        }

    	rx.setValue(b);

    	// Latch and counter are set before the write is issued, so a fast completion or
    	// notification cannot slip past them.
    	mControlLatch = new CountDownLatch(1);
    	controlLatchTimeout=10;
    	
        ret = mBluetoothGatt.writeCharacteristic(rx);
        if (!ret) {
            Log.w(TAG, "US: control write failed");
            return ret;
        }
        try {
        	// Waits with no time limit until the RX write completes, the 11th TX notification
        	// arrives or the link drops. An interrupt is logged and the method still returns true.
        	mControlLatch.await();
     	} catch (InterruptedException e) {
    		Log.e(TAG, "US: control latch expired:" + e.fillInStackTrace());                    			
    	}
        return ret;
    }

    /**
     * Sends binary data to RX_BIN without response and returns as soon as the write is issued;
     * nothing waits for it.
     */
    public boolean writeRXBinCharacteristic(final byte[] b) {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }
        boolean ret = false;
        
    	BluetoothGattService gattServices = mBluetoothGatt.getService(RX_SERVICE_UUID);
    	if (gattServices == null) {
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return ret;
        }
        
    	BluetoothGattCharacteristic binRx = gattServices.getCharacteristic(RX_BIN_CHAR_UUID);
    	if (binRx == null) {
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return ret;
        }
        binRx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        binRx.setValue(b);
        
        ret = mBluetoothGatt.writeCharacteristic(binRx);
        if (!ret) {
            Log.w(TAG, "US: BIN write failed");
        }
        return ret;
    }

    /**
     * Same lookup as writeRXBinCharacteristic, but it sets no write type and waits on mBinLatch
     * until the RX_BIN write completes or the link drops. It waits only when the write was issued.
     */
    public boolean writeRXBinCharacteristicSync(final byte[] b) {
        if (mBluetoothGatt == null) {
            Log.w(TAG, "US: BluetoothAdapter not initialized");
            return false;
        }
        boolean ret = false;
        
    	BluetoothGattService gattServices = mBluetoothGatt.getService(RX_SERVICE_UUID);
    	if (gattServices == null) {
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return ret;
        }
        
    	BluetoothGattCharacteristic binRx = gattServices.getCharacteristic(RX_BIN_CHAR_UUID);
    	if (binRx == null) {
    		broadcastUpdate("com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART");
    		return ret;
        }
        
        binRx.setValue(b);
        mBinLatch = new CountDownLatch(1);

        ret = mBluetoothGatt.writeCharacteristic(binRx);
        if (!ret) {
            Log.w(TAG, "US: BIN write failed");
        } else { 
            try { 
            	mBinLatch.await();
        	} catch (InterruptedException e) {
        		Log.e(TAG, "US: BIN latch expired:" + e.fillInStackTrace());                    			
        	}
        }
        return ret;
    }
     
    private void showMessage(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Null before connect() or after close(); otherwise the services discovery has found on this
     * link.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }
    
	/**
	 * True only between the CONNECTED callback and the next DISCONNECTED one; connect() alone
	 * leaves it false.
	 */
	public boolean isConnected() {
		return mConnectionState == STATE_CONNECTED;
	}

}
