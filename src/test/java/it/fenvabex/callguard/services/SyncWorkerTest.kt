/*
 * Runs SyncWorker directly against a server seeded from temporary files and checks that synced
 * rules replace earlier synced ones while personal rules survive. One test goes through
 * WorkManager instead, driving the scheduled unique work with the test driver.
 */
package it.fenvabex.callguard.services

import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import it.fenvabex.callguard.TestApp
import it.fenvabex.callguard.TestApp.dao
import it.fenvabex.callguard.TestApp.prefs
import it.fenvabex.callguard.TestApp.rules
import it.fenvabex.callguard.data.SpamNumber
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private fun sync(vararg lines: String): Result {
        val seed = Files.createTempFile("seed", ".txt")
        Files.write(seed, lines.toList())
        TestApp.startProcess(seed)
        // A personal whitelist row exists before every run; the worker must keep it and skip the
        // same number in the file.
        runBlocking { dao.insert(SpamNumber(pattern = "0212345678", type = "WHITELIST", reason = "Whitelist Personale")) }
        return runWorker()
    }

    /**
     * Calls doWork on the current thread, bypassing scheduling and constraints.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(TestApp.context).build().doWork() }

    @Test
    fun dailySyncIsOneUniqueWorkThatReplacesTheSyncedRules() {
        TestApp.launch()
        val works = WorkManager.getInstance(TestApp.context).getWorkInfosForUniqueWork("DailyBlacklistSync").get()
        TestApp.open()
        // Opening the activity again leaves the same work id, so the existing unique work is kept,
        // not replaced.
        assertEquals(works.map { it.id }, WorkManager.getInstance(TestApp.context).getWorkInfosForUniqueWork("DailyBlacklistSync").get().map { it.id })
        assertEquals(1, works.size)
        runBlocking { dao.insert(SpamNumber(pattern = "111", type = "BLACKLIST", reason = "Spam Community")) }
        val driver = WorkManagerTestInitHelper.getTestDriver(TestApp.context)!!
        // Marking constraints and the initial delay as met makes the periodic work run now; it
        // then returns to ENQUEUED for its next period.
        driver.setAllConstraintsMet(works[0].id)
        driver.setInitialDelayMet(works[0].id)
        // Row 111 carries the synced reason, so the sync removes it along with the other synced
        // rows.
        assertTrue(TestApp.settle { rules().size == 4 && "BLACKLIST 111 Spam Community" !in rules() })
        assertEquals(Files.readAllLines(Paths.get("stubs/blacklist.txt")).map { "BLACKLIST $it Spam Community" }, rules())
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(TestApp.context).getWorkInfoById(works[0].id).get()!!.state)
    }

    @Test
    fun linesSkipCommentsAndPersonalPatternsAndTakeTheirReason() {
        // "# comment" is skipped, the second comma field becomes the reason and the third is
        // ignored, 0212345678 is skipped as it is already a personal rule, and a line without a
        // reason gets "Spam Community".
        assertEquals(Result.success(), sync("# comment", "3330001111,Telemarketing,x", "0212345678", "899%"))
        assertEquals(listOf("BLACKLIST 3330001111 Telemarketing", "BLACKLIST 899% Spam Community"), rules().filter { it.startsWith("BLACKLIST") })
    }

    @Test
    fun aServerErrorAsksForARetryAndAnEmptyFileFailsKeepingTheRules() {
        TestApp.startProcess()
        // No server context matches this path, so the HTTP server answers 404, which the worker
        // turns into a retry.
        prefs.edit().putString("sync_url", "http://127.0.0.1:${TestApp.server.port()}/missing.txt").commit()
        assertEquals(Result.retry(), runWorker())
        // An empty seed yields an empty body; the worker fails and the existing rows stay.
        assertEquals(Result.failure(), sync())
        assertEquals(listOf("WHITELIST 0212345678 Whitelist Personale"), rules())
    }
}
