/*
 * Drives SplashActivity through the agreement dialog, refusal, cover caching, the countdown and
 * tap shortcut, and start-up stats. Each test starts the activity, clicks views or lets time pass
 * with run, then checks the next started intent, ToolCache and preference flags, and what the
 * server recorded. Later starts skip the dialog only once agreement is saved, so most tests call
 * ToolCache.setAgreed first.
 */
package com.melvarex.website

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SplashTest : AppTest() {
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The tests tell the built-in cover (360 pixels wide) from the server's cover (32 wide) by
     * this bitmap width.
     */
    private fun coverWidth(a: SplashActivity) = (a.findViewById<ImageView>(R.id.ivCover).drawable as BitmapDrawable).bitmap.width

    @Test fun launcherShowsAgreementTabsAgreeAndSecondStartSkips() {
        val a = start(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val wv = dialog().findViewById<WebView>(R.id.wvAgreement)!!
        dialog().findViewById<TextView>(R.id.tvTabPrivacy)!!.performClick()
        assertEquals("file:///android_asset/privacy.html", shadowOf(wv).lastLoadedUrl)
        dialog().findViewById<TextView>(R.id.tvTabAgr)!!.performClick()
        assertEquals("file:///android_asset/agreement.html", shadowOf(wv).lastLoadedUrl)
        dialog().findViewById<TextView>(R.id.btnAgree)!!.performClick()
        assertTrue(ToolCache.isAgreed(app))
        assertTrue(app.getSharedPreferences("jxs_life", 0).getBoolean("perm_guide_pending", false))
        run(4000)
        // Robolectric 默认网络没有 INTERNET 能力 → 离线主页
        assertEquals(HomeActivity::class.java.name, next(a)!!.component!!.className)

        // Clearing the recorded dialogs lets the null check prove that a start with agreement
        // saved shows no dialog.
        ShadowDialog.reset()
        start(SplashActivity::class.java)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun disagreeFinishesAndSavesNothing() {
        val a = start(SplashActivity::class.java)
        dialog().findViewById<TextView>(R.id.btnDisagree)!!.performClick()
        assertTrue(a.isFinishing)
        assertFalse(ToolCache.isAgreed(app))
        run(4000)
        assertNull(next(a))
        // Refusing must also keep any stats report from reaching the server.
        assertTrue(server.stats.isEmpty())
    }

    @Test fun coverIsCachedAndShownNextStart() {
        ToolCache.setAgreed(app)
        // With the cover removed from the server, the first start keeps the built-in image; the
        // bytes are put back before the second start so that it can download and cache them.
        val jpg = server.files.remove("/fengmian.jpg")!!
        val first = start(SplashActivity::class.java)
        run { server.hits["/fengmian.jpg"] == 1 }
        run(100)
        assertEquals(360, coverWidth(first))            // 服务器没有封面 → 内置封面
        server.files["/fengmian.jpg"] = jpg
        val second = start(SplashActivity::class.java)
        run { coverWidth(second) == 32 }                 // 写完缓存后静默替换
        assertEquals(32, BitmapFactory.decodeFile(ToolCache.coverFile(app).path).width)
        // With the server stopped, the third start can only get the 32-pixel cover from the cache
        // file.
        server.stop()
        assertEquals(32, coverWidth(start(SplashActivity::class.java)))
    }

    @Test fun countdownAndTapGoToSiteWhenOnline() {
        ToolCache.setAgreed(app)
        online()
        val a = start(SplashActivity::class.java)
        // Unlike the launcher test, this one calls online(), and the countdown is then expected to
        // open WebActivity on the portal index URL instead of HomeActivity.
        assertEquals("3s", a.findViewById<TextView>(R.id.tvCountNum).text)
        run(3100)
        val i = next(a)!!
        assertEquals(WebActivity::class.java.name, i.component!!.className)
        assertEquals("https://m.portal.example/index.asp?laiyuan=app2026&banben=2.0", i.getStringExtra("jxs_url"))
        assertTrue(a.isFinishing)

        val b = start(SplashActivity::class.java)
        b.findViewById<ImageView>(R.id.ivCover).performClick()
        assertEquals(WebActivity::class.java.name, next(b)!!.component!!.className)
        run(4000)
        assertNull(next(b))                               // 点过封面，倒计时不再跳
    }

    /**
     * Each start waits for its report before the next start, so the order is fixed: install first,
     * then active, both with the PushManager device id.
     */
    @Test fun statsInstallThenActiveWithSameDevice() {
        ToolCache.setAgreed(app)
        start(SplashActivity::class.java)
        run { server.stats.size == 1 }
        start(SplashActivity::class.java)
        run { server.stats.size == 2 }
        assertEquals(listOf("install", "active"), server.stats.map { it.act })
        assertEquals(setOf(PushManager.deviceId(app)), server.stats.map { it.devid }.toSet())
        assertEquals("2.0", server.stats[0].ver)
    }
}
