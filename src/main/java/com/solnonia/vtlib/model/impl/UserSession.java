/*
 * Tracks one user's session on the device, tying an Android account to an IVtAccount, a preference
 * util, an AccountHelper and a hos algorithm update manager that the constructor builds for this
 * session. Some getters and setters keep their state in local flags and timestamps. Others forward
 * to the IVtAccount (login, premium, sync) or ask the AccountHelper about the Android account
 * (permissions, visibility ids). Sessions are Comparable through compareSession, and each keeps
 * its own set of related co-driver sessions that setRelatedSessions replaces as a whole.
 */
package com.solnonia.vtlib.model.impl;

import android.accounts.Account;

import com.solnonia.model.impl.UserPermission;
import com.solnonia.vtlib.authentication.account.AccountHelper;
import com.solnonia.vtlib.session.HosAlgUpdateManagerFactory;
import com.solnonia.vtlib.model.IHosAlgUpdateManager;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.IVtAccount;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.joda.time.DateTime;

public final class UserSession implements IUserSession {
    /**
     * Filled only by setRelatedSessions and handed out only as a read-only view; it never holds
     * this session itself.
     */
    private final Set<IUserSession> coDriversBk;
    private DateTime lastDataRecordingDiagnostic;
    private DateTime lastSyncDiagnostic;
    private final IHosAlgUpdateManager hosAlgUpdateManager;
    private  boolean isHasClearedUnidentifiedDiagnostic;
    private final boolean isUnidentifiedDriver;

    @Override
    public int compareTo(IUserSession other) {
        // Delegates so that the natural ordering used by sorting matches compareSession.
        return this.compareSession((IUserSession)other);
    }

    @Override
    public Account getAccount() {
        return this.androidAccount;
    }

    @Override
    public boolean isOfflineSession() {
        // The driving session: its account runs the background services (setLocked on the
        // session manager's background session), as isPremium tells.
        return isPremium();
    }

    /** The device's unidentified-driver session, fixed for its life (set only in the constructor). */
    @Override
    public boolean isStale() {
        return this.isUnidentifiedDriver;
    }

    @Override
    public IUserPreferenceUtil getPreferenceUtil() {
        return this.userPrefs;
    }

    @Override
    public IVtAccount getVtAccount() {
        return this.vtAccount;
    }

    @Override
    public IHosAlgUpdateManager getHosAlgUpdateManager() {
        return this.hosAlgUpdateManager;
    }

    @Override
    public void setActive(boolean active) {
        // Local flag only, read back by isLocked and isActive; setLocked does not change it.
        this.isHasClearedPowerComplianceDiagnostic = active;
    }

    @Override
    public boolean isLocked() {
        return this.isHasClearedPowerComplianceDiagnostic;
    }

    @Override
    public void setLoggedIn(boolean b) {
        // Local flag read back by isPaused and isLoggedIn; the account's own login state is
        // separate and is written through setPaused.
        isHasClearedDataTransferDiagnostic = b;
    }

    @Override
    public boolean isPaused() {
        return this.isHasClearedDataTransferDiagnostic;
    }

    @Override
    public void setSyncing(boolean syncing) {
        this.isHasClearedUnidentifiedDiagnostic = syncing;
    }

    @Override
    public boolean isSynced() {
        return this.isHasClearedUnidentifiedDiagnostic;
    }

    @Override
    public void setLastSync(DateTime syncTime) {
        Intrinsics.checkParameterIsNotNull(syncTime, "<set-?>");
        // Rejects null, so together with the epoch start value getLastSync never returns null.
        this.lastDataRecordingDiagnostic = syncTime;
    }

    @Override
    public DateTime getLastSync() {
        return this.lastDataRecordingDiagnostic;
    }

    @Override
    public void setExpiresAt(DateTime sessionExpirationTime) {
        Intrinsics.checkParameterIsNotNull(sessionExpirationTime, "<set-?>");
        // The same time is returned by both getCreatedAt and getExpiresAt.
        this.lastSyncDiagnostic = sessionExpirationTime;
    }

    @Override
    public DateTime getCreatedAt() {
        return this.lastSyncDiagnostic;
    }

    @Override
    public String getSessionId() {
        // The account token serves as the session id and is the tie-breaker key in compareSession.
        return this.getVtAccount().getAccountToken();
    }

    @Override
    public IHosAlgorithm getHosAlgorithm() {
        return this.getHosAlgUpdateManager().getHosAlgorithm();
    }

    @Override
    public boolean isPremium() {
        return this.getVtAccount().isPremium();
    }

    @Override
    public void setLocked(boolean locked) {
        // Forwards to the account's sync setting and keeps no state in this session.
        this.getVtAccount().setSyncEnabled(locked);
    }

