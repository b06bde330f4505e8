package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * RDS: starts a diagnostics dump (answered by SDS, then RDD chunks)
 */
public class StartDiags extends BaseRequest {

    public StartDiags() {
        super(Type.DIAGS_START);
    }
}
