/*
 * Messages queued on PortalServer are polled by PushPollService into notifications exactly once.
 * History and the list screen merge and order them, and taps report opens back to the server. Also
 * covers the empty list and TiciLocalActivity's asset page.
 */
package com.melvarex.website

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Filtering by the push channel leaves out the service's own foreground notification.
     */
    private fun pushes() = shadowOf(nm).allNotifications.filter { it.channelId == "push_msg_channel" }
    private fun cards(a: PushActivity): List<String> {
        val ll = a.findViewById<LinearLayout>(R.id.llPushList)
        // The first child of each card row is its title; children that are not LinearLayouts, such
        // as the empty-state text, are skipped.
        return (0 until ll.childCount).mapNotNull { (ll.getChildAt(it) as? LinearLayout)?.let { c -> (c.getChildAt(0) as TextView).text.toString() } }
    }

    @Test fun sentMessagesNotifyOnceListAndReportOpen() {
        server.sendPush("停水通知", "明天上午停水", "https://m.portal.example/news.asp?id=1")
        server.sendPush("活动预告", "周末集市")
        val service = Robolectric.buildService(PushPollService::class.java).create().startCommand(0, 1).get()
        assertEquals("消息推送服务运行中，保证及时收到通知", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        run { pushes().size == 2 }
        assertEquals(setOf("停水通知", "活动预告"), pushes().map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
        // Post times of the first two notifications, compared later to show they were not posted
        // again.
        val posted = pushes().map { it.`when` }
        run(181_000)                                                     // 下一轮轮询不重复
        server.sendPush("第三条", "内容三")
        run(181_000) { pushes().size == 3 }
        assertEquals(posted, pushes().filter { it.extras.getString(Notification.EXTRA_TITLE) != "第三条" }.map { it.`when` })
        // Local history holds the newest id first.
        assertEquals(listOf("第三条", "活动预告", "停水通知"), PushManager.history(app).map { it.title })

        // The intent saved in the notification's PendingIntent is what a tap would launch.
        val tap = shadowOf(pushes().first { it.extras.getString(Notification.EXTRA_TITLE) == "停水通知" }.contentIntent).savedIntent
        val a = start(PushActivity::class.java, tap)
        run { server.opens.isNotEmpty() }
        // Exactly one open report, carrying the device id and message id 1.
        assertEquals(listOf(PushManager.deviceId(app) to 1L), server.opens)
        run { cards(a)[0] == "停水通知" }                                // 通知那条置顶，本地与服务器合并去重
        assertEquals(listOf("停水通知", "第三条", "活动预告"), cards(a))
        // After 600 ms the screen forwards to the tapped message's URL.
        run(600)
        assertEquals("https://m.portal.example/news.asp?id=1", next(a)!!.getStringExtra("jxs_url"))

        val ll = a.findViewById<LinearLayout>(R.id.llPushList)
        // The third card has no URL, so a toast replaces navigation, but the open for id 2 is
        // still reported.
        ll.getChildAt(2).performClick()
        assertEquals("本条消息无跳转链接", toast())
        run { server.opens.size == 2 }
        assertEquals(2L, server.opens[1].second)
        server.sendPush("第四条", "刷新可见")
        // Refresh reloads the list, so a message sent after launch appears at the top.
        a.findViewById<TextView>(R.id.tvPushRefresh).performClick()
        run { cards(a).contains("第四条") }
        assertEquals("第四条", cards(a)[0])
    }

    @Test fun emptyListShowsEmptyText() {
        val a = start(PushActivity::class.java)
        run(200)
        val ll = a.findViewById<LinearLayout>(R.id.llPushList)
        // With no history and no server messages, the list holds a single text view.
        assertEquals("暂无消息", (ll.getChildAt(0) as TextView).text)
        a.findViewById<TextView>(R.id.tvPushBack).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun localTeleprompter() {
        val a = start(TiciLocalActivity::class.java)
        val wv = a.findViewById<WebView>(R.id.webTiciLocal)
        // Confirms the page loads from the bundled assets and that the asset exists.
        assertEquals("file:///android_asset/tici_local.html", shadowOf(wv).lastLoadedUrl)
        assertTrue(wv.settings.javaScriptEnabled)
        assertNotNull(app.assets.open("tici_local.html"))
        a.findViewById<View>(R.id.btnTiciLocalBack).performClick()
        assertTrue(a.isFinishing)
    }
}
