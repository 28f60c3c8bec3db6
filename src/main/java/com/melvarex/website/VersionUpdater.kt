/*
 * Decides whether a server-reported version is newer than the installed app, and grades it as
 * minor or major by its first two version numbers. It then drives the dialog, download, signature
 * check and install. The call chain is isNewerVersion, then updateKind, then checkAndPrompt, whose
 * OK button calls downloadAndInstall. That method streams the APK into the cache on a worker
 * thread, compares its package name and signing certificates with the installed app, and posts
 * installApk to the main thread. A per-version, per-day SharedPreferences flag records
 * minor-prompt dismissals, and promptedToday reads it back. Major prompts cannot be dismissed: the
 * second button and cancelling both exit the app.
 */
package com.melvarex.website

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 客户端更新检测：
 * - [isNewerVersion]：versionCode 更大，或 versionName 更高（解析不了时不同即算），有新版本返回 true。
 * - [updateKind]：对比「版本前两位」分级，前两位相同 → 小版本（可稍后），前两位变化 → 大版本（强制）。
 *   例（版本可为任意多位，如 4.0 / 4.0.28 / 3.99.88）：
 *   · 4.0.25  → 4.0.28  前两位「4.0」相同 → 小版本
 *   · 3.99.88 → 4.0.88 / 4.0   前两位「3.99」≠「4.0」 → 大版本
 * - 解析规则：versionName 字符串拆成数字分量比较，
 *   以「服务器 versionName 的首两位」与「本地 versionName 首两位」比较。
 */
object VersionUpdater {

    private const val PREFS = "jxs_life"
    /**
     * Each flag key is this prefix, then versionName, then "_", then the day as yyyyMMdd, so every
     * calendar day gets a fresh key for the same version.
     */
    private const val KEY_PROMPT_DAY_PREFIX = "prompt_day_"

    /** 更新级别 */
    enum class UpdateKind { NONE, MINOR, MAJOR }

    /** 把形如 "4.0.28" 的版本号拆成 [4,0,28]；第三位缺省补 0；不足两位或非数字返回 null。 */
    fun parseVersion(name: String): IntArray? {
        val parts = name.trim().split(".")
        if (parts.size < 2) return null
        return intArrayOf(
            parts[0].toIntOrNull() ?: return null,
            parts[1].toIntOrNull() ?: return null,
            parts.getOrNull(2)?.toIntOrNull() ?: 0,
        )
    }

    private fun localVersion(ctx: Context): IntArray? {
        // A failed lookup or a null name becomes "", which parseVersion rejects, so the result is
        // null.
        val name = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (_: Exception) { "" }
        return parseVersion(name)
    }

