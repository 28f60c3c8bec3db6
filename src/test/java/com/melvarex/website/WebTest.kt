/*
 * Exercises WebActivity through its WebView: the web client callbacks are called directly to fake
 * page starts, finishes and errors, and the JxsBridge JavaScript interface is invoked by
 * reflection. The tests cover the fallback home, the error page, URL routing, login binding, the
 * file chooser, the panel, bridge methods, and WeChat share and pay results.
 */
package com.melvarex.website

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.melvarex.website.wxapi.WXEntryActivity
import com.melvarex.website.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class WebTest : AppTest() {
    private lateinit var a: WebActivity
    /**
     * These getters re-read a on each use, so they follow the activity after open() replaces it.
     */
    private val wv get() = a.wv
    private val client get() = shadowOf(wv).webViewClient
    private val bridge get() = shadowOf(wv).getJavascriptInterface("JxsBridge")
    /**
     * Looks up the bridge method by name only, invokes it with the given arguments and returns its
     * result.
     */
    private fun call(name: String, vararg args: Any?) = bridge.javaClass.methods.first { it.name == name }.invoke(bridge, *args)
    private fun url() = shadowOf(wv).lastLoadedUrl
    /**
     * With no url the jxs_url extra is null, and the tests expect that to load the default portal
     * index page.
     */
    private fun open(url: String? = null) { a = start(WebActivity::class.java, Intent(app, WebActivity::class.java).putExtra("jxs_url", url)) }
    private fun loaded(u: String) { client.onPageStarted(wv, u, null); client.onPageFinished(wv, u) }
    private fun request(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u); override fun isForMainFrame() = true; override fun isRedirect() = false
        override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    }
    private fun panelVisible() = a.findViewById<View>(R.id.panelMask).visibility == View.VISIBLE
    /**
     * Finds a panel entry by its tvToolName text; children without that view are passed over, and
     * a name that is missing throws.
     */
    private fun panelItem(name: String): View {
        val ll = a.findViewById<LinearLayout>(R.id.llPanelTools)
        return (0 until ll.childCount).map { ll.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvToolName)?.text == name }
    }
    /**
     * Sends one down event and one up event 200 ms apart, from (10, 300) shifted by dx and dy,
     * with no move events between them.
     */
    private fun swipe(dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        wv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 300f, 0))
        wv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10f + dx, 300f + dy, 0))
    }

    /**
     * If the first page has not finished yet, an error must leave for HomeActivity and finish the
     * activity.
     */
    @Test fun firstLoadFailureOrTimeoutGoesToToolboxHome() {
        open("https://m.portal.example/news.asp")
        assertEquals("https://m.portal.example/news.asp", url())
        client.onPageStarted(wv, url(), null)
        client.onReceivedError(wv, -2, "offline", url())
        assertEquals(HomeActivity::class.java.name, next(a)!!.component!!.className)
        assertTrue(a.isFinishing)

        open()
        assertEquals("https://m.portal.example/index.asp?laiyuan=app2026&banben=2.0", url())
        client.onPageStarted(wv, url(), null)
        // The load timeout falls between 9 and 10.1 seconds after the page start.
        run(9_000); assertNull(next(a))
        run(1_100)
        assertEquals(HomeActivity::class.java.name, next(a)!!.component!!.className)
    }

    @Test fun laterFailureShowsErrorPageRetryAndAfterFirstLoadChecks() {
        // The server offers 2.0.3 and holds one push, so after the first finished load the test
        // expects the poll service, a permission guide, the update dialog and the pushed message.
        server.version = JSONObject().put("versionName", "2.0.3").put("versionCode", 21)
        server.sendPush("停水通知", "明天停水")
        open()
        loaded("https://m.portal.example/a.asp")
        assertEquals(PushPollService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        run(900)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPermOk) != null)   // 权限引导
        run(2_200) { ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvUpdateVersion) != null }
        assertEquals("v2.0.3", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvUpdateVersion).text)
        run(2_000) { PushManager.history(app).isNotEmpty() }
        assertEquals("停水通知", PushManager.history(app)[0].title)

        // After a page has loaded, a main-frame error swaps in the bundled error page instead of
        // leaving; an error reported for the error page itself must not replace it again.
        client.onPageStarted(wv, "https://m.portal.example/b.asp", null)
        client.onReceivedError(wv, -6, "reset", "https://m.portal.example/b.asp")
        assertEquals("file:///android_asset/error_page.html", url())
        assertTrue(a.isErrorPage)
        client.onReceivedError(wv, -6, "reset", "file:///android_asset/error_page.html")
        loaded("file:///android_asset/error_page.html")
        // retry returns to the last page that finished loading, a.asp, rather than the failed
        // b.asp, and it starts no activity.
        call("retry")
        assertEquals("https://m.portal.example/a.asp", url())
        assertFalse(a.isErrorPage)
        assertNull(next(a))
    }

    @Test fun urlRulesTelWxLoginAndLinks() {
        open(); loaded(url())
        // tel links open the dialer, the portal's WeChat login page and the WeChat OAuth pages are
        // sent to the password login page, portal links stay in the view, and the weixin scheme is
        // left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(wv, request("tel:0537-1234567")))
        next(a)!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:0537-1234567", it.dataString) }
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://m.portal.example/app_wxlogin.asp?back=/my.asp")))
        assertEquals("https://m.portal.example/app_pwdlogin.asp", url())
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://open.weixin.qq.com/connect/oauth2?appid=1")))
        assertEquals("https://m.portal.example/app_pwdlogin.asp", url())
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://m.portal.example/c.asp")))
        assertEquals("https://m.portal.example/c.asp", url())
        assertFalse(client.shouldOverrideUrlLoading(wv, request("weixin://dl/business")))
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://ads.example/x")))   // 站外网页交给浏览器
        assertEquals("https://m.portal.example/c.asp", url())
        assertEquals("https://ads.example/x", next(a)!!.dataString)
        val granted = mutableListOf<Boolean>()
        for (o in listOf("https://ads.example", "https://m.portal.example")) shadowOf(wv).webChromeClient.onGeolocationPermissionsShowPrompt(o) { _, allow, _ -> granted += allow }
        assertEquals(listOf(false, true), granted)
    }

    /**
     * The loginwid cookie is bound to the device once per value: a repeat load with 88 makes no
     * new app_bind request, while 99 makes one.
     */
    @Test fun loginCookieBindsDeviceOncePerMember() {
        open()
        val cm = CookieManager.getInstance()
        cm.setCookie("https://m.portal.example", "loginwid=88")
        loaded("https://m.portal.example/my.asp")
        run { server.binds.isNotEmpty() }
        assertEquals(mapOf(PushManager.deviceId(app) to "88"), server.binds)
        // The sleep and the short run give any stray second bind request time to arrive before the
        // hit count is read.
        Thread.sleep(300); loaded("https://m.portal.example/my2.asp"); run(200)
        assertEquals(1, server.hits["/APP/app_bind.asp"])
        cm.setCookie("https://m.portal.example", "loginwid=99")
        loaded("https://m.portal.example/my3.asp")
        run { server.binds.values.contains("99") }
        assertEquals(2, server.hits["/APP/app_bind.asp"])
    }

    @Test fun fileChooserReturnsPickedOrPhoto() {
        open()
        val got = mutableListOf<Array<Uri>?>()
        val cb = ValueCallback<Array<Uri>> { got += it }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN; override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false; override fun getTitle() = null
            override fun getFilenameHint() = null; override fun createIntent() = Intent()
        }
        val chrome = shadowOf(wv).webChromeClient
        // The chooser wraps an image picker and offers a camera intent that writes to a
        // FileProvider URI under photos/; an OK result without data hands back that photo URI, and
        // one with data hands back the picked URI.
        assertTrue(chrome.onShowFileChooser(wv, cb, params))
        val chooser = shadowOf(a).nextStartedActivityForResult
        assertEquals("image/*", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertTrue(photo.toString().startsWith("content://com.melvarex.website.fileprovider/photos/"))
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertEquals(photo, got[0]!![0])

        chrome.onShowFileChooser(wv, cb, params)
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(picked, got[1]!![0])
    }

    /**
     * The two cached tools are replaced by the server's three when the activity opens; the panel
     * also shows entries that are not server tools, such as the toolbox home and sharing.
     */
    @Test fun toolboxPanelOpensHidesAndRoutes() {
        ToolCache.saveTools(app, listOf(AppTool(7, "缓存站内", "webview", "https://m.portal.example/c.asp", ""), AppTool(8, "缓存外链", "browser", "https://bus.example/", "")))
        open()
        val w = app.resources.displayMetrics.widthPixels
        // A rightward swipe opens the panel only when it travels more than half the screen width
        // and stays near horizontal; a vertical move of 0.4 of the width is already too steep.
        swipe(w / 2f - 10, 0f); assertFalse(panelVisible())         // 不到半屏
        swipe(w / 2f + 20, w * 0.4f); assertFalse(panelVisible())   // 太斜
        swipe(w / 2f + 20, 10f); assertTrue(panelVisible())
        // The mask, the close button and the back key each hide the panel; the show button and the
        // bridge's showToolbox open it.
        a.findViewById<View>(R.id.panelMask).performClick(); assertFalse(panelVisible())
        a.findViewById<TextView>(R.id.btnShowPanel).performClick(); assertTrue(panelVisible())
        a.findViewById<FrameLayout>(R.id.btnClosePanel).performClick(); assertFalse(panelVisible())
        call("showToolbox"); assertTrue(panelVisible())
        a.onBackPressed(); assertFalse(panelVisible())

        run { ToolCache.loadTools(app).size == 3 }                  // 打开时强制刷新过
        a.findViewById<TextView>(R.id.btnShowPanel).performClick()
        panelItem("便民服务").performClick()
        assertEquals("https://m.portal.example/bianmin.asp", url())
        assertFalse(panelVisible())
        mapOf("工具箱首页" to HomeActivity::class.java, "提词器 · 本地版" to TiciLocalActivity::class.java, "无水印下载" to MainActivity::class.java).forEach { (n, c) ->
            panelItem(n).performClick(); assertEquals(c.name, next(a)!!.component!!.className)
        }
        panelItem("官方抖音号").performClick(); assertEquals(ToolRouter.DOUYIN_OFFICIAL_URL, next(a)!!.dataString)
        panelItem("网站首页").performClick()
        assertEquals("https://m.portal.example/index.asp?laiyuan=app2026&banben=2.0", url())
        panelItem("分享给好友").performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnShareSession) != null)
    }

    @Test fun bridgeCalls() {
        open()
        call("openTici"); assertEquals(TiciLocalActivity::class.java.name, next(a)!!.component!!.className)
        call("openDownload"); assertEquals(MainActivity::class.java.name, next(a)!!.component!!.className)
        StatReporter.report(app)
        run { server.stats.isNotEmpty() }
        // getDeviceInfo must return the same device id that the stats report sent.
        assertEquals(server.stats[0].devid, call("getDeviceInfo"))
        // wxLogin rewrites app_wxlogin.asp to app_pwdlogin.asp and keeps the query; a path
        // resolves against the portal host, a full URL keeps its own host, and an empty argument
        // loads nothing new.
        call("wxLogin", "/app_wxlogin.asp?back=1"); assertEquals("https://m.portal.example/app_pwdlogin.asp?back=1", url())
        call("wxLogin", "https://m.site.example/app_wxlogin.asp"); assertEquals("https://m.site.example/app_pwdlogin.asp", url())
        call("wxLogin", ""); assertEquals("https://m.site.example/app_pwdlogin.asp", url())
        // Only digits and # survive from the text, so labels, dashes and spaces drop out; with no
        // digits at all, no dialer is started.
        call("tel", "电话：0537-123 4567#"); assertEquals("tel:05371234567#", next(a)!!.dataString)
        call("tel", "无号码"); assertNull(next(a))
    }

    /**
     * Without WeChat installed, sharing from the bridge or from the btnShare button toasts an init
     * failure; two toasts in all show that each click reported once.
     */
    @Test fun wechatShareRefusedWithoutWechat() {
        open(); loaded("https://m.portal.example/news.asp")
        call("share", "", "")
        val d: Dialog = ShadowDialog.getLatestDialog()
        d.findViewById<View>(R.id.btnShareTimeline).performClick()
        assertFalse(d.isShowing)
        assertEquals("微信分享初始化失败：请核对微信开放平台应用签名", toast())
        a.findViewById<TextView>(R.id.btnShare).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnShareSession).performClick()
        assertEquals(2, ShadowToast.shownToastCount())

        // Every entry activity must finish after onResp; ERR_OK and ERR_SENT_FAILED each toast
        // their own text.
        for ((code, text) in listOf(BaseResp.ErrCode.ERR_OK to "分享成功", BaseResp.ErrCode.ERR_SENT_FAILED to "分享未完成，请重试", BaseResp.ErrCode.ERR_USER_CANCEL to "分享未完成，请重试")) {
            val e = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
            e.onResp(SendMessageToWX.Resp().also { it.errCode = code })
            assertTrue(e.isFinishing)
            assertEquals(text, toast())                          // 取消不提示：仍是上一条
        }
    }

    @Test fun wechatPay() {
        open()
        call("wxPay", " ")
        assertEquals("支付参数为空，请重试", toast())
        call("wxPay", """{"partnerid":"1","prepayid":"wx1","noncestr":"n","timestamp":"1","sign":"s"}""")
        assertEquals("微信支付调起失败，请确认已安装微信后重试", toast())

        // The pay result reaches the paused WebActivity, and after run() its code is handed to
        // page JavaScript as a quoted string.
        val controller = Robolectric.buildActivity(WebActivity::class.java).setup()
        controller.pause()                                        // 微信支付页在前台
        val p = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        p.onResp(PayResp().also { it.errCode = -2 })
        assertTrue(p.isFinishing)
        run()
        assertEquals("window.__jxsPay&&window.__jxsPay('-2');", shadowOf(controller.get().wv).lastEvaluatedJavascript)
        // Quote, backslash and newline are escaped so that the value stays a valid single-quoted
        // JavaScript literal: a'b followed by a backslash and a newline becomes a\'b\\\n.
        controller.get().onWxPayResult("a'b\\\n"); run()
        assertEquals("window.__jxsPay&&window.__jxsPay('a\\'b\\\\\\n');", shadowOf(controller.get().wv).lastEvaluatedJavascript)
    }
}
