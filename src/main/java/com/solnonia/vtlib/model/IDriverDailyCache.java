/*
 * Holds IDriverDaily records looked up by LocalDate, plus a separate pending set; both take lists
 * in and hand collections back.
 */
package com.solnonia.vtlib.model;

import com.solnonia.model.IDriverDaily;

import java.util.Collection;
import java.util.List;

import org.joda.time.LocalDate;

public interface IDriverDailyCache {
    IDriverDaily getDailyForDate(LocalDate localDate);

    Collection<IDriverDaily> getDailies();

    void putDailies(List<? extends IDriverDaily> list);

    Collection<IDriverDaily> getPendingDailies();

    void setPendingDailies(List<? extends IDriverDaily> list);
}
