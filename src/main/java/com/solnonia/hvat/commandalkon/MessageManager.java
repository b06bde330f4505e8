package com.solnonia.hvat.commandalkon;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.network.OkHttpHelper;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.RequestBody;

/**
 * Sends a driver's message (free text, water added, left-over concrete, acknowledgment of a pushed
 * message) with its fields to the server's message resource, as the session's account, off the
 * main thread. A failed send is logged.
 */
public class MessageManager {

    private static final String TAG = MessageManager.class.getSimpleName();

    private final Context appContext;
    private final OkHttpHelper okHttpHelper;

    public MessageManager(Context context, OkHttpHelper okHttpHelper) {
        this.appContext = context.getApplicationContext();
        this.okHttpHelper = okHttpHelper;
    }

    public void sendMessage(IUserSession session, Map<String, String> data) {
        final String body = new Gson().toJson(new HashMap<>(data));
        Completable.fromAction(() -> okHttpHelper.executeAndCheck(okHttpHelper.newPostCall(session.getAccount(),
                        appContext.getString(R.string.api_messages),
                        RequestBody.create(OkHttpHelper.Companion.getJsonMediaType(), body), null)).close())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, t -> Log.e(TAG, "Message not sent", t));
    }

    /** The name the Command Alkon screen uses for the same send. */
    public void send(IUserSession session, Map<String, String> data) {
        sendMessage(session, data);
    }
}
