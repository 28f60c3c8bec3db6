/*
 * Drives HomeActivity against PortalServer. It covers cached tools shown before the server list
 * replaces them, icons loaded to disk, navigation targets and the offline failure text. It also
 * covers the crash log dialog shown once, the read-only agreement and the permission reminder
 * shown at most once a day.
 */
package com.melvarex.website

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {
    /**
     * Tool names in display order, read from each dynamic row's name label.
     */
    private fun names(a: HomeActivity): List<String> {
        val ll = a.findViewById<LinearLayout>(R.id.llDynamic)
        return (0 until ll.childCount).map { ll.getChildAt(it).findViewById<TextView>(R.id.tvToolName).text.toString() }
    }
    /**
     * Granting everything keeps the permission reminder from opening on launch.
     */
    private fun grantAll() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)

    @Test fun cachedToolsThenServerToolsIconsAndCards() {
        grantAll()
        // Seeding the cache before launch shows that the first rows come from ToolCache and not
        // from the network.
        ToolCache.saveTools(app, listOf(AppTool(5, "旧工具", "browser", "https://old.example/", ""), AppTool(6, "旧工具二", "webview", "", "")))
        val a = start(HomeActivity::class.java)
        assertEquals(listOf("旧工具", "旧工具二"), names(a))
        assertEquals("v2.0", a.findViewById<TextView>(R.id.tvVersion).text)
        // Waits until the network status label is filled before checking its text.
        run { a.findViewById<TextView>(R.id.tvNetStatus).text.isNotEmpty() }
        assertEquals(a.getString(R.string.net_ok), a.findViewById<TextView>(R.id.tvNetStatus).text)

        // Five seconds of main-looper time, then polling until three server tools and a toast are
        // present.
        run(5000) { names(a).size == 3 && toast() != null }
        assertEquals(listOf("官方抖音号", "便民服务", "检查更新"), names(a))
        assertEquals(a.getString(R.string.tools_refreshed), toast())
        // The third row's type line shows the current version instead of a type.
        assertEquals("当前版本 v2.0", a.findViewById<LinearLayout>(R.id.llDynamic).getChildAt(2).findViewById<TextView>(R.id.tvToolType).text)
        // The server list was also written back to the cache.
        assertEquals(listOf("官方抖音号", "便民服务", "检查更新"), ToolCache.loadTools(app).map { it.name })
        // icons 映射里的三张图标加载到固定卡片，并落盘
        val iconsLoaded = { listOf(R.id.ivTool1Img, R.id.ivTool2Img, R.id.ivTool3Img).all { shadowOf(a.findViewById<ImageView>(it).drawable).createdFromResId <= 0 } }   // 不再是布局里的内置图
        run(until = iconsLoaded)
        assertTrue(iconsLoaded())
        assertTrue(File(app.cacheDir, "tool_icons").list()!!.size >= 3)

        // Each click starts one activity, and next pops it, so every assertion sees only the
        // newest one.
        a.findViewById<TextView>(R.id.btnSiteApp).performClick()
        assertEquals("https://m.site.example/index.asp?laiyuan=app2026&banben=2.0", next(a)!!.getStringExtra("jxs_url"))
        a.findViewById<TextView>(R.id.btnSiteBrowser).performClick()
        assertEquals(Intent.ACTION_VIEW, next(a)!!.action)
        a.findViewById<TextView>(R.id.btnTiciLocal).performClick()
        assertEquals(TiciLocalActivity::class.java.name, next(a)!!.component!!.className)
        a.findViewById<View>(R.id.cardDownload).performClick()
        assertEquals(MainActivity::class.java.name, next(a)!!.component!!.className)
        // The second dynamic row passes its URL as the jxs_url extra.
        a.findViewById<LinearLayout>(R.id.llDynamic).getChildAt(1).performClick()
        assertEquals("https://m.portal.example/bianmin.asp", next(a)!!.getStringExtra("jxs_url"))
    }

    @Test fun serverDownShowsOfflineAndFailure() {
        grantAll()
        // Stopping the server before launch makes every request fail.
        server.stop()
        val a = start(HomeActivity::class.java)
        run(5000) { a.findViewById<TextView>(R.id.tvMoreLoading).text.startsWith("更多工具加载失败") }
        assertEquals("更多工具加载失败，请检查网络后重试", a.findViewById<TextView>(R.id.tvMoreLoading).text)
        assertEquals(a.getString(R.string.net_off), a.findViewById<TextView>(R.id.tvNetStatus).text)
    }

    @Test fun crashLogShownOnceThenGone() {
        grantAll()
        // The handler may rethrow after logging, so the call is wrapped; the test only needs the
        // log file it writes.
        try { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("测试崩溃")) } catch (_: Throwable) {}
        assertTrue(File(app.filesDir, "crash_log.txt").readText().contains("IllegalStateException: 测试崩溃"))
        start(HomeActivity::class.java)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.contains("测试崩溃"))
        // Showing the log deletes the file, which is why a second launch shows no dialog.
        assertFalse(File(app.filesDir, "crash_log.txt").exists())
        ShadowDialog.reset()
        start(HomeActivity::class.java)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun readOnlyAgreementClosesWithOneButton() {
        grantAll()
        val a = start(HomeActivity::class.java)
        // Opened from the entry link, the agreement has no disagree button, and closing it does
        // not record agreement.
        a.findViewById<TextView>(R.id.tvAgrEntry).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.GONE, d.findViewById<View>(R.id.btnDisagree)!!.visibility)
        d.findViewById<TextView>(R.id.btnAgree)!!.apply { assertEquals("关闭", text) }.performClick()
        assertFalse(d.isShowing)
        assertFalse(ToolCache.isAgreed(app))
    }

    @Test fun permGuideOncePerDayUntilGranted() {
        // No permissions are granted here, so launching shows the reminder.
        val a = start(HomeActivity::class.java)
        val d = ShadowDialog.getLatestDialog()
        assertNotNull(d)
        d.findViewById<TextView>(R.id.btnPermLater).performClick()
        assertFalse(d.isShowing)
        ShadowDialog.reset()
        assertFalse(PermGuide.maybeShow(a))                  // 今天已提醒
        // Removing the stored date undoes the once-per-day gate.
        app.getSharedPreferences("jxs_life", 0).edit().remove("perm_guide_date").commit()
        assertTrue(PermGuide.maybeShow(a))
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btnPermOk).performClick()
        // The OK button requests exactly the missing permissions.
        assertEquals(PermGuide.missingPermissions(a), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(PermGuide.maybeShow(a))
        app.getSharedPreferences("jxs_life", 0).edit().remove("perm_guide_date").commit()
        grantAll()
        assertFalse(PermGuide.maybeShow(a))                  // 全部已授予
    }
}
