/*
 * Table mapping each RecordStatus ordinal to a case number: Active 1, InactiveChanged 2,
 * InactiveChangeRejected 3, InactiveChangeRequested 4; any ordinal not set here reads as 0.
 */
package com.solnonia.drivertraq.viewlog;

import com.solnonia.model.impl.RecordStatus;

public final class RecordStatusSwitchMap {
   /**
    * One slot per enum value, so a lookup by any ordinal stays within bounds.
    */
   public static final int[] $SwitchMap$com$solnonia$model$impl$RecordStatus = new int[RecordStatus.values().length];

   static {
      $SwitchMap$com$solnonia$model$impl$RecordStatus[RecordStatus.Active.ordinal()] = 1;
      $SwitchMap$com$solnonia$model$impl$RecordStatus[RecordStatus.InactiveChanged.ordinal()] = 2;
      $SwitchMap$com$solnonia$model$impl$RecordStatus[RecordStatus.InactiveChangeRejected.ordinal()] = 3;
      $SwitchMap$com$solnonia$model$impl$RecordStatus[RecordStatus.InactiveChangeRequested.ordinal()] = 4;
   }
}
