/*
 * Lists the phone's paired Bluetooth devices in a dialog and, when one is tapped, connects to it
 * over the PAN (tethering) profile by reflection. onStart wires the Scan button to reload the list
 * from the adapter's bonded set and the Pair button to open system Bluetooth settings. onResume
 * reloads the list automatically unless the user declined the enable request and Bluetooth is
 * still off. A tap shows a shared progress dialog, stores the device in selectedBtDevice and
 * builds a BluetoothPan proxy, whose BTPanServiceListener calls connect. The registered listener
 * then gets either the device and proxy after eight seconds or a failure notice, and the dialog
 * dismisses itself.
 */
package com.solnonia.drivertraq.elddatatransfer

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DialogTitle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import com.solnonia.drivertraq.dialogs.SessionDialogFragment
import com.solnonia.vtlib.R
import com.solnonia.vtlib.dialogs.ProgressDialogFragment
import com.solnonia.vtlib.util.DeviceFeatureUtils

import java.util.concurrent.TimeUnit

class BluetoothTetheringScanDialog : SessionDialogFragment() {

    private lateinit var btListAdapter: BtListAdapter
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which is why each use below is
     * null-checked.
     */
    private val btAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * btListAdapter reads this same list, and the click listener indexes it by row position. The
     * rows stay in step only while every change is followed by notifyDataSetChanged.
     */
    private val pairedBluetoothDevices = ArrayList<BluetoothDevice>()

    private lateinit var scanButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var negativeButton: Button

    /**
     * Set in onStart, either to an instance found by tag or to a new one. Before onStart it is
     * null, so the safe-call show in the click listener is skipped.
     */
    private var progressDialog: ProgressDialogFragment? = null
    private var btConnectionListener: BluetoothConnectionListener? = null
    /**
     * Pending eight-second success report; onDestroy disposes it so a destroyed fragment gets no
     * callback.
     */
    private var connectTimer: Disposable? = null
    /**
     * Set from the enable-request result so that onResume does not reopen the enable prompt every
     * time while Bluetooth stays off.
     */
    private var enableDeclined = false
    /**
     * Written by the click listener before the PAN proxy is built and read later in
     * BTPanServiceListener; reading it before any tap throws.
     */
    private lateinit var selectedBtDevice: BluetoothDevice


    /**
     * Optional; every call on it is null-safe, so results are dropped silently when none is set.
     */
    fun setBtConnectionListener(btConnectionListener: BluetoothConnectionListener) {
        this.btConnectionListener = btConnectionListener
    }


    override fun onCreateDialog(state: Bundle?): Dialog {
        val act = activity
        val context: Context = act
        val res = R.layout.list_row_bluetooth_tethering_device_scan

        // Built over the empty list; startScan, run from onResume, fills it.
        btListAdapter = BtListAdapter(context, res, pairedBluetoothDevices)

        val customTitleView = activity.layoutInflater.inflate(
            R.layout.dialog_custom_title,
            null
        )

        customTitleView.findViewById<DialogTitle>(R.id.dialogTitle)
            .setText(R.string.paired_bluetooth_devices)

        progressBar = customTitleView.findViewById(
            R.id.progressBar
        )

        val activityContext = activity

        // -1 leaves no row checked. The Scan and Pair buttons get null listeners here and real
        // ones in onStart, so their clicks bypass AlertDialog's automatic dismiss. The Cancel
        // button keeps the default dismiss.
        return AlertDialog.Builder(activityContext)
            .setCustomTitle(customTitleView)
            .setSingleChoiceItems(
                btListAdapter, -1,
                itemClickListener
            )
            .setNegativeButton(R.string.pair, null)
            .setNeutralButton(R.string.scan, null)
            .setPositiveButton(R.string.cancel, null)
            .create()
    }

