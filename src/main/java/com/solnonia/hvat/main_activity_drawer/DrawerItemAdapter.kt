/*
 * Adapts a list of DrawerItem to drawer rows, where each row shows the item's icon and title in
 * the drawer_list_item layout.
 */
package com.solnonia.hvat.main_activity_drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonia.vtlib.R

/**
 * The -1 layout resource is never inflated by the base class, because getView below supplies its
 * own layout.
 */
internal class DrawerItemAdapter(context: Context, navDrawerItems: List<DrawerItem>) : ArrayAdapter<DrawerItem>(context, -1, navDrawerItems) {

    /**
     * Ids are positions, so an item's id changes whenever the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is passed in, and only inflates a new one otherwise.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false)

        val imgIcon = view!!.findViewById(R.id.drawer_icon) as ImageView
        val txtTitle = view.findViewById(R.id.drawer_title) as TextView

        val item = getItem(position)
        imgIcon.setImageResource(item!!.iconResId)

        txtTitle.text = item.title

        return view
    }
}
