/*
 * Shows a list of Alert records in a RecyclerView. onCreateViewHolder inflates one
 * alert_item_layout row, and onBindViewHolder fills that row's title, device name and time from
 * the Alert at the same position. alertList is a public var that callers may replace, but it must
 * be non-null whenever the RecyclerView counts rows.
 */
package trackview.viewtrackapponline.reveltrackapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import trackview.viewtrackapponline.reveltrackapp.R
import trackview.viewtrackapponline.reveltrackapp.models.Alert

class AlertAdapter(
    var alertList: List<Alert>?,
    var context: Context
) : RecyclerView.Adapter<AlertAdapter.AlertViewHolder>() {

    class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.alert_item_layout, parent, false)
        return AlertViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The !! throws a NullPointerException when alertList is null, so a null list is never
        // shown as an empty one.
        return alertList!!.size
    }

    override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
        val alert = alertList?.get(position)

        holder.itemView.findViewById<TextView>(R.id.alert_title).text = alert?.title
        holder.itemView.findViewById<TextView>(R.id.device_name).text = alert?.devName
        holder.itemView.findViewById<TextView>(R.id.date_time).text = alert?.time

        holder.itemView.findViewById<MaterialCardView>(R.id.materialCardView).setOnClickListener{

        }
    }
}
