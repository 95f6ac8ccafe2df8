/*
 * Shows the customer service types as TextView rows, using the same row layout as
 * CustomerServiceListAdapter. A click on a row starts CustomerServiceListActivity, passing the
 * type's id as the int extra "EXTRA_ITEM_ID". A null list is held as empty.
 */
package com.tb.topbetgaming.customerservice.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tb.topbetgaming.R
import com.tb.topbetgaming.customerservice.activities.CustomerServiceListActivity
import com.tb.topbetgaming.utils.StringUtils

/** The service types; a tap opens the contacts of that type. */
class CustomerServiceTypeListAdapter(
    private val context: Context,
    types: List<StringUtils.CustomerServiceType>?
) : RecyclerView.Adapter<CustomerServiceTypeListAdapter.ViewHolder>() {

    /**
     * A null list becomes an empty one, so the list shows no rows instead of failing.
     */
    private val types = types.orEmpty()

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.item_customer_service, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = types[position]
        holder.name.text = type.name
        holder.name.setOnClickListener {
            // The intent is started from the adapter's own context and carries no NEW_TASK flag,
            // so that context needs to be an Activity.
            context.startActivity(
                Intent(context, CustomerServiceListActivity::class.java).putExtra("EXTRA_ITEM_ID", type.id)
            )
        }
    }

    override fun getItemCount() = types.size
}
