/*
 * Gives the inherited simulator five timed actions in list order (10 seconds, then 60, 30 and 45
 * minutes, then 10 seconds) and starts the first one during construction.
 */
package com.solnonia.vtlib.vbus.utils;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class PollIntervalConfig extends RandomVbusSimulator {

    public PollIntervalConfig() {
        super();
        getActions().add(new PowerOnAction(new ValueHolder<>(10D), TimeUnit.SECONDS));
        getActions().add(new DrivingAction(new ValueHolder<>(60D), TimeUnit.MINUTES));
        getActions().add(new OffDutyAction(new ValueHolder<>(30D), TimeUnit.MINUTES));
        getActions().add(new OnDutyAction(new ValueHolder<>(45D), TimeUnit.MINUTES));
        getActions().add(new PowerOffAction(new ValueHolder<>(10D), TimeUnit.SECONDS));

        // Only index 0, the ten-second action added first, is started here.
        getActions().get(0).start();
    }
}
