/*
 * Covers VersionUpdater's parsing, comparison and daily prompt memory against an installed build
 * that is expected to be 2.0 with code 20. It also covers the minor and major update dialogs, the
 * APK download with its package and signature checks, and how ToolRouter handles each tool type.
 * Dialogs are driven by clicking the buttons of whichever dialog was shown last.
 */
package com.melvarex.website

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.View
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UpdateTest : AppTest() {
    private val act: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private fun info(name: String, code: Int = 20, url: String = "") = AppVersionInfo(name, code, url, "")
    private fun dlg(): Dialog = ShadowDialog.getLatestDialog()
    private fun text(id: Int) = dlg().findViewById<TextView>(id).text.toString()

    @Test fun versionRules() {
        // parseVersion needs at least two numeric parts, pads a missing third part with zero and
        // ignores outer spaces; a single part or a non-number gives null.
        assertArrayEquals(intArrayOf(4, 0, 28), VersionUpdater.parseVersion("4.0.28"))
        assertArrayEquals(intArrayOf(4, 0, 0), VersionUpdater.parseVersion(" 4.0 "))
        assertNull(VersionUpdater.parseVersion("4"))
        assertNull(VersionUpdater.parseVersion("4.x.1"))
        assertFalse(VersionUpdater.isNewerVersion(app, null))
        assertFalse(VersionUpdater.isNewerVersion(app, info("2.0")))
        assertTrue(VersionUpdater.isNewerVersion(app, info("", 21)))
        assertFalse(VersionUpdater.isNewerVersion(app, info("1.9")))         // 版本号更低不算新版本
        assertEquals(VersionUpdater.UpdateKind.NONE, VersionUpdater.updateKind(app, info("2.0")))
        // A newer third part counts as MINOR and a newer first or second part as MAJOR; an
        // unparsable name falls back to the code, where 21 over 20 gives MAJOR and an equal 20
        // gives MINOR.
        assertEquals(VersionUpdater.UpdateKind.MINOR, VersionUpdater.updateKind(app, info("2.0.7")))
        assertEquals(VersionUpdater.UpdateKind.MAJOR, VersionUpdater.updateKind(app, info("2.1")))
        assertEquals(VersionUpdater.UpdateKind.MAJOR, VersionUpdater.updateKind(app, info("beta", 21)))
        assertEquals(VersionUpdater.UpdateKind.MINOR, VersionUpdater.updateKind(app, info("beta", 20)))
        // A null version counts as already prompted, and the memory is kept per version name, so
        // remembering 2.0.7 does not cover 2.0.8.
        assertTrue(VersionUpdater.promptedToday(app, null))
        assertFalse(VersionUpdater.promptedToday(app, info("2.0.7")))
        VersionUpdater.rememberPrompted(app, info("2.0.7"))
        assertTrue(VersionUpdater.promptedToday(app, info("2.0.7")))
        assertFalse(VersionUpdater.promptedToday(app, info("2.0.8")))
    }

    @Test fun minorLaterIsRememberedMajorLaterOrBackExits() {
        VersionUpdater.checkAndPrompt(act, info("2.0.7"), VersionUpdater.UpdateKind.MINOR)
        assertEquals("发现新版本", text(R.id.tvUpdateTitle))
        assertEquals(View.GONE, dlg().findViewById<View>(R.id.layForceTip).visibility)
        dlg().findViewById<TextView>(R.id.btnUpdateLater).performClick()
        assertTrue(VersionUpdater.promptedToday(app, info("2.0.7")))
        assertFalse(act.isFinishing)

        // MAJOR shows the force tip and turns the later button into an exit that finishes the
        // activity.
        VersionUpdater.checkAndPrompt(act, info("3.0"), VersionUpdater.UpdateKind.MAJOR)
        assertEquals("退出应用", text(R.id.btnUpdateLater))
        assertEquals(View.VISIBLE, dlg().findViewById<View>(R.id.layForceTip).visibility)
        dlg().findViewById<TextView>(R.id.btnUpdateLater).performClick()
        assertTrue(act.isFinishing)

        // A fresh activity is needed because act is already finishing; cancelling the MAJOR dialog
        // must finish this one as well.
        val b = Robolectric.buildActivity(Activity::class.java).setup().get()
        VersionUpdater.checkAndPrompt(b, info("3.0"), VersionUpdater.UpdateKind.MAJOR)
        dlg().cancel(); run()
        assertTrue(b.isFinishing)
    }

    /**
     * Serves a 300,000-byte APK, gives the installed app the signature 0a0b and makes the package
     * manager report the given package and signature for the downloaded file, so each test decides
     * whether the archive matches. It returns the started installer intent, or null.
     */
    private fun download(packageName: String, sig: String): Intent? {
        server.files["/APP/app.apk"] = "application/vnd.android.package-archive" to ByteArray(300_000) { it.toByte() }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        val apk = File(app.cacheDir, "apks/app.apk")
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().also {
            it.packageName = packageName; it.signatures = arrayOf(Signature(sig))
        })
        VersionUpdater.checkAndPrompt(act, info("2.0.7", 21, "app.apk"))
        dlg().findViewById<TextView>(R.id.btnUpdateOk).performClick()
        // After the OK click the newest dialog is the progress dialog; waiting for it to close and
        // then finding progress 100 shows that the whole download finished.
        val pd = dlg() as ProgressDialog
        run { !pd.isShowing }
        assertEquals(100, pd.progress)
        return next(act)
    }

    @Test fun matchingApkGoesToInstaller() {
        val i = download(app.packageName, "0a0b")!!
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://com.melvarex.website.fileprovider/apks/app.apk", i.data.toString())
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun foreignApkIsKeptOut() {
        // A different signature must block the installer, show a toast and delete the downloaded
        // file.
        assertNull(download(app.packageName, "0c0d"))
        assertEquals("安装包校验失败，请稍后重试", toast())
        assertFalse(File(app.cacheDir, "apks/app.apk").exists())
    }

    /**
     * douyin opens the official URL with no target package, browser views its own URL, and webview
     * with an empty URL opens WebActivity on the app-home index URL.
     */
    @Test fun toolRouting() {
        ToolRouter.open(act, AppTool(1, "抖音", "douyin", "", ""))
        next(act)!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(ToolRouter.DOUYIN_OFFICIAL_URL, it.dataString); assertNull(it.`package`) }
        ToolRouter.open(act, AppTool(2, "外链", "browser", "https://bus.example/", ""))
        assertEquals("https://bus.example/", next(act)!!.dataString)
        ToolRouter.open(act, AppTool(3, "站内", "webview", "", ""))
        next(act)!!.let { assertEquals(WebActivity::class.java.name, it.component!!.className); assertEquals("https://m.app-home.example/index.asp?laiyuan=app2026&banben=2.0", it.getStringExtra("jxs_url")) }

        // With the server's default version 2.0, the check shows a progress dialog and then a
        // toast saying the app is current.
        ToolRouter.open(act, AppTool(4, "检查更新", "checkapp", "", ""))
        assertEquals(ProgressDialog::class.java, dlg().javaClass)
        run { toast() != null }
        assertEquals("当前已是最新版本 v2.0", toast())

        server.version = JSONObject().put("versionName", "2.0.9").put("versionCode", 21)
        ToolRouter.open(act, AppTool(5, "检查更新", "update", "", ""))
        run { dlg() !is ProgressDialog }
        assertEquals("v2.0.9", text(R.id.tvUpdateVersion))

        server.stop()
        ToolRouter.open(act, AppTool(5, "检查更新", "update", "", ""))
        // The wait ends once the toast text differs from the earlier up-to-date message, which
        // stays the latest toast until the failure toast appears.
        run { toast() != "当前已是最新版本 v2.0" }
        assertEquals("检查失败，请检查网络后重试", toast())
    }
}
