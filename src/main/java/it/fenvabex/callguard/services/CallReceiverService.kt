/*
 * Screens incoming calls. onScreenCall reads preference switches and answers at once when
 * protection is off or the call carries no usable number. Otherwise it starts an IO coroutine that
 * allows address-book contacts, then matches the number against every database rule (range, prefix
 * or exact) after both sides pass through getCleanLocalNumber. A blacklist match blocks only when
 * no whitelist rule also matches. Every outcome that reaches rule matching is written through
 * spamDao().insertLog, allowed calls included.
 */
package it.fenvabex.callguard.services

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import androidx.core.content.ContextCompat
import it.fenvabex.callguard.data.AppDatabase
import it.fenvabex.callguard.data.BlockedCallLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * CallScreeningService implementation to screen incoming calls.
 * Filters calls based on Whitelist (high priority) and Blacklist database rules.
 */
class CallReceiverService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        val prefs = getSharedPreferences("CallGuardPrefs", Context.MODE_PRIVATE)
        // blockAnonymous defaults to false, while protection_enabled below defaults to true, so
        // with no stored preferences calls are screened but numberless calls are allowed.
        val blockAnonymous = prefs.getBoolean("block_anonymous_enabled", false)
        // With protection switched off, every call is let through without screening or logging.
        if (!prefs.getBoolean("protection_enabled", true)) {
            respondWithAllow(callDetails)
            return
        }

        // For a tel: handle, the scheme-specific part is the dialled number text.
        val rawNumber = callDetails.handle?.schemeSpecificPart
        // Keeps only digits and '+', e.g. "+39 333-123 4567" becomes "+393331234567".
        val incomingNumber = rawNumber?.filter { it.isDigit() || it == '+' }

        // Counts as anonymous when the handle is missing, the raw text is blank, nothing survives
        // the filter, or only '+' signs survive (e.g. a bare "+").
        if (callDetails.handle == null || rawNumber.isNullOrBlank() || incomingNumber.isNullOrBlank() || !incomingNumber.any { it.isDigit() }) {
            if (blockAnonymous) {
                Log.d("CallGuard", "Incoming anonymous/private call. Blocking as per settings.")
                // The log write runs in its own coroutine and respondWithBlock below does not wait
                // for it. A failed insert is only logged and never changes the block decision.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val db = AppDatabase.getDatabase(applicationContext)
                        // No number exists here, so fixed placeholder text fills the phone and
                        // pattern fields.
                        db.spamDao().insertLog(
                            BlockedCallLog(
                                phoneNumber = "Sconosciuto / Anonimo",
                                matchedPattern = "Anonimo",
                                reason = "Chiamata Anonima"
                            )
                        )
                    } catch (e: Exception) {
                        Log.e("CallGuard", "Error logging anonymous blocked call", e)
                    }
                }
                respondWithBlock(callDetails)
            } else {
                Log.d("CallGuard", "Incoming anonymous/private call. Allowing call as setting is disabled.")
                respondWithAllow(callDetails)
            }
            return
        }
        
        // Run checks in a non-blocking coroutine
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception in the lookups or the database work falls through to the catch, which
            // allows the call.
            try {
                // 1. Check Address Book (Contacts)
                val hasPerm = hasContactsPermission()
                Log.d("CallGuard", "Checking contacts permission: $hasPerm")
                // The permission check comes first so the contacts query is only attempted when
                // READ_CONTACTS is granted. The lookup uses the '+'-preserving form, not the
                // cleaned local form.
                if (hasPerm && isNumberInContacts(applicationContext, incomingNumber)) {
                    Log.d("CallGuard", "Incoming call number $incomingNumber is in Contacts. Whitelisting call.")
                    // Contact calls return here without writing a log entry.
                    respondWithAllow(callDetails)
                    return@launch
                }

                // 2. Not in Contacts, check DB Rules (Whitelist & Blacklist)
                val db = AppDatabase.getDatabase(applicationContext)
                // All rules are loaded on every call and matched in memory.
                val rules = db.spamDao().getAll()
                
                // E.g. "+393331234567" becomes "3331234567", the form that all rule patterns are
                // compared against.
                val cleanNumber = getCleanLocalNumber(incomingNumber)
                Log.d("CallGuard", "Incoming call raw: $rawNumber -> Normalized: $incomingNumber -> Clean local: $cleanNumber")
                Log.d("CallGuard", "Loaded ${rules.size} database rules for matching.")
                
                val matches = rules.filter { rule ->
                    if (rule.pattern.startsWith("range:")) {
                        // Strips the "range:" marker, e.g. "range:02100-02199" becomes
                        // "02100-02199".
                        val rangeContent = rule.pattern.substring(6)
                        val parts = rangeContent.split("-")
                        // A range needs exactly two parts. A bound that itself contains '-' gives
                        // three parts, and such a rule never matches.
                        if (parts.size == 2) {
                            val cleanStart = getCleanLocalNumber(parts[0])
                            val cleanEnd = getCleanLocalNumber(parts[1])
                            // The number's first start-length digits are compared as strings
                            // against both bounds. E.g. start "02100", end "02199", number
                            // "0212345678": the leading digits "02123" fall inside the range, so
                            // it matches.
                            val length = cleanStart.length
                            // Needs a non-empty start and a number at least that long. A start
                            // that cleans to empty, such as "+39", makes the rule never match.
                            if (cleanNumber.length >= length && length > 0) {
                                val substring = cleanNumber.substring(0, length)
                                val isMatched = substring >= cleanStart && substring <= cleanEnd
                                if (isMatched) {
                                    Log.d("CallGuard", "Match found (Range): ${rule.pattern} ($cleanStart <= $substring <= $cleanEnd)")
                                }
                                isMatched
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    } else if (rule.pattern.endsWith("%")) {
                        val prefix = rule.pattern.removeSuffix("%")
                        // E.g. "+39333%" cleans to "333", so any number starting "333" matches. A
                        // prefix that cleans to empty matches every number, because startsWith("")
                        // is true.
                        val cleanPrefix = getCleanLocalNumber(prefix)
                        val isMatched = cleanNumber.startsWith(cleanPrefix)
                        if (isMatched) {
                            Log.d("CallGuard", "Match found (Prefix): ${rule.pattern} (Clean prefix: $cleanPrefix)")
                        }
                        isMatched
                    } else {
                        // Both sides are cleaned, so the pattern "+393331234567" matches an
                        // incoming "3331234567".
                        val cleanPattern = getCleanLocalNumber(rule.pattern)
                        val isMatched = cleanNumber == cleanPattern
                        if (isMatched) {
                            Log.d("CallGuard", "Match found (Exact): ${rule.pattern} (Clean pattern: $cleanPattern)")
                        }
                        isMatched
                    }
                }
                
                // Type strings are compared exactly and case-sensitively, so other spellings match
                // neither list.
                val isWhitelisted = matches.any { it.type == "WHITELIST" }
                val isBlacklisted = matches.any { it.type == "BLACKLIST" }
                
                Log.d("CallGuard", "Match results - Whitelisted: $isWhitelisted, Blacklisted: $isBlacklisted, Match count: ${matches.size}")

                // A whitelist match overrides a blacklist match. E.g. a blacklist "333%" plus a
                // whitelist of one exact 333 number lets that number through.
                if (isBlacklisted && !isWhitelisted) {
                    // When several blacklist rules match, the first one in the order returned by
                    // getAll supplies the logged pattern and reason.
                    val rule = matches.first { it.type == "BLACKLIST" }
                    Log.d("CallGuard", "Blocking call from $incomingNumber. Reason: ${rule.reason} (Pattern: ${rule.pattern})")
                    db.spamDao().insertLog(
                        BlockedCallLog(
                            phoneNumber = incomingNumber,
                            matchedPattern = rule.pattern,
                            reason = rule.reason
                        )
                    )
                    respondWithBlock(callDetails)
                } else {
                    Log.d("CallGuard", "Allowing call from $incomingNumber.")
                    // Allowed non-contact calls go into the same log table with a fixed marker
                    // pattern, so the table records both outcomes.
                    db.spamDao().insertLog(
                        BlockedCallLog(
                            phoneNumber = incomingNumber,
                            matchedPattern = "Consentita",
                            reason = "Fuori Rubrica"
                        )
                    )
                    respondWithAllow(callDetails)
                }
            } catch (e: Exception) {
                Log.e("CallGuard", "Error in CallReceiverService screening process", e)
                // On error, allow the call by default
                respondWithAllow(callDetails)
            }
        }
    }

    private fun respondWithAllow(callDetails: Call.Details) {
        // A builder with no flags set produces a response that allows the call.
        val response = CallResponse.Builder().build()
        respondToCall(callDetails, response)
    }

    private fun respondWithBlock(callDetails: Call.Details) {
        // The call is disallowed and rejected, but with both skip flags false it still appears in
        // the call log and still produces a notification.
        val response = CallResponse.Builder()
            .setDisallowCall(true)
            .setRejectCall(true)
            .setSkipCallLog(false)
            .setSkipNotification(false)
            .build()
        respondToCall(callDetails, response)
    }

    private fun hasContactsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun isNumberInContacts(context: Context, phoneNumber: String): Boolean {
        // Use PhoneLookup to check if the incoming number exists in the device address book.
        val uri: Uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
        val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
        
        // The query may return null. use closes the cursor, and any single row is enough to count
        // as a match.
        val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                return true
            }
        }
        // Reached when the cursor is null or has no rows.
        return false
    }

    /**
     * Helper to normalize phone numbers to a clean, digits-only local format.
     * Strips the Italian country code (+39, 0039) or a leading '+' so local rules can be compared with internationalized calls.
     */
    private fun getCleanLocalNumber(number: String): String {
        // The "+39" test must come before the bare "+" test, or "+39…" would keep its "39". E.g.
        // "0039 02 1234" becomes " 02 1234", and the final filter then gives "021234".
        var clean = number.trim()
        if (clean.startsWith("+39")) {
            clean = clean.substring(3)
        } else if (clean.startsWith("0039")) {
            clean = clean.substring(4)
        } else if (clean.startsWith("+")) {
            clean = clean.substring(1)
        }
        // Removes every non-digit, including spaces, dashes and any '%', so the result is digits
        // only and may be empty.
        return clean.filter { it.isDigit() }
    }
}
