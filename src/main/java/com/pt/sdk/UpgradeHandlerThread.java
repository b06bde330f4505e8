/*
 * Runs a firmware upgrade as a state machine driven by messages on its own background looper
 * thread. init() resets the counters and posts EV_START. The handler then fetches device status,
 * posts telemetry and asks the firmware web service for a file list. For each file it downloads
 * it, opens a transfer with FileTransferStart, streams it as 20-byte frames over the UART binary
 * characteristic, and waits for an FT_END request from the device. Progress, completion,
 * not-required and failure are reported through one progress notification and local broadcasts;
 * failed(), complete() and notRequired() each quit the looper and return mState to ST_IDLE.
 */
package com.pt.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pt.sdk.request.FileTransferStart;
import com.pt.sdk.request.GetDeviceStatus;
import com.pt.ws.AwsClient;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.PtError;
import com.pt.ws.TelemeteryMgt;
import com.pt.ws.VersionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class UpgradeHandlerThread extends HandlerThread {

    public static final String TAG = "PT";
    /**
     * Event codes posted to mHandler as Message.what; EV_FILE_PUSH carries one frame per message,
     * and EV_TIMEOUT is the acknowledgement deadline after the last frame.
     */
    public static final int EV_START = 0;
    public static final int EV_DS_RCVD = 1;
    public static final int EV_FW_RCVD = 2;
    public static final int EV_FILE_RCVD = 3;
    public static final int EV_FILE_PUSH = 4;
    public static final int EV_FILE_PUSHED = 5;
    public static final int EV_CANCEL = 6;
    public static final int EV_EOU = 7;
    public static final int EV_TIMEOUT = 10;
    public static final int EV_UPGRADE_NOT_REQUIRED = 11;
    /**
     * Most events are accepted in only one state and otherwise fail with code -8; EV_FILE_PUSH and
     * EV_CANCEL are handled in any state, and an EV_TIMEOUT outside ST_FILE_PUSH is ignored.
     */
    public static final int ST_IDLE = 100;
    public static final int ST_DS_RX = 101;
    public static final int ST_FW_RX = 102;
    public static final int ST_FILE_RX = 103;
    public static final int ST_FILE_PUSH = 104;
    public static final int NOTI_ID = 1;
    /**
     * Milliseconds to wait after the last frame of a file for the device's FT_END acknowledgement
     * before failing with code 8.
     */
    private static final long RFE_WAIT_TO = 15000l;
    private static final long MAX_FW_SIZE = 1048576l;
    TrackerService mTS = null;
    ExecutorService mExecutor = Executors.newFixedThreadPool(1);
    FutureTask<Integer> mUpTask = null;
    public Handler mHandler = null;
    NotificationManager mNotifyManager;
    public int mProgress = 0;
    protected int mState = ST_IDLE;
    VersionInfo mMainVI = null;
    VersionInfo mBLEVI = null;
    NotificationCompat.Builder mBuilder;
    /**
     * Firmware files from the web service, uploaded in list order; mFilePos indexes the file being
     * downloaded or pushed and advances only after the device acknowledges it.
     */
    ArrayList<Firmware> mFileList = new ArrayList<Firmware>();
    int mFilePos = 0;
    /**
     * Bytes of the current file, set by download() and read by EV_FILE_RCVD and by every
     * EV_FILE_PUSH.
     */
    byte [] mFileContent = null;
    /**
     * Either flag stops pushContent() from sending or queueing further frames.
     */
    boolean mIsCanceled = false;
    boolean mIsAborted =false;
    BaseStatus mLastStatus = null;
    /**
     * Registered for FT_END requests during a run; the device reports the outcome of the pushed
     * file in the fus value, where 0 means success.
     */
    RequestHandler mFileCompletionHandler = new RequestHandler() {
        @Override
        public void onRecv(Context ctx, BaseRequest rsp) {
            Integer fusStatus = -1;
            // Integer.valueOf throws NumberFormatException if the fus value is not numeric.
            fusStatus = Integer.valueOf(rsp.getValue(BaseRequest.Key.fus));
            // Removes the pending acknowledgement deadline so EV_TIMEOUT cannot fail a file the
            // device has already answered.
            mHandler.removeMessages(EV_TIMEOUT);
            if (fusStatus == 0)
                mHandler.sendEmptyMessage(EV_FILE_PUSHED);
            else {
                failed(6, "Device upgrade status: " + fusStatus);
                mIsAborted = true;
            }
        }
    };

    @SuppressWarnings("HandlerLeak")
    UpgradeHandlerThread(TrackerService ts) {
        // start() must run before getLooper() below, which waits until this thread's looper
        // exists; the handler is bound to that looper, so every handleMessage call runs on this
        // background thread.
        super("UpgradeHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        start();
        Log.i(TAG, "UHT: Starting ...");
        mTS = ts;
        Context ctx = mTS.mUartService.getApplicationContext();
        mNotifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(ctx);

        mProgress = 0;

        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case EV_START:
                        if (mState == ST_IDLE)
                            getDeviceStatus();
                        else
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        break;
                    case EV_DS_RCVD:
                        if (mState == ST_DS_RX) {
                            // mLastStatus is null here when the status request ended in an error.
                            TelemeteryMgt.post(mTS.mUart.mBluetoothDeviceAddress, mLastStatus, mTS.mModel.mDevInfo);
                            getFirmware();
                        }
                        else
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        break;
                    case EV_FW_RCVD:
                        if (mState == ST_FW_RX) {
                            mState = ST_FILE_RX;
                            // If mFilePos is already at the end of the list, nothing is downloaded
                            // and the run stays in ST_FILE_RX.
                            if (mFilePos < mFileList.size()) {
                                Firmware fw = mFileList.get(mFilePos);
                                download(fw);
                            }
                        }
                        else {
                            Log.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    case EV_FILE_RCVD:
                        if (mState == ST_FILE_RX) {
                            mState = ST_FILE_PUSH;
                            Firmware fw = mFileList.get(mFilePos);
                            push(fw, mFileContent);
                        }
                        else {
                            Log.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    case EV_FILE_PUSH:
                        // pushContent() sends one frame and reposts this event, so cancel and
                        // other events can be handled between frames.
                        pushContent(mFileContent);
                        break;
                    case EV_CANCEL:
                        Log.i(TAG, "UHT: Cancel, State:" + mState);
                        // Cancel in any state exits through complete(), which skips the completed
                        // broadcast because cancel() has set mIsCanceled.
                        complete();
                        break;
                    case EV_FILE_PUSHED:
                        if (mState == ST_FILE_PUSH) {
                            // The device acknowledged the current file; with files left, the state
                            // drops to ST_FILE_RX and this same event is reposted so the branch
                            // below downloads the next one. Example with 2 files: after the first
                            // ack mFilePos becomes 1 and file 1 is downloaded; after its ack
                            // mFilePos becomes 2 and EV_EOU follows, still in ST_FILE_PUSH.
                            ++mFilePos;
                            if (mFilePos < mFileList.size()) {
                                mState = ST_FILE_RX;
                                mHandler.sendEmptyMessage(EV_FILE_PUSHED);
                            }
                            else
                                mHandler.sendEmptyMessage(EV_EOU);
                        }
                        else if (mState == ST_FILE_RX) {
                            if (mFilePos < mFileList.size()) {
                                Firmware fw = mFileList.get(mFilePos);
                                download(fw);
                            }
                        }
                        else {
                            Log.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }

                        break;

                    case EV_TIMEOUT:
                        // Fails only while a file is waiting for its ack; an ack removes this
                        // message, and any other state means the run has moved on.
                        if (mState == ST_FILE_PUSH) {
                            failed(8, "No file ack from device");
                        }
                        // else, its been cleared.
                        break;

                    case EV_UPGRADE_NOT_REQUIRED:
                        if (mState == ST_FW_RX)
                            notRequired();
                        else {
                            Log.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }

                        break;

                    case EV_EOU: // if file list is processed and all success.
                        if (mState == ST_FILE_PUSH) {
                            Log.i(TAG, "UHT: EOU");
                            complete();
                        } else {
                            Log.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }

                        break;
                    default:
                        Log.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                }
            }
        };
    }


    /**
     * Status request with a 500 ms timeout; both the reply and the error post EV_DS_RCVD, so a
     * missing status does not stop the upgrade.
     */
    void getDeviceStatus() {
        Log.i(TAG, "UHT: Get Device Status ");
        mState = ST_DS_RX;
        mTS.sendRequest(new GetDeviceStatus(), new StatusHandler() {
            @Override
            public void onRecv(Context ctx, BaseStatus status) {
                mLastStatus = status;
                mHandler.sendEmptyMessage(EV_DS_RCVD);
            }


            @Override
            public void onError(Context ctx) {
                mLastStatus = null;
                mHandler.sendEmptyMessage(EV_DS_RCVD);
            }
        }, 500);
    }

    /**
     * Requires device info with product, serial and both version infos before calling FirmwareMgt
     * synchronously on the handler thread; a null list means the web call failed (code 6), and an
     * empty list means no upgrade is needed.
     */
    void getFirmware() {
        Log.i(TAG, "UHT: Get Firmware ");
        mState = ST_FW_RX;
        if (mTS.getDeviceInfo() == null)
            failed(3, "Device information is not available.");
        else if (mTS.getDeviceInfo().product == null)
            failed(3, "Device information: missing product name");
        else if (mTS.getDeviceInfo().SN == null)
            failed(3, "Device information: missing serial");
        else if (mTS.getDeviceInfo().mvi == null)
            failed(3, "Device information: missing mvi");
        else if (mTS.getDeviceInfo().bvi == null)
            failed(3, "Device information: missing bvi");
        else {
            mMainVI = mTS.getDeviceInfo().mvi;
            mBLEVI =  mTS.getDeviceInfo().bvi;

            Log.i(TAG, "Main Version Info:" + mMainVI.text + "," + mMainVI.level);
            Log.i(TAG, "BLE Version Info:" + mBLEVI.text + "," + mBLEVI.level);
            PtError error = new PtError();
            List<Firmware> fl = FirmwareMgt.get(mTS.mUart.mBluetoothDeviceAddress, mTS.getDeviceInfo(), error);

            if (fl == null) {
                failed(6, "Firmware metadata retrieval failed.");
                Log.w(TAG, "PT WS Error" + error.toString());
            }
            else if (fl.isEmpty()) {
                mHandler.sendEmptyMessage(EV_UPGRADE_NOT_REQUIRED);
            }
            else {
                // Files are kept in the order the service returned, which is the upload order.
                for (Firmware fw : fl) {
                    Log.d(TAG, "Model:" + fw.model + "," + fw.versionLabel + "," + fw.versionLevel + "," + fw.url);
                    mFileList.add(fw);
                }
                mHandler.sendEmptyMessage(EV_FW_RCVD);
            }
        }
    }
    void download(Firmware info) {
        Log.i(TAG, "UHT: download: " + info.url);
        Uri uri = Uri.parse("http://" + info.url);

        if (!uri.isAbsolute()) {
            failed(6, "Firmware downloaded failed:malformed url");
            return;
        }
        mBuilder.setContentTitle((CharSequence) "Upgrade")
                .setContentText((CharSequence) ("Download " + uri.getLastPathSegment() + "..."))
                .setSmallIcon(R.mipmap.ic_push);
        mNotifyManager.notify(1, mBuilder.build());

        AwsClient aws = new AwsClient();
        mFileContent = aws.getFile(info.url);
        // Null or empty content fails with code 6; EV_FILE_RCVD is posted only while the thread is
        // still alive.
        if (mFileContent == null || mFileContent.length <= 0)
            failed(6, "Firmware downloaded failed:size < 0");
        else {
            if (isAlive())
                mHandler.sendEmptyMessage(EV_FILE_RCVD);
        }
    }

    /**
     * Header byte: bit 7 marks the last frame, bits 5-6 hold seq (0..3) and bits 0-4 hold the
     * payload length (at most 19). Example: a last frame with seq 2 and 12 bytes gives
     * 0x80|0x40|0x0C = 0xCC, and a middle frame with seq 1 and 19 bytes gives 0x20|0x13 = 0x33.
     */
    byte getFrameHdr(boolean isLast, int seq, int paylen) {
        return (byte)((isLast?0x80:0x00)|(seq << 5)|paylen);
    }
    public byte[] pull(int id) { return null; }


    /**
     * Announces the file to the device with its type, file name and size, using a 2000 ms timeout;
     * a status code of 0 starts streaming from the status callback, a non-zero code fails with 6
     * and a timeout fails with 8.
     */
    public void push(Firmware fmi, byte[] content) {
        Log.i(TAG, "UHT: push: " + fmi.url + " of size: " + content.length);
        Log.d(TAG, "UHT: push: Thread:" + currentThread().getName());

        String filename = Uri.parse("http://" + fmi.url).getLastPathSegment();

        mBuilder.setContentTitle((CharSequence) "Upgrade")
                .setContentText((CharSequence) ("Copying " + filename + "..."))
                .setSmallIcon(R.mipmap.ic_push);
        mNotifyManager.notify(1, mBuilder.build());

        final int size = content.length;
        final byte [] data = content;

        // Each file is sent from its start.
        mIndex = 0;

        FileTransferStart ftstart = new FileTransferStart(Long.toString(fmi.type), filename, size);
        mTS.sendRequest(ftstart, new StatusHandler() {
            @Override
            public void onRecv(Context ctx, BaseStatus status) {
                Log.d(TAG, "UHT: onRecv: SFS");
                if (status.getCode() == 0) {
                    pushContent(data);
                }
                else {
                    failed(6, "SFS status:" + status.getCode());
                }
            }

            @Override
            public void onError(Context ctx) {
                failed(8, "SFS timeout!");
            }
        }, 2000);
    }

    /**
     * Sends one frame of up to 19 payload bytes starting at mIndex, then reposts EV_FILE_PUSH for
     * the next frame. Example: 50 bytes go as frames of 19, 19 and 12, and the third has the last
     * bit set; mIndex then reaches 57, so the following call reports 100% and arms the 15 s
     * acknowledgement timeout.
     */
    void pushContent(byte [] data) {
        int size = data.length;
        // Streaming ends when all bytes are sent or the run was canceled or aborted; only the
        // first case reports completion and waits for the device.
        if (mIndex >= size || mIsCanceled || mIsAborted) {
            if (mIndex >= size && !mIsCanceled && !mIsAborted) {
                mBuilder.setProgress(size, size, false);
                mNotifyManager.notify(1, mBuilder.build());
                emitProgressNotifications(100); // Force to 100%
                Log.i(TAG, "File pushed. wait for acknowledgement ...");
                mHandler.sendEmptyMessageDelayed(EV_TIMEOUT, RFE_WAIT_TO);
            }
            else
                Log.e(TAG, ">>>>>>");
            return;
        }

        // isInterrupted() turns true after cancel() calls interrupt(); the frame is then skipped
        // and nothing further is queued.
        if (!isInterrupted()) {

            // The payload is the smaller of the bytes left and 19; more is true when bytes remain
            // after this frame.
            mSendleft = size - mIndex;
            boolean more = false;
            if (mSendleft > 19) {
                more = true;
                mSendleft = 19;
            }

            // Wrap seq
            mSeq %= 4;

            // Wrap progress globals
            mNseq %= 10;

            // The new array starts zeroed, so a last payload shorter than 19 bytes leaves the rest
            // of the 20-byte frame as 0.
            byte [] frame = new byte[20];
            frame[0] = getFrameHdr(!more, mSeq++, mSendleft);

            // Copy to frame
            System.arraycopy(Arrays.copyOfRange(data, mIndex, mIndex+ mSendleft),0, frame, 1, mSendleft);
            // Blocking write; a failed write ends the run with code 6.
            if(!mTS.mUart.writeRXBinCharacteristicSync(frame)) {
                failed(6, "Write error");
                return;
            }
            // Progress is refreshed on every tenth frame (mNseq 0), using mIndex before it
            // advances. Example: for a 1000-byte file the eleventh frame has mIndex 190, giving
            // 19%.
            if (mNseq == 0) {
                mBuilder.setProgress(size, mIndex, false);
                mNotifyManager.notify(1, mBuilder.build());
                emitProgressNotifications((int) ((float)mIndex * 100 / (float)size));
            }
            mNseq++;
            // Advances by a full 19 even after the short last frame, which is why the end test
            // uses mIndex >= size.
            mIndex+=19;
            if (!mIsCanceled && !mIsAborted)
                mHandler.sendEmptyMessage(EV_FILE_PUSH);
        }
        else
            Log.w(TAG, "UHT: interupted");
    }


    /**
     * Callable that streams the first 1024 bytes of mData in 19-byte frames through
     * writeRXBinCharacteristic rather than the Sync variant, sleeping 20 ms between frames, then
     * clears the notification and shuts down mExecutor. Since 1024 = 53*19 + 17, the last frame
     * starts at offset 1007 and carries 17 bytes.
     */
    class Uploader implements Callable<Integer> {
        byte [] mData;
        Uploader(byte [] data) { mData = data; }

        @Override
        public Integer call() throws Exception {
            int size = 1024;
            int seq = 0;
            boolean more = false;
            byte paylen = 19;

            for (int i = 0; i < size; i+=19) {
                int left = size - i;
                more = false;
                if (left > 19)
                    more = true;
                else {
                    // paylen stays 19 until 19 or fewer bytes remain.
                    paylen = (byte)left;
                }
                // Wrap seq
                seq %= 4;

                byte [] frame = new byte[20];
                Log.d(TAG, "TS: FH:" + i + ":" + (more?"MORE":"EOF") + "," + seq + "," + paylen);
                frame[0] = getFrameHdr(!more, seq++, paylen);
                System.arraycopy(Arrays.copyOfRange(mData, i, i + paylen),0, frame, 1, paylen);
                mTS.mUart.writeRXBinCharacteristic(frame);

                // Update progress
                mBuilder.setProgress(100, i / 1024, false);
                mNotifyManager.notify(1, mBuilder.build());

                try {
                    Thread.sleep(20, 0);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            mBuilder.setContentText((CharSequence) ("Upload complete"))
                    .setProgress(0, 0, false);
            mNotifyManager.notify(1, mBuilder.build());
            mNotifyManager.cancel(1);
            mExecutor.shutdownNow();

            return null;
        }
    }
    /**
     * Streaming cursor shared by push() and pushContent(): the current frame's payload length, the
     * next byte offset, the header sequence (0..3) and the frame counter used for progress.
     */
    int mSendleft = 0;
    int mIndex = 0;
    int mSeq = 0;
    int mNseq = 0;

    /**
     * Starts a run by clearing flags and cursor, registering mFileCompletionHandler for FT_END
     * requests and then posting EV_START.
     */
    public void init() {
        mIsAborted = false;
        mIsCanceled = false;
        mProgress = 0;
        mSendleft = 0;
        mIndex = 0;
        mSeq = 0;
        mNseq = 0;
        mTS.setReqHandler(BaseRequest.Type.FT_END, mFileCompletionHandler);
        mHandler.sendEmptyMessage(EV_START);
        mBuilder.setContentTitle((CharSequence) "Upgrade")
                .setContentText((CharSequence) "Download in progress ...")
                .setSmallIcon(R.mipmap.ic_push);
        mNotifyManager.notify(1, mBuilder.build());
        // This progress broadcast carries no progress extra.
        emitNotifications("com.pt.FUP.ACTION_UPLOAD_PROGRESS");
    }

    /**
     * The flags stop frame streaming, interrupt() makes pushContent() skip, and EV_CANCEL exits
     * through complete() while the looper is alive.
     */
    public void cancel() {
        mTS.setReqHandler(BaseRequest.Type.FT_END, null);
        mIsCanceled = true;
        interrupt();
        if (isAlive())
            mHandler.sendEmptyMessage(EV_CANCEL);
        Log.d(TAG, "UHT: canceled.");
    }

    /**
     * Common failure exit: unregisters the FT_END handler, broadcasts ACTION_UPLOAD_FAILED with
     * errorCode and errorCause, removes the notification and quits the looper. Codes used: -8
     * event in the wrong state, 3 missing device info, 6 web, download, device status or write
     * error, 8 timeout.
     */
    void failed(Integer eid, String cause) {
        Log.w(TAG, "UHT: Failed, Error:" + eid + ", cause:" + cause);
        mTS.setReqHandler(BaseRequest.Type.FT_END, null);
        emitErrorNotification(eid, cause);
        mNotifyManager.cancel(1);
        // Once the looper quits, messages sent to mHandler are no longer handled.
        quit();
        mState = ST_IDLE;
    }

    /**
     * Exit for success or cancel; only a run that was not canceled broadcasts
     * ACTION_UPLOAD_COMPLETED.
     */
    void complete() {
        mTS.setReqHandler(BaseRequest.Type.FT_END, null);
        if (!mIsCanceled)
            emitNotifications("com.pt.FUP.ACTION_UPLOAD_COMPLETED");
        mNotifyManager.cancel(1);
        quit();
        mState = ST_IDLE;
        Log.i(TAG, "UHT: completed.");
    }

    /**
     * Exit when the service lists no firmware for this device.
     */
    void notRequired() {
        if (!mIsCanceled)
            emitNotifications("com.pt.FUP.ACTION_UPGRADE_NOT_REQUIRED");
        mNotifyManager.cancel(1);
        quit();
        mState = ST_IDLE;
        Log.i(TAG, "UHT: Upgrade not required.");
    }

    /**
     * LocalBroadcastManager keeps these broadcasts within the app's process.
     */
    private void emitNotifications(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(mTS.mUartService.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * progress is a percentage from 0 to 100.
     */
    private void emitProgressNotifications(Integer progress) {
        Intent intent = new Intent("com.pt.FUP.ACTION_UPLOAD_PROGRESS");
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(mTS.mUartService.getApplicationContext()).sendBroadcast(intent);
    }

    private void emitErrorNotification(Integer eid, String cause) {
        Intent intent = new Intent("com.pt.FUP.ACTION_UPLOAD_FAILED");
        intent.putExtra("errorCode", eid);
        intent.putExtra("errorCause", cause);
        LocalBroadcastManager.getInstance(mTS.mUartService.getApplicationContext()).sendBroadcast(intent);
    }
}
