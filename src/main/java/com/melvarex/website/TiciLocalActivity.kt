/*
 * Shows a page bundled in the app's assets in a WebView with JavaScript and DOM storage enabled,
 * so it works offline; the back label just finishes the screen.
 */
package com.melvarex.website

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 提词器 · 本地版：断网可用，页面在 assets/tici_local.html */
class TiciLocalActivity : AppCompatActivity() {
    private lateinit var wv: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tici_local)
        wv = findViewById(R.id.webTiciLocal)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.webViewClient = WebViewClient()
        wv.loadUrl("file:///android_asset/tici_local.html")
        findViewById<TextView>(R.id.btnTiciLocalBack).setOnClickListener { finish() }
    }

    /**
     * Destroying the WebView before super releases it together with the screen.
     */
    override fun onDestroy() { wv.destroy(); super.onDestroy() }
}
