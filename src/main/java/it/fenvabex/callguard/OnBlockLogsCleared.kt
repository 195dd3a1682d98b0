/*
 * Reloads recent logs after clearing, then confirms with a short toast.
 */
package it.fenvabex.callguard

import android.widget.Toast

fun MainActivity.onBlockLogsCleared() {
        loadRecentLogs() // refresh UI
        Toast.makeText(this, "Registro chiamate bloccate pulito!", Toast.LENGTH_SHORT).show()
    }
