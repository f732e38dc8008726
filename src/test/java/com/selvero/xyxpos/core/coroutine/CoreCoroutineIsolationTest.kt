/*
 * Checks the isolation helpers runIsolatedOperation, launchIsolated and collectIsolated. A failure
 * inside them goes to the reporter installed with CoreCoroutineFailures.installReporter and does
 * not reach the caller, the parent scope or later flow values, while a CancellationException is
 * rethrown and never reported. Before each test a reporter is installed that records "tag:message"
 * into reported, and after the test it is replaced with one that does nothing.
 */
package com.selvero.xyxpos.core.coroutine

import android.app.Application
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A failure stays in its isolated block and is reported; cancellation passes through. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreCoroutineIsolationTest {
    /**
     * Appended under synchronized because launchIsolated reports from Dispatchers.Default threads.
     */
    private val reported = mutableListOf<String>()

    @Before
    fun captureReports() = CoreCoroutineFailures.installReporter { tag, _, error ->
        synchronized(reported) { reported += "$tag:${error.message}" }
    }

    /**
     * The reporter is process-wide; replacing it stops failures from later tests landing in this
     * instance's list.
     */
    @After
    fun dropReporter() = CoreCoroutineFailures.installReporter { _, _, _ -> }

    @Test
    fun failureIsReportedAndCallerContinues() = runBlocking {
        var after = false
        // The owner lambda supplies the tag, and error("boom") throws an IllegalStateException
        // whose message is "boom", so the report reads "op:boom".
        runIsolatedOperation(owner = { "op" }) { error("boom") }
        after = true
        assertTrue(after)
        assertEquals(listOf("op:boom"), reported)
    }

    @Test
    fun cancellationPassesThroughUnreported() {
        val result = runCatching {
            // On the JVM, kotlinx's CancellationException is this same class, so runBlocking
            // rethrows it and runCatching catches it.
            runBlocking { runIsolatedOperation(owner = { "op" }) { throw CancellationException("stop") } }
        }
        assertTrue(result.exceptionOrNull() is CancellationException)
        assertTrue(reported.isEmpty())
    }

    @Test
    fun isolatedLaunchFailureLeavesParentAndSiblingsRunning() = runBlocking {
        // A plain Job, not a SupervisorJob, so an ordinary failing child would cancel the scope;
        // the assertions show that launchIsolated keeps that from happening.
        val scope = CoroutineScope(Job() + Dispatchers.Default)
        // The CoroutineName becomes the report's tag, giving "Page:child".
        scope.launchIsolated(CoroutineName("Page")) { error("child") }.join()
        val sibling = scope.launch { }
        sibling.join()
        assertTrue(scope.coroutineContext[Job]!!.isActive)
        assertFalse(sibling.isCancelled)
        assertEquals(listOf("Page:child"), reported)
        scope.cancel()
    }

    @Test
    fun collectorKeepsGoingAfterAFailingValue() = runBlocking {
        val seen = mutableListOf<Int>()
        // Only the value 2 throws; 1 and 3 are still collected around it.
        flowOf(1, 2, 3).collectIsolated { if (it == 2) error("bad $it") else seen += it }
        assertEquals(listOf(1, 3), seen)
        assertEquals(1, reported.size)
    }
}
