/*
 * Fills each row of an inspection list with one asset: a type label, its description, a spinner of
 * DVIR forms and an inspect button. getView reuses row views through a Holder kept in the view
 * tag. For vehicles and trailers, bindSpinner attaches the matching shared form adapter and picks
 * an initial form. Spinner touches, spinner selections and button clicks all go to the single
 * AssetSelectionListener set through setListener, and each one is dropped while that listener is
 * null.
 */
package com.solnonia.drivertraq.dvir

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.solnonia.hvat.arrayadapter.GenericArrayAdapter
import com.solnonia.model.IAsset
import com.solnonia.model.impl.AssetType
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.impl.DvirForm

/**
 * lastSelectedDvirFormIds maps an asset's createdMillis to the id of the form last chosen for it.
 * This adapter only reads it, so the caller must keep it current.
 */
class AssetDvirSelectionAdapter(
    context: Context,
    resource: Int,
    equipments: List<IAsset>,
    private val lastSelectedDvirFormIds: HashMap<Long, Long>,
    private val trailerFormAdapter: FormListAdapter,
    private val vehicleFormAdapter: FormListAdapter
) : GenericArrayAdapter<IAsset>(context, resource, equipments) {

    private val layoutInflater = LayoutInflater.from(context)
    private var listener: AssetSelectionListener? = null

    fun setListener(listener: AssetSelectionListener) {
        this.listener = listener
    }

    inner class Holder(view: View) {
        val equipmentNameView: TextView = view.findViewById(R.id.equipmentNameTv)
        val equipmentTypeView: TextView = view.findViewById(R.id.equipmentTypeTv)
        val dvirFormSpinner: Spinner = view.findViewById(R.id.dvirFormSpinner)
        val inspectAssetButton: Button = view.findViewById(R.id.inspectAssetBtn)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View
        var holder: Holder

        // A row is inflated only when there is no view to reuse. A reused view already carries its
        // Holder in the tag, so findViewById runs once per row view.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.layout_inspection_asset_row, parent, false)
            holder = Holder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as Holder
        }

        val equipment = getItem(position)
        val typeLabel = "${equipment.assetType.name}:"
        holder.equipmentTypeView.text = typeLabel
        holder.equipmentNameView.text = equipment.description

        // Only vehicles and trailers get a form adapter. For any other asset type the spinner is
        // not rebound here.
        when (equipment.assetType) {
            AssetType.Vehicle -> bindSpinner(holder, vehicleFormAdapter, equipment)
            AssetType.Trailer -> bindSpinner(holder, trailerFormAdapter, equipment)

            else -> {
            }
        }

        // Position 0 leaves the button disabled. The click handler reads the spinner's item when
        // the button is clicked, not when the row is bound, and casts it to DvirForm.
        holder.inspectAssetButton.isEnabled = holder.dvirFormSpinner.selectedItemPosition > 0
        holder.inspectAssetButton.setOnClickListener {
            listener?.onAssetFormSelected(equipment, holder.dvirFormSpinner.selectedItem as DvirForm)
        }

        return view
    }

    private fun bindSpinner(holder: Holder, dvirFormArrayAdapter: FormListAdapter, equipment: IAsset) {
        holder.dvirFormSpinner.adapter = dvirFormArrayAdapter

        var selectedIndex = 0

        // A saved id for this asset wins, because the loop stops at its match. Otherwise the last
        // form whose id is in groupIds is chosen: with form ids [-1, 5, 7], groupIds {5, 7} and
        // nothing saved, selectedIndex ends at 2.
        val selectedFormId = lastSelectedDvirFormIds[equipment.createdMillis]
        for ((index, form) in dvirFormArrayAdapter.allForms.withIndex()) {
            // If there's a saved selected form, use it
            if (selectedFormId != null && (form as DvirForm).id == selectedFormId) {
                selectedIndex = index
                break
            }

            // Otherwise if the equipment references the form, use it
            if (equipment.groupIds.contains((form as DvirForm).id)) {
                selectedIndex = index
            }
        }

        // An empty form list disables the spinner and leaves the selection at index 0.
        holder.dvirFormSpinner.isEnabled = dvirFormArrayAdapter.allForms.isNotEmpty()
        holder.dvirFormSpinner.setSelection(selectedIndex)
        // Returning true consumes every touch, so the spinner's own touch handling is skipped and
        // the listener must act on the event.
        holder.dvirFormSpinner.setOnTouchListener { _, event ->
            listener?.onSpinnerTouched(holder.dvirFormSpinner, event)
            true
        }
        holder.dvirFormSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Only DvirForm items are reported. The button follows the new choice, so a form
                // with id -1 disables it.
                if (listener != null && holder.dvirFormSpinner.getItemAtPosition(position) is DvirForm) {
                    val form = holder.dvirFormSpinner.getItemAtPosition(position) as DvirForm
                    listener!!.onFormSelected(form, equipment)
                    holder.inspectAssetButton.isEnabled = form.id != -1L
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    interface AssetSelectionListener {
        fun onSpinnerTouched(spinner: Spinner, event: MotionEvent)
        fun onAssetFormSelected(asset: IAsset, form: DvirForm)
        fun onFormSelected(form: DvirForm, asset: IAsset)
    }

}
