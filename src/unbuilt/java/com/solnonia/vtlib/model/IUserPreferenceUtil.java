/*
 * Declares the read and write surface for one user's settings: HOS cycles and exceptions, cargo,
 * language and time zone, display, lock and sync options, ELD and offline flags, and company and
 * driver details. It also registers OnUserPreferenceChangeListener callbacks. Several settings
 * have only a getter or only a setter here, and some are offered in two types.
 */
package com.solnonia.vtlib.model;

import com.solnonia.model.impl.Cargo;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.HosException;
import com.solnonia.model.impl.LockScreenStyle;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.model.impl.EmailSender;

import java.util.EnumSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

public interface IUserPreferenceUtil {

    /**
     * The listener's single method takes a String; removeChangeListener takes the same listener
     * type.
     */
    void addChangeListener(OnUserPreferenceChangeListener onUserPreferenceChangeListener);

    void removeChangeListener(OnUserPreferenceChangeListener onUserPreferenceChangeListener);

    Cargo getCargo();

    boolean getDefaultLog();

    boolean getExemptLog();

    boolean getLogUncaughtExceptions();

    /**
     * setCycle and setCycleType both take a Cycle; getPrimaryCycle, getSecondaryCycle and
     * getCurrentCycle are the getters returning one, and only the secondary one has a setter named
     * for it.
     */
    void setCycle(Cycle cycle);

    /**
     * Takes an EnumSet of HosException, the same type that getHosExceptions returns.
     */
    void setHosExceptions(EnumSet<HosException> enumSet);

    int getSessionTimeout();

    boolean getBackupEnabled();

    /**
     * The last update is a Joda DateTime, while last sync and last login are read as long
     * millisecond counts.
     */
    DateTime getLastUpdate();

    boolean getVerbose();

    void setCargo(Cargo cargo);

    void setLockTimeout(int i);

    /**
     * No getter named getSignature is declared here.
     */
    void setSignature(String str);

    boolean getIsFirstRun();

    /**
     * Pairs with getLastSyncMillis; last login has only a getter here.
     */
    void setLastSyncMillis(long j);

    long getLastSyncMillis();

    boolean getPersonalUse();

    String getTimeFormat();

    String getHomeTerminal();

    int getCycleLength();

    void setSplitSleeper(boolean z);

    /**
     * Favorite ids travel as a List<Long> in both directions.
     */
    List<Long> getFavoriteIds();

    String getLanguage();

    EnumSet<HosException> getHosExceptions();

    /**
     * The time zone comes in two forms: getTimezone and setTimezone use a String, and
     * getHomeTerminalTimeZone and setHomeTerminalTimeZone use a Joda DateTimeZone.
     */
    String getTimezone();

    boolean getDisplayDistance();

    void setDefaultLog(boolean z);

    void clearCache();

    void setDriverLicense(String str);

    boolean getEldEnabled();

    boolean getTeamDriver();

    void setShowFuel(boolean z);

    void setEmailSender(EmailSender emailSender);

    EmailSender getEmailSender();

    void setFavoriteIds(List<Long> list);

    void setVerbose(boolean z);

    boolean getRoundTrip();

    Cycle getPrimaryCycle();

    void setPersonalUse(boolean z);

    void setReminders(boolean z);

    boolean getSplitSleeper();

    boolean getAutoLogin();

    boolean getAutoSwitch();

    boolean getShowCycle();

    void setHomeAddress(String str);

    /**
     * Three offline members exist: getOffline and isOffline, with no setter here, and
     * getOfflineEnabled, paired with setOfflineEnabled.
     */
    boolean getOffline();

    boolean getShowFuel();

    boolean getPassengerMode();

    boolean getEldMode();

    LockScreenStyle getLockScreenStyle();

    /**
     * Rest-break interval and rest-break minutes are separate int settings, each with its own
     * getter and setter.
     */
    int getRestBreakInterval();

    void setRestBreakInterval(int i);

    String getCompanyAddress();

    String getCompanyName();

    void setGpsEnabled(boolean z);

    /**
     * getIsTripRecording and getTripRecording are two separate methods, and neither has a setter
     * here.
     */
    boolean getIsTripRecording();

    /**
     * The start time is read as a Joda LocalTime here, while getDayStartHour and setDayStartHour
     * use an int.
     */
    LocalTime getStartTime();

    Country getCountry();

    DateTimeZone getHomeTerminalTimeZone();

    void setHomeTerminalTimeZone(DateTimeZone dateTimeZone);

    void setAutoSwitch(boolean z);

    void setRefreshInterval(int i);

    boolean getDarkMode();

    String getServerUrl();

    boolean getWaitForGps();

    boolean getReminders();

    void setPhoneExtension(String str);

    void setEmailAddress(String str);

    void setCountry(Country country);

    void setCanadaRule(boolean z);

    int getRestBreakMinutes();

    void setRestBreakMinutes(int i);

    String getDefaultLanguage();

    String getTheme();

    void setStartTime(LocalTime localTime);

    String getDriverLicense();

    boolean getShowMap();

    boolean getHosExempt();

    boolean getDefaultDutyOff();

    void setMaxDriveMinutes(int i);

    void setOfflineEnabled(boolean z);

    void setTimezone(String str);

    void setTrackLocation(boolean z);

    void setSessionTimeout(int i);

    String getAppVersion();

    String getEmailAddress();

    boolean getPaperLog();

    Cycle getSecondaryCycle();

    void setSecondaryCycle(Cycle cycle);

    boolean isOffline();

    void setLockScreenStyle(LockScreenStyle lockScreenStyle);

    /**
     * An int paired with setLockTimeout; the session timeout is a separate int pair.
     */
    int getLockTimeout();

    String getHomeAddress();

    boolean getAutoDrive();

    void setLanguage(String str);

    void setUserId(long j);

    long getUserId();

    long getLastLoginMillis();

    /**
     * The copilot driver id is a String, unlike the long user id.
     */
    void setCopilotDriverId(String str);

    Cycle getCurrentCycle();

    void setOdometerUnits(OdometerUnits odometerUnits);

    int getRefreshInterval();

    /**
     * Odometer units use OdometerUnits, apart from the boolean getUseMetric and setUseMetric pair.
     */
    OdometerUnits getOdometerUnits();

    int getMaxDriveMinutes();

    boolean getUseMetric();

    boolean getIsLocked();

    boolean getSoundEnabled();

    boolean getCanadaRule();

    boolean getReportEnabled();

    String getCopilotDriverId();

    boolean getGpsEnabled();

    void setShowCycle(boolean z);

    boolean getVibrateEnabled();

    void setDefaultDutyOff(boolean z);

    void setCycleType(Cycle cycle);

    void setPassengerMode(boolean z);

    String getEmailSignature();

    void setDefaultLanguage(String str);

    int getDayStartHour();

    void setDayStartHour(int i);

    void setDisplayDistance(boolean z);

    void setBackupEnabled(boolean z);

    void setDarkMode(boolean z);

    void setUseMetric(boolean z);

    boolean getAutoSync();

    boolean getOfflineEnabled();

    String getUsername();

    boolean getTripRecording();

    void setEldEnabled(boolean z);

    void setTeamDriver(boolean z);

    boolean getTrackLocation();

    boolean getKeepScreenOn();

    boolean getShowNotifications();

    boolean getAllowEdits();

    boolean getUseAudibleAlerts();

    boolean getShowTutorial();
}
