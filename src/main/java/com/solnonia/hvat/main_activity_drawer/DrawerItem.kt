/*
 * Describes one navigation drawer entry: its id, title, icon and an optional fragment class. The
 * drawer can turn the entry into a fragment on demand and ask whether it should be shown. The
 * constructor keeps the telephony flag and account properties only so that isVisible can use them
 * later.
 */
package com.solnonia.hvat.main_activity_drawer;

import android.app.Fragment;
import android.util.Log;

import com.solnonia.vtlib.model.IUserPreferenceUtil;
import com.solnonia.vtlib.util.HosAccountProperties;

internal class DrawerItem(hasTelephony: Boolean, acctPropUtils: HosAccountProperties, val id: Int, val title: String, val iconResId: Int, private val fragmentClass: Class<out Fragment>?) {
    private val TAG = DrawerItem::class.java.simpleName
    private val hasTelephony: Boolean
    private val accountProps: HosAccountProperties

    /**
     * Builds the fragment by reflection, so the class needs an accessible no-argument constructor.
     * It returns null when no class was given, or when instantiation throws one of the two caught
     * exceptions, which are logged.
     */
    fun createFragment(): Fragment? {
        var fragment: Fragment? = null

        try {
            if (fragmentClass != null) {
                fragment = fragmentClass.newInstance()
            }
        } catch (ex: InstantiationException) {
            Log.e(TAG, "Error creating fragment for drawerItem.", ex)
        } catch (ex: IllegalAccessException) {
            Log.e(TAG, "Error creating fragment for drawerItem.", ex)
        }

        return fragment
    }

    /**
     * Ids not matched below keep the default of true, so the entry is shown. For example, the work
     * orders entry with its preference on but no telephony gives false and is hidden.
     */
    fun isVisible(userPrefs: IUserPreferenceUtil, navItemsEnabled: Boolean): Boolean {
        var visible = true
        // Each screen follows its show-activity preference (documents the fleet's documents
        // setting); the work orders also need telephony.
        when (id) {
            MainActivityDrawer.ITEM_HOURS_OF_SERVICE_TILE -> visible = userPrefs.showDriverLogs
            MainActivityDrawer.ITEM_ALERT -> visible = userPrefs.showAlertsActivity
            MainActivityDrawer.ITEM_JOBSITE -> visible = userPrefs.showJobSiteActivity
            MainActivityDrawer.ITEM_DVIR -> visible = userPrefs.showInspActivity
            MainActivityDrawer.ITEM_WORKORDER -> visible = userPrefs.showWorkOrderActivity && hasTelephony
            MainActivityDrawer.ITEM_DOCUMENTS -> visible = accountProps.areDocumentsShown()
        }
        return visible
    }

    init {
        this.hasTelephony = hasTelephony
        accountProps = acctPropUtils
    }
}
