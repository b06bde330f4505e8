/*
 * Shows the equipment list with a search box and an add button, and passes each user action to the
 * injected EquipmentPresenter. The presenter answers through the EquipmentView methods, such as
 * showLoading, showEquipments and the dialog methods. Lifecycle events from onStart to onDestroy
 * are relayed to the presenter, so injection in onComponentReady has to happen before they arrive.
 * A delete goes through a ConfirmDialog whose result returns to onActivityResult, carrying the
 * chosen equipment under equipmentKey.
 */
package com.solnonia.drivertraq.equipment.manage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.solnonia.drivertraq.certify.RapidClickGuard
import com.solnonia.drivertraq.equipment.edit.AddOrEditEquipmentDialog
import com.solnonia.drivertraq.equipment.manage.contract.EquipmentPresenter
import com.solnonia.drivertraq.equipment.manage.contract.EquipmentView
import com.solnonia.model.IAsset
import com.solnonia.vtlib.R
import com.solnonia.vtlib.di.AppComponent
import com.solnonia.vtlib.dialogs.ConfirmDialog
import com.solnonia.vtlib.util.BaseListFragment
import java.io.Serializable
import javax.inject.Inject

class EquipmentFragment : BaseListFragment(), TextWatcher, View.OnClickListener,
    EquipmentListAdapter.Listener, EquipmentView {

    @Inject
    lateinit var equipmentPresenter: EquipmentPresenter

    /**
     * Survives view recreation because the instance is retained, and stays null until the first
     * onCreateView.
     */
    private var listAdapter: EquipmentListAdapter? = null
    private var loadingView: LinearLayout? = null
    private var emptyView: TextView? = null

    protected override fun onComponentReady(appComponent: AppComponent) {
        appComponent.equipmentManageComponentBuilder
            .setEquipmentManage(this)
            .build().inject(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Shows the keyboard on entry and resizes the window so the search box and list stay above
        // it.
        activity.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Retaining the instance keeps listAdapter, so a later onCreateView reuses the loaded
        // adapter instead of building an empty one.
        setRetainInstance(true)

        val rootView = inflater.inflate(R.layout.fragment_equipment, container, false)
        emptyView = rootView.findViewById<TextView>(android.R.id.empty)
        loadingView = rootView.findViewById<LinearLayout>(R.id.loadingEquipment)

        // A new adapter starts empty, and rows appear only once the presenter calls
        // showEquipments.
        listAdapter = listAdapter ?: EquipmentListAdapter(activity, userPreferenceUtil.showDeleteEquipment, ArrayList<IAsset>(0))
        listAdapter?.let { listAdapter ->
            setListAdapter(listAdapter)
            listAdapter.setListener(this)
        }

        rootView.findViewById<Button>(R.id.addNewEquipmentBtn).setOnClickListener(this)
        rootView.findViewById<EditText>(R.id.searchEquipmentET).addTextChangedListener(this)

        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the delete confirmation is handled here, and any result other than RESULT_OK
        // changes nothing.
        if (requestCode == deleteRequestCode && resultCode == Activity.RESULT_OK) {
            // Expects the equipment under equipmentKey in data; if data or the extra is null, the
            // cast to the non-null IAsset throws.
            val equipment = data?.getSerializableExtra(equipmentKey) as IAsset
            equipmentPresenter.onEquipmentSaved(equipment)
        }
    }

    override fun onResume() {
        super.onResume()
        equipmentPresenter.onResume()
    }

    override fun onStart() {
        super.onStart()
        equipmentPresenter.onStart()
    }

    override fun onPause() {
        super.onPause()
        equipmentPresenter.onPause()
        // The session is handed to the presenter after its onPause has run.
        equipmentPresenter.setUserSession(userSession)
    }

    override fun onDestroy() {
        super.onDestroy()
        equipmentPresenter.onDestroy()
    }

    override fun showEquipments(equipments: List<IAsset>) {
        // Must run after onCreateView, because the adapter and views are set there and are read
        // here with !!.
        listAdapter!!.setEquipments(equipments)
        loadingView!!.visibility = View.GONE
        // Example: an empty list hides the loading view and shows the empty text, while a list of
        // three hides both.
        emptyView!!.visibility = if (equipments.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun showCreateDialog() {
        val createEquipmentDialog = AddOrEditEquipmentDialog.newInstance()
        createEquipmentDialog.setTargetFragment(this, createRequestCode)
        createEquipmentDialog.show(fragmentManager, "CreateEquipmentDialog")
    }

    override fun showDeleteConfirmation(equipment: IAsset) {
        val bundle = Bundle()
        // The equipment must also implement Serializable, or this cast throws.
        bundle.putSerializable(equipmentKey, equipment as Serializable)

        val formatString = getString(R.string.confirm_delete_equipment_message_format)
        // The equipment description fills the placeholder in the message format.
        val message = String.format(formatString, equipment.description)

        val confirmDeleteEquipmentDialog = ConfirmDialog.newInstance(
            getString(R.string.confirm_delete_equipment_title), message,
            resources.getString(R.string.delete), resources.getString(android.R.string.cancel), bundle
        )

        // The request code sends the dialog's result back to onActivityResult here, where
        // deleteRequestCode is matched.
        confirmDeleteEquipmentDialog.setTargetFragment(this, deleteRequestCode)
        confirmDeleteEquipmentDialog.show(activity.fragmentManager, "ConfirmDeleteEquipmentDialog")
    }

    override fun showEditDialog(equipment: IAsset) {
        // The dialog is given the equipment's createdMillis to identify it.
        val editEquipmentDialog = AddOrEditEquipmentDialog.newInstance(equipment.createdMillis)
        editEquipmentDialog.show(fragmentManager, "EditEquipmentDialog")
    }

    override fun showLoading() {
        loadingView!!.visibility = View.VISIBLE
        emptyView!!.visibility = View.GONE
    }

    override fun onClick(view: View) {
        // Taps that RapidClickGuard flags as rapid are dropped, so a quick double tap does not
        // reach the presenter twice.
        if (!RapidClickGuard.INSTANCE.isRapidClick) {
            equipmentPresenter.onAddClicked()
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        equipmentPresenter.onEquipmentSelected(listAdapter!!.getEquipment(position))
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        // Not used
    }

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        // Not used
    }

    override fun afterTextChanged(editable: Editable) {
        // The query is stored before filtering so filterEquipments uses the new text; for example,
        // typing "tr" and then "tru" filters twice, the second time by "tru".
        equipmentPresenter.onSearchQueryChanged(editable.toString())
        equipmentPresenter.filterEquipments()
    }

    override fun selectEquipment(equipment: IAsset) {
        equipmentPresenter.onEquipmentSelected(equipment)
    }

    override fun deleteEquipment(equipment: IAsset) {
        equipmentPresenter.onDeleteEquipment(equipment)
    }

    companion object {

        private val deleteRequestCode = 0
        private val createRequestCode = 1
        private val equipmentKey = "equipment"

        /**
         * Each read builds a new fragment instance.
         */
        val fragment: EquipmentFragment
            get() = EquipmentFragment()
    }
}
