/*
 * Builds an event request whose key-value payload is copied from a caller-supplied map.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

import java.util.Map;

public class DummyEvent extends BaseRequest {

    public DummyEvent(Map<String, String> kv) {
        super(Type.EVENT);
        getKV().putAll(kv);
    }
}
