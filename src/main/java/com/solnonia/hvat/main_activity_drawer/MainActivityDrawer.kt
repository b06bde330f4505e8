/*
 * Runs the app's main screen. It has a left navigation drawer whose items swap fragments into the
 * content frame, a right drawer that holds the driver logs card, and an account list for switching
 * between signed-in sessions. onCreate builds the account list, the header and the master list of
 * drawer items. onResume registers content observers and a preference listener, then
 * refreshDrawerItems filters that master list by visibility and hands the chosen item to
 * selectItem, which either replaces the fragment or starts a dialog or activity. currentItemId is
 * the shared state that ties selection, back handling and saved state together. onCreate also
 * preloads a help page in an off-screen WebView, guarded by a per-day cache date and a watchdog
 * that reloads or stops stalled loads.
 */
package com.solnonia.hvat.main_activity_drawer

import android.app.DialogFragment
import android.app.Fragment
import android.content.Intent
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.util.AndroidRuntimeException
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.solnonia.drivertraq.dashboard.HosTileFragment
import com.solnonia.drivertraq.dialogs.SwitchDriverDialog
import com.solnonia.drivertraq.dialogs.SwitchEquipmentDialog
import com.solnonia.drivertraq.dialogs.UncertifyLogDialog
import com.solnonia.drivertraq.driver_documents.DriverDocumentFragment
import com.solnonia.drivertraq.driverlog.DriverLogsCardFragment
import com.solnonia.drivertraq.dvir.SelectDvirFormFragment
import com.solnonia.drivertraq.equipment.manage.EquipmentFragment
import com.solnonia.drivertraq.logreview.RoadsideInspectionActivity
import com.solnonia.drivertraq.logreview.RoadsideInspectionStartFragment
import com.solnonia.drivertraq.user_help.HelpAndSupportFragment
import com.solnonia.hvat.alerts.AlertFragment
import com.solnonia.hvat.jobsite.JobSiteListFragment
import com.solnonia.hvat.workorder.WorkOrderListFragment
import com.solnonia.model.impl.EventType
import com.solnonia.vtlib.R
import com.solnonia.vtlib.authentication.StartMainActivity
import com.solnonia.vtlib.di.AppComponent
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.events.FlagEvent
import com.solnonia.vtlib.model.IUserSession
import com.solnonia.vtlib.model.OnUserPreferenceChangeListener
import com.solnonia.vtlib.preferences.AppPreferences
import com.solnonia.vtlib.preferences.AppPreferencesActivity
import com.solnonia.vtlib.provider.VtContract
import com.solnonia.vtlib.services.service_violation.DriverViolationActivityDialog
import com.solnonia.vtlib.util.DeviceFeatureUtils
import com.solnonia.vtlib.util.DeviceSessionHelper
import com.solnonia.vtlib.util.NetworkHelper
import com.solnonia.vtlib.util.UserPermissions
import com.solnonia.vtlib.util.VtActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

/**
 * Implements the switch-driver, switch-equipment, account-list and confirm-dialog listener
 * interfaces, so those components report back through the override methods further down in this
 * class.
 */
