/*
 * Declares how an IHosAlgorithm is driven by change: it takes ModelChanges batches for driver
 * history and dailies, can recalculate from a given instant or reset, and lets
 * OnHosAlgChangeListener instances be added and removed.
 */
package com.solnonia.vtlib.model;

import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.impl.ModelChanges;

import org.joda.time.DateTime;

public interface IHosAlgUpdateManager {
    IHosAlgorithm getHosAlgorithm();

    void onHistoryChanged(ModelChanges<IDriverHistory> modelChanges);

    void addChangeListener(OnHosAlgChangeListener onHosAlgChangeListener);

    void recalculateFrom(DateTime dateTime);

    void reset();

    void onDailyChanged(ModelChanges<IDriverDaily> modelChanges);

    void removeChangeListener(OnHosAlgChangeListener onHosAlgChangeListener);

    /** The same calls under the names that the syncs use. */
    default void onDriverHistoryChanges(ModelChanges<IDriverHistory> modelChanges) {
        onHistoryChanged(modelChanges);
    }

    /**
     * Forwards unchanged to onDailyChanged, so implementations need override only that method.
     */
    default void onDriverDailyChanges(ModelChanges<IDriverDaily> modelChanges) {
        onDailyChanged(modelChanges);
    }
}
