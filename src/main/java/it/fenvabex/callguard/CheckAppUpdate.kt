/*
 * Fetches a version string over HTTP with the activity's client and compares it to the installed
 * versionName. It then shows or hides the update banner on the main thread. execute() blocks, so
 * callers should run this off the main thread.
 */
package it.fenvabex.callguard

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun MainActivity.checkAppUpdate(url: String) {
    try {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return
            // A missing body or blank text leaves the banner as it is.
            val serverVersion = response.body?.string()?.trim() ?: return
            if (serverVersion.isEmpty()) return

            // A null versionName is compared as "1.0".
            val currentVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
            if (isVersionNewer(currentVersion, serverVersion)) {
                withContext(Dispatchers.Main) {
                    showUpdateBanner(serverVersion)
                }
            } else {
                withContext(Dispatchers.Main) {
                    hideUpdateBanner()
                }
            }
        }
    } catch (e: Exception) {
        Log.e("CallGuard", "Error checking for updates", e)
    }
}