    /**
     * selectedIndex is the row position, which maps straight into pairedBluetoothDevices because
     * the adapter reads that list.
     */
    @SuppressLint("PrivateApi")
    private val itemClickListener = DialogInterface.OnClickListener { _, selectedIndex ->

        val act = activity
        if (act != null) {
            // Shown under a tag so that onStart can find the same instance after recreation.
            progressDialog?.showWithTag(
                activity.fragmentManager,
                PROGRESS_DIALOG_TAG
            )
        }

        selectedBtDevice = pairedBluetoothDevices[selectedIndex]

        // Use reflection to create a BluetoothPan proxy.
        try {
            val btPanClass: Class<*> = Class.forName("android.bluetooth.BluetoothPan")
            val constructor =
                btPanClass.getDeclaredConstructor(
                    Context::class.java,
                    BluetoothProfile.ServiceListener::class.java
                )
            constructor.isAccessible = true
            // Binding is asynchronous: the proxy arrives in
            // BTPanServiceListener.onServiceConnected, so the created instance is not kept.
            constructor.newInstance(appContext, BTPanServiceListener())

        } catch (e: Exception) {
            // Any reflection failure, such as a missing class or constructor, reports failure and
            // closes the dialog.
            Log.e(TAG, "Unable to reflect android.bluetooth.BluetoothPan", e)
            progressDialog?.dismissIfShown()
            btConnectionListener?.onConnectionFailed()
            dismiss()
        }
    }


    /**
     * Customize dialog buttons.
     */
    override fun onStart() {
        super.onStart()

        val act = activity

        // Reuses a progress dialog that survived a configuration change instead of stacking a
        // second one.
        progressDialog = act.
            fragmentManager.
            findFragmentByTag(PROGRESS_DIALOG_TAG) as ProgressDialogFragment?

        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance(
                null,
                act.getString(R.string.connecting_bluetooth_device),
                false
            )
        }

        val dlg = dialog as AlertDialog

        // getButton only returns the buttons once the dialog is shown, which is why they are wired
        // here and not in onCreateDialog.
        scanButton = dlg.getButton(DialogInterface.BUTTON_NEUTRAL)
        scanButton.setOnClickListener { startScan() }

        negativeButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setOnClickListener {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            // The flag lets startActivity run from a context that may not be an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            appContext.startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs when the user has not declined, or when Bluetooth has since been switched on.
        // Declined with the adapter still off skips the scan; without this the enable prompt would
        // reopen on each resume.
        if (!enableDeclined || btAdapter?.isEnabled == true) {
            startScan()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BT) {
            // Only RESULT_OK counts as accepted; a cancelled prompt sets the flag.
            enableDeclined = resultCode != Activity.RESULT_OK
        }
    }

