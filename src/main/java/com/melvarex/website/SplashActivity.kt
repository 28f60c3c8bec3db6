/*
 * Shows a cover image, runs privacy-gated startup work only after agreement, then counts down and
 * routes to the web page or the offline home. The cover comes from the cached server image, or
 * else the bundled asset. If agreement is already stored, onCreate starts statistics, the push
 * service and a cover refresh, then the countdown. Otherwise the agreement dialog's callback does
 * the same, after setting a pending-guide flag. The countdown and a tap on the cover both lead to
 * goSmart, which checks connectivity, opens WebActivity or HomeActivity, and finishes the splash.
 */
package com.melvarex.website

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** 启动页：显示封面，同意隐私协议后进入智能首页；无网络则进本地离线主页。 */
class SplashActivity : AppCompatActivity() {

    /**
     * Carries the countdown ticks; onDestroy clears it so that a pending tick cannot navigate
     * after the activity is gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Ensures startSplashFlow runs once; a second run would start a second countdown and navigate
     * twice.
     */
    private var flowStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 沉浸式：让内容延伸到状态栏/底部导航栏下
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        setContentView(R.layout.activity_splash)

        showCover()

        if (ToolCache.isAgreed(this)) {
            startPrivacyServices()
            startSplashFlow()
        } else {
            showAgreementDialog()
        }
    }

    private fun startPrivacyServices() {
        StatReporter.report(this)       // 用户已同意才统计设备（合规）
        PushPollService.start(this)     // 后台轮询
        refreshCoverFromServer()        // 拉取线上最新封面
    }

    /** 显示封面：优先缓存的服务器封面，失败则用内置图兜底。 */
    private fun showCover() {
        val iv = findViewById<ImageView>(R.id.ivCover)
        val cache = ToolCache.coverFile(this)
        // If the cache file exists but fails to decode, bm is null and control falls through to
        // the bundled asset.
        if (cache.exists()) {
            val bm = BitmapFactory.decodeFile(cache.path)
            if (bm != null) { iv.setImageBitmap(bm); return }
        }
        try {
            // use closes the asset stream; a missing or unreadable asset throws, and the view
            // falls back to a black background.
            iv.setImageBitmap(assets.open("cover_fallback.jpg").use { BitmapFactory.decodeStream(it) })
        } catch (_: Exception) {
            iv.setBackgroundColor(android.graphics.Color.BLACK)
        }
    }

    /** 后台从服务器拉取最新封面存缓存；解码成功后在 UI 线程静默替换显示。 */
    private fun refreshCoverFromServer() {
        // 拉取失败不影响当前启动页
        Thread {
            try {
                val conn = URL("https://m.portal.example/fengmian.jpg").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                conn.setRequestProperty("User-Agent", "SampleTownClient/2.0")
                // A non-200 response ends the refresh silently and leaves the current cover in
                // place.
                if (conn.responseCode != 200) { conn.disconnect(); return@Thread }
                val bm = BitmapFactory.decodeStream(conn.inputStream); conn.disconnect()
                if (bm == null) return@Thread
                val out = ToolCache.coverFile(this)
                // The image is re-encoded as JPEG at quality 88 rather than saved as the raw
                // bytes; this file is what showCover reads on the next launch.
                FileOutputStream(out).use { bm.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                Handler(Looper.getMainLooper()).post {
                    // Views may only be touched on the main thread, and the check skips the update
                    // once the activity is finishing, as it is after go or goHome.
                    if (!isFinishing && !isDestroyed)
                        findViewById<ImageView>(R.id.ivCover)?.setImageBitmap(bm)
                }
            } catch (_: Exception) { }
        }.start()
    }

    /** 首次隐私协议弹窗。 */
    private fun showAgreementDialog() {
        AgreementDialog.show(this, false) {
            // 首次同意：记录待引导
            getSharedPreferences("jxs_life", MODE_PRIVATE).edit().putBoolean("perm_guide_pending", true).apply()
            startPrivacyServices()
            startSplashFlow()
        }
    }

    private fun startSplashFlow() {
        if (flowStarted) return
        flowStarted = true

        // 点击封面直接进智能首页
        try { findViewById<ImageView>(R.id.ivCover).setOnClickListener { if (!isFinishing) goSmart() } } catch (_: Exception) {}

        // 数字倒计时：3→2→1 逐秒显示
        val tvNum = findViewById<TextView>(R.id.tvCountNum)
        // Worked trace: "3s" is shown at once; after 1 s left becomes 2 and shows "2s"; after 2 s
        // it shows "1s"; after 3 s left reaches 0 and goSmart runs.
        var left = 3
        tvNum.text = "${left}s"
        val tick = object : Runnable {
            override fun run() {
                left -= 1
                if (left > 0) { tvNum.text = "${left}s"; handler.postDelayed(this, 1000) }
                else if (!isFinishing) goSmart()
            }
        }
        handler.postDelayed(tick, 1000)
    }

    /** 智能首页：有网进网站；无网进本地离线主页。 */
    private fun goSmart() {
        if (isNetworkAvailable()) go("https://m.portal.example/index.asp?laiyuan=app2026&banben=2.0")
        else goHome()
    }

    private fun isNetworkAvailable(): Boolean = try {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network or null capabilities yields false; INTERNET alone means the
        // network claims internet access, not that access was verified.
        cm.activeNetwork?.let { n -> cm.getNetworkCapabilities(n)?.let {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) || it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } } ?: false
    } catch (_: Exception) { true }

    private fun go(url: String) {
        startActivity(Intent(this, WebActivity::class.java).putExtra("jxs_url", url))
        // finish removes the splash so that Back does not return to it.
        finish()
    }
    private fun goHome() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }
}
