/*
 * Describes one requested sync, built through the nested SyncRequestBuilder, which supplies
 * defaults (incremental mode, all object types, normal priority, no cancel-on-error) and rejects a
 * missing account or object type in build(). Equality and hashing use only the account and the
 * server object type. Two requests that differ in mode, priority, count type or cancel flag
 * therefore count as the same request, which is how SyncRequestManager collapses duplicates. The
 * started flag and start time are the only fields that can change after construction, and they do
 * not affect equality.
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;

import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync2.SyncObjectType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager.SyncPriority;

import org.joda.time.DateTime;

/**
 * Representation of a requested sync.
 */
public class SyncRequest {
    /**
     * The configuration fields are copied once from the builder and never change; later builder
     * changes do not reach an already built request.
     */
    private final RequestType syncMode;
    private final Account account;
    private final SyncObjectType serverObjectType;
    private final SyncObjectType countObjectType;
    private final SyncPriority priority;
    private final boolean cancelOnError;
    /**
     * started stays false and startTime stays null until a setter is called; SyncRequestManager
     * fills them in as it tracks the request.
     */
    private boolean started;
    private DateTime startTime;

    private SyncRequest(SyncRequestBuilder builder) {
        syncMode = builder.syncMode;
        account = builder.account;
        serverObjectType = builder.serverObjectType;
        countObjectType = builder.countObjectType;
        priority = builder.priority;
        cancelOnError = builder.cancelOnError;
    }

    public RequestType getSyncMode() {
        return syncMode;
    }

    public Account getAccount() {
        return account;
    }

    public SyncObjectType getServerObjectType() {
        return serverObjectType;
    }

    public SyncObjectType getCountObjectType() {
        return countObjectType;
    }

    public SyncPriority getPriority() {
        return priority;
    }

    public boolean isCancelOnError() {
        return cancelOnError;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    /**
     * The instanceof test also rejects null. account.equals cannot throw here for built instances,
     * because build() refuses a null account.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SyncRequest)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        SyncRequest rhs = (SyncRequest) o;
        // Enum constants are singletons, so == is a complete comparison for the object type.
        return account.equals(rhs.account) && serverObjectType == rhs.serverObjectType;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal requests hash alike: with
        // account hash a and type hash s the result is (17*31 + a)*31 + s = 16337 + 31a + s, with
        // int overflow wrapping silently.
        int hash = 17;
        hash = 31 * hash + account.hashCode();
        hash = 31 * hash + serverObjectType.hashCode();
        return hash;
    }

    public static class SyncRequestBuilder {
        /**
         * Defaults apply unless a setter overrides them; countObjectType stays null unless set,
         * and cancelOnError stays false.
         */
        private RequestType syncMode = RequestType.INCREMENTAL_SYNC;
        private Account account;
        private SyncObjectType serverObjectType = SyncObjectType.ALL;
        private SyncObjectType countObjectType;
        private SyncPriority priority = SyncPriority.SYNC_NORMAL;
        private boolean cancelOnError;

        public SyncRequestBuilder() {
        }

        /**
         * Lets a caller preset only the two identity fields, which is enough to build a probe
         * request that equals any pending request with the same account and type.
         */
        public SyncRequestBuilder(Account account, SyncObjectType serverObjectType) {
            this.account = account;
            this.serverObjectType = serverObjectType;
        }

        public SyncRequestBuilder setSyncMode(RequestType syncMode) {
            this.syncMode = syncMode;
            return this;
        }

        public SyncRequestBuilder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public SyncRequestBuilder setServerObjectType(SyncObjectType serverObjectType) {
            this.serverObjectType = serverObjectType;
            return this;
        }

        public SyncRequestBuilder setPriority(SyncPriority priority) {
            this.priority = priority;
            return this;
        }

        public SyncRequestBuilder setCountObjectType(SyncObjectType countObjectType) {
            this.countObjectType = countObjectType;
            return this;
        }

        public SyncRequestBuilder setCancelOnError(boolean cancelOnError) {
            this.cancelOnError = cancelOnError;
            return this;
        }

        /**
         * Setters accept null freely, so a missing account or type is only reported here, as
         * IllegalArgumentException. A null mode or priority passes unchecked.
         */
        public SyncRequest build() {
            if (account == null) {
                throw new IllegalArgumentException("An account is required.");
            }

            if (serverObjectType == null) {
                throw new IllegalArgumentException("severObjectType is required.");
            }

            return new SyncRequest(this);
        }
    }
}
