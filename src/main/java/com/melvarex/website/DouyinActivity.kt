/*
 * Shows one fixed Douyin profile page inside an embedded WebView, with buttons to close the screen
 * or open the same address in an outside app. onCreate sets up the WebView and keeps http and
 * https navigation inside it. It also sends downloads either to the APK installer or to the
 * general downloader. The back key first steps back through the WebView history, and onDestroy
 * releases the WebView.
 */
package com.melvarex.website

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

/** 抖音官方号 APP 内打开 */
class DouyinActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; onBackPressed and onDestroy both read it, so they rely on onCreate
     * having run first.
     */
    private lateinit var wv: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_douyin)
        wv = findViewById(R.id.wvDouyin)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.loadWithOverviewMode = true
        wv.settings.useWideViewPort = true
        wv.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Removes the "; wv" token from the WebView's default user agent and appends the app tag
        // to the end.
        wv.settings.userAgentString = wv.settings.userAgentString
            .replace("; wv", "") + " JinxiangLifeApp/2.0"
        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request or URL returns false, leaving the load to the WebView's default
                // handling.
                val url = request?.url?.toString() ?: return false
                // Web links are loaded into this same WebView and reported as handled; any other
                // scheme returns false and gets the WebView's default handling.
                return if (url.startsWith("http://") || url.startsWith("https://")) { view?.loadUrl(url); true } else false
            }
        }
        wv.setDownloadListener { url, _, _, mime, _ ->
            if (url.isBlank()) return@setDownloadListener
            // A download counts as an APK when the URL ends in .apk in any letter case, or when
            // the MIME type contains the package-archive type; a null MIME is treated as empty.
            if (url.endsWith(".apk", ignoreCase = true) || (mime ?: "").contains("vnd.android.package-archive")) {
                VersionUpdater.downloadAndInstall(this, url)
            } else {
                // Every other file goes to the general downloader, with the Douyin home page as
                // the fourth argument.
                AppDownloader.download(this, url, mime ?: "", "https://www.douyin.com/")
            }
        }
        wv.loadUrl("https://www.douyin.com/user/demo_account")
        findViewById<MaterialButton>(R.id.btnDouyinBack)
            .setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnDouyinBrowser)
            .setOnClickListener {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.douyin.com/user/demo_account"))) }
                catch (_: Exception) { Toast.makeText(this, "无法打开浏览器", Toast.LENGTH_SHORT).show() }
            }
    }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (wv.canGoBack()) wv.goBack() else finish()
    }
    override fun onDestroy() { wv.destroy(); super.onDestroy() }
}
