/*
 * Hosts the site in a WebView and adds a slide-out tool panel, file and camera upload, dialing,
 * sharing and payment hooks. All page loads funnel through the WebViewClient. The first page load
 * that completes unlocks the deferred version, push and permission checks. A first load that
 * fails, or that has not finished within 10 seconds, leaves for HomeActivity instead. Later
 * failures show a local error page, whose JxsBridge.retry reloads currentUrl, the last non-file
 * address that finished loading. The panel is rebuilt from ToolCache, which a throttled background
 * fetch refreshes.
 */
package com.melvarex.website

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.view.Gravity
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * 网站外壳界面：默认加载站点首页。
 *
 * 关键能力：
 *  1. 首次加载失败/超时时转到工具箱首页(HomeActivity)；
 *  2. 页面加载完成后根据登录 Cookie 向服务器绑定设备（deviceId）；
 *  3. 失败页 file:///android_asset/error_page.html 可调用 JxsBridge.retry() 重新加载 currentUrl；
 *  4. 通过 DownloadListener 把 APK 下载交给 VersionUpdater 安装，
 *     其它文件交给 AppDownloader 保存。
 */
class WebActivity : AppCompatActivity() {

    /**
     * Public so other classes can reach the WebView; it is assigned in onCreate, so it must not be
     * touched before that runs.
     */
    lateinit var wv: WebView
    private lateinit var pb: ProgressBar
    private lateinit var panelMask: FrameLayout
    private lateinit var llPanelTools: LinearLayout
    /**
     * Starts as the site's default index URL; an EXTRA_URL extra replaces it, and each finished
     * http(s) page updates it, so retry, share and downloads always use the last real page.
     */
    private var currentUrl = "https://m.portal.example/index.asp?laiyuan=app2026&banben=2.0"
    /**
     * Set just before the asset error page loads and cleared by onPageStarted, retry and panel
     * navigation; onReceivedError reads it to avoid stacking a second error page.
     */
    var isErrorPage = false
        private set
    /** 首次主页面是否成功加载，用于决定是否引导至工具箱首页 */
    private var homeLoaded = false
    /**
     * Main-looper handler that owns homeTimeout and the delayed first-load checks; onDestroy
     * clears all of them at once through it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** 网站首次加载失败或超时时引导至工具箱首页(HomeActivity) */
    private fun goToolboxHome() {
        // Finishing removes this shell from the back stack, so Back from HomeActivity does not
        // return to the failed page.
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }
    /**
     * Posted from onPageStarted and cancelled on first success or error; it only redirects when
     * the activity is still alive and no page has finished yet.
     */
    private val homeTimeout = Runnable {
        if (!isFinishing && !homeLoaded) goToolboxHome()
    }

    companion object {
        const val EXTRA_URL = "jxs_url"
        /**
         * Request code that ties onActivityResult back to the chooser launched in
         * onShowFileChooser.
         */
        private const val REQ_FILE = 4001
        /** 本站主机：这些页面可用 JxsBridge 与定位 */
        private val SITE_HOSTS = setOf("m.portal.example", "m.site.example", "m.app-home.example")
    }

    /** 本站或当前页面自己的主机（App 自己打开的页面）算可信；其它来源的网页不在此加载、不给定位 */
    private fun isOwnHost(host: String?) = host != null && (host in SITE_HOSTS || host == Uri.parse(wv.url ?: currentUrl).host)

