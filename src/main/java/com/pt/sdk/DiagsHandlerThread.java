/*
 * Runs a diagnostics dump from the tracker as a small state machine on its own background looper.
 * init registers mDiagDumpHandler for dump chunks and posts EV_START, and startDiags sends the
 * StartDiags request. The status reply to that request moves the machine from ST_RDS_RX to
 * ST_RDD_RX. Chunks arrive through mDiagDumpHandler and are acknowledged and appended to dd; in
 * ST_RDD_RX each chunk restarts a ten-second timer, and an empty chunk ends the transfer. complete
 * uploads the joined text through DiagsMgt and broadcasts success, while failed broadcasts an
 * error code and cause; both quit the looper.
 */
package com.pt.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pt.sdk.request.StartDiags;
import com.pt.sdk.status.AckDiagDump;
import com.pt.ws.DiagsMgt;
import com.pt.ws.PtError;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DiagsHandlerThread extends HandlerThread {
  public static final String TAG = "PT";

  public static final int EV_START          = 0;
  public static final int EV_RDS_RCVD       = 1;
  public static final int EV_RDD_RCVD       = 2;
  public static final int EV_RDD_COMPLETED  = 3;
  public static final int EV_TIMEOUT        = 4;

  public static final int ST_IDLE               = 100 ;
  public static final int ST_RDS_RX             = 101 ;
  public static final int ST_RDD_RX             =  102;

  private static final long RDD_WAIT_TO = 10 * 1000 ;

  TrackerService mTS = null ;
  public Handler mHandler = null ;

  /**
   * Holds chunk payloads in arrival order; nothing here clears it, so one instance holds one dump.
   */
  final StringBuilder dd =  new StringBuilder() ;

  protected int mState = ST_IDLE ;
  /**
   * Reset by init; when set, complete reports failure even after a successful upload.
   */
  boolean mIsCanceled = false ;
  boolean mIsAborted = false ;

  /**
   * Runs from the message thread's dispatch of DIAGS_DUMP requests. It acks every chunk with its
   * own sequence value before posting the event, and a zero-length payload is the end marker that
   * yields EV_RDD_COMPLETED.
   */
  RequestHandler mDiagDumpHandler = new RequestHandler() {
    @Override
    public void onRecv(Context ctx, BaseRequest request) {
      final String seq = request.getValue(BaseRequest.Key.SEQ);
      final String payload = request.getValue(BaseRequest.Key.PAYLOAD);
      Log.d(TAG, "Diag dump:"+seq+", payload len"+payload.length());
      mTS.sendStatus( new AckDiagDump(0, seq) );
      if (payload.length() > 0) {
        dd.append( payload )  ;
        mHandler.sendEmptyMessage(DiagsHandlerThread.EV_RDD_RCVD);
      }
      else {
        mHandler.sendEmptyMessage(DiagsHandlerThread.EV_RDD_COMPLETED);
      }
    }

  };

  /**
   * The thread is started before getLooper is called, because getLooper only returns a looper once
   * the thread is running. mTS must be non-null because its UART service context is read here.
   */
  DiagsHandlerThread(final TrackerService ts) {
    super("DiagsHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
    start();
    Log.i(TAG, "DHT: Starting ...");
    mTS = ts ;

    final Context ctx = mTS.mUartService.getApplicationContext();
    mHandler = new Handler(getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // Every event is checked against the current state, and an event in the wrong state ends
        // the run with code -8. EV_TIMEOUT is the exception: outside ST_RDS_RX and ST_RDD_RX it is
        // ignored.
        Log.d(TAG, "ST:"+mState+",EV:"+msg.what);
        switch(msg.what) {
          case EV_START:
            if (mState == ST_IDLE) {
              startDiags();
            }
            else {
              failed(-8, "Unhandled: State: "+mState+", Event: "+msg.what);
            }
            break;

          case EV_RDS_RCVD:
            if (mState ==  ST_RDS_RX) {
              mState = ST_RDD_RX ;
            }
            else {
              failed(-8, "Unhandled: State: "+mState+", Event: "+msg.what);
            }
            break;

          case EV_RDD_RCVD:
            if (mState == ST_RDD_RX) {
              // reset the RDD timer
              mHandler.removeMessages(EV_TIMEOUT);
              mHandler.sendEmptyMessageDelayed(EV_TIMEOUT, RDD_WAIT_TO);
            }
            else {
              failed(-8, "Unhandled: State: "+mState+", Event: "+msg.what);
            }
            break;

          case EV_RDD_COMPLETED:
            if (mState == ST_RDD_RX) {
              mHandler.removeMessages(EV_TIMEOUT);
              complete();
            }
            else {
              failed(-8, "Unhandled: State: "+mState+", Event: "+msg.what);
            }
            break;

          case EV_TIMEOUT:
            if (mState == ST_RDS_RX) {
              // Timeouts report code 8. With no StartDiags status the machine is still in
              // ST_RDS_RX; with no further chunk within RDD_WAIT_TO it is in ST_RDD_RX.
              failed(8, "No Diag ack from device");
            }
            else if (mState == ST_RDD_RX) {
              failed(8, "No Dump from device");
            }
            break;

          default:
            Log.w(TAG, "DHT: Unhandled: State: "+mState+", Event: "+msg.what);

        }
      }
    };
  }

  /**
   * The state is set before sending so that the EV_RDS_RCVD posted by the status callback finds
   * ST_RDS_RX. The request waits 2000 ms for its status, and on error the callback posts
   * EV_TIMEOUT at once, which fails the run as "No Diag ack". After the status arrives, a
   * RDD_WAIT_TO timer is started for the first chunk.
   */
  void startDiags() {
    Log.i(TAG,"DHT: StartDiags ");
    mState = ST_RDS_RX ;
    mTS.sendRequest( new StartDiags(), new StatusHandler() {
      @Override
      public void onRecv(Context ctx, BaseStatus status) {
        Log.i(TAG,"Diag started ...");
        status.getCode();
        mHandler.sendEmptyMessage(EV_RDS_RCVD);
        mHandler.sendEmptyMessageDelayed(EV_TIMEOUT, RDD_WAIT_TO);
      }

      @Override
      public void onError(Context ctx) {
        mHandler.sendEmptyMessage(EV_TIMEOUT);
      }
    },
        2000 ) ;
  }

  /**
   * Must be called to begin a run. It clears both flags and registers the chunk handler before
   * EV_START is queued, so chunks can be routed as soon as the request goes out.
   */
  public void init(){
    mIsAborted = false ;
    mIsCanceled = false ;
    mTS.setReqHandler(BaseRequest.Type.DIAGS_DUMP, mDiagDumpHandler);
    mHandler.sendEmptyMessage(EV_START);
  }


  /**
   * Unregisters the chunk handler by mapping DIAGS_DUMP to null, broadcasts the failure, then
   * quits the looper. quit discards pending messages, so this instance handles no further events.
   */
  void failed(Integer code, String cause) {
    Log.w(TAG,"DHT: Failed, Error:"+code+", cause:"+cause);
    mTS.setReqHandler(BaseRequest.Type.DIAGS_DUMP, null);
    emitErrorNotification(code, cause);
    quit();
    mState = ST_IDLE ;
  }

  /**
   * Runs on the looper thread after EV_RDD_COMPLETED. quit is called first, but the rest of this
   * method still runs, because the loop only stops after the current message returns.
   */
  void complete()  {
    try {

      quit();
      // Each chunk's payload was already URL-decoded by the frame parser, so the joined dump is
      // taken as is.
      String dde = dd.toString() ;
      Date d = new Date() ;
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ssZ") ;

      // The name is the local timestamp, with hyphens in place of colons and followed by the zone
      // offset, then an underscore, the device serial number and a .log suffix.
      String fileName = f.format(d) + "_" + mTS.mModel.mDevInfo.SN+".log"  ;

      new DiagsMgt() ;
      PtError e = DiagsMgt.put(fileName, dde) ;

      // Only a statusCode of 200 from DiagsMgt.put counts as success. Any other status, or a set
      // cancel flag, becomes failure code 1 with the status in the cause.
      if ( !mIsCanceled && e.statusCode.intValue() == 200 ) {
        emitNotifications("com.pt.FUP.ACTION_DIAG_DUMP_COMPLETED", fileName);
      }
      else {
        failed(1, "PT WS Failure:"+e.statusCode);
      }
    }
    catch (Exception e) {
      // An exception while naming or uploading the dump is reported as error 1 too.
      Log.w(TAG, e.fillInStackTrace());
      failed(1, "PT WS Failure:"+e);
    }
    mState = ST_IDLE ;
    Log.i(TAG,"DHT: completed.");
  }

  /**
   * Both broadcasts go through LocalBroadcastManager on the UART service's application context, so
   * only receivers in this process see them. The success intent carries the uploaded file name
   * under "filename".
   */
  private void emitNotifications(final String action, final String filename) {
    final Intent intent = new Intent(action);
    intent.putExtra("filename", filename);
    final Context ctx = mTS.mUartService.getApplicationContext();
    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
  }

  /**
   * Receivers get the numeric code under "errorCode" and the text under "errorCause". The code is
   * -8 for an unexpected event, 8 for a timeout and 1 for an upload failure.
   */
  private void emitErrorNotification(final Integer code, final String cause) {
    final Intent intent = new Intent("com.pt.FUP.ACTION_DIAG_DUMP_FAILED");
    intent.putExtra("errorCode", code);
    intent.putExtra("errorCause", cause);
    final Context ctx = mTS.mUartService.getApplicationContext();
    LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
  }

}
