package com.solnonia.vtlib.provider.contract;

import android.content.Context;

import com.solnonia.vtlib.provider.VtContract;

/**
 * Point rows are read and written through the MediaAdapter base, bound to this contract URI.
 */
public class DvirPointProvider extends MediaAdapter {
  public DvirPointProvider(Context context) {
    super(context, VtContract.MediaDriverDailyDocument.CONTENT_URI, VtContract.MediaDriverDailyDocument.COLUMNS);
  }
}
