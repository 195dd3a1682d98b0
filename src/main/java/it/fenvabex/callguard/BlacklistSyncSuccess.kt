/*
 * Reports a finished blacklist sync on MainActivity by turning the status text green and showing a
 * short toast.
 */
package it.fenvabex.callguard

import android.graphics.Color
import android.widget.Toast
import it.fenvabex.callguard.data.SpamNumber
import java.util.ArrayList

internal fun MainActivity.blacklistSyncSuccess(spamNumbers: ArrayList<SpamNumber>) {
    // The record count is the size of the list passed in.
    textSyncStatus.text = "Ultima Sincronizzazione: Completata con successo! " +
            "Caricati ${spamNumbers.size} record."
    textSyncStatus.setTextColor(Color.parseColor("#81C784"))
    Toast.makeText(this, "Database aggiornato!", Toast.LENGTH_SHORT).show()
}
