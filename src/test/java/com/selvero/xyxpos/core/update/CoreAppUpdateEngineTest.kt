/*
 * Runs CoreAppUpdateEngine end to end against a local HTTP server whose files sit in the stubs
 * directory. The server is reached through an HTTPS proxy, and both ports come from
 * server.properties. Before each test the server is reset and the installed package's signer is
 * set. check() then uses a source that passes every download through unchanged, except the
 * upgrade_pos manifest, whose first infoList entry editManifest may rewrite. Results arrive
 * asynchronously, so tests collect them in failures, latest or local fields and loop in idleUntil
 * until one of them is set.
 */
package com.selvero.xyxpos.core.update

import android.app.Application
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.core.download.ShadowOsRename
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.core.ui.dialog.CoreActionDialog
import com.selvero.xyxpos.testing.idleUntil
import com.selvero.xyxpos.update.base.CheckNotifier
import com.selvero.xyxpos.update.base.DownloadCallback
import com.selvero.xyxpos.update.base.DownloadNotifier
import com.selvero.xyxpos.update.model.Update
import com.selvero.xyxpos.update.util.ActivityManager
import java.io.File
import java.net.URL
import java.util.Properties
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The update engine against the stand-in update channel (stubs/server): its manifest offers manager-3.apk
 * (1.0.2 code 3, signed by the stub's "release" key) for this package, installed as 1.0.1 code 2.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowOsRename::class])
class CoreAppUpdateEngineTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Comes from the stubs.dir system property. File(null) would throw, so the test run must set
     * this property.
     */
    private val stubs = File(System.getProperty("stubs.dir"))
    /**
     * Loaded once per test instance; proxyPort and httpPort are read from it.
     */
    private val ports = Properties().apply { File(stubs, "server.properties").reader().use(::load) }
    /**
     * Every onFailure error lands here. Assertions compare the list with an empty one, so any
     * error shows up in the failure message.
     */
    private val failures = mutableListOf<Throwable>()
    private var latest = false
    /**
     * Rewrites the served manifest entry. The default leaves the entry as the server sent it, and
     * each test instance starts with the default.
     */
    private var editManifest: (JSONObject) -> Unit = {}

    /** Reads the channel as the engine would, letting a test change the served entry. */
    private val source = CoreAppUpdateSource(
        open = { url ->
            val resource = CoreDownloadManager.open(url)
            if (!url.endsWith("upgrade_pos")) resource else {
                // Reads the whole manifest into memory; use closes the download stream before the
                // rewritten body takes its place.
                val manifest = JSONObject(resource.stream.use { it.reader().readText() })
                editManifest(manifest.getJSONArray("infoList").getJSONObject(0))
                // The length is taken from the re-encoded bytes, because an edit can change the
                // size from what the server sent.
                val body = manifest.toString().toByteArray()
                CorePublicResource(body.inputStream(), body.size.toLong())
            }
        },
        requireCurrent = {},
    )

    @Before
    fun start() {
        // Sends HTTPS traffic to the local proxy; stop() clears both properties so later tests
        // connect directly.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", ports.getProperty("proxyPort"))
        // Calls the server's reset endpoint before each test; readText blocks until the reply
        // arrives.
        URL("http://127.0.0.1:${ports.getProperty("httpPort")}/stub/reset").readText()
        // FileProvider caches the roots of an earlier test's data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Registered before the activity is built, so ActivityManager observes that activity being
        // created.
        app.registerActivityLifecycleCallbacks(ActivityManager.get())
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // The installed app carries the release signer: the trust anchor of its updates.
        val release = Signature(File(stubs, "keys/release.cer").readBytes())
        // Changes the package info Robolectric reports for this app, so the signer the engine
        // reads is the release certificate.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(2, listOf(release), emptyList(), null)
    }

    @After
    fun stop() {
        // Turns off the install permission that the host-install test turns on.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }

    /**
     * Fails the test at once if check returns false. showPrompt follows whether a checkNotifier
     * was passed, and keep drives both keepInstalledApk and hostUpdate.
     */
    private fun check(keep: Boolean = false, checkNotifier: CheckNotifier? = null, downloadNotifier: DownloadNotifier? = null) =
        assertTrue(
            CoreAppUpdateEngine.check(
                app, "DEBUG", "", allowCleartextHttp = false, showPrompt = checkNotifier != null,
                checkNotifier = checkNotifier, downloadNotifier = downloadNotifier,
                onLatest = { latest = true }, onFailure = { failures += it }, source = source,
                keepInstalledApk = keep, hostUpdate = keep,
            ),
        )

    @Test
    fun newerVersionGoesThroughTheNotifiersToTheSystemInstaller() {
        var offered: Update? = null
        val progress = mutableListOf<Long>()
        var completed: File? = null
        check(
            checkNotifier = object : CheckNotifier() {
                // Instead of building a dialog, create records the offered update and requests the
                // download right away, then returns null.
                override fun create(activity: android.app.Activity): Dialog? {
                    offered = update
                    sendDownloadRequest()
                    return null
                }
            },
            downloadNotifier = object : DownloadNotifier() {
                override fun create(update: Update, activity: android.app.Activity) = object : DownloadCallback {
                    override fun onDownloadStart() = Unit
                    // Only current is kept, so the last value can be compared with the finished
                    // file's length.
                    override fun onDownloadProgress(current: Long, total: Long) { progress += current }
                    override fun onDownloadComplete(file: File) { completed = file }
                    override fun onDownloadError(t: Throwable) = Unit
                }
            },
        )
        // Ends the wait once the installer activity has been started or any failure has arrived,
        // so a failure stops the wait early.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null || failures.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), failures)
        assertEquals("1.0.2.3", offered?.versionName)
        assertEquals(completed?.length(), progress.last())
        // Without keep, the package goes into the cache under a per-version folder. The host
        // install below uses filesDir instead.
        assertEquals(File(app.cacheDir, "app-update/1.0.2.3/manager-3.apk"), completed)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The install intent's data is a content URI from the app's FileProvider, not a file path.
        assertEquals("${app.packageName}.fileProvider", install.data?.authority)
    }

    @Test
    fun equalVersionReportsLatest() {
        // Serves the installed version in the same four-part form, so no update is offered and
        // onLatest runs.
        editManifest = { it.put("versionName", "1.0.1.2") }
        check()
        idleUntil { latest || failures.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), failures)
    }

    @Test
    fun wrongSizeOrDigestFailsWithItsError() {
        // One byte more than the file's real size makes the downloaded file fall short of what the
        // manifest declares.
        editManifest = { it.put("fileSize", it.getLong("fileSize") + 1) }
        check()
        idleUntil { failures.isNotEmpty() }
        assertEquals("DOWNLOAD_INCOMPLETE", failures.single().message)

        // Replaces only the digest. The size is no longer edited, so the download passes the size
        // check and fails on the hash instead.
        editManifest = { it.put("sha256", "0".repeat(64)) }
        check()
        // failures still holds the first error, so the wait is for a second entry.
        idleUntil { failures.size == 2 }
        assertTrue(failures[1].message!!.startsWith("APP_UPDATE_DIGEST_MISMATCH algorithm=SHA-256"))
    }

    @Test
    fun hostInstallWritesASessionWhoseResultTheJournalKeepsForRecovery() {
        // Lets the app request package installs, which the session install path here relies on.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // keep = true also sets hostUpdate, so the package is kept and installed through a
        // PackageInstaller session.
        check(keep = true)
        // The session's status receiver, once the journal's session has been committed with it.
        fun statusReceiver() = CoreAppInstallJournal.read(app)?.takeIf { it.state == CoreAppInstallState.SUBMITTED }?.let {
            // With FLAG_NO_CREATE this returns null unless a PendingIntent with the same request
            // code, component and data already exists. A non-null result therefore means the
            // engine registered this receiver for the session id and attempt.
            PendingIntent.getBroadcast(
                app, it.sessionId,
                Intent(app, CoreAppInstallResultReceiver::class.java).setData(Uri.parse("app-update://installation/${it.attempt}")),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
            )
        }
        // The system answers once the coordinator has handed the request over; recovery waits while it holds one.
        idleUntil { statusReceiver() != null && !CoreAppUpdateInstallCoordinator.hasPending || failures.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), failures)
        val submitted = CoreAppInstallJournal.read(app)!!
        // Compared with the canonical path of the per-version folder under filesDir, where the
        // kept package is stored.
        assertTrue(submitted.path.startsWith(File(app.filesDir, "app-update/1.0.2.3").canonicalPath))

        // The system answers through the session's status receiver.
        statusReceiver()!!.send(
            app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, submitted.sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
        )
        // The sent status is handled asynchronously; reaching FAILED shows the receiver wrote the
        // result into the journal.
        idleUntil { CoreAppInstallJournal.read(app)?.state == CoreAppInstallState.FAILED }

        // Stays true unless recovery reports no candidate, and a false value ends the wait below.
        var recovered = true
        CoreAppUpdateHostRecovery.check(app, source, onFailure = { failures += it }, onNoCandidate = { recovered = false })
        // Success means a CoreActionDialog is shown. A missing candidate or any failure also ends
        // the wait, so the assertions after it can report the result.
        idleUntil { ShadowDialog.getLatestDialog() is CoreActionDialog || !recovered || failures.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), failures)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
