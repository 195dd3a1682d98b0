/*
 * Shows a long local-block toast, then calls loadPersonalRules.
 */
package it.fenvabex.callguard

import android.widget.Toast

fun MainActivity.showSpamLogNetworkError() {
    Toast.makeText(this, "Numero bloccato in locale (errore di rete)", Toast.LENGTH_LONG).show()
    loadPersonalRules()
}
