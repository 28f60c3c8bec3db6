/*
 * Sends a one-shot GET usage report on a worker thread: "install" on the first run, "active" on
 * later runs. report gathers the device id from PushManager, the app version and a system string,
 * picks act from a stored flag, calls post, and only then sets the flag. post URL-encodes the
 * values and reads only the response code, and every failure is swallowed.
 */
package com.melvarex.website

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 后台无声活跃统计（仅静默上报）。
 * act=install 首次安装 / act=active 后续打开。
 */
object StatReporter {
    private const val STAT_API = "https://m.portal.example/APP/app_stat.asp"
    private const val PREFS = "jxs_life"
    private const val KEY_INSTALLED = "stat_installed"

    fun report(ctx: Context) {
        // 取值、拼装与上报整体捕获异常，失败静默
        Thread {
            try {
                val devid = PushManager.deviceId(ctx)               // 设备号
                // A missing package entry or a null versionName both become an empty string.
                val ver = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (_: Exception) { "" }
                val sys = "Android ${Build.VERSION.RELEASE ?: ""} ${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}"
                val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val isInstall = !prefs.getBoolean(KEY_INSTALLED, false)
                post(if (isInstall) "install" else "active", devid, ver, sys)
                // post swallows its own errors, so the flag is set even when the request did not
                // get through; an exception earlier, such as in deviceId, leaves the flag unset.
                if (isInstall) prefs.edit().putBoolean(KEY_INSTALLED, true).apply()
            } catch (_: Exception) { }
        }.start()
    }

    private fun post(act: String, devid: String, ver: String, sys: String) {
        try {
            // act is always one of two fixed words, so it is not encoded; the spaces inside sys
            // are encoded as '+'.
            val url = "$STAT_API?act=$act" +
                    "&devid=${URLEncoder.encode(devid, "UTF-8")}" +
                    "&ver=${URLEncoder.encode(ver, "UTF-8")}" +
                    "&sys=${URLEncoder.encode(sys, "UTF-8")}"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "SampleTownClient/2.0")
            // Reading responseCode sends the request and waits for the status; the body is never
            // read, and finally disconnects even on error.
            try { conn.responseCode } finally { conn.disconnect() }
        } catch (_: Exception) { /* 静默 */ }
    }
}
