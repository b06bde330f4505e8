/*
 * Binds each user session to a list row showing its session id next to a logout icon, and forwards
 * logout taps to the context when it implements AccountListAdapterListener.
 */
package com.solnonia.hvat.main_activity_drawer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.solnonia.hvat.arrayadapter.GenericArrayAdapter
import com.solnonia.vtlib.R
import com.solnonia.vtlib.model.IUserSession

class AccountListAdapter(context: Context, userSessions: List<IUserSession>) : GenericArrayAdapter<IUserSession>(context, -1, userSessions) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var rowView = convertView
        // reuse views
        if (rowView == null) {
            val layoutInflater = LayoutInflater.from(context)
            rowView = layoutInflater.inflate(R.layout.account_list_item, parent, false)
        }
        // fill data
        val userSession = getItem(position)

        val accountNameTxt = rowView!!.findViewById<TextView>(R.id.account_name)
        accountNameTxt.text = userSession.sessionId

        val logoutIc = rowView.findViewById<View>(R.id.logout_ic)

        // The listener is replaced on every bind, so a recycled row reports the session now at its
        // position.
        logoutIc.setOnClickListener {
            val context = context
            // The local copy allows the smart cast; the check runs at tap time, and when the
            // context does not implement the listener the tap does nothing.
            if (context is AccountListAdapterListener) {
                context.onLogoutClicked(userSession)
            }
        }
        return rowView
    }

    interface AccountListAdapterListener {

        fun onLogoutClicked(session: IUserSession)

    }

}
