/*
 * Downloads a blacklist text file and turns its lines into SpamNumber rules stored in the app
 * database. The URL comes from the "sync_url" preference or a built-in default. The response body
 * is parsed line by line, skipping numbers that already have a personal rule, and the result
 * replaces whatever deleteSyncedEntries removes. An unsuccessful HTTP status or any thrown
 * exception asks WorkManager to retry, while an empty body fails without touching the database.
 */
package it.fenvabex.callguard.services

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import it.fenvabex.callguard.data.AppDatabase
import it.fenvabex.callguard.data.SpamNumber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class SyncWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Log.d("CallGuard", "SyncWorker: Starting background blacklist sync...")
        // The default URL is used only when the key is absent; a stored empty string is passed
        // through to the request as is.
        val url = applicationContext.getSharedPreferences("CallGuardPrefs", Context.MODE_PRIVATE)
            .getString("sync_url", null) ?: "https://blocklist.example/blacklist.txt"
        val client = OkHttpClient()

        try {
            val request = Request.Builder().url(url).build()
            // The value returned from this use block, including each return@use, becomes the value
            // of the try and so the worker's Result.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("CallGuard", "SyncWorker: Server response unsuccessful: ${response.code}")
                    return@use Result.retry()
                }
                val body = response.body?.string()
                if (body.isNullOrEmpty()) {
                    Log.e("CallGuard", "SyncWorker: Blacklist file is empty.")
                    return@use Result.failure()
                }

                val lines = body.lines()
                val db = AppDatabase.getDatabase(applicationContext)
                // Matching is by exact string, so a personal "+391234" skips the line
                // "+391234,Sales" but not "391234".
                val personalPatterns = db.spamDao().getPersonalRules().map { it.pattern }.toSet()
                
                // Each line is "number[,reason]"; lines starting with '#' are skipped,
                // as are numbers already covered by a personal rule.
                val rules = mutableListOf<SpamNumber>()
                for (line in lines) {
                    val trimmed = line.trim()
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
                    // Only the first two comma-separated parts are read, so "123,Sales,Other" gets
                    // the reason "Sales".
                    val parts = trimmed.split(",")
                    val number = parts[0].trim()
                    if (number.isEmpty() || personalPatterns.contains(number)) continue
                    val reason = if (parts.size > 1) parts[1].trim() else "Spam Community"
                    rules.add(SpamNumber(pattern = number, type = "BLACKLIST", reason = reason))
                }

                // Old synced entries are cleared before the new list is inserted, so an empty
                // rules list leaves none.
                db.spamDao().deleteSyncedEntries()
                db.spamDao().insertAll(rules)
                
                Log.d("CallGuard", "SyncWorker: Blacklist sync completed successfully. Loaded ${rules.size} rules.")
                Result.success()
            }
        } catch (e: Exception) {
            Log.e("CallGuard", "SyncWorker: Exception during background sync", e)
            Result.retry()
        }
    }
}
