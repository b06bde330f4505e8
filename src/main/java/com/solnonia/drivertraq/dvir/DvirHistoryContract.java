/*
 * Pairs a presenter that loads history for a session and date with the view callbacks it answers
 * through: progress, a message, the items, or empty.
 */
package com.solnonia.drivertraq.dvir;

import com.solnonia.vtlib.model.IUserSession;

import java.util.List;

import org.joda.time.DateTime;

public class DvirHistoryContract {
    public interface DvirHistoryPresenter {
        void loadHistory(IUserSession userSession, DateTime date);
    }

    public interface DvirHistoryView {
        void showProgress();

        void showMessage(String message);

        void showHistory(List<DvirHistoryItem> history);

        void showEmpty();
    }
}
