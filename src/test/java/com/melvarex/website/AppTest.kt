/*
 * Base class for the Robolectric tests. Each test gets its own PortalServer, started and installed
 * before the test and stopped after it. The class also provides helpers to pump the main looper,
 * read toasts and started intents, launch activities and mark the network online.
 */
package com.melvarex.website

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.FileProvider
import com.melvarex.website.stub.PortalServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** 测试公共部分：每个测试一台替身服务器，App 的 https 地址指向它 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * This is a field initialiser, and JUnit makes a new instance per test, so each test gets its
     * own server.
     */
    val server = PortalServer()
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before fun startServer() {
        server.start(); PortalServer.install()
        // FileProvider 按 authority 缓存根目录，而 Robolectric 每个测试的 cacheDir 不同
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }
    @After fun stopServer() { server.stop() }

    /** 让主线程跑 ms 毫秒，再等后台线程（网络）直到 until 成立，最多约 5 秒；每轮主线程时钟前进 step 毫秒 */
    fun run(ms: Long = 0, step: Long = 0, until: () -> Boolean = { true }) {
        // The ms advance runs once; then up to 250 rounds each advance the clock by step ms and
        // sleep 20 ms, stopping when until holds, and an until that throws counts as false.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        for (i in 0 until 250) {
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            if (runCatching(until).getOrDefault(false)) break
            Thread.sleep(20)
        }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /**
     * setup drives the activity through create, start and resume.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** 网络可用（Robolectric 默认的网络没有 INTERNET 能力） */
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are attached only to the currently active network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
