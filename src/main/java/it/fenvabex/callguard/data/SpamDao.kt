/*
 * Room queries over the spam rules and the blocked-call log. They cover reading rules, matching an
 * incoming number, bulk replacement and deletion, and log writes and reads.
 */
package it.fenvabex.callguard.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SpamDao {
    @Query("SELECT * FROM spam_numbers")
    suspend fun getAll(): List<SpamNumber>

    @Query("SELECT * FROM spam_numbers WHERE type != 'TRUSTED'")
    suspend fun getPersonalRules(): List<SpamNumber>

    /**
     * Matches rules whose pattern equals the number or is a prefix of it. For example, pattern
     * +3989 matches +398912345 because the number is LIKE '+3989%'.
     */
    @Query("SELECT * FROM spam_numbers WHERE pattern = :number OR :number LIKE pattern || '%'")
    suspend fun getMatchingEntries(number: String): List<SpamNumber>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(spamNumbers: List<SpamNumber>)

    @Insert
    suspend fun insert(spamNumber: SpamNumber): Long

    @Insert
    suspend fun insertLog(log: BlockedCallLog): Long

    /**
     * Returns only the newest 50 entries.
     */
    @Query("SELECT * FROM blocked_calls_log ORDER BY timestamp DESC LIMIT 50")
    suspend fun getRecentLogs(): List<BlockedCallLog>

    @Query("DELETE FROM blocked_calls_log")
    suspend fun clearLogs()

    /**
     * Keeps rows of every other type, such as TRUSTED.
     */
    @Query("DELETE FROM spam_numbers WHERE type = 'BLACKLIST' OR type = 'WHITELIST'")
    suspend fun deleteSyncedEntries()

    @Query("DELETE FROM spam_numbers")
    suspend fun deleteAll()

    @Query("DELETE FROM spam_numbers WHERE id = :id")
    suspend fun deleteById(id: Int)

    @Query("DELETE FROM spam_numbers WHERE pattern = :pattern")
    suspend fun deleteByPattern(pattern: String)
}
