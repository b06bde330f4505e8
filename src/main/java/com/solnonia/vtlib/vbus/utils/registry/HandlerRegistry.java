/*
 * Keeps Android Handler objects in a two-level map, keyed first by a user UUID and then by a
 * request UUID, so that a handler stored with register can later be looked up or dropped with the
 * same pair of ids.
 */
package com.solnonia.vtlib.vbus.utils.registry;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class HandlerRegistry {

    /**
     * The inner map for a user is created on first register; unregister empties it but never
     * removes it.
     */
    private HashMap<UUID, HashMap<UUID, Handler>> handlers = new HashMap<>();

    public void register(UUID userId, UUID requestId, Handler h) {
        HashMap<UUID, Handler> cur = handlers.get(userId);

        if (cur == null) {
            cur = new HashMap<>();
            handlers.put(userId, cur);
        }

        // Registering the same pair again replaces the earlier handler.
        cur.put(requestId, h);
    }

    public void unregister(UUID userId, UUID responseId) {
        HashMap<UUID, Handler> cur = handlers.get(userId);
        if (cur != null) {
            cur.remove(responseId);
        }
    }

    public Handler getHandler(UUID userId, UUID responseId) {
        HashMap<UUID, Handler> cur = handlers.get(userId);
        // Returns null when either the user id or the request id is unknown.
        return cur == null ? null : cur.get(responseId);
    }

}
