/*
 * Rebuilds the recent call log list on MainActivity from scratch, with one inflated row per entry
 * showing the number, formatted time and a colored reason, or an empty-state label when there are
 * no entries. Tapping a row opens the manage dialog for that row's number.
 */
package it.fenvabex.callguard

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import it.fenvabex.callguard.data.BlockedCallLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun MainActivity.loadRecentLogsUi(logs: List<BlockedCallLog>) {
    // Clearing first keeps repeated calls from stacking duplicate rows.
    layoutLogsContainer.removeAllViews()
    if (logs.isEmpty()) {
        textNoLogs.visibility = View.VISIBLE
    } else {
        textNoLogs.visibility = View.GONE
        val inflater = LayoutInflater.from(this)
        // One formatter serves every row, and Date reads each timestamp as epoch milliseconds.
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        for (log in logs) {
            // Passing the container with attachToRoot false applies its layout params without
            // adding the row, which addView does below.
            val itemView = inflater.inflate(R.layout.item_blocked_log, layoutLogsContainer, false)
            val textNum = itemView.findViewById<TextView>(R.id.textLoggedNumber)
            val textReason = itemView.findViewById<TextView>(R.id.textLoggedReason)
            val textTime = itemView.findViewById<TextView>(R.id.textLoggedTime)

            textNum.text = log.phoneNumber
            textTime.text = sdf.format(Date(log.timestamp))

            // Calls let through (not in contacts) are logged with the "Consentita" pattern
            if (log.matchedPattern == "Consentita") {
                textReason.text = "Ricevuta (Fuori Rubrica)"
                textReason.setTextColor(Color.parseColor("#81C784"))
            } else {
                textReason.text = "Bloccato da: ${log.matchedPattern} (${log.reason})"
                textReason.setTextColor(Color.parseColor("#E57373"))
            }

            itemView.setOnClickListener {
                showManageCallDialog(log.phoneNumber)
            }

            layoutLogsContainer.addView(itemView)
        }
    }
}
