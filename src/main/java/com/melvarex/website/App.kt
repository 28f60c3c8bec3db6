/*
 * Sets up process-wide hooks at startup: a crash handler that writes a report to crash_log.txt in
 * internal storage before passing the crash on, and registration through WxShare. takeCrashLog
 * lets later code read that report once, since it deletes the file after reading it.
 */
package com.melvarex.website

import android.app.Application
import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class App : Application() {

    companion object {
        @Volatile var currentWebActivity: WebActivity? = null

        /** 读取并删除崩溃日志 */
        fun takeCrashLog(ctx: Context): String? {
            val f = File(ctx.filesDir, "crash_log.txt")
            // Returns null when no report exists or reading fails.
            if (!f.exists()) return null
            return try {
                val text = f.readText()
                f.delete()
                text
            } catch (_: Exception) { null }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The handler is installed first so that a crash during the registration below is logged
        // too.
        installCrashHandler()
        WxShare.registerWx(this)
    }

    private fun installCrashHandler() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val sb = StringBuilder()
                sb.appendLine("===== 示例社区网 APP 崩溃记录 =====")
                sb.appendLine("时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
                sb.appendLine("线程: ${thread.name}")
                sb.appendLine("系统版本: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                sb.appendLine("机型: ${Build.MANUFACTURER} ${Build.MODEL}")
                sb.appendLine("异常: $error")
                // Only the direct cause is written; deeper causes are not followed.
                error.stackTrace.forEach { sb.appendLine("    at $it") }
                error.cause?.let { cause ->
                    sb.appendLine("Caused by: $cause")
                    cause.stackTrace.forEach { sb.appendLine("    at $it") }
                }
                val f = File(filesDir, "crash_log.txt")
                // Each crash overwrites the previous report, so at most one report is kept.
                f.writeText(sb.toString())
            } catch (_: Exception) {
            } finally {
                // 无论日志是否写成功，都交回系统默认处理器
                defaultHandler?.uncaughtException(thread, error)
            }
        }
    }
}
