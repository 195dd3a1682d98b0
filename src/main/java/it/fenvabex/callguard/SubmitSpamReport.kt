/*
 * Posts a spam report for one number to a central server as a form, then hands the reply to
 * MainActivity on the main thread. Any exception, from building the call to reading the body,
 * instead re-enables the submit button, restores its label and shows a toast.
 */
package it.fenvabex.callguard

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

// --- Funzione Invio Segnalazione al Server Centrale ---
suspend fun MainActivity.submitSpamReport(number: String, reason: String) {
    try {
        val formBody = FormBody.Builder()
            .add("action", "report_spam")
            .add("number", number)
            .add("reason", reason)
            .add("is_commercial", "on")
            .build()

        val request = Request.Builder()
            .url("https://callguard.example/index.php")
            .addHeader("X-CallGuard-Token", "YOUR_CALLGUARD_TOKEN")
            .post(formBody)
            .build()

        // execute() blocks until the server replies, so the caller must already be off the main
        // thread. use closes the response once the body has been read, and a missing body becomes
        // an empty string.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string() ?: ""
            withContext(Dispatchers.Main) {
                showSpamReportResult(response, responseBody)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            btnSubmitReport.isEnabled = true
            btnSubmitReport.text = "Invia Segnalazione"
            Toast.makeText(this@submitSpamReport, "Errore di connessione: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
