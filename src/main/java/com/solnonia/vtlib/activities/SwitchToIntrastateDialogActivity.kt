/*
 * A confirmation dialog that moves the driver onto the US cycle chosen by DriveLimits for the
 * state passed in the starting intent. onCreate captures the current daily and the state, then
 * builds the text and buttons. On OK, onButtonClicked saves the new cycle in preferences and on
 * the daily, stores the daily and requests a preference sync. The base class handles every click
 * last.
 */
package com.solnonia.vtlib.activities

import android.os.Bundle
import android.view.View
import com.solnonia.hos.presets.DriveLimits
import com.solnonia.model.IDriverDaily
import com.solnonia.model.impl.Country
import com.solnonia.model.impl.IftaState
import com.solnonia.vtlib.R
import com.solnonia.vtlib.sync2.RequestType
import com.solnonia.vtlib.util.DialogActivity
import org.joda.time.DateTime

class SwitchToIntrastateDialogActivity : DialogActivity() {

    companion object {

        /**
         * Callers must put a serializable IftaState under this key, because onCreate casts the
         * extra to a non-null IftaState and throws if it is absent.
         */
        private var argStateKey = "ARG_STATE"
        fun getArgStateKey() = argStateKey
    }

    lateinit private var driverDaily: IDriverDaily
    lateinit private var iftaState: IftaState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The daily is read once, when the dialog opens, and a later OK updates that same object.
        driverDaily = hosAlgorithm.getDailyAt(DateTime.now())
        iftaState = intent.getSerializableExtra(getArgStateKey()) as IftaState

        title = getString(R.string.switch_to_intrastate_title)
        setMessage(getString(R.string.switch_to_intrastate_message))
        // An outside touch cannot close the dialog, so the user has to pick one of the two
        // buttons.
        setFinishOnTouchOutside(false)
        setPositiveButton(getString(android.R.string.ok), 0)
        setNegativeButton(getString(android.R.string.cancel), 0)
    }

    override fun onButtonClicked(v: View, which: ButtonType) {
        if (which == ButtonType.POSITIVE) {
            // The cycle length always comes from the daily's USA limits, whatever country the
            // state belongs to.
            val limits = driverDaily.resolveLimits(Country.USA)
            val cycleType = DriveLimits.cycleFor(iftaState, limits.cycleDays.days)
            // cycleFor may return null for this state and cycle length. Then nothing is updated
            // and the dialog still goes on to super.
            if (cycleType != null) {
                userPreferences.setUsaCycle(cycleType)
                driverDaily.setRestartCycle(cycleType)
                appComponent.dailyLogManager.saveDaily(userSession, driverDaily)
                appComponent.syncAdapterHelper.requestUserPreferenceSync(RequestType.INCREMENTAL_SYNC, userSession)
            }
        }
        super.onButtonClicked(v, which)
    }
}
