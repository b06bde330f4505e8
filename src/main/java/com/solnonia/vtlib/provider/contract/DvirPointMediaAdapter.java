package com.solnonia.vtlib.provider.contract;

import android.content.Context;

import com.solnonia.model.impl.RestState;
import com.solnonia.vtlib.provider.VtContract.DvirPointToMedia2;

/**
 * Media attached to DVIR points, stored in the point-to-media table.
 */
public class DvirPointMediaAdapter extends MediaAdapter {
    public DvirPointMediaAdapter(Context ctx) {
        super(ctx, DvirPointToMedia2.CONTENT_URI, DvirPointToMedia2.COLUMNS);
    }

    /**
     * Marks the stored media row with this id DIRTY, so the next sync uploads the photo. An id
     * with no stored row changes nothing.
     */
    public void saveMedia(long mediaId) {
        setRestState(mediaId, RestState.DIRTY);
    }
}
