/*
 * A process-wide singleton, created eagerly, that records whether initialize has run and stores
 * the API key. initialize only sets the flag and logs the version, and it always returns 0.
 */
package com.pt.sdk;

import android.content.Context;
import android.util.Log;

public class Sdk {

  public static final int API_LEVEL = 5 ;
  public static final String API_VERSION_LABEL = "5.0.0" ;

  private static Sdk ourInstance = new Sdk();

  protected String mApiKey ;
  protected boolean mIsInitialized = false ;

  private Sdk() {

  }

  public int initialize( Context ctx ){
    mIsInitialized = true ;
    Log.i("PT", "PT sdk:"+ API_VERSION_LABEL);
    return 0 ;
  }

  public static Sdk getInstance() {
    return ourInstance;
  }

  protected boolean isInitialized() {
    return mIsInitialized ;
  }


  /**
   * Returns this so that calls can be chained, as in getInstance().setApiKey(key).
   */
  public Sdk setApiKey( String key ) {
    mApiKey = key ;
    return  this ;
  }

  public String getApiKey() {
    return mApiKey ;
  }

}
