/*
 * Shows one of two toasts for a spam log upload, then calls loadPersonalRules in both cases.
 */
package it.fenvabex.callguard

import android.widget.Toast
import okhttp3.Response

fun MainActivity.showSpamLogResult(response: Response, bodyString: String) {
    // Counts as sent only with a 2xx status and "success" somewhere in the body.
    if (response.isSuccessful && bodyString.contains("success")) {
        Toast.makeText(this, "Segnalazione inviata e numero bloccato!", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "Numero bloccato in locale (errore invio server)", Toast.LENGTH_LONG).show()
    }
    loadPersonalRules()
}
