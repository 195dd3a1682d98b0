/*
 * One row per blocked call, with the matched rule's pattern and reason. The timestamp defaults to
 * the creation time in epoch milliseconds.
 */
package it.fenvabex.callguard.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "blocked_calls_log")
data class BlockedCallLog(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val phoneNumber: String,
    val matchedPattern: String,
    val reason: String,
    val timestamp: Long = System.currentTimeMillis()
)
