/*
 * Table mapping each EventType ordinal to a small case number: OffDuty 1, Sleeper 2, Driving 3,
 * OnDuty 4; any other ordinal reads as 0.
 */
package com.solnonia.drivertraq.viewlog;

import com.solnonia.model.impl.EventType;

public final class EventTypeSwitchMap {
   /**
    * Sized by the enum's value count, so every ordinal is a valid index.
    */
   public static final int[] $SwitchMap$com$solnonia$model$impl$EventType = new int[EventType.values().length];

   static {
      $SwitchMap$com$solnonia$model$impl$EventType[EventType.OffDuty.ordinal()] = 1;
      $SwitchMap$com$solnonia$model$impl$EventType[EventType.Sleeper.ordinal()] = 2;
      $SwitchMap$com$solnonia$model$impl$EventType[EventType.Driving.ordinal()] = 3;
      $SwitchMap$com$solnonia$model$impl$EventType[EventType.OnDuty.ordinal()] = 4;
   }
}
