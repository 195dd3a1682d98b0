package it.fenvabex.callguard.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Pattern has no unique constraint, so the same pattern can appear in several rows.
 */
@Entity(tableName = "spam_numbers")
data class SpamNumber(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val pattern: String, // Numero esatto o prefisso
    val type: String,
    val reason: String, // Motivazione per cui è stato bloccato
    val timestamp: Long = System.currentTimeMillis()
)
