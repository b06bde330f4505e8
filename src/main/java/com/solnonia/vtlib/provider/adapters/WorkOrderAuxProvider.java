/*
 * Plugs the work-order aux content URI and its column set into the MediaAdapter base. All query
 * and sync behaviour is inherited, since this class adds nothing.
 */
package com.solnonia.vtlib.provider.adapters;

import android.content.Context;

import com.solnonia.vtlib.provider.VtContract;
import com.solnonia.vtlib.provider.contract.MediaAdapter;

public class WorkOrderAuxProvider extends MediaAdapter {

    public WorkOrderAuxProvider(Context context) {
        super(context, VtContract.WorkOrderAux.CONTENT_URI, VtContract.WorkOrderAux.COLUMNS);
    }
}
