package it.fenvabex.callguard

import it.fenvabex.callguard.data.AppDatabase
import it.fenvabex.callguard.data.SpamNumber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Runs the blocking OkHttp call on the caller's thread, so callers must use a background
 * dispatcher. Any failure goes to blacklistSyncError on Main.
 */
suspend fun MainActivity.performBlacklistSync(url: String) {
    try {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Risposta server non valida: ${response.code}")
            val content = response.body?.string() ?: throw Exception("File vuoto")
            val lines = content.lines()
            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.spamDao()
            val personalRules = dao.getPersonalRules()
            // Patterns the user already has as personal rules are not overwritten by the shared list
            val personalPatterns = personalRules.map { it.pattern }.toSet()
            val importedList = ArrayList<SpamNumber>()
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
                // Format is "pattern,description" and extra fields are ignored. "123,Foo" gives
                // "123"/"Foo", and "123" alone gives "Spam Community".
                val parts = trimmed.split(",")
                val pattern = parts[0].trim()
                if (pattern.isEmpty()) continue
                if (pattern in personalPatterns) continue
                val description = if (parts.size > 1) parts[1].trim() else "Spam Community"
                importedList.add(SpamNumber(pattern = pattern, type = "BLACKLIST", reason = description))
            }
            // Parsing finishes before deleting, so a failed download keeps old entries. An empty
            // list still clears them.
            dao.deleteSyncedEntries()
            dao.insertAll(importedList)
            withContext(Dispatchers.Main) {
                blacklistSyncSuccess(importedList)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            blacklistSyncError(e)
        }
    }
}
