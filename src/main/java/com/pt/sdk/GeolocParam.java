/*
 * Holds one position fix parsed from a comma-separated GEOLOC value of a request or status. The
 * fields are the lock flag, satellite count, latitude, longitude, speed and heading, in that
 * order. A missing or short value gives an unlocked all-zero fix.
 */
package com.pt.sdk;

import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;

public class GeolocParam {
  public final boolean isLocked ;
  public final Integer satCount ;
  public final BigDecimal latitude ;
  public final BigDecimal longitude ;
  public final Integer speed ;
  public final Integer heading ;



  public GeolocParam() {
    isLocked = false ;
    satCount =  0;
    latitude =  new BigDecimal("0.0") ;
    longitude = new BigDecimal("0.0") ;
    speed =  0;
    heading =  0;
  }

  public GeolocParam( BaseRequest request ) {
    final String s = request.getValue(BaseRequest.Key.GEOLOC);
    if (TextUtils.isEmpty(s)) {
      isLocked = false ;
      satCount =  0 ;
      latitude =  new BigDecimal( 0 ) ;
      longitude = new BigDecimal( 0 ) ;
      speed =  0 ;
      heading =  0 ;
    }
    else {
      // For example, "1,7,12.5,-3.25,40,90" gives a locked fix with 7 satellites, latitude 12.5,
      // longitude -3.25, speed 40 and heading 90. Fields past the sixth are ignored, and a
      // non-numeric field throws NumberFormatException from parseInt or BigDecimal.
      final String[] f = s.split(",");
      if (f.length < 6) {
        satCount =  0 ;
        isLocked = false ;
        latitude =  new BigDecimal( 0 ) ;
        longitude = new BigDecimal( 0 ) ;
        speed =  0 ;
        heading =  0 ;
        Log.e("PT", "Invalid geoloc param:"+s);
      }
      else {
        // Only the exact text "1" counts as locked; "0", "true" or " 1" do not.
        isLocked = f[0].equals("1");
        satCount =  Integer.parseInt(f[1])  ;
        latitude = new BigDecimal( f[2] ) ;
        longitude = new BigDecimal( f[3] ) ;
        speed =  Integer.parseInt(f[4]) ;
        heading =  Integer.parseInt(f[5]) ;
      }
    }
  }

  public GeolocParam( BaseStatus status ) {
    final String s = status.getValue( BaseStatus.Key.GEOLOC );
    // Unlike the request constructor, there is no empty check here. An empty value splits into one
    // field and so yields the zero fix.
    String []f = s.split(",") ;
    if ( f.length < 6 ) {
      isLocked = false ;
      satCount =  0 ;
      latitude =  new BigDecimal( 0 );
      longitude = new BigDecimal( 0 ) ;
      speed =  0 ;
      heading =  0 ;
    }
    else {
      isLocked =  f[0].equals("1");
      satCount = Integer.parseInt(f[1]) ;
      latitude = new BigDecimal( f[2] ) ;
      longitude = new BigDecimal( f[3] ) ;
      speed = Integer.parseInt(f[4]) ;
      heading = Integer.parseInt(f[5]) ;
    }
  }
}