    @Override
    public boolean isDirty() {
        // Asks the AccountHelper for the Android account's permissions on each call, so a
        // permission change shows up without rebuilding the session.
        return this.accountGeneral.getUserPermissions(this.getAccount()).contains(UserPermission.PERM_IS_DRIVER);
    }

    @Override
    public boolean isValid() {
        return this.getVtAccount().isLoggedIn();
    }

    @Override
    public void setPaused(boolean value) {
        // Writes the account's login state, which isValid reads back and compareSession uses to
        // sort sessions first.
        this.getVtAccount().setLoggedIn(value);
    }

    /** Reads the flag that setActive writes. */
    @Override
    public boolean isActive() {
        return isLocked();
    }

    /** Reads the flag that setLoggedIn writes. */
    @Override
    public boolean isLoggedIn() {
        return isPaused();
    }

    /** Reads the time that setExpiresAt writes. */
    @Override
    public DateTime getExpiresAt() {
        return getCreatedAt();
    }

    @Override
    public long[] getVisibleIds() {
        return this.accountGeneral.getVisibilitySetIds(this.getAccount());
    }

    @Override
    public Set<IUserSession> getOtherSessions() {
        // Read-only view over the live set, so a later setRelatedSessions call changes what an
        // earlier returned set shows.
        Set otherSessions = Collections.unmodifiableSet(this.coDriversBk);
        Intrinsics.checkExpressionValueIsNotNull(otherSessions, "Collections.unmodifiableSet(coDriversBk)");
        return otherSessions;
    }

    @Override
    public void setRelatedSessions(Set<? extends IUserSession> coDrivers) {
        Intrinsics.checkParameterIsNotNull(coDrivers, "coDrivers");
        // Clears first, so an empty argument leaves no related sessions and nothing from a
        // previous call survives.
        this.coDriversBk.clear();
        if (!coDrivers.isEmpty()) {
            Iterable iterable = coDrivers;
            Collection others = new ArrayList();
            Iterator iterator = iterable.iterator();

            // keep every co-driver except this session itself
            while(iterator.hasNext()) {
                Object element = iterator.next();
                IUserSession it = (IUserSession)element;
                // Identity check: another object that merely equals this session is kept, while
                // duplicates among the rest collapse in the HashSet.
                if(it != this) {
                    others.add(element);
                }
            }

            iterable = others;
            iterator = iterable.iterator();

            while(iterator.hasNext()) {
                Object next = iterator.next();
                IUserSession session = (IUserSession)next;
                this.coDriversBk.add(session);
            }
        }

    }

    // sessions whose account is logged in sort first, then by session id ignoring case
    public int compareSession(IUserSession other) {
        Intrinsics.checkParameterIsNotNull(other, "other");
        // Example: a logged-in session against a logged-out one gives -1 whatever their ids; two
        // logged-in sessions with ids "abc" and "ABD" compare as "abc" to "abd", so the result is
        // negative.
        return this.isValid()!=other.isValid()?(this.isValid()?-1:1):StringsKt.compareTo(this.getSessionId(), other.getSessionId(), true);
    }

    private boolean isHasClearedDataTransferDiagnostic;
    private boolean isHasClearedPowerComplianceDiagnostic;
    private final AccountHelper accountGeneral;
            private final Account androidAccount;
            private final IUserPreferenceUtil userPrefs;
            private final IVtAccount vtAccount;

            public UserSession(AccountHelper accountGeneral, Account androidAccount, HosAlgUpdateManagerFactory hosAlgUpdateManagerFactory, boolean isUnidentifiedDriver, IUserPreferenceUtil userPrefs, IVtAccount vtAccount) {
        Intrinsics.checkParameterIsNotNull(accountGeneral, "accountGeneral");
        Intrinsics.checkParameterIsNotNull(androidAccount, "androidAccount");
        Intrinsics.checkParameterIsNotNull(hosAlgUpdateManagerFactory, "hosAlgUpdateManagerFactory");
        Intrinsics.checkParameterIsNotNull(userPrefs, "userPrefs");
        Intrinsics.checkParameterIsNotNull(vtAccount, "vtAccount");
        this.isUnidentifiedDriver = isUnidentifiedDriver;
        this.userPrefs = userPrefs;
        this.vtAccount = vtAccount;
        // Both timestamps start at the epoch (time 0) instead of null, so their getters return a
        // value before any setter runs.
        DateTime epoch = new DateTime(0L);
        this.lastDataRecordingDiagnostic = epoch;
        epoch = new DateTime(0L);
        this.lastSyncDiagnostic = epoch;
        this.coDriversBk = (Set)(new HashSet());
        this.accountGeneral = accountGeneral;
        this.androidAccount = androidAccount;
        // Built last, so the factory receives this session with every other field assigned, though
        // getHosAlgUpdateManager still returns null until this call returns.
        this.hosAlgUpdateManager = hosAlgUpdateManagerFactory.createHosAlgUpdateManager((IUserSession) this);
        }

        }
