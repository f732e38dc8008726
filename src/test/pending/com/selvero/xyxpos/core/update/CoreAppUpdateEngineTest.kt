package com.selvero.xyxpos.core.update

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.download.ShadowOsRename
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.update.base.CheckNotifier
import com.selvero.xyxpos.update.base.DownloadCallback
import com.selvero.xyxpos.update.base.DownloadNotifier
import com.selvero.xyxpos.update.model.Update
import com.selvero.xyxpos.update.util.ActivityManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONArray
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo
import com.selvero.xyxpos.core.ui.dialog.CoreActionDialog

/** L5: manifest check, download, verification and install hand-over through CoreAppUpdateEngine. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowOsRename::class, ShadowArchivePackageManager::class])
class CoreAppUpdateEngineTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /** Robolectric can't parse an archive, so the package manager is told what the served APK holds. */
    private val apk = ByteArray(40_000) { (it % 97).toByte() }
    @OptIn(ExperimentalStdlibApi::class)
    private val apkSha256 = MessageDigest.getInstance("SHA-256").digest(apk).toHexString()
    private val signer = Signature("30820102")
    private lateinit var server: HttpServer
    private lateinit var manifest: JSONObject
    private val failures = mutableListOf<Throwable>()
    private var latest = false

    private val source = CoreAppUpdateSource(
        open = { url ->
            val local = if ("upgrade_pos" in url) "http://127.0.0.1:${server.address.port}/manifest" else url
            val connection = URL(local).openConnection()
            CorePublicResource(connection.getInputStream(), connection.contentLengthLong)
        },
        requireCurrent = {},
    )

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/manifest") { exchange ->
            val body = manifest.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/app.apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        server.start()
        manifest = manifest("1.0.1.3")
        app.registerActivityLifecycleCallbacks(ActivityManager.get())
        Robolectric.buildActivity(Activity::class.java).setup()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing()
    }

    @After
    fun stop() = server.stop(0)

    private fun signing() = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer)) }

    private fun manifest(version: String, size: Int = apk.size, sha256: String = apkSha256) = JSONObject().put(
        "infoList",
        JSONArray().put(
            JSONObject().put("packageName", app.packageName).put("apkName", "app.apk")
                .put("apkUrl", "http://127.0.0.1:${server.address.port}/app.apk")
                .put("versionName", version).put("versionCode", 3).put("fileSize", size)
                .put("sha256", sha256).put("remark", "fixes"),
        ),
    )

    /** The archive at [path] (and its ".part" candidate) reads as version 1.0.1 code 3 by the same signer. */
    private fun registerArchive(path: File) {
        for (file in listOf(path, File("$path.part"))) {
            shadowOf(app.packageManager).setPackageArchiveInfo(file.absolutePath, PackageInfo().apply {
                packageName = app.packageName
                versionName = "1.0.1"
                longVersionCode = 3
                signingInfo = signing()
            })
        }
    }

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    private fun check(keep: Boolean = false, checkNotifier: CheckNotifier? = null, downloadNotifier: DownloadNotifier? = null) =
        assertTrue(
            CoreAppUpdateEngine.check(
                app, "DEBUG", "", allowCleartextHttp = true, showPrompt = checkNotifier != null,
                checkNotifier = checkNotifier, downloadNotifier = downloadNotifier,
                onLatest = { latest = true }, onFailure = { failures += it }, source = source,
                keepInstalledApk = keep, hostUpdate = keep,
            ),
        )

    @Test
    fun newerVersionGoesThroughTheNotifiersToTheSystemInstaller() {
        registerArchive(File(app.cacheDir, "app-update/1.0.1.3/app.apk"))
        var offered: Update? = null
        val progress = mutableListOf<Long>()
        var completed: File? = null
        check(
            checkNotifier = object : CheckNotifier() {
                override fun create(activity: Activity): Dialog? {
                    offered = update
                    sendDownloadRequest()
                    return null
                }
            },
            downloadNotifier = object : DownloadNotifier() {
                override fun create(update: Update, activity: Activity) = object : DownloadCallback {
                    override fun onDownloadStart() = Unit
                    override fun onDownloadProgress(current: Long, total: Long) { progress += current }
                    override fun onDownloadComplete(file: File) { completed = file }
                    override fun onDownloadError(t: Throwable) = Unit
                }
            },
        )
        idleUntil { shadowOf(app).peekNextStartedActivity() != null || failures.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), failures)
        assertEquals("1.0.1.3", offered?.versionName)
        assertEquals(apk.size.toLong(), progress.last())
        assertEquals(apk.size.toLong(), completed?.length())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertEquals("${app.packageName}.fileProvider", install.data?.authority)
    }

    @Test
    fun equalVersionReportsLatest() {
        manifest = manifest("1.0.1.2")
        check()
        idleUntil { latest || failures.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), failures)
    }

    @Test
    fun wrongSizeOrDigestFailsWithItsError() {
        registerArchive(File(app.cacheDir, "app-update/1.0.1.3/app.apk"))
        manifest = manifest("1.0.1.3", size = apk.size + 1)
        check()
        idleUntil { failures.isNotEmpty() }
        assertEquals("DOWNLOAD_INCOMPLETE", failures.single().message)

        manifest = manifest("1.0.1.3", sha256 = "0".repeat(64))
        check()
        idleUntil { failures.size == 2 }
        assertTrue(failures[1].message!!.startsWith("APP_UPDATE_DIGEST_MISMATCH algorithm=SHA-256"))
    }

    @Test
    fun hostInstallWritesASessionWhoseResultTheJournalKeepsForRecovery() {
        val artifact = File(app.filesDir, "app-update/1.0.1.3/$apkSha256-app.apk")
        registerArchive(artifact)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        check(keep = true)
        idleUntil { CoreAppInstallJournal.read(app)?.state == CoreAppInstallState.SUBMITTED || failures.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), failures)
        val submitted = CoreAppInstallJournal.read(app)!!
        assertEquals(artifact.canonicalPath, submitted.path)

        shadowOf(app.packageManager.packageInstaller).setSessionFails(submitted.sessionId)
        idleUntil { CoreAppInstallJournal.read(app)?.state == CoreAppInstallState.FAILED }

        var recovered = true
        CoreAppUpdateHostRecovery.check(app, source, onFailure = { failures += it }, onNoCandidate = { recovered = false })
        idleUntil { ShadowDialog.getLatestDialog() is CoreActionDialog || !recovered || failures.isNotEmpty() }
        assertEquals(emptyList<Throwable>(), failures)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