    /**
     * Pending WebView upload callback; each one must get exactly one onReceiveValue call, with
     * null on cancel, or the page's file input stays stuck.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var cameraPhotoUri: Uri? = null   // 拍照保存的临时 Uri（对应 cacheDir/photos/...）
    /**
     * Time of the last tool-list fetch; it throttles refreshPanelTools to one fetch per 30 seconds
     * unless forced.
     */
    private var lastToolsRefreshAt = 0L
    /**
     * Finger-down position, compared on ACTION_UP to detect the half-screen right swipe.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f

    /**
     * Wiring order matters: the settings, both clients, the JxsBridge interface and the download
     * listener are all in place before the first loadUrl, so the first page already sees them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        val url = intent.getStringExtra(EXTRA_URL)
        if (url != null) currentUrl = url

        wv = findViewById(R.id.wvSite)
        pb = findViewById(R.id.pbLoading)
        panelMask = findViewById(R.id.panelMask)
        llPanelTools = findViewById(R.id.llPanelTools)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            // Header back arrow walks WebView history first and only closes the activity when
            // there is no history left.
            if (wv.canGoBack()) wv.goBack() else finish()
        }
        findViewById<TextView>(R.id.btnShowPanel).setOnClickListener { showPanel() }
        findViewById<TextView>(R.id.btnShare).setOnClickListener { showShareDialog(currentUrl, "", "") }
        findViewById<FrameLayout>(R.id.btnClosePanel).setOnClickListener { hidePanel() }
        panelMask.setOnClickListener { hidePanel() }

        with(wv.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // The version is appended to the existing user agent rather than replacing it; for
            // example a versionName of 2.1 adds " portalapp/2.1". If the lookup throws, the
            // default agent and tip text stay unchanged.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            setGeolocationEnabled(true)
            try {
                val ver = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
                userAgentString = (userAgentString ?: "") + " portalapp/$ver"
                // 把版本号显示在工具箱提示中
                findViewById<TextView>(R.id.tvPanelTip).text =
                    "网站界面右滑超半屏，即可调出工具箱 · V$ver"
            } catch (_: Exception) {}
        }

        wv.webChromeClient = object : WebChromeClient() {
            /** 上传文件/拍照 */
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier chooser still pending is answered with null before the new callback
                // is stored, so the old request is never left unanswered.
                this@WebActivity.filePathCallback?.onReceiveValue(null)
                this@WebActivity.filePathCallback = filePathCallback

                // All accept types are concatenated and searched as one string; for example
                // ["image/png","video/mp4"] becomes one string containing both, and the image
                // branch wins because it is checked first.
                val acceptTypes = fileChooserParams?.acceptTypes?.joinToString("") ?: ""
                val isImage = acceptTypes.contains("image")
                val isVideo = acceptTypes.contains("video")

