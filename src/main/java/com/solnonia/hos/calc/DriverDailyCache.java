/*
 * Keeps an in-memory map from log date to the session user's daily record. The map is seeded from
 * the database at construction, then filled or trimmed by callers. putDailies adds entries and
 * setPendingDailies removes them, both after the same filter against the session user's server id.
 * getDailyForDate returns a cached daily or builds one, saving it and requesting an incremental
 * sync when its date is not in the future. Every access to the map synchronizes on the map itself,
 * and getDailyForDate also holds the SessionManager lock, taking it before the map's.
 */
package com.solnonia.hos.calc;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.model.IDriverDailyCache;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.provider.adapters.DriverDailyAdapter;
import com.solnonia.vtlib.sync2.RequestType;
import com.solnonia.vtlib.sync.syncadapter.SyncRequestManager;
import com.solnonia.vtlib.util.DailyLogManager;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class DriverDailyCache implements IDriverDailyCache {

    private final IUserSession userSession;
    private final DailyLogManager driverDailyUtil;
    private final DriverDailyAdapter driverDailyDbHelper;
    private final SyncRequestManager syncHelper;
    /**
     * One daily per log date; a later put for the same date replaces the earlier one. Every read
     * and write synchronizes on this map.
     */
    private final Map<LocalDate, IDriverDaily> dailyMap = new HashMap<>();

    public DriverDailyCache(IUserSession userSession, DailyLogManager driverDailyUtil, DriverDailyAdapter driverDailyDbHelper, SyncRequestManager syncHelper) {
        this.userSession = userSession;
        this.driverDailyUtil = driverDailyUtil;
        this.driverDailyDbHelper = driverDailyDbHelper;
        this.syncHelper = syncHelper;

        // Grab all days from the DB and put into the map
        List<IDriverDaily> allDailies = driverDailyDbHelper.getAllForUser(userSession.getUserPrefs().getUserServerId());
        // The fields above must be assigned first because putDailies reads userSession, so the
        // database rows pass through the same user filter as any later call.
        putDailies(allDailies);
    }

    @Override
    public void putDailies(List<? extends IDriverDaily> dailyList) {
        Intrinsics.checkParameterIsNotNull(dailyList, "dailyList");

        synchronized(dailyMap) {
            Iterable dailies = dailyList;
            Collection userDailies = new ArrayList();

            for (Object element : dailies) {
                IDriverDaily daily = (IDriverDaily)element;
                // Keeps only entries whose getOdometer() equals the session user's server id; the
                // rest are dropped without error.
                boolean isUserDaily = daily.getOdometer() == userSession.getUserPrefs().getUserServerId();
                if (isUserDaily) {
                    userDailies.add(element);
                }
            }

            for (IDriverDaily daily : ((List<IDriverDaily>) userDailies)) {
                // Keyed by log date, so if two matching entries share a date, only the later one
                // in the list stays cached.
                dailyMap.put(daily.getLogDate(), daily);
            }
        }
    }

    @Override
    public void setPendingDailies(List<? extends IDriverDaily> dailyList) {
        Intrinsics.checkParameterIsNotNull(dailyList, "dailyList");

        synchronized(dailyMap) {
            Iterable dailies = dailyList;
            Collection userDailies = new ArrayList();

            for (Object element : dailies) {
                IDriverDaily daily = (IDriverDaily)element;
                boolean isUserDaily = daily.getOdometer() == userSession.getUserPrefs().getUserServerId();
                if (isUserDaily) {
                    userDailies.add(element);
                }
            }

            for (IDriverDaily daily : (List<? extends IDriverDaily>) userDailies) {
                // Removes by date only: whatever daily is cached for that date is dropped, even a
                // different object, so the next getDailyForDate for it builds a new one.
                dailyMap.remove(daily.getLogDate());
            }
        }

    }

    @Override
    public IDriverDaily getDailyForDate(LocalDate day) {
        Intrinsics.checkParameterIsNotNull(day, "day");
        // The session lock is taken before the map lock here, while the other methods take only
        // the map lock and never wait on the session lock.
        Object lock = SessionManager.Companion.getLock();
        synchronized (lock) {
            IDriverDaily daily;
            synchronized (dailyMap) {
                // A key that is present with a null value throws through throwNpe; it is not
                // rebuilt.
                if (dailyMap.containsKey(day)) {
                    Object cached = dailyMap.get(day);
                    if (cached == null) {
                        Intrinsics.throwNpe();
                    }
                    daily = (IDriverDaily)cached;
                } else {
                    daily = driverDailyUtil.createDaily(userSession, day);
                    // Don't sync or save this daily if it's in the future
                    if (!daily.getLogDate().isAfter(LocalDate.now())) {
                        syncDaily(daily);
                        dailyMap.put(daily.getLogDate(), daily);
                    }
                }
            }

            return daily;
        }
    }

    @Override
    public Collection<IDriverDaily> getDailies() {
        synchronized(dailyMap) {
            // This is a read-only copy of the map's values taken under the lock; later changes
            // are not shown.
            Collection dailies = Collections.unmodifiableCollection(new ArrayList<>(dailyMap.values()));
            Intrinsics.checkExpressionValueIsNotNull(dailies, "Collections.unmodifiable…llection(dailyMap.values)");
            return dailies;
        }
    }

    @Override
    public Collection<IDriverDaily> getPendingDailies() {
        // Holds the same values as getDailies, as a plain ArrayList the caller may modify.
        synchronized(dailyMap) {
            // Returns a copy of the map's values taken under the lock. Changing it does not change
            // the cache.
            return new ArrayList<>(dailyMap.values());
        }
    }

    private void syncDaily(IDriverDaily daily) {
        // Dailies dated before 2000-01-01 are neither saved nor synced
        if (!daily.getLogDate().toDateTimeAtStartOfDay().isBefore(new DateTime("2000-01-01"))) {
            driverDailyDbHelper.insertDaily(daily);
            syncHelper.requestSync(RequestType.INCREMENTAL_SYNC, userSession);
        }
    }
}
