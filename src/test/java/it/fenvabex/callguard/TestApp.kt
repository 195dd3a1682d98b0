/*
 * Shared setup for every test: startProcess replaces the server, prepares WorkManager for tests,
 * empties both tables and points the settings at the new port; open builds the activity; settle
 * pumps the main looper until a condition holds. startProcess must run before open so the
 * activity's first reads see the new server and empty database.
 */
package it.fenvabex.callguard

import CallGuardServer
import android.content.Context
import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import androidx.work.testing.WorkManagerTestInitHelper
import it.fenvabex.callguard.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Path
import java.nio.file.Paths

/** What Android and the server do around the app, for the tests and the start. */
object TestApp {
    /** The server stand-in of the latest start; its default version is newer than the manifest's 1.0. */
    lateinit var server: CallGuardServer

    val context: Context get() = RuntimeEnvironment.getApplication()

    val prefs get() = context.getSharedPreferences("CallGuardPrefs", Context.MODE_PRIVATE)

    /** The database of this test run; its instance outlives a test, so each starts it empty. */
    val dao get() = AppDatabase.getDatabase(context).spamDao()

    fun rules() = runBlocking { dao.getAll() }.map { "${it.type} ${it.pattern} ${it.reason}" }

    /** Process start as Android does it, with the settings pointed at the stand-in. */
    fun startProcess(seed: Path = Paths.get("stubs/blacklist.txt"), version: String = "1.1") {
        // Stops the earlier server so repeated starts within one test leave no listener running;
        // port 0 then takes any free port.
        if (::server.isInitialized) server.stop()
        server = CallGuardServer(0, seed, version)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        runBlocking { dao.deleteAll(); dao.clearLogs() }
        pointAt("http://127.0.0.1:${server.port()}")
    }

    fun launch(seed: Path = Paths.get("stubs/blacklist.txt"), version: String = "1.1"): MainActivity {
        startProcess(seed, version)
        return open()
    }

    /** Starts MainActivity; its four pages stay attached, so that a test finds each page's views. */
    fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.findViewById<ViewPager2>(R.id.viewPager).offscreenPageLimit = 3
        settle(100)
    }

    /** Points both settings at the server at [base]. */
    fun pointAt(base: String) {
        // commit writes synchronously, so the new URLs are stored before the next step reads them.
        prefs.edit().putString("sync_url", "$base/blacklist.txt").putString("server_url", base).commit()
    }

    /** Points both settings at a port where nothing listens. */
    fun serverDown() = pointAt("http://127.0.0.1:1")

    /** Runs the main looper until [done] holds (background work comes back through it). */
    fun settle(millis: Long = 5000, done: () -> Boolean = { false }): Boolean {
        // Runs on wall-clock time because background threads need real time to post back; returns
        // true as soon as done holds after an idle, false when time runs out, and with the default
        // done it always runs the whole period.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
