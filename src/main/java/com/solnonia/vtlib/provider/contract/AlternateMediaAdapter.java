/*
 * A media adapter bound to the DvirSignature2 table and columns, with all its behavior coming from
 * MediaAdapter.
 */
package com.solnonia.vtlib.provider.contract;

import android.content.Context;

import com.solnonia.vtlib.provider.VtContract.DvirSignature2;

public class AlternateMediaAdapter extends MediaAdapter {

    public AlternateMediaAdapter(Context context) {
        super(context, DvirSignature2.CONTENT_URI, DvirSignature2.COLUMNS);
    }

}
