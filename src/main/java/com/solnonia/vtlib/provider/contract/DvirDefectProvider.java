/*
 * Media adapter over the form-media map URI, used by the form provider for template media.
 */
package com.solnonia.vtlib.provider.contract;

import android.content.Context;

import com.solnonia.vtlib.provider.VtContract;

public class DvirDefectProvider extends MediaAdapter {

  public DvirDefectProvider(Context context) {
    super(context, VtContract.DvirFormMediaMap.CONTENT_URI, VtContract.DvirFormMediaMap.COLUMNS);
  }
}
