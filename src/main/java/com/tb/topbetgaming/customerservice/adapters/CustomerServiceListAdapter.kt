/*
 * Shows a list of customer service contacts as one TextView row each. Binding a row sets its text
 * to the contact's name and adds a click listener that starts an ACTION_VIEW intent on the
 * contact's URL. A null list is held as empty, so the list then simply has no rows.
 */
package com.tb.topbetgaming.customerservice.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tb.topbetgaming.R
import com.tb.topbetgaming.utils.StringUtils

/** The contacts of one service type; a tap opens the contact's link. */
class CustomerServiceListAdapter(
    private val context: Context,
    contacts: List<StringUtils.CustomerServiceContact>?
) : RecyclerView.Adapter<CustomerServiceListAdapter.ViewHolder>() {

    /**
     * A null list from the caller becomes an empty one, so getItemCount returns 0 instead of
     * failing.
     */
    private val contacts = contacts.orEmpty()

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    /**
     * The row layout's root must be a TextView, because the inflated view is cast to one here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.item_customer_service, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = contacts[position]
        holder.name.text = contact.name
        holder.name.setOnClickListener {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(contact.url)))
        }
    }

    override fun getItemCount() = contacts.size
}
