/*
 * Shows a failed blacklist sync on MainActivity: the exception message appears as red status text,
 * plus a long toast.
 */
package it.fenvabex.callguard

import android.graphics.Color
import android.widget.Toast

internal fun MainActivity.blacklistSyncError(e: Exception) {
    textSyncStatus.text = "Errore Sincronizzazione: ${e.message}"
    textSyncStatus.setTextColor(Color.parseColor("#E57373"))
    Toast.makeText(this, "Errore durante il download", Toast.LENGTH_LONG).show()
}