                val fileIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = when {
                        isImage -> "image/*"
                        isVideo -> "video/*"
                        else -> "*/*"
                    }
                }

                val chooser = Intent.createChooser(fileIntent,
                    if (isImage) "选择图片或拍照上传" else "选择文件上传"
                )

                // For image inputs a camera capture intent is offered next to the picker; the
                // photo is written to a timestamped file under cacheDir/photos, exposed through
                // the FileProvider authority. The Uri is remembered because the camera result
                // usually carries no data Uri.
                if (isImage) {
                    try {
                        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        val photoFile = java.io.File(cacheDir, "photos/${System.currentTimeMillis()}.jpg")
                        photoFile.parentFile?.mkdirs()
                        val photoUri = androidx.core.content.FileProvider.getUriForFile(
                            this@WebActivity, "com.melvarex.website.fileprovider", photoFile
                        )
                        this@WebActivity.cameraPhotoUri = photoUri
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(cameraIntent))
                    } catch (_: Exception) {}
                }

                // Returning true tells the WebView this activity now owns filePathCallback and
                // will answer it in onActivityResult.
                this@WebActivity.startActivityForResult(chooser, REQ_FILE)
                return true
            }

            /** 网页请求地理位置 */
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // 本站网页自动授予位置权限，其它来源拒绝
                callback?.invoke(origin, isOwnHost(Uri.parse(origin.orEmpty()).host), false)
            }
        }

        wv.webViewClient = object : WebViewClient() {
            // Every page start resets the error flag and shows the progress bar. Until the first
            // success, it also restarts the 10 second timeout, so each redirect gets a fresh
            // window.
            override fun onPageStarted(view: WebView?, u: String?, favicon: android.graphics.Bitmap?) {
                isErrorPage = false
                pb.visibility = android.view.View.VISIBLE
                pb.progress = 10
                if (!homeLoaded) {
                    handler.removeCallbacks(homeTimeout)
                    handler.postDelayed(homeTimeout, 10_000)   // 首登 10s 未加载完成 → 兜底
                }
            }

            override fun onPageFinished(view: WebView?, finishedUrl: String?) {
                // The push polling service is started on every finished page, not only the first.
                pb.visibility = android.view.View.GONE
                // 启动推送轮询服务
                PushPollService.start(this@WebActivity)
                // Runs once: the first finished page marks the site reachable, cancels the timeout
                // and staggers the follow-ups at 800 ms, 3 s and 5 s.
                if (!homeLoaded) {
                    homeLoaded = true
                    handler.removeCallbacks(homeTimeout)
                    // 首次加载成功后静默检测版本
                    handler.postDelayed({ checkVersionSilently() }, 3_000)
                    // 检测是否有待推送消息
                    handler.postDelayed({ PushManager.check(this@WebActivity) }, 5_000)
                    // 权限引导
                    handler.postDelayed({ PermGuide.maybeShow(this@WebActivity) }, 800)
                }
                // 失败页自身不记为当前地址，重试与分享仍用原地址
                if (finishedUrl != null && !finishedUrl.startsWith("file://")) currentUrl = finishedUrl
                // 界面标题：取网页 <title>，过长则不显示
                val pt = view?.title
                // A blank title, or one longer than 20 characters, leaves the previous header text
                // as it was.
                if (!pt.isNullOrBlank() && pt.length <= 20)
                    findViewById<TextView>(R.id.tvWebTitle).text = pt
                // 尝试自动绑定设备
                tryBindDevice()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Subframe navigations are left to the WebView, so only top-level navigations are
                // rerouted.
                if (request?.isForMainFrame != true) return false
                
                val url = request.url?.toString() ?: return false
                
                // ===== 微信登录自动切换：当网页试图跳转到微信登录页，自动跳转到帐号密码登录 =====
                if (url.contains("app_wxlogin.asp") || url.contains("open.weixin.qq.com") || url.contains("open.weixin")) {
                    // The pattern starts with .*? and ends with .*, so it matches the whole URL,
                    // and the result is always the fixed password-login URL, with nothing from the
                    // original kept.
                    val jxsAccountUrl = Regex(".*?(app_wxlogin\\.asp|open\\.weixin[^&\"'#]*).*").replaceFirst(url, "https://m.portal.example/app_pwdlogin.asp")
                    view?.loadUrl(jxsAccountUrl)
                    return true
                }
                // ===== 拨号支持：tel: 链接调起系统拨号器 =====
                if (url.startsWith("tel:")) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in; it places
                        // no call. Returning true stops the WebView from trying to load the tel:
                        // URL.
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                    } catch (e: Exception) {
                        // 系统无拨号应用时弹土司
                        android.widget.Toast.makeText(this@WebActivity, "无法调起拨号，请手动拨打 " + url.removePrefix("tel:"), android.widget.Toast.LENGTH_LONG).show()
                    }
                    return true
                }
                // For http(s) links, own-host URLs are reloaded here with loadUrl and any other
                // host goes to the system browser. Both return true, so no foreign page ever runs
                // with JxsBridge attached. Other schemes return false and are left to the WebView.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // 站外网页交给系统浏览器，不让它调用 JxsBridge
                    if (!isOwnHost(request.url?.host)) { ToolRouter.openBrowser(this@WebActivity, url); return true }
                    // 在同一 WebView 内继续加载
                    view?.loadUrl(url)
                    return true
                }
                return false
            }

            // Error routing has two cases. Before any page has finished, the failure leaves for
            // HomeActivity at once. After that, it swaps in the bundled error page. Errors from
            // the error page itself, or while it is showing, are ignored so a failure cannot loop.
            override fun onReceivedError(view: WebView?, code: Int, desc: String?, failingUrl: String?) {
                if (failingUrl == null) return
                if (isErrorPage) return  // 同一次失败只接一次（防循环）
                if (failingUrl.startsWith("file://")) return  // 失败页自身
                if (!homeLoaded) {
                    pb.visibility = android.view.View.GONE
                    handler.removeCallbacks(homeTimeout)
                    goToolboxHome()      // 首页加载失败 → 直接进工具箱首页
                } else {
                    isErrorPage = true
                    pb.visibility = android.view.View.GONE
                    wv.loadUrl("file:///android_asset/error_page.html")
                }
            }
        }

        // JavascriptInterface methods are called off the main thread, so every method that touches
        // views or starts activities hops to runOnUiThread.
        wv.addJavascriptInterface(object {
            /** 失败页点"重新加载"时调用，回到原始 URL 重试一次 */
            @android.webkit.JavascriptInterface
            fun retry() {
                // Clearing the flag first lets onReceivedError show the error page again if this
                // retry also fails.
                runOnUiThread {
                    isErrorPage = false
                    wv.loadUrl(currentUrl)
                }
            }
            @android.webkit.JavascriptInterface
            fun showToolbox() {
                runOnUiThread { showPanel() }
            }
            @android.webkit.JavascriptInterface
            fun openTici() {
                runOnUiThread {
                    startActivity(Intent(this@WebActivity, TiciLocalActivity::class.java))
                }
            }
            @android.webkit.JavascriptInterface
            fun openDownload() {
                runOnUiThread {
                    startActivity(Intent(this@WebActivity, MainActivity::class.java))
                }
            }
            /** 返回设备注册码，供 JS 参考 */
            @android.webkit.JavascriptInterface
            fun getDeviceInfo(): String = PushManager.deviceId(this@WebActivity)

            /** 微信登录：网页调用 JxsBridge.wxLogin(url)，改为帐号密码登录页并在 WebView 中打开 */
            @android.webkit.JavascriptInterface
            fun wxLogin(url: String?) {
                runOnUiThread {
                    // 把微信登录 URL 改成帐号密码登录 URL
                    val w = url.orEmpty().replace("app_wxlogin.asp", "app_pwdlogin.asp")
                    if (w.isBlank()) return@runOnUiThread
                    val target = if (w.startsWith("http")) w
                                 else "https://m.portal.example/" + w.removePrefix("/")
                    wv.loadUrl(target)
                }
            }
            /** 拨号支持（网页调用 JxsBridge.tel(phone)） */
            @android.webkit.JavascriptInterface
            fun tel(phone: String?) {
                runOnUiThread {
                    // Everything except digits and + * # is stripped; for example "(010)
                    // 1234-5678" becomes "01012345678". If nothing is left, nothing happens.
                    val p = (phone ?: "").replace(Regex("[^0-9+*#]"), "")
                    if (p.isBlank()) return@runOnUiThread
                    try {
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$p")))
                    } catch (e: Exception) {
                        android.widget.Toast.makeText(this@WebActivity, "无法调起拨号，请手动拨打 $p", android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            }
            /** 分享支持（网页调用 JxsBridge.share(url, title)） */
            @android.webkit.JavascriptInterface
            fun share(url: String?, title: String?) {
                runOnUiThread {
                    // URL fallback chain: the given URL, then currentUrl, then the default index.
                    // A blank title is passed on so showShareDialog can use the page title.
                    val u = url.orEmpty().ifBlank { currentUrl }.ifBlank { "https://m.portal.example/index.asp?laiyuan=app2026&banben=2.0" }
                    showShareDialog(u, title.orEmpty(), "本地生活网 - 本地综合信息服务平台，快来看看！")
                }
            }
            /** 微信支付（网页调用 JxsBridge.wxPay(paramsJson)） */
            @android.webkit.JavascriptInterface
            fun wxPay(paramsJson: String?) {
                runOnUiThread {
                    // A blank payload gets a toast without calling WxShare. A false result from
                    // WxShare.wxPay also shows a toast; the outcome itself comes back later
                    // through onWxPayResult.
                    val p = paramsJson.orEmpty()
                    if (p.isBlank()) {
                        android.widget.Toast.makeText(this@WebActivity, "支付参数为空，请重试", android.widget.Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    val ok = WxShare.wxPay(this@WebActivity, p)
                    if (!ok) {
                        android.widget.Toast.makeText(this@WebActivity, "微信支付调起失败，请确认已安装微信后重试", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }, "JxsBridge")

        // APK 走原生安装流程；其余文件走统一下载保存
        wv.setDownloadListener { url, _, _, mimeType, _ ->
            if (url.isBlank()) return@setDownloadListener
            // A URL counts as an APK when it ends in .apk in any letter case or when its MIME type
            // names the Android package archive type. Everything else is saved with the current
            // page passed along to AppDownloader.
            if (url.endsWith(".apk", true) || (mimeType ?: "").contains("vnd.android.package-archive")) {
                VersionUpdater.downloadAndInstall(this, url)
            } else {
                AppDownloader.download(this, url, mimeType ?: "", currentUrl)
            }
        }

        wv.loadUrl(currentUrl)

        // 右滑超半屏即唤出工具箱：在 WebView 上监听触摸，不拦截普通滚动
        wv.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                // Only DOWN and UP are inspected. Returning false lets the WebView keep getting
                // every event, so scrolling and taps still work.
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = ev.x; touchDownY = ev.y
                }
                MotionEvent.ACTION_UP -> {
                    val dx = ev.x - touchDownX
                    val dy = ev.y - touchDownY
                    // Worked case on a 1080 px wide screen, where halfW is 540. A swipe with dx
                    // 600 and dy 200 opens the panel, because 200 is less than 600 × 0.6 = 360. A
                    // swipe with dy 400 does not. Only that ACTION_UP is consumed.
                    val halfW = resources.displayMetrics.widthPixels / 2f
                    // 横向右滑、且基本水平（|dy| < 0.6·|dx|），超过半屏 → 唤出工具箱
                    if (panelMask.visibility != android.view.View.VISIBLE &&
                        dx > halfW && kotlin.math.abs(dy) < kotlin.math.abs(dx) * 0.6f) {
                        showPanel()
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
        // The panel is first built from cached tools so it is never empty. A forced fetch then
        // updates the cache without waiting for the 30 second throttle.
        renderPanelTools()
        refreshPanelTools(force = true)
    }

    /** 唤出工具箱面板 */
    private fun showPanel() {
        // The panel is rendered from the cache before it becomes visible; the unforced refresh may
        // re-render it later, once it is still showing.
        renderPanelTools()
        refreshPanelTools(force = false)
        panelMask.visibility = android.view.View.VISIBLE
        // bringToFront keeps the mask above the WebView, whatever the layout order.
        panelMask.bringToFront()
    }

    /** 尝试自动绑定设备：Cookie 中的 loginwid 有变动就请求服务器绑定，
     *  每次 onPageFinished 都检查一次。 */
    private var lastBoundMid = ""
    private fun tryBindDevice() {
        // The regex anchors on the start of the string or a semicolon, so only the exact cookie
        // name matches. For example "a=1; loginwid=123; b=2" gives "123", and "xloginwid=5" gives
        // nothing. Any failure yields an empty id.
        val mid = try {
            val cookies = CookieManager.getInstance().getCookie("https://m.portal.example") ?: ""
            Regex("""(?:^|;\s*)loginwid=([^;]+)""").find(cookies)?.groupValues?.get(1)?.trim() ?: ""
        } catch (e: Exception) { "" }
        // An empty id, "0" or the last successfully bound id skips the request, so each login
        // binds once.
        if (mid.isBlank() || mid == "0" || mid == lastBoundMid) return   // loginwid 没变则不重复绑
        val devid = try { PushManager.deviceId(this) } catch (e: Exception) { "" }
        if (devid.isBlank()) return
        // 子线程发绑定请求
        Thread {
            try {
                val base = "https://m.portal.example"
                val u = "$base/APP/app_bind.asp?act=bind&devid=$devid&mid=$mid"
                val conn = java.net.URL(u).openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 8_000; conn.readTimeout = 8_000
                conn.setRequestProperty("User-Agent", "PortalApp/2.0")
                var c = ""
                try { c = CookieManager.getInstance().getCookie(base) ?: "" } catch (_: Exception) {}
                if (c.isNotBlank()) conn.setRequestProperty("Cookie", c)
                // Success is a plain substring check on the response body. A read failure counts
                // as not ok.
                val ok = try { conn.inputStream.bufferedReader().readText().contains("\"ok\":true") } catch (e: Exception) { false }
                // lastBoundMid only moves on success, so a failed bind is retried on the next
                // onPageFinished.
                if (ok) lastBoundMid = mid
                conn.disconnect()
            } catch (e: Exception) { /* 绑定失败静默忽略，下次加载页面再试 */ }
        }.start()
    }

    /** 拉取最新工具列表与图标，刷新缓存及面板；后台静默，失败保留现状 */
    private fun refreshPanelTools(force: Boolean) {
        val now = System.currentTimeMillis()
        // Worked example: after a fetch at t=0, calls at 20 s are skipped and a call at 40 s
        // fetches again; force bypasses the check.
        if (!force && now - lastToolsRefreshAt < 30_000) return
        lastToolsRefreshAt = now
        Thread {
            try {
                val (list, _, icons) = ApiClient.fetch()
                // An empty list keeps the cache as it is, so a bad response never clears the
                // panel. The re-render only happens if the panel is open at that moment.
                if (list.isNotEmpty()) {
                    ToolCache.saveTools(this, list)
                    ToolCache.saveIcons(this, icons)
                    Handler(Looper.getMainLooper()).post { if (panelMask.visibility == android.view.View.VISIBLE) renderPanelTools() }
                }
            } catch (e: Exception) {}
        }.start()
    }

    fun hidePanel() {
        panelMask.visibility = android.view.View.GONE
    }

    /** 取当前页面标题，取不到则返回空串 */
    private fun currentPageTitle(): String = try {
        // wv.title can be null before a page loads; that case and any exception both give an empty
        // string.
        wv.title?.trim().orEmpty()
    } catch (e: Exception) { "" }

    /** 微信分享面板（底部弹出）。
     *  url/title/desc 为空时在此填入默认值（当前地址/当前页标题/默认文案）。 */
    private fun showShareDialog(url: String, title: String, desc: String) {
        // Each field falls back in order. For the title that means the given title, then the page
        // title, then the site name. The description defaults to the site slogan.
        val u = url.ifBlank { currentUrl }.ifBlank { "https://m.portal.example/index.asp?laiyuan=app2026&banben=2.0" }
        // 标题为空 → 取当前页 <title>；仍为空则用默认
        val t = title.ifBlank { currentPageTitle() }.ifBlank { "本地生活网" }
        val d = desc.ifBlank { "本地生活网 - 本地综合信息服务平台，快来看看！" }

        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_share)
        // Full width with wrap-content height and bottom gravity makes the dialog a bottom sheet.
        // The transparent window background lets the layout's own shape show.
        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                      android.view.WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            // 弹出动画：Android O 以上用自定义 Animation_SharePanel，以下用系统 Animation_InputMethod
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                setWindowAnimations(R.style.Animation_SharePanel)
            } else {
                setWindowAnimations(android.R.style.Animation_InputMethod)
            }
        }

        // 按钮回调：dismiss 后再触发分享（会话 / 朋友圈）
        dialog.findViewById<android.view.View>(R.id.btnShareSession)?.setOnClickListener {
            // The dialog is dismissed before the share call so it is gone while WxShare switches
            // away from the app.
            dialog.dismiss()
            WxShare.shareWebpage(this, u, t, d, WxShare.SCENE_SESSION)
        }
        dialog.findViewById<android.view.View>(R.id.btnShareTimeline)?.setOnClickListener {
            dialog.dismiss()
            WxShare.shareWebpage(this, u, t, d, WxShare.SCENE_TIMELINE)
        }
        dialog.findViewById<android.view.View>(R.id.btnShareCancel)?.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setOnDismissListener { }
        dialog.show()
    }

    private fun renderPanelTools() {
        // All views are removed first, so repeated calls from showPanel and the background refresh
        // never duplicate rows.
        llPanelTools.removeAllViews()
        addPanelSection("常用工具")
        addPanelItem("工具箱首页", "全部工具列表", "home") { startActivity(Intent(this, HomeActivity::class.java)); hidePanel() }
        addPanelItem("网站首页", "返回本地生活网首页", "site") {
            isErrorPage = false
            // Clearing isErrorPage before loading lets a later failure show the error page again.
            wv.loadUrl("https://m.portal.example/index.asp?laiyuan=app2026&banben=2.0")
            hidePanel()
        }
        addPanelItem("提词器 · 本地版", "断网可用", "tici_local") {
            startActivity(Intent(this, TiciLocalActivity::class.java)); hidePanel()
        }
        addPanelItem("无水印下载", "抖音视频/图文保存", "dl") { startActivity(Intent(this, MainActivity::class.java)); hidePanel() }
        addPanelItem("分享给好友", "微信分享当前页面", "share") { showShareDialog(currentUrl, "", ""); hidePanel() }

        addPanelSection("更多服务")
        // Cached tools follow the fixed rows. A "webview" tool with a non-blank URL loads in
        // place; every other tool, including a webview tool with no URL, goes to ToolRouter.
        for (t in ToolCache.loadTools(this)) {
            addPanelItem(t.name, typeText(t.type), t.type, t) {
                // webview 类型在当前 WebView 中加载；其余交给 ToolRouter 打开
                if (t.type == "webview" && t.url.isNotBlank()) { isErrorPage = false; wv.loadUrl(t.url); hidePanel() }
                else { ToolRouter.open(this, t); hidePanel() }
            }
        }
    }

    private fun addPanelSection(title: String) {
        val tv = TextView(this).apply {
            text = title
            textSize = 11f
            setTextColor(0xFF4A8FEA.toInt())
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            // The padding converts dp to pixels with rounding. At density 3, for example, 4 dp
            // gives 4×3+0.5=12.5, truncated to 12 px, and 10 dp gives 30 px.
            setPadding((4 * resources.displayMetrics.density + 0.5f).toInt(),
                (10 * resources.displayMetrics.density + 0.5f).toInt(), 0,
                (4 * resources.displayMetrics.density + 0.5f).toInt())
        }
        llPanelTools.addView(tv)
    }

    private fun addPanelItem(name: String, sub: String, type: String, tool: AppTool? = null, onClick: () -> Unit) {
        // The row is inflated against llPanelTools with attach false, so it gets the parent's
        // layout params; it is then added explicitly.
        val v = layoutInflater.inflate(R.layout.item_tool_panel, llPanelTools, false)
        val iconBox = v.findViewById<FrameLayout>(R.id.ivToolIcon)
        val iconImg = v.findViewById<ImageView>(R.id.ivToolImg)
        v.findViewById<TextView>(R.id.tvToolName).text = name
        v.findViewById<TextView>(R.id.tvToolType).text = sub
        // Fixed rows pass no tool and take their icon from the cached icon map, keyed by the type
        // string ("home", "site", and so on). Cached tools pass their own name, type, icon and id
        // to applyDynamic.
        if (tool == null) ToolIcons.applyFixed(this, iconBox, iconImg, type, ToolCache.loadIcons(this)[type])
        else ToolIcons.applyDynamic(this, iconBox, iconImg, tool.name, tool.type, tool.icon, tool.id)
        v.setOnClickListener { onClick() }
        llPanelTools.addView(v)
    }

    /** 工具类型 → 分类标签 */
    private fun typeText(type: String): String {
        // "update" and "checkapp" share one label. Unknown types get an empty subtitle.
        return when (type) {
            "webview" -> "APP内打开"
            "browser" -> "浏览器打开"
            "update" -> "版本更新检测"
            "checkapp" -> "版本更新检测"
            "douyin" -> "官方抖音号"
            else -> ""
        }
    }

    /** 首页成功加载后静默检测版本更新，有更新时提示 */
    private fun checkVersionSilently() {
        if (isFinishing || isDestroyed) return
        Thread {
            try {
                // The second element of ApiClient.fetch carries the version info. A null value, a
                // version that is not newer or the NONE kind all end the check quietly.
                val info = ApiClient.fetch().second ?: return@Thread
                if (!VersionUpdater.isNewerVersion(this, info)) return@Thread
                val kind = VersionUpdater.updateKind(this, info)
                if (kind == VersionUpdater.UpdateKind.NONE) return@Thread
                // 非强更新当天已提示过则不再弹；强更新总是弹
                if (kind != VersionUpdater.UpdateKind.MAJOR && VersionUpdater.promptedToday(this, info)) return@Thread
                // The post goes through a new main-looper Handler, not the handler field, so
                // onDestroy does not cancel it. That is why the activity state is checked again
                // here.
                Handler(Looper.getMainLooper()).post {
                    if (!isFinishing && !isDestroyed) VersionUpdater.checkAndPrompt(this, info, kind)
                }
            } catch (e: Exception) {}
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored, and so is this one if no callback is
        // pending.
        if (requestCode == REQ_FILE) {
            val cb = filePathCallback ?: return
            if (resultCode == RESULT_OK) {
                // A picked file's data Uri wins. A camera result usually has no data, so the
                // stored photo Uri is used. If both are missing, the callback gets null.
                val results = data?.data?.let { arrayOf(it) }
                    ?: cameraPhotoUri?.let { arrayOf(it) }
                cb.onReceiveValue(results)
            } else {
                cb.onReceiveValue(null)
            }
            // Both fields are cleared after answering, so a later chooser starts clean and an old
            // photo Uri is never reused.
            filePathCallback = null
            cameraPhotoUri = null
        }
    }

    override fun onBackPressed() {
        // Back closes the open panel first, then walks WebView history, and only then uses the
        // default behaviour.
        when {
            panelMask.visibility == android.view.View.VISIBLE -> hidePanel()
            wv.canGoBack() -> wv.goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Publishes this instance through App.currentWebActivity while it is in front; onDestroy
        // clears it.
        App.currentWebActivity = this
    }
    /** 微信支付结果回传 → 通知网页（window.__jxsPay(code)）*/
    fun onWxPayResult(code: String) {
        runOnUiThread {
            try {
                // 转义后再拼入 JS 字符串字面量
                val safeCode = code.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                wv.evaluateJavascript("window.__jxsPay&&window.__jxsPay('$safeCode');", null)
            } catch (_: Exception) {}
        }
    }

    override fun onDestroy() {
        // Removes homeTimeout and the pending first-load checks, so none of them runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null)
        // The reference is only cleared when it still points here, so a newer instance that
        // registered in onResume keeps its registration.
        if (App.currentWebActivity === this) App.currentWebActivity = null
        wv.destroy()
        super.onDestroy()
    }
}
