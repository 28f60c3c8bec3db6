package com.melvarex.website

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.melvarex.website.stub.PortalServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = PortalServer()

    @Before fun setUp() { server.start(); PortalServer.install() }
    @After fun tearDown() { server.stop() }

    @Test fun launcherShowsAgreementThenGoesOn() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dlg.isShowing)
        dlg.findViewById<TextView>(R.id.btnAgree)!!.performClick()
        assertTrue(ToolCache.isAgreed(app))
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        // Robolectric 默认网络没有 INTERNET 能力 → 离线主页
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
    }
}