    /** 远端 versionCode 更大，或 versionName 按数字比更高（任一方解析不了时不同即算），则视为有新版本。 */
    fun isNewerVersion(ctx: Context, remote: AppVersionInfo?): Boolean {
        if (remote == null) return false
        // Without local package info, any positive remote versionCode counts as newer.
        val local = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0) } catch (_: Exception) { null } ?: return remote.versionCode > 0
        // A larger remote versionCode wins outright, whatever the names say.
        if (remote.versionCode > local.versionCode) return true
        // A differing name counts as newer only when it is higher part by part, so local 4.1
        // against remote 4.0 is not newer. If either name can't be parsed, any difference counts.
        if (remote.versionName.isNotBlank() && remote.versionName != local.versionName) {
            val r = parseVersion(remote.versionName) ?: return true
            val l = parseVersion(local.versionName ?: "") ?: return true
            // Walks the three parsed parts and decides at the first difference. For example,
            // remote [4,0,28] against local [4,0,25] differs at index 2, and 28 > 25 gives true.
            // "4.0" against "4.0.0" are different strings that parse the same, so the result is
            // false.
            return r.indices.firstOrNull { r[it] != l[it] }?.let { r[it] > l[it] } ?: false
        }
        return false
    }

    /**
     * 分级：比较服务器 versionName 与本地 versionName 前两位（major.minor）：
     * - 前两位相同 → 小版本更新（可稍后安装），覆盖第三位「版本尾巴」类改动；
     * - 前两位发生变化 → 大版本更新（强制升级）。
     * 例：4.0.28→4.0.33 同位 小版本；4.0.88→4.0.111 同位 小版本；
     *     3.99.88→4.0.88 前两位「3.99」≠「4.0」 大版本；4.0.28→5.0.0 前两位「4.0」≠「5.0」 大版本。
     * 若服务器 versionName 无法解析（缺失/异常），退回用 versionCode 判断兜底。
     */
    fun updateKind(ctx: Context, remote: AppVersionInfo?): UpdateKind {
        if (!isNewerVersion(ctx, remote)) return UpdateKind.NONE
        // Also smart-casts remote to non-null for the reads below.
        if (remote == null) return UpdateKind.NONE
        val localV = localVersion(ctx)
        val remoteV = parseVersion(remote.versionName)
        if (remoteV == null) {
            // 解析不了 versionName，退回 versionCode 兜底：远端 versionCode 更大视为大版本
            val local = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0) } catch (_: Exception) { null } ?: return UpdateKind.MINOR
            // Reached only when the remote name cannot be parsed. For example, name "beta" with a
            // larger versionCode gives MAJOR, while an equal code with a differing name gives
            // MINOR.
            return if (remote.versionCode > local.versionCode) UpdateKind.MAJOR else UpdateKind.MINOR
        }
        if (localV == null) return UpdateKind.MAJOR // 本地解析失败时保守按大版本强制
        // 比较前两位（major.minor）：相同 → 小更新；不同 → 大更新
        return if (remoteV[0] == localV[0] && remoteV[1] == localV[1]) UpdateKind.MINOR else UpdateKind.MAJOR
    }

    /** 同一版本今日是否已弹过 */
    fun promptedToday(ctx: Context, remote: AppVersionInfo?): Boolean {
        // A null record reports as already prompted, so a caller sees nothing to show.
        val v = remote ?: return true
        // The day follows the device's default time zone, and Locale.US keeps the digits ASCII so
        // the key matches the one rememberPrompted writes.
        val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PROMPT_DAY_PREFIX + v.versionName + "_" + day, false)
    }

    /**
     * Must build exactly the same key as promptedToday. apply() writes asynchronously.
     */
    fun rememberPrompted(ctx: Context, remote: AppVersionInfo?) {
        val v = remote ?: return
        val day = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_PROMPT_DAY_PREFIX + v.versionName + "_" + day, true).apply()
    }

    /**
     * 弹更新对话框（仅在有新版本时弹）。
     * - 小版本：可「稍后再说」，关闭时记录当日已提示。
     * - 大版本：强制升级，按钮为「退出应用」，取消即退出。
     */
    fun checkAndPrompt(ctx: Context, remote: AppVersionInfo?, kind: UpdateKind = UpdateKind.MINOR) {
        // Rechecks newness, so an outdated record shows no dialog. kind is used exactly as passed
        // and defaults to MINOR.
        if (!isNewerVersion(ctx, remote)) return
        remote ?: return
        val major = kind == UpdateKind.MAJOR

        val note = if (remote.note.isBlank())
            if (major) "本次为重要版本更新，新增功能并优化体验。" else "修复问题，提升使用体验。"
        else remote.note
        // The dialog_update layout has to contain all six view ids looked up below.
        val dialog = Dialog(ctx, R.style.Theme_UpdateDialog)
        dialog.setContentView(R.layout.dialog_update)
        // Cancelable so that a back press reaches the cancel listener set below, which either
        // exits or records the dismissal.
        dialog.setCancelable(true)
        // 宽度占屏宽 86%，WRAP_CONTENT 高度自适应
        val w = (ctx.resources.displayMetrics.widthPixels * 0.86f).toInt()
        dialog.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A transparent window background lets the layout's own background show through.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tvTitle = dialog.findViewById<TextView>(R.id.tvUpdateTitle)
        val tvVersion = dialog.findViewById<TextView>(R.id.tvUpdateVersion)
        val tvMsg = dialog.findViewById<TextView>(R.id.tvUpdateMsg)
        val layForce = dialog.findViewById<View>(R.id.layForceTip)
        val btnOk = dialog.findViewById<TextView>(R.id.btnUpdateOk)
        val btnLater = dialog.findViewById<TextView>(R.id.btnUpdateLater)

        tvTitle.text = if (major) "发现重要新版本" else "发现新版本"
        tvVersion.text = "v${remote.versionName}"
        // For a major update, the forced-upgrade notice is appended after a blank line.
        tvMsg.text = note + if (major) "\n\n本次为强制升级版本，更新后才能继续使用。" else ""
        layForce.visibility = if (major) View.VISIBLE else View.GONE
        // 大版本强制升级：按钮改为「退出应用」
        btnLater.text = if (major) "退出应用" else "稍后再说"

        btnOk.setOnClickListener {
            dialog.dismiss()
            // remote.url may be absolute or relative; downloadAndInstall resolves it.
            downloadAndInstall(ctx, remote.url) // 下载并安装
        }
        btnLater.setOnClickListener {
            dialog.dismiss()
            if (major) {
                // 大版本：退出应用，本次不继续
                exitApp(ctx)
            } else {
                // Only minor dismissals are recorded, so promptedToday stays false for a major
                // version.
                rememberPrompted(ctx, remote)
            }
        }
        if (major) {
            // 强制版本：取消（后退/外部触发）时直接退出应用
            dialog.setOnCancelListener { exitApp(ctx) }
        } else {
            // 关闭也记当日，避免反复骚扰
            dialog.setOnCancelListener { rememberPrompted(ctx, remote) }
        }
        dialog.show()
    }

    /** 退出应用：结束整个任务，失败时退回 finish。 */
    fun exitApp(ctx: Context) {
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity. finishAndRemoveTask then also removes the task, and return skips the fallback.
        // If ctx is not an Activity, nothing happens.
        try {
            (ctx as? Activity)?.let {
                it.finishAffinity()
                it.finishAndRemoveTask()
                return
            }
        } catch (_: Exception) {}
        // Reached only if the block above threw.
        try { (ctx as? Activity)?.finish() } catch (_: Exception) {}
    }

    /**
     * 下载 APK 并调起系统安装。
     * - url 为 http(s) 绝对地址时直接下载。
     * - 相对路径：拼下载目录前缀 + 文件名下载。
     * - 下载失败给提示，成功且安装包的包名与签名与当前应用一致后经 FileProvider 调起安装（原生 HttpURLConnection 流式写入）。
     */
    fun downloadAndInstall(ctx: Context, url: String) {
        if (url.isBlank()) { Toast.makeText(ctx, "下载地址无效", Toast.LENGTH_SHORT).show(); return }
        val trimmed = url.trim()
        // A relative path such as "/app.apk" becomes the fixed base plus "app.apk". Leading
        // slashes are stripped so the result has no double slash.
        val full = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "https://m.app-home.example/APP/" + trimmed.trimStart('/')
        val dir = File(ctx.cacheDir, "apks").apply { mkdirs() }
        // The file name is the last path segment. A URL ending in "/" gives "update.apk", and any
        // query string stays in the name.
        val fileName = full.substringAfterLast('/').ifBlank { "update.apk" }
        // A download with the same name overwrites the earlier file, because FileOutputStream
        // truncates it.
        val apk = File(dir, fileName)

        val pd = android.app.ProgressDialog(ctx)
        pd.setMessage("正在下载新版本…")
        pd.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL)
        pd.setCancelable(false)
        pd.show()

        Thread {
            var ok = false
            try {
                val conn = URL(full).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.setRequestProperty("User-Agent", "JinxiangLifeApp/2.0")
                // Only HTTP 200 counts. Any other status leaves ok false and ends in the
                // download-failed toast.
                if (conn.responseCode == 200) {
                    // contentLength is -1 when the server sends no length, and then the bar never
                    // advances.
                    val total = conn.contentLength
                    val input = conn.inputStream
                    input.use { FileOutputStream(apk).use { out ->
                        val buf = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of stream, which ends the loop.
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) {
                                // For example, 2,500,000 of 10,000,000 bytes gives 25. done is a
                                // Long, so done * 100 cannot overflow for large files.
                                val pct = (done * 100 / total).toInt()
                                // The dialog is touched only on the main thread, so each chunk
                                // posts its own progress update there.
                                Handler(Looper.getMainLooper()).post { pd.progress = pct }
                            }
                        }
                    } }
                    conn.disconnect()
                    ok = true
                } else {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                ok = false
            }
            val downloaded = ok && apk.exists()
            // Verification runs on the worker thread, before anything is handed to the installer.
            val verified = downloaded && isSameSigner(ctx, apk)
            if (downloaded && !verified) {
                // A rejected package is removed so it does not stay in the cache.
                try { apk.delete() } catch (_: Exception) {}
            }
            Handler(Looper.getMainLooper()).post {
                pd.dismiss()
                if (verified) installApk(ctx, apk)
                else if (downloaded) Toast.makeText(ctx, "安装包校验失败，请稍后重试", Toast.LENGTH_SHORT).show()
                else Toast.makeText(ctx, "下载失败，请检查网络后重试", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    @Suppress("DEPRECATION")
    private fun isSameSigner(ctx: Context, apk: File): Boolean {
        return try {
            val pm = ctx.packageManager
            // An unreadable or non-APK file yields null, which counts as not verified.
            val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
            if (archive.packageName != ctx.packageName) return false
            val installed = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
            val a = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            val b = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
            // Both sets of certificate strings must be non-empty and equal. An archive with the
            // right package name but a different key fails.
            a.isNotEmpty() && a == b
        } catch (_: Exception) {
            false
        }
    }

    private fun installApk(ctx: Context, apk: File) {
        try {
            // The authority string has to match the FileProvider declaration, and that provider's
            // paths must cover cacheDir/apks, or getUriForFile throws into the catch below.
            val uri = FileProvider.getUriForFile(ctx, "com.melvarex.website.fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Grants the installer read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(ctx, "无法打开安装包，请在文件管理中手动安装", Toast.LENGTH_LONG).show()
        }
    }
}