class MainActivityDrawer : VtActivity(), SwitchEquipmentDialog.ManageClickListener,
    SwitchDriverDialog.DriverSwitchListener, SwitchDriverDialog.AccountNotFoundListener,
    AccountListAdapter.AccountListAdapterListener, ConfirmDialog.ConfirmListener {

    /**
     * Each constant is used three ways: as the index into R.array.nav_drawer_items and
     * R.array.nav_drawer_icons_grey in setupDrawers, as the DrawerItem id, and as the value
     * compared with currentItemId. Changing a number therefore changes which label and icon an
     * item gets, so the values must follow the order of those resource arrays.
     */
    companion object {
        val ITEM_ALERT = 0
        val ITEM_MAP = 1
        val ITEM_DOCUMENTS = 2
        val ITEM_FUEL_RECEIPTS = 3
        val ITEM_HOURS_OF_SERVICE_TILE = 4
        val ITEM_JOBSITE = 5
        val ITEM_LOGOUT = 6
        val ITEM_INSPECTION = 7
        private val ITEM_SPACER = 8
        val ITEM_DRIVER_LOGS = 9
        val ITEM_SETTINGS = 10
        val ITEM_DVIR = 11
        val ITEM_WORKORDER = 12
        val ITEM_SWITCH_TRUCK = 13
        val ITEM_LOG_REVIEW_MODE = 14
        val ITEM_USER_HELP = 15
    }

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerItemsList: ListView
    private lateinit var accountsList: ListView
    private lateinit var viewFooter: View
    private lateinit var drawerLeft: View
    private lateinit var drawerRight: View
    private lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Holds the preference keys whose change must rebuild the drawer list. It is filled in
     * onCreate and read by userPreferenceListener.
     */
    private lateinit var drawerPrefNames: MutableSet<String>
    private lateinit var accountAdapter: AccountListAdapter
    /**
     * Set in onAppComponentReady. updateMakeDriverFooter reads the event type of its last HOS
     * record.
     */
    private lateinit var backgroundSession: IUserSession
    /**
     * The item that back navigation returns to. Each refreshDrawerItems resets it to
     * tileSkinDrawerItem, or to the first visible item when that one is hidden.
     */
    private lateinit var defaultDrawerItem: DrawerItem
    private lateinit var fragmentsAdapter: DrawerItemAdapter
    /**
     * True when the current user is a driver. It is passed to every DrawerItem.isVisible call and,
     * at setup, decides whether the right drawer is locked closed.
     */
    private var navItemsEnabled: Boolean = false
    private lateinit var listViewDescription: TextView
    /**
     * Shared with accountAdapter. reloadUserSessions refills this same instance instead of
     * replacing it, then notifies the adapter that was built from it.
     */
    private lateinit var userSessions: MutableList<IUserSession>
    /**
     * The full, ordered set of drawer items built once in setupDrawers. refreshDrawerItems copies
     * only the visible ones into fragmentsAdapter, so list order here is display order.
     */
    private lateinit var navDrawerItems: MutableList<DrawerItem>
    private lateinit var tileSkinDrawerItem: DrawerItem
    private lateinit var devicePrefs: AppPreferences
    private lateinit var networkUtils: NetworkHelper
    private lateinit var userUtils: UserPermissions
    private val logTag = MainActivityDrawer::class.java.simpleName
    /**
     * Bundle key under which currentItemId survives recreation. onCreate reads it back.
     */
    private val defaultItemKey = "key_default_drawer_item_position"
    // Id of the drawer item currently shown
    private var currentItemId = -1
    // Off-screen WebView that loads the help page, and the handler for its watchdog checks
    private var helpWebView: WebView? = null
    /**
     * Created on the thread that constructs the activity, so its runnables run there. onDestroy
     * removes everything it still has queued.
     */
    private val helpPageHandler = Handler()

    /**
     * Public read of the left drawer's open state.
     */
    val isLeftDrawerOpen: Boolean
        get() = drawerLayout.isDrawerOpen(drawerLeft)

    /**
     * The account list and the navigation list are swapped by visibility. This tells
     * refreshDrawerItems and the drawer toggle which of the two is active.
     */
    private val isAccountListShown: Boolean
        get() = accountsList.visibility == View.VISIBLE

    /**
     * Registered for three URIs in onResume and removed in onPause. It reloads sessions,
     * recomputes driver status or rebuilds the header, depending on which URI changed.
     */
    private val userDataObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            // The single-argument form carries no URI, so it is treated as a change to the
            // logged-in users.
            onChange(selfChange, VtContract.LoggedInUser.CONTENT_URI)
        }

        override fun onChange(selfChange: Boolean, uri: Uri) {
            if (VtContract.LoggedInUser.CONTENT_URI == uri) {
                reloadUserSessions()
            }

            // Skips the role recheck while no session is loaded. For a LoggedInUser change, the
            // list was refreshed just above, so the count is current.
            if ((VtContract.LoggedInUser.CONTENT_URI == uri
                        || VtContract.User2.CONTENT_URI == uri) && userSessions.size > 0
            ) {
                navItemsEnabled = userUtils.isDriver(userPreferenceUtil)
                refreshDrawerItems()
            }

            // Account properties can turn team driving on or off, so the header click handler and
            // description are rebuilt before the list is refreshed.
            if (uri == VtContract.AccountProperty2.CONTENT_URI) {
                setupAccountHeader()
                refreshDrawerItems()
            }
        }
    }

    private val userPreferenceListener = object : OnUserPreferenceChangeListener {
        override fun onPreferenceChanged(key: String) {
            // Keys not in drawerPrefNames are ignored, so unrelated preference writes do not
            // rebuild the list or reselect an item.
            if (drawerPrefNames.contains(key)) {
                refreshDrawerItems()
            }
        }
    }

    /**
     * Scans the sorted sessions and returns the index of the first valid one, or -1 when none is
     * valid. For example, [invalid, valid, valid] gives 1. That row is treated as the active
     * account by refreshDrawerItems and by the account click listener.
     */
    private fun firstValidSessionPosition(): Int {
        for (i in userSessions.indices) {
            if (userSessions[i].isValid) {
                return i
            }
        }
        return -1
    }

    /**
     * Uses the user's time zone as the default time zone.
     */
    private fun useHomeTerminalTimeZone() {
        // This changes the Joda default zone for the whole process. Later DateTime.now() calls,
        // such as the DVIR day lookup and the help page cache dates, are taken in the home
        // terminal zone.
        DateTimeZone.setDefault(userPreferenceUtil.homeTerminalTimeZone)
    }

    /**
     * Needs the layout set by setContentView. It creates accountsList, both footers, userSessions
     * and accountAdapter, then loads the sessions. The order of the addFooterItem calls is the
     * order in which the footers appear.
     */
    private fun setupAccountList() {
        accountsList = findViewById<ListView>(R.id.account_items)
        addFooterItem(
            R.string.add_driver,
            R.drawable.ic_plus_grey600_24dp,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(this@MainActivityDrawer, StartMainActivity::class.java)
                    val extras = Bundle()
                    extras.putBoolean("is_add_account", true)
                    intent.putExtras(extras)
                    startActivity(intent)
                }
            })

        // Only the second footer is kept, because updateMakeDriverFooter retitles, disables and
        // hides it later.
        viewFooter = addFooterItem(
            R.string.make_driver,
            R.drawable.ic_plus_grey600_24dp,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val userId = userSession.preferenceUtil.userServerId
                    val message = getString(R.string.make_driver_confirm_message)
                    // The resource string is used as a format pattern whose argument is the
                    // current user's name.
                    val msg = String.format(message, userUtils.getUserName(userId))

                    // This activity implements ConfirmDialog.ConfirmListener. In this class
                    // ConfirmDialog is shown only from this footer, so its Yes is handled in
                    // onPositiveClicked.
                    val dialog = ConfirmDialog.newInstance(
                        getString(R.string.make_driver), msg,
                        getString(R.string.yes),
                        getString(R.string.no),
                        null
                    )

                    dialog.show(fragmentManager, null)
                }
            })
        viewFooter.setPadding(0, 10, 0, 0)
        // The initial state is computed with the flag cleared, so until a FlagEvent arrives the
        // title depends only on the last HOS event.
        updateMakeDriverFooter(false)

        // Must exist before reloadUserSessions runs and before userDataObserver can read its size.
        userSessions = ArrayList<IUserSession>()
        accountAdapter = AccountListAdapter(this, userSessions)
        accountsList.setAdapter(accountAdapter)
        accountsList.setOnItemClickListener(AccountItemClickListener())

        reloadUserSessions()

    }

    /**
     * Inflates one drawer row with the given text, icon and click handler and appends it as a list
     * footer. Both calls happen before setAdapter in setupAccountList; on older platform versions
     * ListView only accepted footers added before its adapter was set.
     */
    private fun addFooterItem(resStr: Int, resIconId: Int, listener: View.OnClickListener): View {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.drawer_list_item, null)
        val icon = view.findViewById<View>(R.id.drawer_icon) as ImageView
        icon.setImageResource(resIconId)
        val text = view.findViewById<View>(R.id.drawer_title) as TextView
        text.setText(resStr)
        view.setOnClickListener(listener)
        accountsList.addFooterView(view)
        return view
    }

    /**
     * If the flag is set or the last HOS event is Driving, the footer shows the updated string and
     * is disabled. Otherwise it shows make_driver and is enabled. For example, flag false with
     * last event Driving still disables it. Visibility is decided separately: an offline session
     * hides the footer whatever its title.
     */
    private fun updateMakeDriverFooter(flagSet: Boolean) {
        val event = backgroundSession.hosAlgorithm.lastHos.eventType
        var enabled = true

        val footerTitle = viewFooter.findViewById<View>(R.id.drawer_title) as TextView
        if (flagSet || event == EventType.Driving) {
            footerTitle.setText(R.string.updated_string_id)
            enabled = false
        } else {
            footerTitle.setText(R.string.make_driver)
        }

        val visibility = if (userSession.isOfflineSession) View.GONE else View.VISIBLE
        viewFooter.visibility = visibility

        viewFooter.isEnabled = enabled
    }

    /**
     * Delivered on the main thread, so the handler can update the footer views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FlagEvent) {
        updateMakeDriverFooter(event.flag)
    }

    /**
     * Reloads the signed-in user sessions into the account list.
     */
    private fun reloadUserSessions() {
        // Sorting uses the sessions' natural ordering. Row positions, and so the index from
        // firstValidSessionPosition, follow that order.
        userSessions.clear()
        userSessions.addAll(appState.getLoggedInSessions())
        java.util.Collections.sort(userSessions)
        accountAdapter.notifyDataSetChanged()
    }

    /**
     * Runs in onCreate and again when account properties change. With team driving on, tapping the
     * account header switches between the account list and the navigation list; with it off, the
     * header does nothing and the description is hidden.
     */
    private fun setupAccountHeader() {

        setPrimaryAccountName() //Sets the primary account name in the header

        listViewDescription = findViewById<TextView>(R.id.list_view_description)
        if (acctPropUtils.isTeamDrivingEnabled) {
            findViewById<View>(R.id.account_container).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (isAccountListShown) {
                        showDrawerItems()
                    } else {
                        showAccountList()
                    }
                }
            })
            listViewDescription.visibility = View.VISIBLE

        } else {
            // Clearing the listener removes any toggle installed by an earlier call in which team
            // driving was still enabled.
            findViewById<View>(R.id.account_container).setOnClickListener(null)
            listViewDescription.visibility = View.GONE
        }
    }

    /**
     * This sets the primary account name in the drawer header
     */
    private fun setPrimaryAccountName() {
        val primaryAccountName = findViewById<TextView>(R.id.primary_account_name)
        primaryAccountName.text = userSession.sessionId
    }

    /**
     * Creates the left navigation drawer items and the right drawer fragment.
     */
    private fun setupDrawers() {
        // Both arrays are indexed by the ITEM_ constants. The icon TypedArray is recycled further
        // down after its last read.
        val navDrawerLabels = resources.getStringArray(R.array.nav_drawer_items)
        val navDrawerIcons = resources.obtainTypedArray(R.array.nav_drawer_icons_grey)

        drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)

        //Drawer shadows
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_start, Gravity.START)
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_end, Gravity.END)
        drawerLeft = findViewById<View>(R.id.slider_menu_left)
        drawerRight = findViewById<View>(R.id.slider_menu_right)

        // The lock is applied only here, at setup. Later changes to navItemsEnabled made by
        // userDataObserver do not change the lock mode.
        if (!navItemsEnabled) {
            // Keeps the right drawer closed.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END)
        }

        //Adds the driver logs fragment to the right drawer once
        val fragment = fragmentManager.findFragmentByTag(DriverLogsCardFragment::class.java.simpleName)
        // After recreation the fragment manager restores the tagged fragment itself, so adding a
        // new one without this lookup would stack a second copy.
        if (fragment == null) {
            val newFragment = DriverLogsCardFragment.newInstance()
            fragmentManager.beginTransaction()
                .add(
                    R.id.slider_menu_right, newFragment,
                    DriverLogsCardFragment::class.java.simpleName
                )
                .commit()
        }

        navDrawerItems = ArrayList<DrawerItem>()

        val isPhoneSupported = DeviceFeatureUtils.hasTelephony(this)

        // The HOS tile item is built first because it is also kept in tileSkinDrawerItem, but it
        // is added to the list after the alert item, so it appears second.
        var itemId = ITEM_HOURS_OF_SERVICE_TILE
        var label = navDrawerLabels[itemId]
        var iconId = navDrawerIcons.getResourceId(itemId, -1)
        val hosDrawerItem = DrawerItem(
            isPhoneSupported,
            acctPropUtils,
            itemId,
            label,
            iconId,
            HosTileFragment::class.java
        )
        // Kept separately as the default item that refreshDrawerItems falls back to.
        tileSkinDrawerItem = hosDrawerItem

        itemId = ITEM_ALERT
        label = navDrawerLabels[itemId]
        iconId = navDrawerIcons.getResourceId(itemId, -1)
        navDrawerItems.add(
            DrawerItem(
                isPhoneSupported,
                acctPropUtils,
                itemId,
                label,
                iconId,
                AlertFragment::class.java
            )
        )

        // The same object is held in tileSkinDrawerItem. refreshDrawerItems can therefore locate
        // it in fragmentsAdapter with getPosition.
        navDrawerItems.add(hosDrawerItem)

        itemId = ITEM_JOBSITE
        label = navDrawerLabels[itemId]
        iconId = navDrawerIcons.getResourceId(itemId, -1)
        navDrawerItems.add(
            DrawerItem(
                isPhoneSupported,
                acctPropUtils,
                itemId,
                label,
                iconId,
                JobSiteListFragment::class.java
            )
        )


        itemId = ITEM_DVIR
        label = navDrawerLabels[itemId]
        iconId = navDrawerIcons.getResourceId(itemId, -1)
        navDrawerItems.add(
            DrawerItem(
                isPhoneSupported,
                acctPropUtils,
                itemId,
                label,
                iconId,
                SelectDvirFormFragment::class.java
            )
        )

        itemId = ITEM_WORKORDER
        label = navDrawerLabels[itemId]
        iconId = navDrawerIcons.getResourceId(itemId, -1)
        navDrawerItems.add(
            DrawerItem(
                isPhoneSupported,
                acctPropUtils,
                itemId,
                label,
                iconId,
                WorkOrderListFragment::class.java
            )
        )

        //Only show for an offline session
        if (userSession.isOfflineSession) {
            itemId = ITEM_SWITCH_TRUCK
            label = navDrawerLabels[itemId]
            iconId = navDrawerIcons.getResourceId(itemId, -1)
            navDrawerItems.add(
                DrawerItem(
                    isPhoneSupported,
                    acctPropUtils,
                    itemId,
                    label,
                    iconId,
                    EquipmentFragment::class.java
                )
            )
        }

        itemId = ITEM_LOG_REVIEW_MODE
        label = navDrawerLabels[itemId]
        iconId = navDrawerIcons.getResourceId(itemId, -1)
        navDrawerItems.add(
            DrawerItem(
                isPhoneSupported,
                acctPropUtils,
                itemId,
                label,
                iconId,
                RoadsideInspectionStartFragment::class.java
            )
        )

        itemId = ITEM_DOCUMENTS
        label = navDrawerLabels[itemId]
        iconId = navDrawerIcons.getResourceId(itemId, -1)
        navDrawerItems.add(
            DrawerItem(
                isPhoneSupported,
                acctPropUtils,
                itemId,
                label,
                iconId,
                DriverDocumentFragment::class.java
            )
        )

        // Fuel receipts reuse the driver document fragment. selectItem tells the two apart by
        // giving this one the ARG_IS_FUEL_RECEIPT argument.
        itemId = ITEM_FUEL_RECEIPTS
        label = navDrawerLabels[itemId]
        iconId = navDrawerIcons.getResourceId(itemId, -1)
        navDrawerItems.add(
            DrawerItem(
                isPhoneSupported,
                acctPropUtils,
                itemId,
                label,
                iconId,
                DriverDocumentFragment::class.java
            )
        )

        // No fragment class here. selectItem handles ITEM_SETTINGS by starting
        // AppPreferencesActivity, and the logout item below by starting logout.
        navDrawerItems.add(
            DrawerItem(
                isPhoneSupported,
                acctPropUtils,
                ITEM_SETTINGS,
                navDrawerLabels[ITEM_SETTINGS],
                navDrawerIcons.getResourceId(ITEM_SETTINGS, -1),
                null
            )
        )

        itemId = ITEM_USER_HELP
        label = navDrawerLabels[itemId]
        iconId = navDrawerIcons.getResourceId(itemId, -1)
        navDrawerItems.add(
            DrawerItem(
                isPhoneSupported,
                acctPropUtils,
                itemId,
                label,
                iconId,
                HelpAndSupportFragment::class.java
            )
        )

        itemId = ITEM_LOGOUT
        label = navDrawerLabels[itemId]
        iconId = navDrawerIcons.getResourceId(itemId, -1)
        navDrawerItems.add(
            DrawerItem(
                isPhoneSupported,
                acctPropUtils,
                itemId,
                label,
                iconId,
                null
            )
        )

        // Recycled only after the last getResourceId call. Reading it after recycle would throw.
        navDrawerIcons.recycle()

        val items = ArrayList<DrawerItem>()
        // Starts empty and is filled by refreshDrawerItems.
        fragmentsAdapter = DrawerItemAdapter(this, items)
        drawerItemsList = findViewById<ListView>(R.id.navigation_items)
        drawerItemsList.setOnItemClickListener(DrawerItemClickListener())
        drawerItemsList.setAdapter(fragmentsAdapter)
    }

    /**
     * Switching lists also reruns refreshDrawerItems, so the list that becomes visible gets its
     * checked row set: the active session here, the current drawer item in showDrawerItems.
     */
    private fun showAccountList() {
        listViewDescription.text = getString(R.string.show_view_list)
        accountsList.visibility = View.VISIBLE
        drawerItemsList.visibility = View.INVISIBLE
        refreshDrawerItems()
    }

    private fun showDrawerItems() {
        listViewDescription.text = getString(R.string.add_change_account)
        accountsList.visibility = View.INVISIBLE
        drawerItemsList.visibility = View.VISIBLE
        refreshDrawerItems()
    }

    /**
     * Passes the rule title, message and image under DriverViolationActivityDialog's keys.
     * NEW_TASK with CLEAR_TOP lets an existing instance of that activity be reused instead of
     * stacked.
     */
    private fun showViolationDialog(ruleTitle: String?, message: String?, ruleImage: Int) {
        val intent = Intent(this, DriverViolationActivityDialog::class.java)
        intent.putExtra(DriverViolationActivityDialog.companion.ruleTitleKey, ruleTitle)
        intent.putExtra(DriverViolationActivityDialog.companion.messageKey, message)
        intent.putExtra(DriverViolationActivityDialog.companion.ruleImageKey, ruleImage)

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Only currentItemId is saved. onCreate reads it back and the first refreshDrawerItems
     * reselects it.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        if (outState != null) {
            outState.putInt(defaultItemKey, currentItemId)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()

        // Sessions are reloaded before the observers are registered, so changes made while paused
        // are picked up even though no notification was received.
        reloadUserSessions()
        // notifyForDescendants is false, so only changes to exactly these three URIs reach
        // userDataObserver.
        contentResolver.registerContentObserver(VtContract.LoggedInUser.CONTENT_URI, false, userDataObserver)
        contentResolver.registerContentObserver(VtContract.User2.CONTENT_URI, false, userDataObserver)
        contentResolver.registerContentObserver(VtContract.AccountProperty2.CONTENT_URI, false, userDataObserver)
        userPreferenceUtil.addChangeListener(userPreferenceListener)

        // The preference listener is off while paused, so this refresh applies any visibility
        // preference changed in the meantime.
        refreshDrawerItems()
    }

    override fun onPause() {
        super.onPause()
        // One unregister call removes the observer from all three URIs it was registered for.
        contentResolver.unregisterContentObserver(userDataObserver)
        userPreferenceUtil.removeChangeListener(userPreferenceListener)
    }

    /**
     * With the account list showing, this only checks the active session row. Otherwise it
     * rebuilds the adapter from the visible items and picks currentItemId's item if it is visible,
     * else the default. For example, if currentItemId is ITEM_JOBSITE and the jobsite item is
     * hidden, the HOS tile is selected. Because selectItem does nothing when the id is unchanged,
     * a refresh with the same selection only re-highlights the row.
     */
    private fun refreshDrawerItems() {
        if (isAccountListShown) {
            val selected = firstValidSessionPosition()
            accountsList.setSelection(selected)
            accountsList.setItemChecked(selected, true)
        } else {
            defaultDrawerItem = tileSkinDrawerItem
            var selectedItem = defaultDrawerItem
            fragmentsAdapter.clear()
            val listItems = ArrayList<DrawerItem>()

            for (item in navDrawerItems) {
                if (item.isVisible(userPreferenceUtil, navItemsEnabled)) {
                    listItems.add(item)
                    if (item.id == currentItemId) {
                        selectedItem = item
                    }
                }
            }
            fragmentsAdapter.addAll(listItems)
            if (!defaultDrawerItem.isVisible(userPreferenceUtil, navItemsEnabled)) {
                // Requires at least one visible item; getItem(0) on an empty adapter throws.
                defaultDrawerItem = fragmentsAdapter.getItem(0)
            }
            if (!selectedItem.isVisible(userPreferenceUtil, navItemsEnabled)) {
                selectedItem = defaultDrawerItem
            }
            val id = selectedItem.id
            selectItem(id, fragmentsAdapter.getPosition(selectedItem))
            title = selectedItem.title
            // While the device is in roadside inspection mode, every refresh, including each
            // onResume, starts RoadsideInspectionActivity again.
            if (devicePrefs.isRoadsideInspectionMode) {
                val startInspectionModeIntent = Intent(this, RoadsideInspectionActivity::class.java)
                startActivity(startInspectionModeIntent)
            }
        }
    }

    override fun onAppComponentReady(applicationComponent: AppComponent) {
        // The non-null assertion throws if appState has no background session at this point.
        backgroundSession = appState.backgroundSession!!
        devicePrefs = appComponent.devicePrefs
        networkUtils = appComponent.networkUtils
        userUtils = appComponent.userUtils
    }

    /**
     * If launched with a "bundle" extra and not being recreated, that bundle stands in for saved
     * state. It is passed to super and used to restore currentItemId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        var savedInstanceState = savedInstanceState
        if (intent.hasExtra("bundle") && savedInstanceState == null) {
            savedInstanceState = intent.extras.getBundle("bundle")
        }

        super.onCreate(savedInstanceState)

        // Must be set before setupDrawers, which uses it to decide whether to lock the right
        // drawer.
        navItemsEnabled = userUtils.isDriver(userPreferenceUtil)

        // Keys that control which drawer items are shown. userPreferenceListener compares incoming
        // keys against this set.
        drawerPrefNames = HashSet<String>()
        drawerPrefNames.add(getString(R.string.preference_show_alerts_key))
        drawerPrefNames.add(getString(R.string.preference_show_assets_key))
        drawerPrefNames.add(getString(R.string.preference_show_driverlogs_key))
        drawerPrefNames.add(getString(R.string.preference_show_jobsite_key))
        drawerPrefNames.add(getString(R.string.preference_show_map_key))
        drawerPrefNames.add(getString(R.string.preference_show_insp_key))
        drawerPrefNames.add(getString(R.string.preference_show_workorder_key))

        // Set before any fragment is created, so screens built during setup use the home terminal
        // zone.
        useHomeTerminalTimeZone()

        setContentView(R.layout.drawer_nav_activity)

        // Creates accountsList, viewFooter, userSessions and accountAdapter. The observer and
        // refreshDrawerItems rely on them, and they need the layout set just above.
        setupAccountList()
        setupAccountHeader()

        // Reads the launch intent and, when a notification tap started this activity, shows the
        // violation dialog on top.
        setupAlertIntent()

        // Builds navDrawerItems and fragmentsAdapter, which refreshDrawerItems in onResume
        // requires.
        setupDrawers()

        // The same string is used for both the open and close accessibility descriptions.
        drawerToggle = object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            R.string.app_name,
            R.string.app_name
        ) {

            /** Called when a drawer has settled in a completely closed state.  */
            override fun onDrawerClosed(view: View) {
                // Closing the left drawer while the account list is shown switches back, so the
                // next open shows the navigation items.
                if (view === drawerLeft && isAccountListShown) {
                    showDrawerItems()
                }
            }

            override fun onDrawerOpened(drawerView: View) {
            }

            // Only the left drawer animates the toggle icon; sliding the right logs drawer leaves
            // it unchanged.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                if (drawerView === drawerLeft) {
                    super.onDrawerSlide(drawerView, slideOffset)
                }
            }
        }

        //Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle)

        // The bundle here may be real saved state or the "bundle" intent extra chosen above.
        if (savedInstanceState != null) {
            // A missing key falls back to ITEM_DOCUMENTS. It is read before onResume,
            // so the first refreshDrawerItems selects it.
            currentItemId = savedInstanceState.getInt(defaultItemKey, ITEM_DOCUMENTS)
        }

        // Called once per creation, at the end of onCreate. Whether anything is loaded depends on
        // the network and on the stored cache date.
        loadHelpPage()
    }

    //Handles intent when notification tapped
    private fun setupAlertIntent() {
        // getBoolean returns false and getInt returns 0 when a key is missing, so an ordinary
        // launch with other extras shows no dialog.
        val driverAlreadyLoggedIn: Boolean
        val intent = intent

        val extras = intent.extras
        if (extras != null) {

            driverAlreadyLoggedIn = extras.getBoolean("ALERT_NOTIFICATION_CLICKED")
            val ruleTitle = extras.getString(DriverViolationActivityDialog.companion.ruleTitleKey)
            val message = extras.getString(DriverViolationActivityDialog.companion.messageKey)
            val ruleImage = extras.getInt(DriverViolationActivityDialog.companion.ruleImageKey)

            //If opened from an alert notification, show the violation dialog
            if (driverAlreadyLoggedIn) {
                showViolationDialog(ruleTitle, message, ruleImage)
            }
        }
    }

    override fun onDestroy() {
        // Pending watchdog runnables are removed before the WebView is destroyed, so none of them
        // can call reload or stopLoading on a destroyed view.
        helpPageHandler.removeCallbacksAndMessages(null)
        helpWebView?.destroy()
        helpWebView = null
        super.onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle.onConfigurationChanged(newConfig)
    }

    /**
     * With either drawer open, back closes both. Otherwise it returns to the default item, and on
     * the default item it moves the task to the background without finishing the activity. For
     * example, on the jobsite list the first back shows the HOS tile and the second backgrounds
     * the app.
     */
    override fun onBackPressed() {
        if (!drawerLayout.isDrawerOpen(drawerLeft) && !drawerLayout.isDrawerOpen(drawerRight)) {
            if (currentItemId != defaultDrawerItem.id) {
                selectItem(defaultDrawerItem.id, fragmentsAdapter.getPosition(defaultDrawerItem))
            } else {
                moveTaskToBack(true)
            }
        } else {
            drawerLayout.closeDrawer(drawerRight)
            drawerLayout.closeDrawer(drawerLeft)
        }
    }

    /**
     * Reloads the sessions so the missing account drops out of the list, then resets the checked
     * row.
     */
    override fun onAccountNotFound(accountName: String) {
        reloadUserSessions()
        refreshDrawerItems()
    }

    /**
     * Hands the chosen account and the dialog's authentication result to appState.
     */
    override fun onAuthenticated(accountName: String, dialog: SwitchDriverDialog, authenticated: Boolean) {
        appState.switchActiveAccount(accountName, authenticated)
    }

    override fun onLogoutClicked(userSession: IUserSession) {
        startLogout(userSession.account)
    }

    /**
     * Shows the equipment fragment directly instead of going through selectItem, whose
     * ITEM_SWITCH_TRUCK branch would open the switch dialog again. It does nothing when that item
     * is already current or not in the visible list; the item is added only for offline sessions.
     */
    override fun onManageClicked(dialog: DialogFragment) {
        val selectedItemPos = findItemPosition(ITEM_SWITCH_TRUCK)
        if (ITEM_SWITCH_TRUCK != currentItemId && selectedItemPos != -1) {
            val fragment = fragmentsAdapter.getItem(selectedItemPos).createFragment()
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit()
            setTitle(R.string.activity_switchtruck)
            currentItemId = ITEM_SWITCH_TRUCK
            drawerItemsList.setItemChecked(selectedItemPos, true)
            drawerItemsList.setSelection(selectedItemPos)
        }
    }

    /**
     * Confirms the make-driver prompt by switching the active account to the current session,
     * marked as authenticated.
     */
    override fun onPositiveClicked(dialog: DialogFragment) {
        appState.switchActiveAccount(userSession.sessionId, true)
    }

    override fun onNegativeClicked(dialog: DialogFragment) {
    }

    override fun onNeutralClicked(dialog: DialogFragment) {
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    private fun showConfirmUncertifyDialog(date: LocalDate) {
        UncertifyLogDialog.newInstance(date).show(fragmentManager, "ConfirmUncertifyDialog")
    }

    /**
     * The home button also closes the right drawer, then falls through to drawerToggle, which
     * handles opening or closing the left drawer.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            drawerLayout.closeDrawer(drawerRight)
        } else if (item.itemId == R.id.showRightDrawerMenuItem) {
            openLogs()
            return true
        }

        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }

    /**
     * Toggles the right drawer and closes the left one.
     */
    fun openLogs() {
        if (drawerLayout.isDrawerOpen(drawerRight)) {
            drawerLayout.closeDrawer(drawerRight)
        } else {
            drawerLayout.openDrawer(drawerRight)
        }
        // The left drawer is closed in both branches, so at most the right drawer is left open.
        drawerLayout.closeDrawer(drawerLeft)
    }

    /**
     * Swaps fragments in the main content view.
     */
    private fun selectItem(itemId: Int, position: Int) {
        var position = position

        if (currentItemId != itemId) {
            if (itemId == ITEM_DVIR) {

                val hosEngine = hosAlgorithm
                val today = DateTime.now()
                // Looks up the daily record that contains the current time, in the default zone
                // set by useHomeTerminalTimeZone.
                val actualDay = hosEngine.getDailyAt(today)
                // On an off-duty day the uncertify dialog for today's log date is shown instead of
                // the DVIR screen, and currentItemId stays unchanged.
                if (actualDay.isOffDuty) {
                    val date = actualDay.localDate
                    showConfirmUncertifyDialog(date)
                    // findItemPosition returns -1 when the current item is not in the visible
                    // list.
                    position = findItemPosition(currentItemId)
                } else {

                    val args = Bundle()
                    args.putBoolean("ARG_IS_FUEL_RECEIPT", true)

                    var fragment: Fragment? = fragmentsAdapter.getItem(position).createFragment()
                    if (fragment != null) {
                        fragment.arguments = args
                    }
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit()
                    setTitle(fragmentsAdapter.getItem(position).title)

                    currentItemId = itemId
                }

            } else if (itemId == ITEM_FUEL_RECEIPTS) {
                val args = Bundle()
                args.putBoolean("ARG_IS_FUEL_RECEIPT", true)

                var fragment: Fragment? = fragmentsAdapter.getItem(position).createFragment()
                if (fragment != null) {
                    fragment.arguments = args
                }
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment)
                    .commit()

                setTitle(fragmentsAdapter.getItem(position).title)

                currentItemId = itemId
            } else if (itemId == ITEM_LOGOUT) {
                startLogout(userSession.account)
                position = findItemPosition(currentItemId)
            } else if (itemId == ITEM_SETTINGS) {
                // Unlike the dialog branches, position is left as passed, so the settings row is
                // checked below while the previous fragment stays on screen.
                val settingsActivity = Intent(applicationContext, AppPreferencesActivity::class.java)
                settingsActivity.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(settingsActivity)
            } else if (itemId == ITEM_SWITCH_TRUCK) {
                SwitchEquipmentDialog.newInstance(true, null, true, SwitchEquipmentDialog.DialogMode.SWITCH)
                    .show(fragmentManager, "switchTruckDialogFragment")
                // The dialog opens without changing the content, so the highlight returns to the
                // item that is still shown.
                position = findItemPosition(currentItemId)
            } else {
                // Replace the fragment content frame
                var fragment: Fragment? = fragmentsAdapter.getItem(position).createFragment()
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit()

                setTitle(fragmentsAdapter.getItem(position).title)

                currentItemId = itemId
            }
        }

        // Highlight the selected item
        drawerItemsList.setItemChecked(position, true)
        drawerItemsList.setSelection(position)
    }

    /**
     * Returns the item's position in the ListView. Returns -1 if not visible.
     */
    private fun findItemPosition(itemId: Int): Int {
        val count = fragmentsAdapter.getCount()
        for (i in 0 until count) {
            if (itemId == fragmentsAdapter.getItem(i).id) {
                return i
            }
        }
        return -1
    }

    private inner class AccountItemClickListener : AdapterView.OnItemClickListener {

        override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
            // Tapping the row already returned by firstValidSessionPosition does nothing. For any
            // other row, the check stays on that row while the switch dialog authenticates the
            // chosen session.
            if (position != firstValidSessionPosition()) {
                val item = accountAdapter.getItem(position)
                (adapterView as ListView).setItemChecked(firstValidSessionPosition(), true)
                val fragment = SwitchDriverDialog.newInstance(item.sessionId, false)
                fragment.show(fragmentManager, "SwitchDriverAuthenticationDialog")
            }
        }
    }

    /**
     * Resolves the tapped row to its item id and closes the left drawer after every tap, including
     * taps that only open a dialog or another activity.
     */
    private inner class DrawerItemClickListener : AdapterView.OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val itemId = fragmentsAdapter.getItem(position).id
            selectItem(itemId, position)
            drawerLayout.closeDrawer(drawerLeft)
        }
    }

    /**
     * One client instance serves every reload of the help page, so pageErrored, lastProgress and
     * reloadRetries carry across attempts. Errors and the watchdog mark the load as failed;
     * onPageFinished then stores or clears the cache date.
     */
    private inner class HelpPageWebViewClient : WebViewClient() {

        private var pageErrored = false
        private var lastProgress = 0
        /**
         * Decremented before it is checked, so a start value of 3 allows two reloads and then a
         * stop: the first stall leaves 2 and reloads, the second leaves 1 and reloads, the third
         * leaves 0 and stops.
         */
        private var reloadRetries = 3

        override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
            // Reset at every start, including reloads triggered by the watchdog, so a retry that
            // finishes cleanly can still store the cache date.
            pageErrored = false
            lastProgress = 0

            if (devicePrefs.isDebugMode) {
                Toast.makeText(
                    this@MainActivityDrawer,
                    getString(R.string.loading_help_page),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // helpPageHandler is bound to the main looper, so view.progress is read on the UI
            // thread.
            val handler = helpPageHandler
            // Every page start posts a new watchdog that checks progress every 10 seconds.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    // WebView progress runs from 0 to 100. For example, progress 40 at 10 s beats
                    // 0, so it is recorded and checked again at 20 s; still 40 at 20 s counts as a
                    // stall.
                    if (view.progress > lastProgress) {
                        lastProgress = view.progress
                        handler.postDelayed(this, 10000)
                    } else {
                        // No progress since the last check
                        handler.removeCallbacks(this)
                        pageErrored = true

                        --reloadRetries
                        if (reloadRetries > 0) {
                            view.reload()
                            Log.e(logTag, "Request takes too long... reload WebView [" + reloadRetries + "]")
                        } else {
                            view.stopLoading()
                            Log.e(logTag, "Requests takes too long... stop WebView")
                        }
                    }

                    // If this check recorded 100, the repost made just above is cancelled here,
                    // which ends the watchdog.
                    if (lastProgress == 100) {
                        handler.removeCallbacks(this)
                    }
                }
            }, 10000)
        }

        /**
         * Errors on any resource request mark the whole load as failed, not only errors on the
         * main page.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            pageErrored = true
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            pageErrored = true
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            if (!pageErrored) {
                if (devicePrefs.isDebugMode) {
                    Toast.makeText(
                        this@MainActivityDrawer,
                        getString(R.string.help_page_successfully_loaded),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Stores the start of tomorrow, not the finish time. For example, a load that
                // finishes at 15:00 on day D stores D+1 00:00. The check in loadHelpPage then
                // skips loading for the rest of day D and loads again from D+1 00:00 on. Both days
                // are taken in the Joda default zone, which useHomeTerminalTimeZone sets to the
                // user's zone.
                val lastPageCacheDate = DateTime.now().withTimeAtStartOfDay().plusDays(1)
                val lastPageCacheDateMillis = lastPageCacheDate.millis

                devicePrefs.setHelpPageLastCacheDate(lastPageCacheDateMillis)

            } else {
                // Storing 0 puts the cache date in the past, so the next loadHelpPage check passes
                // and the page is fetched again.
                devicePrefs.setHelpPageLastCacheDate(0)
                Log.e(logTag, "Error while loading help page")
            }
        }
    }

    //Loads the help page when the network is connected and it was not cached today
    private fun loadHelpPage() {
        // Reads the start-of-tomorrow value stored after the last clean load, or 0 after a failed
        // one.
        val helpPageLastCacheDateMillis = devicePrefs.getHelpPageLastCacheDate()
        val helpPageLastCacheDate = DateTime(helpPageLastCacheDateMillis)

        // Loads only when connected and the stored date is not after the start of today. For
        // example, with D+1 00:00 stored, on day D isAfter(D 00:00) is true and the load is
        // skipped; on day D+1 the dates are equal, so the load runs.
        val loadHelpPage =
            networkUtils.isNetworkConnected && !helpPageLastCacheDate.isAfter(DateTime.now().withTimeAtStartOfDay())

        if (loadHelpPage) {
            val themeColor = DeviceSessionHelper.getThemeColor(this, R.attr.colorPrimary)
            try {
                val webView = WebView(this)
                // Kept in a field so onDestroy can destroy it and stop further loading.
                helpWebView = webView
                val settings = webView.settings

                settings.setAppCacheEnabled(true)
                settings.javaScriptEnabled = true

                // Each component is 0 to 255. For example, red 18, green 52 and blue 86 format to
                // "123456", which is appended as the primaryColor query value.
                val themeColors = arrayOf(
                    Color.red(themeColor),
                    Color.green(themeColor),
                    Color.blue(themeColor)
                )

                val hexColor = String.format("%02X%02X%02X", *themeColors)
                val url = resources.getString(R.string.uh_url) + "?primaryColor=" + hexColor
                webView.webViewClient = HelpPageWebViewClient()
                webView.loadUrl(url)
            } catch (e: AndroidRuntimeException) {
                if (e.message != null) {
                    Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                }
                Log.e(logTag, "Error Loading WebView", e)
            }

        }
    }

}
