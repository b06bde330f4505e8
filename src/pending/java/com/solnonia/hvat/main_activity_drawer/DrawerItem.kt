package com.solnonia.hvat.main_activity_drawer;

import android.app.Fragment;
import android.util.Log;

import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.util.HosAccountProperties;

internal class DrawerItem(requireActive: Boolean, acctPropUtils: HosAccountProperties, val id: Int, val title: String, val iconResId: Int, private val fragmentClass: Class<out Fragment>?) {
    private val TAG = DrawerItem::class.java.simpleName
    private val requireActive: Boolean
    private val accountProps: HosAccountProperties

    fun createFragment(): Fragment? {
        var fragment: Fragment? = null

        try {
            if (fragmentClass != null) {
                fragment = fragmentClass.newInstance() as Fragment
            }
        } catch (ex: InstantiationException) {
            Log.e(TAG, "Error creating fragment for drawerItem.", ex)
        } catch (ex: IllegalAccessException) {
            Log.e(TAG, "Error creating fragment for drawerItem.", ex)
        }

        return fragment
    }

    fun isVisible(userPrefs: IUserPreferenceUtil, isDiagnosticModeEnabled: Boolean): Boolean {
        var visible = true
        when (id) {
            MainActivityDrawer.logsItemId -> visible = userPrefs.isLogsItemEnabled()
            MainActivityDrawer.inspectionItemId -> visible = userPrefs.isInspectionItemEnabled()
            MainActivityDrawer.diagnosticItemId -> visible = isDiagnosticModeEnabled && accountProps.isDiagnosticItemAllowed()
            MainActivityDrawer.vehicleDataItemId -> visible = accountProps.isVehicleDataItemAllowed() && isDiagnosticModeEnabled
            MainActivityDrawer.documentsItemId -> visible = userPrefs.isDocumentsItemEnabled()
            MainActivityDrawer.messagesItemId -> visible = userPrefs.isMessagesItemEnabled()
            MainActivityDrawer.workOrderItemId -> visible = userPrefs.isWorkOrderItemEnabled() && requireActive
            MainActivityDrawer.debugItemId -> visible = isDiagnosticModeEnabled
            MainActivityDrawer.logViewerItemId -> visible = isDiagnosticModeEnabled
            MainActivityDrawer.fuelItemId -> visible = userPrefs.isFuelItemEnabled()
        }
        return visible
    }

    init {
        this.requireActive = requireActive
        accountProps = acctPropUtils
    }
}
