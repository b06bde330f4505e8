package com.solnonia.vtlib.model;

import android.accounts.Account;

import com.solnonia.model.impl.EventType;

import java.util.Set;

import org.joda.time.DateTime;

/**
 * A user's session tied to an Android Account. It is Comparable, so sessions can be ordered and
 * kept in sorted sets.
 */
public interface IUserSession extends Comparable<IUserSession> {
    boolean isActive();

    Account getAccount();

    DateTime getExpiresAt();

    boolean isLoggedIn();

    void setLoggedIn(boolean z);

    /**
     * Other sessions come back as a Set. setRelatedSessions accepts a set of any IUserSession
     * subtype.
     */
    Set<IUserSession> getOtherSessions();

    /** Whether this is the driving (primary driver's) session, the one running the background services. */
    boolean isOfflineSession();

    /**
     * The name the session manager and helpers use for a session that is not a real driver's (an
     * unidentified-driver session): it has no preferences, certificates or equipment of its own.
     */
    boolean isStale();

    /** The unidentified-driver session under the name the HOS algorithm provider uses. */
    default boolean isVehicleSession() {
        return isStale();
    }

    DateTime getLastSync();

    void setSyncing(boolean z);

    boolean isPaused();

    void setPaused(boolean z);

    boolean isSynced();

    IUserPreferenceUtil getPreferenceUtil();

    /** The same preferences under the name most callers use. */
    default IUserPreferenceUtil getUserPrefs() {
        return getPreferenceUtil();
    }

    /** Whether this session is the team's driver: its account runs the background services (isPremium). */
    default boolean isDriver() {
        return isPremium();
    }

    /** Whether the driver's duty status in force is Driving (as the session manager tells it). */
    default boolean isDriving() {
        return getHosAlgorithm().getLastHos().getEventType() == EventType.Driving;
    }

    /**
     * A session whose account is not signed in (not valid) can be looked at but not changed: no
     * edit requests or certification prompts are shown for it.
     */
    default boolean isReadOnly() {
        return !isValid();
    }

    /** The signed-in user's name, as the session's preferences hold it. */
    default String getUserName() {
        return getPreferenceUtil().getUsername();
    }

    boolean isLocked();

    void setLocked(boolean z);

    String getSessionId();

    /**
     * Each session exposes its own HOS algorithm, update manager and preference util.
     */
    IHosAlgorithm getHosAlgorithm();

    boolean isValid();

    IHosAlgUpdateManager getHosAlgUpdateManager();

    /**
     * Visible ids are returned as a primitive long array.
     */
    long[] getVisibleIds();

    void setLastSync(DateTime dateTime);

    IVtAccount getVtAccount();

    void setActive(boolean z);

    void setExpiresAt(DateTime dateTime);

    void setRelatedSessions(Set<? extends IUserSession> set);

    boolean isPremium();

    boolean isDirty();

    DateTime getCreatedAt();

    /** The signed-in user's settings and ids (getPreferenceUtil), under the name callers use. */
    default IUserPreferenceUtil getUser() {
        return getPreferenceUtil();
    }

    /** The driver's HOS state (getHosAlgorithm). */
    default IHosAlgorithm getDriverState() {
        return getHosAlgorithm();
    }
}
