/*
 * Screens calls through CallReceiverService with the rules from setUp and checks both the response
 * and the log row each screening writes. Every screen sets up a new service, passes call details
 * whose handle is a tel URI or absent, and waits until the shadow records a response. The contacts
 * provider answers phone lookups, and the READ_CONTACTS grant decides whether a lookup happens at
 * all.
 */
package it.fenvabex.callguard.services

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.CallScreeningService.CallResponse
import it.fenvabex.callguard.TestApp
import it.fenvabex.callguard.TestApp.dao
import it.fenvabex.callguard.TestApp.prefs
import it.fenvabex.callguard.data.SpamNumber
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService

@RunWith(RobolectricTestRunner::class)
class CallReceiverServiceTest {
    /** The address book: a phone lookup finds the numbers in [numbers]. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns one row with a name only when the lookup URI's last path segment is a number in
         * the set; otherwise an empty cursor, which reads as no contact.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)).apply { if (uri.lastPathSegment in numbers) addRow(arrayOf("Mario")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        /**
         * A static set that a test fills after registering the provider; nothing here clears it.
         */
        companion object { val numbers = mutableSetOf<String>() }
    }

    @Before
    fun setUp() {
        TestApp.startProcess()
        runBlocking {
            // An exact rule, a prefix, a range whose bounds carry +39, and a whitelisted number
            // that also fits the 0899% prefix.
            dao.insertAll(listOf(
                SpamNumber(pattern = "3331234567", type = "BLACKLIST", reason = "Blocco Personale"),
                SpamNumber(pattern = "0899%", type = "BLACKLIST", reason = "Sync Prefisso"),
                SpamNumber(pattern = "range:+390612340000-+390612349999", type = "BLACKLIST", reason = "Sync Intervallo"),
                SpamNumber(pattern = "08991234", type = "WHITELIST", reason = "Whitelist Personale"),
            ))
        }
    }

    private fun screen(number: String?): CallResponse {
        val service = Robolectric.setupService(CallReceiverService::class.java)
        // A null number leaves the handle unset, which is how an anonymous call is screened.
        val details = CallDetailsBuilder.newBuilder().apply { if (number != null) setHandle(Uri.fromParts("tel", number, null)) }.build()
        service.onScreenCall(details)
        val shadow = Shadow.extract<ShadowCallScreeningService>(service)
        // The response may come from background work, so the test waits; if none arrives, get()
        // below throws.
        TestApp.settle { shadow.lastRespondToCallInput.isPresent }
        return shadow.lastRespondToCallInput.get().callResponse
    }

    /**
     * Blocked means both disallowed and rejected; a call that is only disallowed counts as let
     * through.
     */
    private fun blocked(number: String?) = screen(number).let { it.disallowCall && it.rejectCall }

    private fun logs() = runBlocking { dao.getRecentLogs() }.map { "${it.phoneNumber} ${it.matchedPattern} ${it.reason}" }

    @Test
    fun anonymousCallsAreBlockedAndLoggedOnlyWithTheSettingOn() {
        // With the setting at its default an anonymous call passes and, unlike numbered calls,
        // writes no log row.
        assertFalse(blocked(null))
        assertEquals(emptyList<String>(), logs())
        prefs.edit().putBoolean("block_anonymous_enabled", true).commit()
        assertTrue(blocked(null))
        assertTrue(TestApp.settle { logs() == listOf("Sconosciuto / Anonimo Anonimo Chiamata Anonima") })
    }

    @Test
    fun aContactIsLetThroughOnceContactsMayBeRead() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        Contacts.numbers.add("3331234567")
        // Without the permission no lookup is made, so the personal blacklist rule blocks; once
        // granted, the contact is let through and only the blocked call is logged.
        assertTrue(blocked("3331234567"))
        shadowOf(TestApp.context as android.app.Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertFalse(blocked("3331234567"))
        assertEquals(listOf("3331234567 3331234567 Blocco Personale"), logs())
    }

    @Test
    fun rulesMatchExactPrefixAndRangeWithoutCountryCode() {
        // "+39 333 1234567" matches exact 3331234567 once spaces and the country code go, while
        // the log keeps +393331234567; 00390899555 loses 0039 and hits 0899%; +0612345678 falls in
        // the range; 0612350000 is just past 0612349999; 08991234 is whitelisted although it fits
        // 0899%.
        assertTrue(blocked("+39 333 1234567"))
        assertTrue(blocked("00390899555"))
        assertTrue(blocked("+0612345678"))
        assertFalse(blocked("0612350000"))
        assertFalse(blocked("08991234"))
        assertEquals(
            listOf("+393331234567 3331234567 Blocco Personale", "00390899555 0899% Sync Prefisso",
                "+0612345678 range:+390612340000-+390612349999 Sync Intervallo", "0612350000 Consentita Fuori Rubrica",
                "08991234 Consentita Fuori Rubrica"),
            logs().reversed()
        )
    }

    @Test
    fun protectionOffLetsEveryCallThroughUnlogged() {
        // Protection off wins over the anonymous setting stored alongside it.
        prefs.edit().putBoolean("protection_enabled", false).putBoolean("block_anonymous_enabled", true).commit()
        assertFalse(blocked("3331234567"))
        assertFalse(blocked(null))
        // Gives a delayed log write time to appear before asserting that none was written.
        TestApp.settle(300)
        assertEquals(emptyList<String>(), logs())
    }
}
