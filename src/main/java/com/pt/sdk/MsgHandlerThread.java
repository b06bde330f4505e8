/*
 * Serializes control traffic with the tracker on one handler thread. Incoming requests go to the
 * RequestHandler registered for their type. Outgoing requests are wrapped in a ReqTuple with the
 * status type expected in reply and kept in mXmitQueue until that status, a timeout or
 * cancelAllRequests removes them; outgoing statuses are written without waiting for a reply. mBusy
 * marks a write in progress, frames sent meanwhile are parked in mPendingXmitQueue, and one is
 * released after each write or drop. The thread also reads the device information characteristics
 * in turn and then enables notifications.
 */
package com.pt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class MsgHandlerThread extends HandlerThread {


  /**
   * Device information characteristics, read one per MSG_READ_DIS in this list order.
   */
  protected static ArrayList<UUID> sDIS_CHARS = new ArrayList<UUID>() ;
  static {
    sDIS_CHARS.add(Uart.MAUNF_NAME_CHAR_UUID);
    sDIS_CHARS.add(Uart.MODEL_CHAR_UUID);
    sDIS_CHARS.add(Uart.FW_REV_CHAR_UUID);
  }

  public static final int MSG_RX_REQ = 1 ;
  public static final int MSG_RX_STATUS = 2 ;
  public static final int MSG_TX_REQ = 3 ;
  public static final int MSG_TX_STATUS = 4 ;
  public static final int MSG_READ_DIS = 5 ;
  public static final int MSG_RX_DIS = 6 ;
  public static final int MSG_ENABLE_NOTI = 7 ;
  public static final int MSG_DISABLE_NOTI = 8 ;
  public static final int MSG_XMIT_REQ_TIMEOUT = 10 ;
  public static final int MSG_XMIT_STATUS_TIMEOUT = 11 ;
  public static final int MSG_RESET = 12 ;


  /**
   * Passed as the timeout of outgoing statuses, which MSG_TX_STATUS never uses.
   */
  public static final int STATUS_TIME_OUT = 20 ;


  public static final String TAG = "PT" ;
  Handler mHandler = null ;
  AtomicBoolean mBusy = new AtomicBoolean();

  final Context mContext;

  /**
   * The latest inbound request of type EVENT, kept after its handler has run.
   */
  protected BaseRequest mLastEvent = null;
  /**
   * Maps an inbound request type to its handler. A type mapped to null looks up as null, so its
   * requests reach no handler.
   */
  protected HashMap<String, RequestHandler> mInboundRequests
      = new HashMap<String, RequestHandler>();

  protected HashMap<String, StatusHandler> mPendingOutboundRequests
      = new HashMap<String, StatusHandler>();
  TrackerService mTS;

  /**
   * Index into sDIS_CHARS of the characteristic being read; it is reset to 0 once all have been
   * read.
   */
  int dis_pos = 0;

  /**
   * Handle counter shared by all tuples; each constructor restarts it at 0.
   */
  static int sHANDLES = 0 ;
  /**
   * One outgoing frame together with the status type that completes it, its reply handler, its
   * timeout in ms and its transmit time. Equality is by handle, which mXmitQueue.remove relies on,
   * while Handler.removeMessages matches the tuple object itself.
   */
  class ReqTuple {
    public final ControlFrame mFrame ;
    public final String mStatus ;
    public final StatusHandler mStatusHandler ;
    public final int mTimeout ;
    public final Integer handle ;
    public long mTxTS ;

    ReqTuple( ControlFrame f, String s, StatusHandler h, int t) {
      mStatus = s ;
      mFrame = f ;
      mStatusHandler = h ;
      mTimeout = t ;
      handle = sHANDLES++ ;
    }

    @Override
    public boolean equals( Object o) {
      ReqTuple rt = (ReqTuple)o ;
      return handle == rt.handle ;
    }
  }
  /**
   * mXmitQueue holds requests posted for sending and awaiting their status; mPendingXmitQueue
   * holds frames deferred because a write was in progress.
   */
  ArrayList<ReqTuple> mXmitQueue = new ArrayList<ReqTuple>() ;
  ArrayList<ReqTuple> mPendingXmitQueue = new ArrayList<ReqTuple>() ;


  public MsgHandlerThread(Context ctx, TrackerService ts) {
    super("MsgHandlerThread");
    sHANDLES = 0 ;
    mTS = ts ;
    mContext = ctx ;

    mBusy.set(false);

    start();
    mHandler = new Handler(getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        Log.d(TAG, "MH: Msg:"+msg.what+ (mBusy.get()?", BUSY":", IDLE"));
        // While disconnected every message except timeouts and resets is discarded. Requests
        // already in mXmitQueue stay there until their timeouts fire.
        if ( !mTS.isConnected() && msg.what != MSG_XMIT_REQ_TIMEOUT && msg.what != MSG_RESET ) {
          Log.d(TAG, "MH: Ignore msg, Gatt disconnected");
          return ;
        }
        switch(msg.what) {
          case MSG_RX_REQ: {
            final BaseRequest r = (BaseRequest)msg.obj ;
            // Dispatch runs on this thread, so a slow handler holds up all other traffic until it
            // returns.
            final RequestHandler h = mInboundRequests.get(r.mType);
            if (h != null) {
              h.onRecv(mContext, r);
            }
            final String rtype = r.mType ;
            if ( rtype.equals(BaseRequest.Type.EVENT.value()) ) {
              mLastEvent = r ;
            }
            break ;
          }

          case MSG_RX_STATUS: {
            final BaseStatus s = (BaseStatus)msg.obj ;
            ReqTuple rt = null ;
            synchronized (MsgHandlerThread.this) {
              // Matches the oldest outstanding request that expects this status type. With two
              // identical requests in flight, the first status answers the first one sent.
              for (ReqTuple i : mXmitQueue) {
                if ( i.mStatus.equals(s.mType) ) {
                  rt = i ;
                  break ;
                }
              }
            }
            if (rt == null) {
              Log.w(TAG, "MH: -?- Rx stale status:" + s.mType);
            }
            else {
              Log.v(TAG, "MH: --- Rx status:" + s.mType +", "+ (System.currentTimeMillis()-rt.mTxTS)+"ms");
              synchronized (MsgHandlerThread.this) {
                mXmitQueue.remove(rt) ;
              }
              Log.d(TAG, "MH: Remove RT w/handle "+rt.handle );

              // Cancels this request's timeout so that onError does not follow onRecv.
              mHandler.removeMessages(MSG_XMIT_REQ_TIMEOUT, rt);
              if (rt.mStatusHandler != null) {
                rt.mStatusHandler.onRecv(mContext, s);
              }
            }
            break ;
          }

          case MSG_TX_REQ: {
            final ReqTuple rt = (ReqTuple)msg.obj;
            final String stype = rt.mFrame.mType  ;
            // With the UART link down, the request is not written. The next parked frame is
            // released, and a timeout is posted at once so the caller's onError runs without
            // waiting.
            if ( !mTS.mUart.isConnected() ){
              Log.d(TAG, "MH: *** "+ stype + " dropped!.");
              synchronized (MsgHandlerThread.this) {
                Log.d(TAG, "MH: after sending"+stype+", TX Q ="+mPendingXmitQueue.size());
                if (mPendingXmitQueue.size() > 0) {
                  _sendNext(mPendingXmitQueue.remove(0));
                }
              }
              final Message m = mHandler.obtainMessage(MSG_XMIT_REQ_TIMEOUT, rt);
              mHandler.sendMessage(m) ;
              break ;
            }
            // mBusy is raised only around the write itself, so _sendRequest and _sendStatus calls
            // from other threads during it park their frames instead of posting them.
            mBusy.set(true);
            boolean r = mTS.writeControlData( rt.mFrame.toBytes() ) ;
            mBusy.set(false);
            if (r) {
              Log.d(TAG, "MH: +++ "+ stype + " xmitted.");
              rt.mTxTS = System.currentTimeMillis() ;
              // A timeout of zero or less schedules no timer, so such a request stays in
              // mXmitQueue until its status arrives or cancelAllRequests runs.
              if (rt.mTimeout > 0) {
                final Message m = mHandler.obtainMessage(MSG_XMIT_REQ_TIMEOUT, rt);
                mHandler.sendMessageDelayed(m, rt.mTimeout);
              }
              synchronized (MsgHandlerThread.this) {
                Log.d(TAG, "MH: after sending "+stype+", Q ="+mPendingXmitQueue.size());
                if (mPendingXmitQueue.size() > 0) {
                  _sendNext(mPendingXmitQueue.remove(0));
                }
              }
            }
            else {
              // A failed write is posted again after 40 ms, and this repeats until a write
              // succeeds or the link is found down.
              Log.d(TAG, "MH: *** retry "+stype);
              final Message m = mHandler.obtainMessage(MSG_TX_REQ, rt);
              mHandler.sendMessageDelayed(m, 40);
            }
            break ;
          }

          // Fires after mTimeout, or at once for a dropped request. Removing the tuple means a
          // status that arrives later is logged as stale.
          case MSG_XMIT_REQ_TIMEOUT: {
            final ReqTuple rt = (ReqTuple)msg.obj ;
            Log.w(TAG, "MH: ??? Timeout for :"+ rt.handle +"," +rt.mFrame.mType + ", "+ (System.currentTimeMillis()-rt.mTxTS)+"ms");
            synchronized (MsgHandlerThread.this) {
              mXmitQueue.remove(rt);
            }
            if (rt.mStatusHandler != null){
              rt.mStatusHandler.onError(mContext);
            }
            break ;
          }


          // Statuses are not tracked. Once written, or dropped while the link is down, they are
          // forgotten, and no timer is set for them.
          case MSG_TX_STATUS: {
            final ReqTuple rt = (ReqTuple)msg.obj;
            final String stype = rt.mFrame.mType  ;
            if ( !mTS.mUart.isConnected() ) {
              Log.d(TAG, "MH: *** "+stype+" dropped!.");
              synchronized (MsgHandlerThread.this) {
                Log.d(TAG, "MH: after sending"+stype+", TX Q ="+mPendingXmitQueue.size());
                if (mPendingXmitQueue.size() > 0) {
                  _sendNext(mPendingXmitQueue.remove(0));
                }
              }
              break ;
            }
            mBusy.set(true);
            boolean r = mTS.writeControlData( rt.mFrame.toBytes() ) ;
            mBusy.set(false);
            if (r) {
              Log.d(TAG, "MH: +++ "+ stype + " xmitted.");
              synchronized (MsgHandlerThread.this) {
                Log.d(TAG, "MH: after sending"+stype+", TX Q ="+mPendingXmitQueue.size());
                if (mPendingXmitQueue.size() > 0) {
                  _sendNext(mPendingXmitQueue.remove(0));
                }
              }
            }
            else {
              Log.d(TAG, "MH: *** retry "+stype);
              final Message m = mHandler.obtainMessage(MSG_TX_STATUS, rt);
              mHandler.sendMessageDelayed(m, 40);
            }
            break ;
          }

          case MSG_READ_DIS:
          {
            // Each read result comes back through onRxChar, which posts MSG_RX_DIS to advance
            // dis_pos and request the next read. After the last entry, the index resets and
            // notifications are enabled.
            if( dis_pos < sDIS_CHARS.size() ) {
              mTS.readCharacteristics(Uart.DIS_UUID, sDIS_CHARS.get(dis_pos));
            }
            else {
              dis_pos = 0 ;
              sendEmptyMessage(MSG_ENABLE_NOTI);
            }
            break ;
          }

          case MSG_RX_DIS:
            dis_pos++ ;
            sendEmptyMessage(MSG_READ_DIS);
            break;

          case MSG_ENABLE_NOTI:{
            mTS.setTXNotification(true);
            break;
          }

          case MSG_DISABLE_NOTI:{
            mTS.setTXNotification(false);
            break;
          }
          case MSG_RESET: {
            mPendingOutboundRequests.clear();
            mInboundRequests.clear();
            break ;
          }
          default:
            break ;
        }

      }
    };
  }


  // MSG_RESET clears the registered request and status handlers
  void reset() {
    mHandler.sendEmptyMessage(MSG_RESET) ;
  }


  /* Request handling */

  protected void onRxRequest(BaseRequest r){
    Log.d(TAG,"MHT: Rx Request: "+ r.mType);
    final Message m = mHandler.obtainMessage(MSG_RX_REQ, r);
    mHandler.sendMessage(m);
  }
  /**
   * Chooses the path by the first letter of the frame type. "R" frames go through _sendRequest so
   * that they are tracked for a status, "S" frames go through _sendStatus, and any others are
   * logged and dropped.
   */
  private void _sendNext( ReqTuple rt ) {
    final String stype = rt.mFrame.mType;
    if ( stype.startsWith("R")) {
      _sendRequest(rt);
    }
    else if ( stype.startsWith("S")){
      _sendStatus(rt);
    }
    else {
      Log.w(TAG, "MH: Unexpected control frame: "+stype);
    }

  }

  /**
   * Synchronized on this object, like the queue scans in the handler. When no write is in
   * progress, the tuple is added to mXmitQueue before MSG_TX_REQ is posted, so its status can
   * match even if it arrives right after the write.
   */
  private synchronized void _sendRequest(ReqTuple rt) {
    if (mBusy.get()) {
      Log.e(TAG, "MH: Busy "+rt.mFrame.mType);
      mPendingXmitQueue.add(rt) ;
    }
    else {
      mXmitQueue.add(rt);
      Log.d(TAG,"MH: sendRequest:RT w/handle "+rt.handle +",from:"+Thread.currentThread().getName());
      final Message m = mHandler.obtainMessage(MSG_TX_REQ, rt);
      mHandler.sendMessage(m);
    }

  }

  /**
   * The reply status type comes from RequestStatusMap. A request type without an entry throws
   * IllegalArgumentException before anything is queued. The timeout is in milliseconds.
   */
  protected void sendRequest(BaseRequest r,
                             StatusHandler h, int timeout){
    Log.d(TAG,"MH: Tx Request: "+ r.mType);
    final String statusType = RequestStatusMap.REQ_STATUS_MAP.get(r.mType);
    if ( TextUtils.isEmpty(statusType) ) {
      throw new IllegalArgumentException("Request has no matching status defined!");
    }
    _sendRequest(new ReqTuple(r, statusType, h, timeout));
  }

  /**
   * Handlers of the cleared requests receive neither onRecv nor onError. Frames parked in
   * mPendingXmitQueue are not touched.
   */
  protected synchronized void cancelAllRequests() {
    mXmitQueue.clear() ;
    mHandler.removeMessages(MSG_XMIT_REQ_TIMEOUT) ;
  }


  protected void onRxStatus(BaseStatus r) {
    Log.d(TAG,"MH: Rx Status:  "+ r.mType +",S="+r.getValue(BaseStatus.Key.STATUS)+","+r.getKV().size());
    final Message m = mHandler.obtainMessage(MSG_RX_STATUS, r);
    mHandler.sendMessage(m);
  }

  private synchronized void _sendStatus( ReqTuple rt ) {
    if (mBusy.get()) {
      Log.w(TAG, "MH: Busy "+rt.mFrame.mType);
      mPendingXmitQueue.add(rt);
    }
    else {
      final Message m = mHandler.obtainMessage(MSG_TX_STATUS, rt);
      mHandler.sendMessage(m);
    }
  }

  /**
   * Statuses carry no reply handler, so nothing is notified on delivery or drop.
   */
  protected void sendStatus( BaseStatus s ){
    Log.d(TAG,"MH: Tx Status: "+ s.mType);
    _sendStatus( new ReqTuple(s, s.mType, null, STATUS_TIME_OUT) ) ;
  }

  /**
   * A later call for the same type replaces the earlier handler, and passing null unregisters it.
   */
  protected void setReqHandler( final String type, final RequestHandler handler){
    mInboundRequests.put(type, handler);
  }


  // Hook for device specific initialization
  protected  void initDeviceModel(){}


  protected void setNotification(boolean enable) {
    mHandler.sendEmptyMessage(enable?MSG_ENABLE_NOTI:MSG_DISABLE_NOTI) ;
  }

  /**
   * Called for each characteristic read result to advance the device information sequence.
   */
  protected void onRxChar(){
    mHandler.sendEmptyMessage(MSG_RX_DIS);
  }


}
