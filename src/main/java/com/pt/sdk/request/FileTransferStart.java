package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * RFS: announces a file push (file type id I, file name F, size Z in bytes); the tracker answers
 * SFS with S=0 when ready for the binary frames.
 */
public class FileTransferStart extends BaseRequest {

    public FileTransferStart(String type, String name, int size) {
        super(Type.FT_START);
        getKV().put(Key.FID.value(), type);
        getKV().put(Key.FN.value(), name);
        getKV().put(Key.SIZE.value(), Integer.toString(size));
    }
}