    override fun onDestroy() {
        connectTimer?.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            // Clearing the dismiss message stops the retained dialog from being dismissed when its
            // view is destroyed on a configuration change.
            dialog.setDismissMessage(null)
        }
        super.onDestroyView()
    }


    inner class BTPanServiceListener : BluetoothProfile.ServiceListener {
        @SuppressLint("PrivateApi")
        override fun onServiceConnected(profileId: Int, proxy: BluetoothProfile) {
            try {

                val btPanClass = proxy
                    .javaClass
                    .getDeclaredMethod("connect", BluetoothDevice::class.java)

                // A true result leads to the delayed success report below; false or any exception
                // falls through to the failure path.
                val retVal = btPanClass.invoke(proxy, selectedBtDevice) as Boolean
                if (retVal) {
                    // The timer result is observed on the main thread, so onConnected and dismiss
                    // run on the UI thread eight seconds after connect.
                    connectTimer = Observable
                        .timer(8, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            progressDialog?.dismissIfShown()
                            btConnectionListener?.onConnected(selectedBtDevice, proxy)
                            dismiss()
                        }

                    // close is invoked by reflection right after a true connect, and return skips
                    // the failure path.
                    val btPanListenerClass = proxy
                        .javaClass
                        .getDeclaredMethod("close")

                    btPanListenerClass.isAccessible = true
                    btPanListenerClass.invoke(proxy)
                    return
                }

            } catch (e: Exception) {
                Log.e(TAG, "Unable to reflect android.bluetooth.BluetoothPan", e)
            }

            // Reached when connect returns false or reflection throws.
            progressDialog?.dismissIfShown()
            btConnectionListener?.onConnectionFailed()
            dismiss()
        }

        override fun onServiceDisconnected(profile: Int) {
            // do nothing
        }
    }

    private fun startScan() {
        // Cleared first so repeated scans never duplicate devices. There are three outcomes: no
        // Bluetooth shows a toast, an enabled adapter fills the list, and a disabled one opens the
        // enable prompt. A null adapter on hardware that reports Bluetooth does nothing.
        clearDeviceList()

        val context: Context = appContext

        if (!DeviceFeatureUtils.hasBluetooth(context)) {
            Toast.makeText(
                appContext,
                appContext
                    .getString(R.string.error_bluetooth_not_supported),
                Toast.LENGTH_LONG
            ).show()

        } else if (btAdapter != null && btAdapter.isEnabled) {
            showScanProgress()

            // Only already-bonded devices are listed; no discovery is started, so progress is
            // shown and hidden within this one synchronous call.
            val pairedDevices = btAdapter.bondedDevices
            pairedBluetoothDevices.addAll(pairedDevices)
            btListAdapter.notifyDataSetChanged()

            hideScanProgress()

        } else if (btAdapter != null && !btAdapter.isEnabled) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Started from the fragment so the result returns to this fragment's onActivityResult.
            startActivityForResult(intent, REQUEST_ENABLE_BT)
        }
    }

    private fun showScanProgress() {
        progressBar.visibility = View.VISIBLE
        scanButton.isEnabled = false
    }

    private fun hideScanProgress() {
        progressBar.visibility = View.GONE
        scanButton.isEnabled = true
    }

    private fun clearDeviceList() {
        pairedBluetoothDevices.clear()
        btListAdapter.notifyDataSetChanged()
    }

    /**
     * For each tap, this class calls at most one of these two methods.
     */
    interface BluetoothConnectionListener {
        fun onConnected(device: BluetoothDevice, btProfile: BluetoothProfile)
        fun onConnectionFailed()
    }




    private inner class BtListAdapter(
        private val context: Context,
        private val resource: Int,
        private val btDeviceList: List<BluetoothDevice>
    ) : BaseAdapter() {

        private fun getDevice(position: Int): BluetoothDevice {
            return btDeviceList[position]
        }

        override fun getItem(position: Int): Any? {
            return getDevice(position)
        }

        override fun getCount(): Int {
            return btDeviceList.size
        }

        override fun getItemId(position: Int): Long {
            // The row position doubles as the id.
            return position.toLong()
        }

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var row = convertView
            if (row == null) {
                val inflater = LayoutInflater.from(context)
                // Inflated against the parent for layout params but not attached, as the list
                // attaches it.
                row = inflater.inflate(resource, parent, false)
            }

            val holder: Holder = if (row!!.tag == null) Holder(row) else row.tag as Holder
            val device = getDevice(position)

            // The name can be null, and then the localized "unknown" string is shown instead.
            val deviceName = device.name ?: appContext
                .getString(R.string.unknown)

            holder.btDeviceNameTv.text = deviceName
            holder.btDeviceMacAddressTv.text = device.address

            return row
        }


        private inner class Holder(row: View) {
            val btDeviceNameTv: TextView = row.findViewById(R.id.btDeviceNameTv)
            val btDeviceMacAddressTv: TextView = row.findViewById(R.id.btDeviceMacAddressTv)
        }
    }

    companion object {

        private val TAG = BluetoothTetheringScanDialog::class.java.simpleName
        private val PROGRESS_DIALOG_TAG = "BtConnectDialogTag"
        private val REQUEST_ENABLE_BT = 1

        /**
         * retainInstance keeps selectedBtDevice, connectTimer and the listener across
         * configuration changes; onDestroyView depends on this flag.
         */
        fun newInstance(): BluetoothTetheringScanDialog {
            val ble: BluetoothTetheringScanDialog = BluetoothTetheringScanDialog()
            ble.retainInstance = true
            return ble
        }
    }
}
