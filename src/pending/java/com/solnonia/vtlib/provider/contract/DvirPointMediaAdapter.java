package com.solnonia.vtlib.provider.contract;

import android.content.Context;

import com.solnonia.vtlib.provider.VtContract.DvirPointToMedia2;

/**
 * Media attached to DVIR points, stored in the point-to-media table.
 */
public class DvirPointMediaAdapter extends MediaAdapter {
    public DvirPointMediaAdapter(Context ctx) {
        super(ctx, DvirPointToMedia2.CONTENT_URI, DvirPointToMedia2.COLUMNS);
    }
}
