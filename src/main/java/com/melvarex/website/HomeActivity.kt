/*
 * Home screen that shows the app version, whether the server can be reached, three fixed tool
 * cards, and a list of extra tools. The list is first drawn from the local cache, then refreshed
 * from the server on a background thread five seconds after start. Fetched tools and icons are
 * saved to the cache and redrawn on the main thread, and the same response drives the update
 * prompt. Every background thread posts its UI changes back through a main-looper Handler. Only
 * the delayed refresh goes through the handler field, so onDestroy can cancel it. Startup also
 * shows the last crash log once, starts the polling service and may show the permission guide.
 */
package com.melvarex.website

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.net.HttpURLConnection
import java.net.URL

class HomeActivity : AppCompatActivity() {

    private lateinit var llDynamic: LinearLayout
    private lateinit var tvMoreLoading: TextView
    /**
     * Only the five-second refresh is posted here; the other main-thread posts use new Handler
     * instances, so onDestroy does not cancel them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Filled in onCreate before any list is rendered; used in the subtitle of update and checkapp
     * cards.
     */
    private var curVersion = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // 版本号（自动从 manifest 读取）
        curVersion = try {
            // A null versionName or a failed lookup leaves an empty string, so the label then
            // reads just "v".
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
        findViewById<TextView>(R.id.tvVersion).text = "v" + curVersion

        refreshNetStatus()

        // 圆形图标
        ToolIcons.makeCircular(findViewById(R.id.ivTool1Img))
        ToolIcons.makeCircular(findViewById(R.id.ivTool2Img))
        ToolIcons.makeCircular(findViewById(R.id.ivTool3Img))

        // Icon URLs cached by an earlier fetch are applied at once, before any network result
        // arrives.
        applyHomeIcons(ToolCache.loadIcons(this))

        llDynamic = findViewById(R.id.llDynamic)
        tvMoreLoading = findViewById(R.id.tvMoreLoading)
        // This text stays visible until renderDynamic gets a non-empty list, so an empty cache
        // keeps it on screen while the fetch is pending.
        setLoading("正在加载更多工具…")

        // 固定卡片
        findViewById<TextView>(R.id.btnSiteApp).setOnClickListener {
            startActivity(Intent(this, WebActivity::class.java).putExtra("jxs_url",
                "https://m.site.example/index.asp?laiyuan=app2026&banben=2.0"))
        }
        findViewById<TextView>(R.id.btnSiteBrowser).setOnClickListener {
            ToolRouter.openBrowser(this, "https://m.site.example/index.asp?laiyuan=app2026&banben=2.0")
        }
        findViewById<TextView>(R.id.btnTiciLocal).setOnClickListener {
            startActivity(Intent(this, TiciLocalActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.cardDownload).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }

        // 查看隐私政策/使用条款（主动入口）
        findViewById<TextView>(R.id.tvAgrEntry).setOnClickListener {
            AgreementDialog.show(this, true)
        }

        // 渲染缓存
        renderDynamic(ToolCache.loadTools(this))

        // 上次是否崩溃过
        App.takeCrashLog(this)?.let { log ->
            AlertDialog.Builder(this).setTitle("上次运行出现异常")
                .setMessage(log.substring(0, minOf(900, log.length)))
                .setPositiveButton("知道了", null).setCancelable(false).show()
        }

        // 5 秒后拉最新
        handler.postDelayed({ refreshFromServer(); PushManager.check(this) }, 5000)

        // 启动轮询服务（推送）
        PushPollService.start(this)

        // 权限引导
        showPermGuideIfPending()
    }

    /** 权限引导弹窗 */
    private fun showPermGuideIfPending() { PermGuide.maybeShow(this) }

    /**
     * The runtime notification permission exists only from API 33, so older versions skip the
     * request; 100 is the request code.
     */
    private fun requestNotifyPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 100)
        }
    }

    /** 一次性请求定位 + 相机权限（弹系统窗）+ 引导忽略电池优化 */
    private fun requestSystemPermissions() {
        val need = mutableListOf<String>()
        // A missing fine-location grant adds both fine and coarse location; camera is checked on
        // its own. Everything missing goes into a single dialog with request code 200, and no
        // dialog appears when nothing is missing.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            need.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
            need.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED)
            need.add(android.Manifest.permission.CAMERA)
        if (need.isNotEmpty()) requestPermissions(need.toTypedArray(), 200)

        // 忽略电池优化
        requestIgnoreBattery()
    }

    private fun requestIgnoreBattery() {
        try {
            val pref = getSharedPreferences("jxs_life", MODE_PRIVATE)
            // Once the flag is stored, later calls return at once. The flag is written whether or
            // not the settings screen was opened. Any exception skips the write, so the next call
            // tries again.
            if (pref.getBoolean("battery_asked", false)) return
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"))
                startActivity(i)
            }
            pref.edit().putBoolean("battery_asked", true).apply()
        } catch (_: Exception) {}
    }

    /**
     * The fetch and the cache writes run on a new thread, and the UI is updated only through
     * main-thread posts. An empty tool list leaves the cache and the screen untouched, but the
     * version check still runs.
     */
    private fun refreshFromServer() {
        Thread {
            try {
                val (tools, info, icons) = ApiClient.fetch()
                if (tools.isNotEmpty()) {
                    ToolCache.saveTools(this, tools)
                    ToolCache.saveIcons(this, icons)
                    Handler(Looper.getMainLooper()).post {
                        renderDynamic(tools)
                        applyHomeIcons(icons)
                        Toast.makeText(this, getString(R.string.tools_refreshed), Toast.LENGTH_SHORT).show()
                    }
                }
                Handler(Looper.getMainLooper()).post {
                    if (VersionUpdater.isNewerVersion(this, info)) {
                        val kind = VersionUpdater.updateKind(this, info)
                        if (kind != VersionUpdater.UpdateKind.NONE) {
                            // 大版本每次都弹，其余每天只弹一次
                            if (kind == VersionUpdater.UpdateKind.MAJOR || !VersionUpdater.promptedToday(this, info))
                                // Major updates prompt on every fetch; other kinds prompt only
                                // when promptedToday is false.
                                VersionUpdater.checkAndPrompt(this, info, kind)
                        }
                    }
                }
            } catch (_: Exception) {
                // On failure the error text is shown only when no tools are displayed, so a list
                // already drawn from the cache stays in place.
                Handler(Looper.getMainLooper()).post { if (llDynamic.childCount == 0) setLoading("更多工具加载失败，请检查网络后重试") }
            }
        }.start()
    }

    private fun setLoading(text: String) {
        tvMoreLoading.text = text
        tvMoreLoading.visibility = View.VISIBLE
    }

    private fun renderDynamic(tools: List<AppTool>) {
        // Old rows are removed first, so a refresh replaces the list instead of adding to it. An
        // empty list stays empty and leaves the loading text as it was.
        llDynamic.removeAllViews()
        if (tools.isEmpty()) return
        tvMoreLoading.visibility = View.GONE
        for (tool in tools) {
            val v = layoutInflater.inflate(R.layout.item_tool, llDynamic, false)
            val icon = v.findViewById<FrameLayout>(R.id.ivToolIcon)
            val img = v.findViewById<ImageView>(R.id.ivToolImg)
            val name = v.findViewById<TextView>(R.id.tvToolName)
            val type = v.findViewById<TextView>(R.id.tvToolType)
            name.text = tool.name
            // 更新类卡片副标题显示当前版本
            type.text = if (tool.type == "update" || tool.type == "checkapp") "当前版本 v$curVersion" else typeText(tool.type)
            // The icon is chosen from the tool's name, type, icon URL and id together.
            ToolIcons.applyDynamic(this, icon, img, tool.name, tool.type, tool.icon, tool.id)
            // Each row captures its own tool, so the click routes that exact entry.
            v.setOnClickListener { ToolRouter.open(this, tool) }
            llDynamic.addView(v)
        }
    }

    /**
     * The server keys "site", "tici" and "dl" map to the three fixed cards in order.
     */
    private fun applyHomeIcons(icons: Map<String, String>) {
        applyHomeIcon(icons["site"], R.id.ivTool1Img)
        applyHomeIcon(icons["tici"], R.id.ivTool2Img)
        applyHomeIcon(icons["dl"], R.id.ivTool3Img)
    }

    private fun applyHomeIcon(url: String?, imgId: Int) {
        // A null or blank URL keeps the image already shown, so a partial map changes only the
        // cards it names.
        if (url.isNullOrBlank()) return
        IconLoader.load(this, url, findViewById(imgId))
    }

    /**
     * Unknown types get an empty subtitle; update and checkapp rows never reach this branch from
     * renderDynamic.
     */
    private fun typeText(type: String): String = when (type) {
        "webview" -> "APP内打开"
        "browser" -> "浏览器打开"
        "update", "checkapp" -> "版本更新检测"
        "douyin" -> "官方抖音号"
        else -> ""
    }

    private fun iconBg(t: AppTool): Int {
        // The id modulo 7 picks one of seven backgrounds. For example, id 9 gives 2, which is
        // orange. A remainder of 6, or a negative remainder from a negative id, falls through to
        // indigo.
        val seed = (t.id % 7).toInt()
        return when (seed) {
            0 -> R.drawable.bg_tool_icon_blue
            1 -> R.drawable.bg_tool_icon_green
            2 -> R.drawable.bg_tool_icon_orange
            3 -> R.drawable.bg_tool_icon_purple
            4 -> R.drawable.bg_tool_icon_red
            5 -> R.drawable.bg_tool_icon_teal
            else -> R.drawable.bg_tool_icon_indigo
        }
    }

    /**
     * Each resume starts a new probe, so startup runs two probes: one from onCreate and one from
     * the first onResume.
     */
    override fun onResume() { super.onResume(); refreshNetStatus() }

    private fun refreshNetStatus() {
        Thread {
            var ok = false
            try {
                // A plain request to the API address with 5-second connect and read timeouts. Only
                // HTTP 200 counts as online; a timeout, no network or any other exception counts
                // as offline.
                val h = URL("https://m.site.example/APP/app_api.asp").openConnection() as HttpURLConnection
                h.connectTimeout = 5000; h.readTimeout = 5000
                h.setRequestProperty("User-Agent", "JinxiangLifeApp/2.0")
                ok = h.responseCode == 200; h.disconnect()
            } catch (_: Exception) { ok = false }
            // Runs on the main thread because the probe thread cannot touch views.
            Handler(Looper.getMainLooper()).post {
                val tv = findViewById<TextView>(R.id.tvNetStatus)
                tv.text = getString(if (ok) R.string.net_ok else R.string.net_off)
                tv.setTextColor(if (ok) 0xCCFFFFFF.toInt() else 0xFFFFB3B3.toInt())
            }
        }.start()
    }

    /**
     * Cancels only the pending five-second refresh. Threads already running, and their posts
     * through new Handlers, still go ahead.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }
}
