/*
 * Sets the banner text to the server version and shows the banner. A tap opens the download page
 * through an ACTION_VIEW intent.
 */
package it.fenvabex.callguard

import android.view.View

fun MainActivity.showUpdateBanner(serverVersion: String) {
    textUpdateBanner.text = "È disponibile la nuova versione v$serverVersion! Tocca qui per scaricarla."
    cardUpdateBanner.visibility = View.VISIBLE
    cardUpdateBanner.setOnClickListener {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://updates.example/download.php"))
        startActivity(intent)
    }
}
