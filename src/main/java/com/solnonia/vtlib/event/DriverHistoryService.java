/*
 * Declares the operations for saving a driver history record and ending automatic driving.
 */
package com.solnonia.vtlib.event;

import com.solnonia.model.IDriverHistory;

import org.joda.time.DateTime;

public interface DriverHistoryService {
  IDriverHistory saveHistory(IDriverHistory history);

  void onAutoDrivingEnd(DateTime autoDrivingEndTimestamp);
}
