/*
 * Hosts a four-page swipeable screen, built from four inflated layouts in a ViewPager2, for
 * protection settings, personal rules, spam reports and a call log. Switch states persist to the
 * CallGuardPrefs SharedPreferences file. Role and contacts-permission status are redrawn on each
 * resume and after each request result. Database and network work runs in coroutines on
 * Dispatchers.IO, which switch to Dispatchers.Main before touching views. Rules are stored as
 * SpamNumber rows whose pattern is a plain number, a prefix ending in '%', or 'range:start-end'.
 */
package it.fenvabex.callguard

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager2.widget.ViewPager2
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.tabs.TabLayout
import it.fenvabex.callguard.data.AppDatabase
import it.fenvabex.callguard.data.SpamNumber
import it.fenvabex.callguard.services.SyncWorker
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Every lateinit view field is assigned in initViews, so reading one before onCreate has called it
 * throws UninitializedPropertyAccessException.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Opened in onCreate before initViews, because initViews reads both saved switch states from
     * it.
     */
    private lateinit var sharedPreferences: SharedPreferences

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2

    // Protection Views
    private lateinit var switchProtection: SwitchCompat
    private lateinit var textProtectionStatus: TextView
    private lateinit var textRoleStatus: TextView
    private lateinit var btnSetDefaultApp: Button
    private lateinit var textContactsStatus: TextView
    private lateinit var btnGrantContacts: Button
    private lateinit var switchBlockAnonymous: SwitchCompat
    private lateinit var btnSyncNow: Button
    /**
     * performBlacklistSync sets this to an in-progress message on the main thread before its
     * request starts.
     */
    internal lateinit var textSyncStatus: TextView

    // Update banner, rule input and personal list views
    internal lateinit var cardUpdateBanner: com.google.android.material.card.MaterialCardView
    internal lateinit var textUpdateBanner: TextView
    /**
     * Position 0 is an exact number, 1 a prefix and 2 a range. The selection listener and
     * saveManualRule both depend on these indices matching the order of ruleTypes in initViews.
     */
    private lateinit var spinnerRuleType: Spinner
    internal lateinit var editRulePattern: EditText
    private lateinit var layoutRangeInputs: LinearLayout
    internal lateinit var editRuleRangeStart: EditText
    internal lateinit var editRuleRangeEnd: EditText
    private lateinit var radioGroupType: RadioGroup
    private lateinit var btnAddRule: Button
    /**
     * Rows added here come from item_personal_rule and are rebuilt from scratch by
     * loadPersonalRules on each call.
     */
    internal lateinit var layoutPersonalRulesContainer: LinearLayout
    internal lateinit var textNoPersonalRules: TextView

    // Report Views
    internal lateinit var editReportNumber: EditText
    private lateinit var radioGroupReportType: RadioGroup
    internal lateinit var checkboxReportConfirm: CheckBox
    internal lateinit var btnSubmitReport: Button

    // Logs Views
    internal lateinit var layoutLogsContainer: LinearLayout
    internal lateinit var textNoLogs: TextView
    private lateinit var btnClearLogs: Button

    /**
     * One OkHttpClient is used for the sync, report and install requests. Each call blocks through
     * execute() inside an IO coroutine, never on the main thread.
     */
    internal val client = OkHttpClient()

    /**
     * PREF_SYNC_URL and PREF_SERVER_URL are only read in this class. When a key is absent, the
     * built-in default address is used.
     */
    companion object {
        private const val PREFS_NAME = "CallGuardPrefs"
        private const val PREF_PROTECTION_ENABLED = "protection_enabled"
        private const val PREF_BLOCK_ANONYMOUS_ENABLED = "block_anonymous_enabled"
        private const val PREF_SYNC_URL = "sync_url"
        private const val PREF_SERVER_URL = "server_url"
        // The two request codes let onActivityResult and onRequestPermissionsResult recognise
        // their own results before re-reading the status.
        private const val REQUEST_CODE_ROLE = 1001
        private const val REQUEST_CODE_CONTACTS = 1002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // enableEdgeToEdge lets content draw behind the system bars, so the root is padded by
        // their insets. Returning the insets unconsumed passes them on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Must run before initViews, which reads the protection and anonymous-block flags from
        // these preferences.
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // initViews assigns the views and setupListeners attaches to them, so both must run before
        // updateUI and the loaders that write into those views.
        initViews()
        setupListeners()
        updateUI()
        loadRecentLogs()
        loadPersonalRules()
        // The remaining three calls do not read the pager views. Each starts its own network or
        // WorkManager work and returns at once.
        checkAppUpdate()
        // Runs on every creation. The KEEP policy inside leaves an already scheduled job as it is.
        scheduleDailySync()
        registerInstallIfFirstTime()
    }

    /**
     * Re-checks on each return to the screen, because the role or permission can be changed in
     * system settings while the activity is in the background.
     */
    override fun onResume() {
        super.onResume()
        checkPermissionsAndRoles()
    }

    private fun initViews() {
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)

        val inflater = LayoutInflater.from(this)
        // Inflated with a null parent, so no layout params come from XML. ViewPager2 requires
        // pages that fill it, hence the explicit MATCH_PARENT params.
        val view1 = inflater.inflate(R.layout.layout_protection, null).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val view2 = inflater.inflate(R.layout.layout_personal, null).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val view3 = inflater.inflate(R.layout.layout_report, null).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val view4 = inflater.inflate(R.layout.layout_logs, null).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // The list order fixes page positions 0 to 3, which must match the tab titles given to the
        // mediator below.
        val viewList = listOf(view1, view2, view3, view4)
        viewPager.adapter = ViewPagerAdapter(viewList)

        // attach() keeps tab selection and page scrolling in step. A position outside 0 to 3 gets
        // a null title.
        com.google.android.material.tabs.TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> "Protezione"
                1 -> "Personale"
                2 -> "Segnala"
                3 -> "Registro"
                else -> null
            }
        }.attach()

        // Map protection views
        switchProtection = view1.findViewById(R.id.switchProtection)
        textProtectionStatus = view1.findViewById(R.id.textProtectionStatus)
        switchBlockAnonymous = view1.findViewById(R.id.switchBlockAnonymous)
        cardUpdateBanner = view1.findViewById(R.id.cardUpdateBanner)
        textUpdateBanner = view1.findViewById(R.id.textUpdateBanner)
        textRoleStatus = view1.findViewById(R.id.textRoleStatus)
        btnSetDefaultApp = view1.findViewById(R.id.btnSetDefaultApp)
        textContactsStatus = view1.findViewById(R.id.textContactsStatus)
        btnGrantContacts = view1.findViewById(R.id.btnGrantContacts)
        btnSyncNow = view1.findViewById(R.id.btnSyncNow)
        textSyncStatus = view1.findViewById(R.id.textSyncStatus)

        // Map rule input views (on the protection page) and personal list views
        spinnerRuleType = view1.findViewById(R.id.spinnerRuleType)
        // The rule input fields are found in view1, the protection page. Only the list of saved
        // rules and its placeholder come from view2.
        editRulePattern = view1.findViewById(R.id.editRulePattern)
        layoutRangeInputs = view1.findViewById(R.id.layoutRangeInputs)
        editRuleRangeStart = view1.findViewById(R.id.editRuleRangeStart)
        editRuleRangeEnd = view1.findViewById(R.id.editRuleRangeEnd)
        radioGroupType = view1.findViewById(R.id.radioGroupType)
        btnAddRule = view1.findViewById(R.id.btnAddRule)
        // Index order here defines the positions checked in the spinner listener and in
        // saveManualRule (2 means range, 1 means prefix).
        val ruleTypes = arrayOf("Numero Completo", "Prefisso Telefonico", "Range di Numeri")
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ruleTypes)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerRuleType.adapter = spinnerAdapter
        // The placeholder is looked up once here and later removed from and re-added to this
        // container by loadPersonalRules.
        layoutPersonalRulesContainer = view2.findViewById(R.id.layoutPersonalRulesContainer)
        textNoPersonalRules = view2.findViewById(R.id.textNoPersonalRules)

        // Map report views
        editReportNumber = view3.findViewById(R.id.editReportNumber)
        radioGroupReportType = view3.findViewById(R.id.radioGroupReportType)
        checkboxReportConfirm = view3.findViewById(R.id.checkboxReportConfirm)
        btnSubmitReport = view3.findViewById(R.id.btnSubmitReport)

        // Map logs views
        layoutLogsContainer = view4.findViewById(R.id.layoutLogsContainer)
        textNoLogs = view4.findViewById(R.id.textNoLogs)
        btnClearLogs = view4.findViewById(R.id.btnClearLogs)

        // Load initial preferences
        val protectionEnabled = sharedPreferences.getBoolean(PREF_PROTECTION_ENABLED, true)
        // These isChecked assignments happen before setupListeners attaches the change listeners,
        // so restoring state neither writes the preference back nor redraws the text. updateUI
        // redraws it afterwards. Protection defaults to on, anonymous blocking to off.
        switchProtection.isChecked = protectionEnabled
        val blockAnonymousEnabled = sharedPreferences.getBoolean(PREF_BLOCK_ANONYMOUS_ENABLED, false)
        switchBlockAnonymous.isChecked = blockAnonymousEnabled
    }

    private fun setupListeners() {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // the toggle never blocks the UI thread.
        switchProtection.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferences.edit().putBoolean(PREF_PROTECTION_ENABLED, isChecked).apply()
            updateProtectionStatusText(isChecked)
        }

        // Only the stored flag changes here. Within this class, initViews is the only reader of
        // this key.
        switchBlockAnonymous.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferences.edit().putBoolean(PREF_BLOCK_ANONYMOUS_ENABLED, isChecked).apply()
        }

        // Choosing the range entry at position 2 swaps the single pattern field for the start/end
        // pair. saveManualRule reads the same position to decide which fields to use.
        spinnerRuleType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 2) {
                    editRulePattern.visibility = View.GONE
                    layoutRangeInputs.visibility = View.VISIBLE
                } else {
                    editRulePattern.visibility = View.VISIBLE
                    layoutRangeInputs.visibility = View.GONE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnSetDefaultApp.setOnClickListener {
            requestCallScreeningRole()
        }

        btnGrantContacts.setOnClickListener {
            // The answer arrives in onRequestPermissionsResult, which refreshes the contacts
            // status row.
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_CONTACTS), REQUEST_CODE_CONTACTS)
        }

        btnSyncNow.setOnClickListener {
            performBlacklistSync()
        }

        btnAddRule.setOnClickListener {
            saveManualRule()
        }

        btnSubmitReport.setOnClickListener {
            submitSpamReport()
        }

        btnClearLogs.setOnClickListener {
            clearBlockLogs()
        }
    }

    /**
     * Derives the status text from the switch, which initViews has already set from the stored
     * preference.
     */
    private fun updateUI() {
        updateProtectionStatusText(switchProtection.isChecked)
    }

    private fun updateProtectionStatusText(enabled: Boolean) {
        if (enabled) {
            textProtectionStatus.text = "PROTEZIONE ATTIVA"
            textProtectionStatus.setTextColor(Color.parseColor("#81C784"))
        } else {
            textProtectionStatus.text = "PROTEZIONE DISATTIVATA"
            textProtectionStatus.setTextColor(Color.parseColor("#E57373"))
        }
    }

    /**
     * Redraws both status rows from the live system state rather than from stored flags. Each
     * grant button is hidden once its role or permission is held.
     */
    private fun checkPermissionsAndRoles() {
        // Check Call Screening Role
        val roleManager = getSystemService(Context.ROLE_SERVICE) as RoleManager
        // RoleManager and ROLE_CALL_SCREENING belong to API level 29 and later.
        val isHeld = roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)

        if (isHeld) {
            textRoleStatus.text = "Stato: App predefinita configurata"
            textRoleStatus.setTextColor(Color.parseColor("#81C784"))
            btnSetDefaultApp.visibility = View.GONE
        } else {
            textRoleStatus.text = "Stato: App predefinita non configurata"
            textRoleStatus.setTextColor(Color.parseColor("#E57373"))
            btnSetDefaultApp.visibility = View.VISIBLE
        }

        // Check Contacts Permission
        val hasContacts = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        // Without READ_CONTACTS the row warns that contacts may be blocked, and the grant button
        // stays visible.
        if (hasContacts) {
            textContactsStatus.text = "Stato: Accesso rubrica consentito (whitelist contatti attiva)"
            textContactsStatus.setTextColor(Color.parseColor("#81C784"))
            btnGrantContacts.visibility = View.GONE
        } else {
            textContactsStatus.text = "Stato: Accesso rubrica mancante (rischio blocco contatti)"
            textContactsStatus.setTextColor(Color.parseColor("#E57373"))
            btnGrantContacts.visibility = View.VISIBLE
        }
    }

    /**
     * The system role dialog reports back through onActivityResult with REQUEST_CODE_ROLE. There
     * the result code is ignored and the role is queried again.
     */
    private fun requestCallScreeningRole() {
        val roleManager = getSystemService(Context.ROLE_SERVICE) as RoleManager
        val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
        startActivityForResult(intent, REQUEST_CODE_ROLE)
    }

    /**
     * Ignores resultCode and re-queries RoleManager, so a granted or refused role is shown the
     * same way as one changed elsewhere.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_ROLE) {
            checkPermissionsAndRoles()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Refreshes from checkSelfPermission instead of reading grantResults, so a denial and a
        // grant both end in the same redraw.
        if (requestCode == REQUEST_CODE_CONTACTS) {
            checkPermissionsAndRoles()
        }
    }

    /**
     * Downloads a newline-separated list and turns each non-blank line into a BLACKLIST row. An
     * 'exact:' line gives the bare number, a 'prefix:' line gives the prefix plus '%', a 'range:'
     * line is stored whole, and any other line is stored as is.
     */
    private fun performBlacklistSync() {
        // Used when no sync_url preference is stored.
        val defaultUrl = "https://api.example/blacklist.txt"
        // Set on the main thread before the coroutine starts, so progress shows immediately.
        textSyncStatus.text = "Sincronizzazione in corso..."
        textSyncStatus.setTextColor(Color.parseColor("#FFD54F"))

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder()
                    .url(sharedPreferences.getString(PREF_SYNC_URL, null) ?: defaultUrl)
                    .addHeader("X-CallGuard-Token", "YOUR_API_TOKEN")
                    .build()
                // use() closes the response on every path, including the throw for a non-2xx code.
                // The catch below turns that throw into a call to blacklistSyncError.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("HTTP error: ${response.code}")
                    // A missing or empty body splits into a single blank line, which adds no
                    // entries. The delete and insert below still run with an empty list.
                    val body = response.body?.string() ?: ""
                    // Splits only on '\n'. The trim() below also strips a trailing '\r', so CRLF
                    // text parses the same way.
                    val lines = body.split("\n")
                    val entries = ArrayList<SpamNumber>()

                    for (line in lines) {
                        val trimmed = line.trim()
                        if (trimmed.isNotEmpty()) {
                            when {
                                trimmed.startsWith("exact:") -> {
                                    // substring(6) drops the six characters of 'exact:', so
                                    // 'exact: 12345' gives the pattern '12345'.
                                    val number = trimmed.substring(6).trim()
                                    entries.add(SpamNumber(pattern = number, type = "BLACKLIST", reason = "Sync Esatto"))
                                }
                                trimmed.startsWith("prefix:") -> {
                                    // 'prefix:' is seven characters. 'prefix:89' becomes '89%',
                                    // the same trailing-% form saveManualRule uses for prefixes.
                                    val prefix = trimmed.substring(7).trim()
                                    entries.add(SpamNumber(pattern = "$prefix%", type = "BLACKLIST", reason = "Sync Prefisso"))
                                }
                                // Kept with its 'range:' tag, matching the 'range:start-end' form
                                // saveManualRule builds.
                                trimmed.startsWith("range:") -> {
                                    // range:<start>-<end>
                                    entries.add(SpamNumber(pattern = trimmed, type = "BLACKLIST", reason = "Sync Intervallo"))
                                }
                                else -> {
                                    // A line without a known tag is stored unchanged, so a plain
                                    // list of numbers is accepted too.
                                    entries.add(SpamNumber(pattern = trimmed, type = "BLACKLIST", reason = "Sync Automatico"))
                                }
                            }
                        }
                    }

                    // The coroutine already runs on Dispatchers.IO, so this withContext only
                    // groups the database steps and does not switch threads.
                    withContext(Dispatchers.IO) {
                        // deleteSyncedEntries runs before insertAll, so the rows this sync adds
                        // are written only after the delete has finished.
                        val db = AppDatabase.getDatabase(applicationContext)
                        val dao = db.spamDao()
                        // Clear old synced items
                        dao.deleteSyncedEntries()
                        // Insert new ones
                        dao.insertAll(entries)
                    }

                    // View updates must run on the main dispatcher. This runs inside use, before
                    // the response is closed.
                    withContext(Dispatchers.Main) {
                        blacklistSyncSuccess(entries)
                    }
                }
            } catch (e: Exception) {
                // Network failures, the HTTP-status throw and database exceptions all arrive here.
                withContext(Dispatchers.Main) {
                    blacklistSyncError(e)
                }
            }
        }
    }

    /**
     * Builds one pattern from the form, checks it, and inserts one SpamNumber with the chosen
     * WHITELIST or BLACKLIST type and a matching reason.
     */
    private fun saveManualRule() {
        val index = spinnerRuleType.selectedItemPosition
        var pattern = ""
        // Any radio choice other than radioWhitelist, including no choice at all, gives BLACKLIST.
        val ruleType = if (radioGroupType.checkedRadioButtonId == R.id.radioWhitelist) "WHITELIST" else "BLACKLIST"
        val ruleReason = if (ruleType == "WHITELIST") "Whitelist Personale" else "Blocco Personale"

        if (index == 2) {
            // Range
            val startNum = editRuleRangeStart.text.toString().trim().filter { it.isDigit() || it == '+' }
            // The start keeps digits and '+', while the end keeps digits only. A '+' typed before
            // the end therefore disappears, and the end is judged by its digit count alone.
            val rawEndNum = editRuleRangeEnd.text.toString().trim().filter { it.isDigit() }

            if (startNum.isEmpty() || rawEndNum.isEmpty()) {
                Toast.makeText(this, "Inserisci entrambi i numeri per l'intervallo", Toast.LENGTH_SHORT).show()
                return
            }

            // A shorter end number replaces the last digits of the start number
            val endNum = if (rawEndNum.length < startNum.length) {
                // With start '+1234500' (8 characters) and end '99' (2 characters), the first 6
                // characters '+12345' are kept, giving '+1234599'.
                val prefix = startNum.substring(0, startNum.length - rawEndNum.length)
                prefix + rawEndNum
            } else {
                // An end at least as long as the start is used whole.
                rawEndNum
            }

            pattern = "range:$startNum-$endNum"
        } else {
            // Exact and prefix entries share this field and differ only in the '%' added below.
            pattern = editRulePattern.text.toString().trim()
            if (pattern.isEmpty()) {
                Toast.makeText(this, "Inserisci un numero o un prefisso", Toast.LENGTH_SHORT).show()
                return
            }
            // Filtering runs after the empty check. Input such as '-' or spaces passes that check,
            // becomes empty here, and is caught by the shared check below.
            pattern = pattern.filter { it.isDigit() || it == '+' }

            // Only the prefix type gets the '%' suffix: '0039' becomes '0039%'.
            if (index == 1 && pattern.isNotEmpty()) {
                pattern += "%"
            }
        }

        // Final check shared by both branches before anything is written.
        if (pattern.isEmpty() || pattern == "range:-") {
            Toast.makeText(this, "Valore inserito non valido!", Toast.LENGTH_SHORT).show()
            return
        }

        // The insert runs off the main thread. The stored pattern is then passed to
        // showManualRuleSaved on the main dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.spamDao()
            dao.insert(SpamNumber(pattern = pattern, type = ruleType, reason = ruleReason))
            withContext(Dispatchers.Main) {
                showManualRuleSaved(pattern)
            }
        }
    }

    /**
     * Reads getRecentLogs on IO and passes the list to loadRecentLogsUi on the main thread.
     * onCreate calls it after initViews, so the log views already exist.
     */
    internal fun loadRecentLogs() {
        CoroutineScope(Dispatchers.IO).launch {
            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.spamDao()
            val logs = dao.getRecentLogs()

            withContext(Dispatchers.Main) {
                loadRecentLogsUi(logs)
            }
        }
    }

    /**
     * Asks for a free-text reason. On confirm, it passes the number and reason to
     * submitSpamFromLogs, and a blank reason becomes 'Spam'.
     */
    private fun promptSpamReport(number: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Segnala come Spam")
        builder.setMessage("Inserisci una descrizione o motivo (es. Telemarketing, Truffa, ecc.):")

        // Set up custom input layout
        val input = EditText(this)
        // The hint is only a suggestion. The field starts empty, so leaving it untouched sends
        // 'Spam'.
        input.hint = "Es. Telemarketing"
        input.isSingleLine = true

        // Wrap EditText in a layout container to add padding
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // setMargins takes pixels, so these are 20 px and 10 px whatever the screen density.
        params.setMargins(20, 10, 20, 10)
        input.layoutParams = params
        container.addView(input)

        // The container, not the EditText itself, becomes the dialog view, which lets the margins
        // set above take effect inside it.
        builder.setView(container)

        builder.setPositiveButton("Invia e Blocca") { dialog, _ ->
            val reason = input.text.toString().trim()
            val finalReason = if (reason.isEmpty()) "Spam" else reason
            dialog.dismiss()
            submitSpamFromLogs(number, finalReason)
        }
        builder.setNegativeButton("Annulla") { dialog, _ ->
            dialog.dismiss()
        }

        // AlertDialog creates its buttons only when shown, so getButton is called after show() and
        // may return null before it.
        val dialog = builder.create()
        dialog.show()

        // Style dialog buttons with brand colors
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor("#E57373")) // Red
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#AAAAAA")) // Gray
    }

    /**
     * Offers three outcomes for a number. The positive button stores a WHITELIST row through
     * markNumberAsSafe, the negative button opens promptSpamReport, and the neutral button only
     * closes the dialog.
     */
    internal fun showManageCallDialog(number: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Gestisci Numero")
        builder.setMessage("Cosa desideri fare con il numero $number?")

        builder.setPositiveButton("✅ Affidabile") { dialog, _ ->
            dialog.dismiss()
            markNumberAsSafe(number)
        }
        builder.setNegativeButton("❌ Spam") { dialog, _ ->
            dialog.dismiss()
            // Dismisses first and then opens a second dialog, so the two dialogs are never on
            // screen together.
            promptSpamReport(number)
        }
        builder.setNeutralButton("Annulla") { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.show()

        // Style dialog buttons with brand colors
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor("#81C784")) // Green
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#E57373")) // Red
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(Color.parseColor("#AAAAAA")) // Gray
    }

    /**
     * Stores the number exactly as passed, with no filtering and no '%', so it is saved in
     * exact-number form rather than as a prefix or range.
     */
    private fun markNumberAsSafe(number: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.spamDao()
            dao.insert(SpamNumber(pattern = number, type = "WHITELIST", reason = "Whitelist Personale"))

            withContext(Dispatchers.Main) {
                markNumberAsSafeFeedback()
            }
        }
    }

    /**
     * The local BLACKLIST row is written before the request, so it remains even when the network
     * call fails. The typed reason is sent only to the server, while the local row always gets
     * 'Blocco Personale'.
     */
    private fun submitSpamFromLogs(number: String, reason: String) {
        Toast.makeText(this, "Invio segnalazione in corso...", Toast.LENGTH_SHORT).show()
        CoroutineScope(Dispatchers.IO).launch {
            // Salva localmente subito per il blocco istantaneo
            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.spamDao()
            dao.insert(SpamNumber(pattern = number, type = "BLACKLIST", reason = "Blocco Personale"))

            // Invia al server in background
            try {
                // The form sends action, number, reason and is_commercial. is_commercial is always
                // 'on', the value a checked HTML checkbox posts.
                val formBody = FormBody.Builder()
                    .add("action", "report_spam")
                    .add("number", number)
                    .add("reason", reason)
                    .add("is_commercial", "on")
                    .build()
                val request = Request.Builder()
                    .url("${serverUrl()}/index.php")
                    .addHeader("X-CallGuard-Token", "YOUR_API_TOKEN")
                    .post(formBody)
                    .build()

                // A non-2xx status is not thrown here. showSpamLogResult receives the response
                // together with its body text.
                client.newCall(request).execute().use { response ->
                    val resBody = response.body?.string() ?: ""
                    // The body was read on IO before this switch, so the main-thread callback does
                    // no network reads. The response stays open inside use until it returns.
                    withContext(Dispatchers.Main) {
                        showSpamLogResult(response, resBody)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showSpamLogNetworkError()
                }
            }
        }
    }

    /**
     * Calls clearLogs on IO, then onBlockLogsCleared on the main thread, with no confirmation
     * step.
     */
    private fun clearBlockLogs() {
        CoroutineScope(Dispatchers.IO).launch {
            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.spamDao()
            dao.clearLogs()

            withContext(Dispatchers.Main) {
                onBlockLogsCleared()
            }
        }
    }

    /**
     * Checks the number and the confirmation box, maps the checked radio to a reason, then posts
     * the same form fields as submitSpamFromLogs. Unlike that path, nothing is saved locally.
     */
    private fun submitSpamReport() {
        // The number is only trimmed and not filtered to digits, so it is sent exactly as typed.
        val number = editReportNumber.text.toString().trim()
        if (number.isEmpty()) {
            Toast.makeText(this, "Inserisci un numero da segnalare", Toast.LENGTH_SHORT).show()
            return
        }

        if (!checkboxReportConfirm.isChecked) {
            Toast.makeText(this, "Devi confermare che si tratta di un call center o azienda e non di un privato!", Toast.LENGTH_LONG).show()
            return
        }

        val checkedId = radioGroupReportType.checkedRadioButtonId
        // radioReportAltro and a missing selection both give 'Altro'.
        val reason = when (checkedId) {
            R.id.radioReportCallCenter -> "Telemarketing"
            R.id.radioReportTrading -> "Truffa / Trading"
            R.id.radioReportGenerale -> "Spam Generale"
            R.id.radioReportAltro -> "Altro"
            else -> "Altro"
        }

        // Disable button while the report is being sent
        btnSubmitReport.isEnabled = false
        // Both visible state changes happen before the coroutine starts. The catch below restores
        // them, and when a response arrives showSpamReportResult is called instead.
        btnSubmitReport.text = "Invio in corso..."

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val formBody = FormBody.Builder()
                    .add("action", "report_spam")
                    .add("number", number)
                    .add("reason", reason)
                    .add("is_commercial", "on")
                    .build()

                val request = Request.Builder()
                    .url("${serverUrl()}/index.php")
                    .addHeader("X-CallGuard-Token", "YOUR_API_TOKEN")
                    .post(formBody)
                    .build()

                // As in submitSpamFromLogs, an HTTP error status reaches showSpamReportResult
                // rather than the catch.
                client.newCall(request).execute().use { response ->
                    val resBody = response.body?.string() ?: ""
                    withContext(Dispatchers.Main) {
                        showSpamReportResult(response, resBody)
                    }
                }
            } catch (e: Exception) {
                // Restores the button label and enables it again so the user can retry.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Errore di rete: ${e.message}", Toast.LENGTH_SHORT).show()
                    btnSubmitReport.isEnabled = true
                    btnSubmitReport.text = "Invia Segnalazione Anonima al Server"
                }
            }
        }
    }

    /**
     * Rebuilds the rule list from getPersonalRules on each call, inflating one item_personal_rule
     * row per result. It is internal so code outside this class can request a refresh.
     */
    internal fun loadPersonalRules() {
        CoroutineScope(Dispatchers.IO).launch {
            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.spamDao()
            val rows = dao.getPersonalRules()

            withContext(Dispatchers.Main) {
                // The placeholder sits in the container, so clearing removes it; it is added back
                // only when there are no rules.
                layoutPersonalRulesContainer.removeAllViews()
                if (rows.isEmpty()) {
                    textNoPersonalRules.visibility = View.VISIBLE
                    layoutPersonalRulesContainer.addView(textNoPersonalRules)
                } else {
                    textNoPersonalRules.visibility = View.GONE
                    for (row in rows) {
                        // attachToRoot is false, so inflate uses the container only for layout
                        // params. The row is added explicitly at the end of the loop.
                        val view = layoutInflater.inflate(R.layout.item_personal_rule, layoutPersonalRulesContainer, false)
                        val tvType = view.findViewById<TextView>(R.id.textRuleType)
                        val tvPattern = view.findViewById<TextView>(R.id.textRulePattern)
                        val tvReason = view.findViewById<TextView>(R.id.textRuleReason)
                        val btnDelete = view.findViewById<Button>(R.id.btnDeleteRule)

                        // Fields are shown as stored, so a prefix appears with its trailing '%'
                        // and a range as 'range:start-end'. Any type other than WHITELIST gets the
                        // red colour below.
                        tvType.text = row.type
                        tvPattern.text = row.pattern
                        tvReason.text = row.reason

                        // Color type label by rule type
                        if (row.type == "WHITELIST") {
                            tvType.setTextColor(Color.parseColor("#81C784"))
                        } else {
                            tvType.setTextColor(Color.parseColor("#E57373"))
                        }

                        btnDelete.setOnClickListener {
                            // The row is deleted by id. The pattern is used only in the
                            // confirmation message.
                            deletePersonalRule(row.id, row.pattern)
                        }
                        layoutPersonalRulesContainer.addView(view)
                    }
                }
            }
        }
    }

    /**
     * Deletes by primary id on IO, then passes the pattern to onPersonalRuleDeleted on the main
     * thread.
     */
    internal fun deletePersonalRule(id: Int, pattern: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.spamDao()
            dao.deleteById(id)

            withContext(Dispatchers.Main) {
                onPersonalRuleDeleted(pattern)
            }
        }
    }

    /**
     * Compares dotted versions numerically, part by part, treating missing parts as zero. For
     * current '1.2' and server '1.10', 10 > 2 gives true, and '1.2' against '1.2.0' ends equal and
     * gives false. Non-numeric parts are dropped first, so '1.2-beta' becomes just [1].
     */
    internal fun isVersionNewer(current: String, server: String): Boolean {
        val currParts = current.split(".").mapNotNull { it.toIntOrNull() }
        val servParts = server.split(".").mapNotNull { it.toIntOrNull() }
        // The loop runs to the longer list, so '2' against '2.0.1' compares 0 with 1 at the third
        // position and returns true.
        for (i in 0 until maxOf(currParts.size, servParts.size)) {
            val c = if (i < currParts.size) currParts[i] else 0
            val s = if (i < servParts.size) servParts[i] else 0
            if (s > c) return true
            if (c > s) return false
        }
        // Equal versions return false, so only a strictly higher server version counts as newer.
        return false
    }

    private fun checkAppUpdate() {
        // The address is built on the main thread, so the server_url preference is read before the
        // coroutine starts.
        val versionUrl = "${serverUrl()}/version.txt"
        // A failure is only logged, so the banner keeps its layout visibility when the check
        // cannot run.
        CoroutineScope(Dispatchers.IO).launch {
            // Calls the one-parameter overload of the same name, which Kotlin picks by its String
            // argument.
            checkAppUpdate(versionUrl)
        }
    }

    /**
     * The base address of index.php and version.txt, which the server_url setting can replace.
     */
    private fun serverUrl() = sharedPreferences.getString(PREF_SERVER_URL, null) ?: "https://api.example"

    /**
     * Computes the delay to the next 03:00 local time and enqueues a 24-hour periodic SyncWorker
     * with that initial delay and a connected-network constraint.
     */
    private fun scheduleDailySync() {
        val currentTime = Calendar.getInstance()
        // Same calendar day as now, with the time of day set to exactly 03:00:00.000.
        val targetTime = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 3)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // At 14:30 today's 03:00 has passed, so the target moves 24 hours ahead. The delay becomes
        // 12 h 30 min, logged as 750 minutes, while at 02:00 it is 60 minutes.
        if (targetTime.before(currentTime)) {
            targetTime.add(Calendar.HOUR_OF_DAY, 24)
        }

        val delayMillis = targetTime.timeInMillis - currentTime.timeInMillis
        Log.d("CallGuard", "Daily sync scheduled. First run in ${delayMillis / 1000 / 60} minutes.")

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Only the first run is aimed at 03:00 by the delay. Later runs follow the 24-hour period
        // as WorkManager schedules them.
        val syncRequest = PeriodicWorkRequestBuilder<SyncWorker>(24, TimeUnit.HOURS)
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .build()

        // With a fixed unique name and KEEP, enqueues from later launches leave the existing
        // schedule and its original delay in place.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            "DailyBlacklistSync",
            ExistingPeriodicWorkPolicy.KEEP,
            syncRequest
        )
    }

    /**
     * Posts action=register_install until one attempt succeeds. The flag is cleared only on a 2xx
     * response, so a failed attempt repeats on the next onCreate.
     */
    private fun registerInstallIfFirstTime() {
        // A missing key reads as true, so a fresh install counts as a first launch.
        val isFirstLaunch = sharedPreferences.getBoolean("is_first_launch_install", true)
        if (isFirstLaunch) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val formBody = FormBody.Builder()
                        .add("action", "register_install")
                        .build()

                    val request = Request.Builder()
                        .url("${serverUrl()}/index.php")
                        .addHeader("X-CallGuard-Token", "YOUR_API_TOKEN")
                        .post(formBody)
                        .build()

                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            // Written from the IO thread, which SharedPreferences allows. apply()
                            // persists asynchronously.
                            sharedPreferences.edit().putBoolean("is_first_launch_install", false).apply()
                        }
                    }
                } catch (e: Exception) {
                    // The flag stays true here, so registration is tried again on the next
                    // creation.
                    Log.e("CallGuard", "Error registering install", e)
                }
            }
        }
    }
}
