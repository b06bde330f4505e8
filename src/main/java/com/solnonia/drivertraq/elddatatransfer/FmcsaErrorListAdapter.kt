/*
 * Turns a fixed list of FMCSA validation errors into list rows. Each row shows the error's type
 * name and message. The type card is colored by severity. Rows are looked up by position in the
 * list given to the constructor, and child views are found through Holder.
 */
package com.solnonia.drivertraq.elddatatransfer

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.solnonia.model.impl.FmcsaResponseModel
import com.solnonia.vtlib.R

class FmcsaErrorListAdapter(
    private val context: Context, private val resource: Int,
    private val fmcsaErrorList: List<FmcsaResponseModel.Error>
) : BaseAdapter() {

    /**
     * Colors indexed by severity: 0 for Error, 1 for Warning, and 2 for Info or any other type, as
     * chosen in getView.
     */
    private val statusColor = intArrayOf(
        R.color.time_remaining_material_red,
        R.color.time_remaining_material_amber,
        R.color.gray44
    )

    override fun getItem(position: Int): Any {
        return getError(position)
    }

    override fun getCount(): Int {
        return fmcsaErrorList.size
    }

    fun getError(position: Int): FmcsaResponseModel.Error {
        return fmcsaErrorList[position]
    }

    /**
     * The row's position serves as its id, so ids run from 0 to getCount() - 1.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when the list offers one; otherwise it inflates the resource
        // layout without attaching it to parent.
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)

        val holder = if (view.tag == null) Holder(view) else view.tag as Holder

        val error = getError(position)

        // Example: a Warning error picks statusColor[1], the amber resource, while a type matching
        // none of the three cases falls back to gray.
        val colorId = when (error.errorType) {
            FmcsaResponseModel.ValidationStatus.Error -> statusColor[0]
            FmcsaResponseModel.ValidationStatus.Warning -> statusColor[1]
            FmcsaResponseModel.ValidationStatus.Info -> statusColor[2]
            else -> statusColor[2]
        }

        val color = ContextCompat.getColor(context, colorId)
        holder.errorTypeCv.setCardBackgroundColor(color)
        holder.errorTypeTv.text = error.errorType!!.name
        holder.errorMessageTv.text = error.message

        return view
    }

    /**
     * The row layout must contain all three ids, because a missing view fails when it is assigned
     * to these non-null fields.
     */
    private class Holder(row: View) {
        val errorMessageTv: TextView = row.findViewById(R.id.errorMessageTv)
        val errorTypeCv: CardView = row.findViewById(R.id.errorTypeCv)
        val errorTypeTv: TextView = row.findViewById(R.id.errorTypeTv)
    }
}
