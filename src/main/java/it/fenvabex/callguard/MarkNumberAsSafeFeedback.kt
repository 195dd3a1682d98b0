/*
 * Confirms a whitelist addition with a short toast, then calls loadPersonalRules.
 */
package it.fenvabex.callguard

import android.widget.Toast

internal fun MainActivity.markNumberAsSafeFeedback() {
    Toast.makeText(this, "Numero aggiunto alla Whitelist!", Toast.LENGTH_SHORT).show()
    loadPersonalRules()
}
