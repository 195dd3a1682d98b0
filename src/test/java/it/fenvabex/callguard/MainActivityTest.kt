/*
 * Exercises MainActivity end to end under Robolectric. Each test resets the process through
 * TestApp (new server, empty tables, settings pointed at the new port), opens the activity, acts
 * on its views by id and then waits with settle until the main looper has delivered the background
 * result. Assertions read view texts, shared preferences, DAO rows through rules() and the
 * server's recorded reports and install count. Tests that need stored rows or logs call
 * startProcess, insert through the DAO and only then open the activity, so its first load already
 * sees them.
 */
package it.fenvabex.callguard

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import it.fenvabex.callguard.TestApp.dao
import it.fenvabex.callguard.TestApp.prefs
import it.fenvabex.callguard.TestApp.rules
import it.fenvabex.callguard.TestApp.server
import it.fenvabex.callguard.TestApp.settle
import it.fenvabex.callguard.data.BlockedCallLog
import it.fenvabex.callguard.data.SpamNumber
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Assigned by start, launch or open; the view helpers below always read from the activity
     * assigned last.
     */
    private lateinit var activity: MainActivity

    /**
     * version is what the server reports as the newest app version; the banner test relies on 1.1
     * counting as newer than the installed app and 1.0 not.
     */
    private fun start(version: String = "1.1"): MainActivity {
        activity = TestApp.launch(version = version)
        settle(300)
        return activity
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun type(id: Int, value: String) = view<EditText>(id).setText(value)
    private fun click(id: Int) = view<View>(id).performClick()
    /**
     * Clears the toast record first so that an identical toast from an earlier step cannot satisfy
     * the wait; returns false if the text does not appear within settle's default 5000 ms.
     */
    private fun toastAfter(action: () -> Unit, expected: String): Boolean {
        ShadowToast.reset()
        action()
        return settle { ShadowToast.getTextOfLatestToast() == expected }
    }

    /**
     * Reads one field from each row of a list container; rows without that field are dropped by
     * mapNotNull instead of failing.
     */
    private fun rows(container: Int, field: Int): List<String> {
        val list = view<LinearLayout>(container)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(field)?.text?.toString() }
    }

    @Test
    fun startShowsFourPagesProtectionAndEmptyLists() {
        start()
        val tabs = view<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Protezione", "Personale", "Segnala", "Registro"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals("PROTEZIONE ATTIVA", text(R.id.textProtectionStatus))
        assertEquals(View.VISIBLE, view<View>(R.id.textNoPersonalRules).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.textNoLogs).visibility)
    }

    @Test
    fun switchesStoreTheirSettings() {
        start()
        click(R.id.switchProtection)
        assertEquals("PROTEZIONE DISATTIVATA", text(R.id.textProtectionStatus))
        // The default true means this only passes if the click actually stored false.
        assertFalse(prefs.getBoolean("protection_enabled", true))
        click(R.id.switchBlockAnonymous)
        // Here the default is false, so only a stored true passes.
        assertTrue(prefs.getBoolean("block_anonymous_enabled", false))
    }

    @Test
    fun roleButtonAsksForCallScreeningAndResultRereadsStatus() {
        start()
        assertEquals("Stato: App predefinita non configurata", text(R.id.textRoleStatus))
        click(R.id.btnSetDefaultApp)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RoleManager.ROLE_CALL_SCREENING, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // The shadow RoleManager holds no role until told to, so the role is added before the
        // result arrives; the status text changes only once the result is delivered.
        shadowOf(activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("Stato: App predefinita configurata", text(R.id.textRoleStatus))
        assertEquals(View.GONE, view<View>(R.id.btnSetDefaultApp).visibility)
    }

    @Test
    fun contactsButtonAsksForPermissionAndResultRereadsStatus() {
        start()
        click(R.id.btnGrantContacts)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Robolectric does not call onRequestPermissionsResult by itself, so the test grants the
        // permission to the application and calls the callback directly; 0 is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals("Stato: Accesso rubrica consentito (whitelist contatti attiva)", text(R.id.textContactsStatus))
    }

    @Test
    fun syncNowStoresTheServerPatternsOrShowsTheError() {
        start()
        click(R.id.btnSyncNow)
        assertTrue(settle { text(R.id.textSyncStatus).startsWith("Ultima") })
        // The count 4 is tied to stubs/blacklist.txt; the next line compares the stored patterns
        // with its lines in order, so editing that file means updating this number.
        assertEquals("Ultima Sincronizzazione: Completata con successo! Caricati 4 record.", text(R.id.textSyncStatus))
        assertEquals(Files.readAllLines(Paths.get("stubs/blacklist.txt")), runBlocking { dao.getAll() }.map { it.pattern })
        TestApp.serverDown()
        click(R.id.btnSyncNow)
        assertTrue(settle { text(R.id.textSyncStatus).startsWith("Errore Sincronizzazione: ") })
        // A failed sync leaves the four rows of the first sync in place.
        assertEquals(4, rules().size)
    }

    @Test
    fun syncNowReadsEachLineKind() {
        val seed = Files.createTempFile("seed", ".txt")
        // Each line kind gets its own pattern and reason: "exact: 0612345" loses its label and
        // space, "prefix:0899" becomes 0899%, "range:100-200" is kept whole and a bare number is
        // automatic; the blank line never reaches the app because the server drops blank lines.
        Files.write(seed, listOf("exact: 0612345", "prefix:0899", "", "range:100-200", "3330001111"))
        activity = TestApp.launch(seed)
        click(R.id.btnSyncNow)
        assertTrue(settle { text(R.id.textSyncStatus).startsWith("Ultima") })
        assertEquals(
            listOf("BLACKLIST 0612345 Sync Esatto", "BLACKLIST 0899% Sync Prefisso", "BLACKLIST range:100-200 Sync Intervallo", "BLACKLIST 3330001111 Sync Automatico"),
            rules()
        )
    }

    @Test
    fun addRuleSavesAndListsIt() {
        start()
        type(R.id.editRulePattern, "+39 333 1112222")
        view<RadioButton>(R.id.radioWhitelist).isChecked = true
        // The pattern is stored with spaces removed: "+39 333 1112222" becomes "+393331112222".
        assertTrue(toastAfter({ click(R.id.btnAddRule) }, "Regola '+393331112222' salvata!"))
        assertEquals(listOf("WHITELIST +393331112222 Whitelist Personale"), rules())
        assertTrue(settle { rows(R.id.layoutPersonalRulesContainer, R.id.textRulePattern) == listOf("+393331112222") })
    }

    @Test
    fun addRuleFormsPrefixAndRangeAndRefusesBadInput() {
        start()
        val spinner = view<Spinner>(R.id.spinnerRuleType)
        // Spinner position 1 makes a prefix rule, stored with a trailing %; position 2 shows the
        // range inputs instead.
        spinner.setSelection(1)
        type(R.id.editRulePattern, "0899")
        assertTrue(toastAfter({ click(R.id.btnAddRule) }, "Regola '0899%' salvata!"))
        spinner.setSelection(2)
        settle(100)
        assertEquals(View.VISIBLE, view<View>(R.id.layoutRangeInputs).visibility)
        type(R.id.editRuleRangeStart, "0612340000")
        type(R.id.editRuleRangeEnd, "9999")
        // A short end is completed from the start's leading digits: start 0612340000 with end 9999
        // gives 0612349999.
        assertTrue(toastAfter({ click(R.id.btnAddRule) }, "Regola 'range:0612340000-0612349999' salvata!"))
        // After the save both range fields are empty, so the same click is now refused.
        assertTrue(toastAfter({ click(R.id.btnAddRule) }, "Inserisci entrambi i numeri per l'intervallo"))
        spinner.setSelection(0)
        assertTrue(toastAfter({ click(R.id.btnAddRule) }, "Inserisci un numero o un prefisso"))
        type(R.id.editRulePattern, "abc")
        assertTrue(toastAfter({ click(R.id.btnAddRule) }, "Valore inserito non valido!"))
        // Only the two accepted rules were stored; the three refused clicks added nothing.
        assertEquals(listOf("BLACKLIST 0899% Blocco Personale", "BLACKLIST range:0612340000-0612349999 Blocco Personale"), rules())
    }

    @Test
    fun personalListShowsRulesAndDeletesOne() {
        TestApp.startProcess()
        runBlocking {
            dao.insert(SpamNumber(pattern = "0212345678", type = "BLACKLIST", reason = "Blocco Personale"))
            dao.insert(SpamNumber(pattern = "3331234567", type = "WHITELIST", reason = "Whitelist Personale"))
        }
        activity = TestApp.open()
        // The list is filled asynchronously after open, so the test waits for the rows rather than
        // reading them at once.
        assertTrue(settle { rows(R.id.layoutPersonalRulesContainer, R.id.textRuleType) == listOf("BLACKLIST", "WHITELIST") })
        assertEquals(listOf("Blocco Personale", "Whitelist Personale"), rows(R.id.layoutPersonalRulesContainer, R.id.textRuleReason))
        // The delete button lives inside each inflated row, so it is looked up from the row, not
        // from the activity.
        val firstDelete = view<LinearLayout>(R.id.layoutPersonalRulesContainer).getChildAt(0).findViewById<Button>(R.id.btnDeleteRule)
        assertTrue(toastAfter({ firstDelete.performClick() }, "Regola '0212345678' eliminata!"))
        assertTrue(settle { rows(R.id.layoutPersonalRulesContainer, R.id.textRulePattern) == listOf("3331234567") })
        assertEquals(listOf("WHITELIST 3331234567 Whitelist Personale"), rules())
    }

    @Test
    fun reportSendsTheChosenReasonAndClearsTheFormOnSuccess() {
        start()
        // Checks run before any network call: an empty number first, then the unticked
        // confirmation.
        assertTrue(toastAfter({ click(R.id.btnSubmitReport) }, "Inserisci un numero da segnalare"))
        type(R.id.editReportNumber, "+39 02 9999")
        assertTrue(toastAfter({ click(R.id.btnSubmitReport) }, "Devi confermare che si tratta di un call center o azienda e non di un privato!"))
        view<CheckBox>(R.id.checkboxReportConfirm).isChecked = true
        view<RadioButton>(R.id.radioReportTrading).isChecked = true
        TestApp.serverDown()
        click(R.id.btnSubmitReport)
        assertTrue(settle { ShadowToast.getTextOfLatestToast().startsWith("Errore di rete: ") })
        // A failed send keeps the form filled, so the report can be sent again.
        assertEquals("+39 02 9999", text(R.id.editReportNumber))
        // Points the settings back at the live port after serverDown.
        TestApp.pointAt("http://127.0.0.1:${server.port()}")
        assertTrue(toastAfter({ click(R.id.btnSubmitReport) }, "Segnalazione inviata con successo!"))
        // The server receives the number as typed, spaces included, the chosen radio's text as
        // reason and "on" for is_commercial.
        assertEquals(listOf("report_spam +39 02 9999 Truffa / Trading on"), server.reports().map { "${it["action"]} ${it["number"]} ${it["reason"]} ${it["is_commercial"]}" })
        assertEquals("", text(R.id.editReportNumber))
        assertFalse(view<CheckBox>(R.id.checkboxReportConfirm).isChecked)
    }

    /**
     * Two log entries stamped 1000 and 2000 ms, inserted before the activity opens so its first
     * load shows both.
     */
    private fun startWithLogs(): MainActivity {
        TestApp.startProcess()
        runBlocking {
            dao.insertLog(BlockedCallLog(phoneNumber = "0899123456", matchedPattern = "899%", reason = "Spam", timestamp = 1_000))
            dao.insertLog(BlockedCallLog(phoneNumber = "3337654321", matchedPattern = "Consentita", reason = "Fuori Rubrica", timestamp = 2_000))
        }
        activity = TestApp.open()
        // The wait's result is not checked here; callers assert on the rows themselves.
        settle { rows(R.id.layoutLogsContainer, R.id.textLoggedNumber).size == 2 }
        return activity
    }

    private fun manageDialogOfFirstLog(): AlertDialog {
        // Row 0 is the newest entry, 3337654321, because the log list is newest first.
        view<LinearLayout>(R.id.layoutLogsContainer).getChildAt(0).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun callLogListsNewestFirstAndOpensTheManageDialog() {
        startWithLogs()
        // Timestamps descending: 2000 comes before 1000.
        assertEquals(listOf("3337654321", "0899123456"), rows(R.id.layoutLogsContainer, R.id.textLoggedNumber))
        // An entry whose matched pattern is "Consentita" is expected as received with its reason;
        // the other as blocked, showing pattern and reason.
        assertEquals(listOf("Ricevuta (Fuori Rubrica)", "Bloccato da: 899% (Spam)"), rows(R.id.layoutLogsContainer, R.id.textLoggedReason))
        // Times are checked only for shape, since their text depends on the JVM's time zone.
        assertTrue(rows(R.id.layoutLogsContainer, R.id.textLoggedTime).all { it.matches(Regex("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d")) })
        val dialog = manageDialogOfFirstLog()
        assertTrue(dialog.isShowing)
        assertEquals("Cosa desideri fare con il numero 3337654321?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun manageDialogTrustedAddsTheNumberToTheWhitelist() {
        startWithLogs()
        // The positive button of the manage dialog whitelists the number.
        assertTrue(toastAfter({ manageDialogOfFirstLog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() }, "Numero aggiunto alla Whitelist!"))
        assertEquals(listOf("WHITELIST 3337654321 Whitelist Personale"), rules())
        assertTrue(settle { rows(R.id.layoutPersonalRulesContainer, R.id.textRulePattern) == listOf("3337654321") })
    }

    @Test
    fun manageDialogSpamBlocksLocallyAndReportsToTheServer() {
        startWithLogs()
        // The negative button opens a second dialog asking for a reason; the short settle lets it
        // show before getLatestDialog picks it up.
        manageDialogOfFirstLog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle(100)
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        // The prompt's EditText is found by walking the dialog's view tree, as no id for it is
        // used here.
        editTextIn(prompt.window!!.decorView)!!.setText("Truffa")
        assertTrue(toastAfter({ prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }, "Segnalazione inviata e numero bloccato!"))
        assertEquals(listOf("BLACKLIST 3337654321 Blocco Personale"), rules())
        assertEquals(listOf("3337654321 Truffa"), server.reports().map { "${it["number"]} ${it["reason"]}" })
        assertTrue(settle { rows(R.id.layoutPersonalRulesContainer, R.id.textRulePattern) == listOf("3337654321") })
        // Second round with the server unreachable: the expected toast reports a local block
        // without the report.
        TestApp.serverDown()
        manageDialogOfFirstLog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle(100)
        assertTrue(toastAfter({ (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }, "Numero bloccato in locale (errore di rete)"))
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private fun editTextIn(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editTextIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun clearLogEmptiesTheList() {
        startWithLogs()
        assertTrue(toastAfter({ click(R.id.btnClearLogs) }, "Registro chiamate bloccate pulito!"))
        assertTrue(settle { view<View>(R.id.textNoLogs).visibility == View.VISIBLE })
        assertEquals(0, view<LinearLayout>(R.id.layoutLogsContainer).childCount)
        // Clearing empties the stored logs too, not only the list on screen.
        assertEquals(emptyList<BlockedCallLog>(), runBlocking { dao.getRecentLogs() })
    }

    @Test
    fun updateBannerShowsANewerVersionAndOpensTheDownload() {
        start()
        // The banner appears only after the version answer from the server has come back.
        assertTrue(settle { view<View>(R.id.cardUpdateBanner).visibility == View.VISIBLE })
        assertEquals("È disponibile la nuova versione v1.1! Tocca qui per scaricarla.", text(R.id.textUpdateBanner))
        click(R.id.cardUpdateBanner)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // With the server reporting 1.0 the wait runs its full second and must never see the
        // banner.
        start(version = "1.0")
        assertFalse(settle(1000) { view<View>(R.id.cardUpdateBanner).visibility == View.VISIBLE })
    }

    @Test
    fun versionsCompareByNumericParts() {
        start()
        // True when the second version is newer: parts compare as numbers, so 10 beats 2; "1.2.0"
        // against "1.2" counts as not newer, and equal versions are not newer.
        assertTrue(activity.isVersionNewer("1.2", "1.10"))
        assertFalse(activity.isVersionNewer("1.2.0", "1.2"))
        assertFalse(activity.isVersionNewer("1.1", "1.1"))
    }

    /**
     * startProcess replaces the server but keeps the preferences, so installs counts only the
     * current server's registrations: the first open with the server down leaves the flag set, the
     * next start registers once and clears it, and the start after that registers nothing.
     */
    @Test
    fun installIsRegisteredOnceAndRetriedAfterAFailure() {
        TestApp.startProcess()
        TestApp.serverDown()
        TestApp.open()
        settle(1000)
        assertTrue(prefs.getBoolean("is_first_launch_install", true))
        start()
        assertTrue(settle { !prefs.getBoolean("is_first_launch_install", true) })
        assertEquals(1, server.installs())
        start()
        settle(500)
        assertEquals(0, server.installs())
    }
}
