/*
 * Re-enables the report button, and clears the report inputs only when the server accepts the
 * report.
 */
package it.fenvabex.callguard

import android.widget.Toast
import okhttp3.Response

fun MainActivity.showSpamReportResult(response: Response, bodyString: String) {
    btnSubmitReport.isEnabled = true
    btnSubmitReport.text = "Invia Segnalazione"
    // Acceptance needs a 2xx status and "success" in the body; otherwise the inputs keep their
    // values.
    if (response.isSuccessful && bodyString.contains("success")) {
        editReportNumber.text.clear()
        checkboxReportConfirm.isChecked = false
        Toast.makeText(this, "Segnalazione inviata con successo!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(this, "Errore durante l'invio della segnalazione", Toast.LENGTH_LONG).show()
    }
}
