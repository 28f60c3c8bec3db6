/*
 * Routes a tapped tool by its type string to one of four actions: a deep link into a specific
 * installed app, the system browser, the in-app WebActivity, or an update check. open() is the
 * entry point. The app-link and webview branches replace a blank URL with a built-in default, and
 * any unrecognised type goes to the browser. The update check fetches version data on a worker
 * thread, then returns to the main thread and hands the record to VersionUpdater, which decides
 * whether to show the update dialog.
 */
package com.melvarex.website

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * 工具点击统一路由：按工具类型分发打开动作。
 */
object ToolRouter {

    /**
     * Key under which the webview branch passes the URL to WebActivity, so the receiving side has
     * to read this same key.
     */
    const val EXTRA_URL = "jxs_url"
    const val DOUYIN_OFFICIAL_URL = "https://v.douyin.com/example01/"

    /**
     * Matching is exact and case-sensitive, so a type such as "Browser" misses every named branch
     * and falls into else, which opens the browser as "browser" does.
     */
    fun open(ctx: Context, tool: AppTool) {
        when (tool.type) {
            "douyin" -> openDouyin(ctx, tool.url.ifBlank { DOUYIN_OFFICIAL_URL })
            "browser" -> openBrowser(ctx, tool.url)
            "webview" -> {
                // A blank tool URL opens this fixed page instead.
                val url = tool.url.ifBlank { "https://m.app-home.example/index.asp?laiyuan=app2026&banben=2.0" }
                ctx.startActivity(Intent(ctx, WebActivity::class.java).putExtra(EXTRA_URL, url))
            }
            "update", "checkapp" -> checkUpdate(ctx)
            else -> openBrowser(ctx, tool.url)
        }
    }

    fun openDouyin(ctx: Context, url: String) {
        try {
            val pm = ctx.packageManager
            // The app counts as installed only when its package has a launch intent.
            val hasDouyin = pm.getLaunchIntentForPackage("com.ss.android.ugc.aweme") != null
            if (hasDouyin) {
                // 优先走抖音 App
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // Pinning the package makes the VIEW intent resolve only inside that app. If
                    // the app cannot handle the URL, startActivity throws and the catch below
                    // retries in the browser.
                    setPackage("com.ss.android.ugc.aweme")
                    // NEW_TASK lets this launch work when ctx is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                }
                ctx.startActivity(intent)
            } else {
                // 没装抖音，回退用浏览器
                openBrowser(ctx, url)
            }
        } catch (e: Exception) {
            // 兜底再用浏览器
            try { openBrowser(ctx, url) } catch (_: Exception) {
                // Reached only when both the app launch and the browser fallback have thrown.
                Toast.makeText(ctx, "无法打开抖音，请先安装抖音APP", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 检查应用更新：在后台拉取版本信息，与当前版本比较，
     * 有新版本则弹出分级更新对话框，已是最新版本则提示。
     * @param ctx 需为 Activity 上下文（弹对话框/Toast 需要）。
     */
    fun checkUpdate(ctx: Context) {
        // An Activity is required because runOnUiThread is the way back to the main thread, and
        // the dialogs are attached to this context.
        val act = ctx as Activity
        val pd = android.app.ProgressDialog(ctx)
        pd.setMessage("正在检查新版本…")
        pd.setCancelable(false)
        pd.show()
        Thread {
            // The network call runs off the main thread. Any exception becomes null, so the UI
            // step only has to branch on null. Only the second element of the fetched pair is
            // used.
            val info = try { ApiClient.fetch().second } catch (e: Exception) { null }
            act.runOnUiThread {
                pd.dismiss()
                if (info == null) {
                    Toast.makeText(ctx, "检查失败，请检查网络后重试", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                // This path never consults promptedToday, so a manual check shows the dialog even
                // if the same version was dismissed earlier that day.
                if (VersionUpdater.isNewerVersion(ctx, info)) {
                    // 有新版本 → 弹出更新对话框（小版本可稍后，大版本强制）
                    VersionUpdater.checkAndPrompt(ctx, info, VersionUpdater.updateKind(ctx, info))
                } else {
                    Toast.makeText(ctx, "当前已是最新版本 v${info.versionName}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Any launch failure, such as no app being able to handle the URL, ends in a toast instead of
     * propagating.
     */
    fun openBrowser(ctx: Context, url: String) {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(ctx, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }
}
