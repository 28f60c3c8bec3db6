/*
 * Downloads an http(s) URL, or decodes a base64 data URL, and writes the bytes to the public
 * Pictures or Downloads collection. On releases before Android 10 without write permission, it
 * writes to the app cache instead. download checks the input and then starts a worker thread. On
 * that thread, doDownload resolves redirects through open and picks a name. It then hands the
 * response to saveAsImage or saveAsFile, which stream it through pump while pump posts throttled
 * progress. The savers record lastFile or lastContentUri and doDownload records lastMime.
 * openIntent reads these when notifyDone builds the tap action, so they must be set before the
 * result is posted. Every toast and notification update goes through the main-looper Handler.
 */
package com.melvarex.website

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 通用文件下载器：图片 → 相册、其他文件 → 系统下载目录；
 * 下载过程分阶段写入(节流)通知栏进度，并在完成后点击通知自动打开文件。
 *
 * 关键设计：
 *  - 优先保存到 公共目录；若无任何存储权限(WRITE_EXTERNAL_STORAGE)则回落到应用私有缓存，
 *    保证图片/文件"一定能存下来"，不会因为权限问题丢失。
 *  - 通知栏进度分阶段写入（节流，避免频繁 notify）。
 */
object AppDownloader {

    private const val CHANNEL_ID = "file_download"
    /**
     * Progress, completion and cancel all use this one id, so each new download replaces the
     * notification left by the previous one.
     */
    private const val NOTIFY_ID = 1001
    private const val SUB_DIR = "金乡生活网"
    private const val UA = "JinxiangLifeApp/2.0"

    /**
     * Worker threads never touch Toast or NotificationManager directly; they post to this
     * main-thread handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 记录最近一次下载的文件位置，供通知点击打开 / FileProvider 判定路径 */
    private var lastFile: File? = null
    /**
     * Set only on the Android 10+ MediaStore paths; openIntent prefers it over lastFile when both
     * are set.
     */
    private var lastContentUri: Uri? = null
    private var lastMime: String = MediaType.OCTET

    /**
     * In download, these are matched case-insensitively against the end of the whole URL. The
     * query string is not stripped, so "a.jpg?w=1" does not match here and falls back to the MIME
     * check.
     */
    private val IMAGE_EXT = arrayOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp")

    /**
     * 入口：根据 url 与 mime 决定保存位置并下载。
     * 任何失败都不会闪退，仅通过 Toast / 通知提示，并保证图片/文件先存下来。
     */
    fun download(ctx: Context, url: String, mime: String, referer: String = "") {
        val u = url.trim()
        // A blank URL returns silently, without a toast or notification.
        if (u.isBlank()) return
        // base64 图片：直接本地解码保存
        if (u.startsWith("data:")) {
            // Data URLs are handled before the scheme check, because that check would reject them.
            handleDataUrl(ctx, u); return
        }
        // 只允许 http(s)；blob/javascript 等暂不支持
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            toast(ctx, "该链接暂不支持在APP内保存，请用手机浏览器打开")
            return
        }
        val effMime = mime.trim().ifBlank { guessMime(u) }
        val isImg = effMime.startsWith("image/") || IMAGE_EXT.any { u.endsWith(it, true) }

        toast(ctx, "已开始下载，请稍候")
        ensureChannel(ctx)
        // Starts at 0% and ongoing; pump later advances it and notifyDone replaces it under the
        // same id.
        notify(ctx, "正在下载", "文件下载中…", 0, true)

        // Network and disk I/O run on a new plain thread. Only the final result is posted back to
        // the main thread.
        Thread {
            var result: String = ""
            var success = false
            try {
                success = doDownload(ctx, u, effMime, isImg, referer)
                result = when {
                    !success -> "下载失败，请检查网络后重试"
                    isImg -> "已保存到相册"
                    else -> "已保存到下载目录"
                }
            } catch (e: Exception) {
                // The exception message is shown as-is, and "网络异常" is used when the exception has
                // no message.
                result = if (u.startsWith("blob:") || u.startsWith("data:"))
                    "该链接暂不支持在APP内保存，请用手机浏览器打开"
                else "下载失败：${e.message ?: "网络异常"}"
                success = false
            }
            main.post {
                // notifyDone reads the last* fields, which the worker thread wrote before this
                // post.
                if (success) notifyDone(ctx, result) else notifyCancel(ctx)
                toast(ctx, result)
            }
        }.start()
    }

    /** base64 data URL（data:image/...）→ 直接保存到相册 */
    private fun handleDataUrl(ctx: Context, u: String) {
        val comma = u.indexOf(',')
        // A comma at index 5 or earlier means nothing sits between "data:" and the payload.
        if (comma <= 5) { toast(ctx, "该链接暂不支持保存"); return }
        // For "data:image/png;base64,AAAA", the comma is at index 21, so meta is
        // "image/png;base64" and the payload is "AAAA".
        val meta = u.substring(5, comma) // e.g. image/png;base64
        // Only base64 payloads are accepted; percent-encoded data URLs are rejected.
        if (!meta.contains("base64")) { toast(ctx, "该链接暂不支持保存"); return }
        // "data:;base64,..." yields an empty type, which defaults to image/png.
        val mime = meta.substringBefore(';').ifBlank { "image/png" }
        val data = u.substring(comma + 1)
        val bytes = try {
            // Malformed base64 makes decode throw, which is mapped to null and reported by the
            // toast below.
            Base64.decode(data, Base64.DEFAULT)
        } catch (_: Exception) {
            null
        }
        if (bytes == null || bytes.isEmpty()) { toast(ctx, "图片数据解析失败，请重试"); return }
        val ext = MIME_EXT[mime.lowercase()] ?: ".png"
        // Names are "IMG_" plus a yyyyMMdd_HHmmss timestamp plus the extension, so two saves
        // within one second get the same name.
        val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ext
        toast(ctx, "正在保存图片…")
        ensureChannel(ctx)
        Thread {
            val ok = saveBytes(ctx, bytes, name, mime)
            main.post {
                // saveBytes does not set lastMime, so it is set here, before notifyDone builds the
                // open intent.
                if (ok) { lastMime = mime; notifyDone(ctx, "已保存到相册"); toast(ctx, "已保存到相册") }
                else { notifyCancel(ctx); toast(ctx, "保存失败，请重试") }
            }
        }.start()
    }

    /**
     * 将已知字节写入公共相册目录。
     * 无存储权限时回落到应用私有目录，保证一定能存下来。
     */
    private fun saveBytes(ctx: Context, bytes: ByteArray, fileName: String, mime: String): Boolean {
        // Any exception becomes false, which the caller reports as a save failure.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cr = ctx.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime.ifBlank { "image/png" })
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + SUB_DIR)
                }
                val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
                // If no output stream opens, the empty row just inserted is deleted so no blank
                // entry stays in the gallery.
                val out = cr.openOutputStream(uri) ?: run { cr.delete(uri, null, null); return false }
                out.use { it.write(bytes) }
                lastContentUri = uri
                true
            } else {
                // Without the permission, the file goes to cacheDir/photos, which only this app
                // can read.
                val f = if (hasWritePerm(ctx)) {
                    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SUB_DIR)
                    dir.mkdirs()
                    File(dir, fileName)
                } else {
                    File(ctx.cacheDir, "photos/$fileName").also { it.parentFile?.mkdirs() }
                }
                FileOutputStream(f).use { it.write(bytes) }
                lastFile = f
                MediaScannerConnection.scanFile(ctx, arrayOf(f.absolutePath), null, null)
                true
            }
        } catch (e: Exception) { false }
    }

    private fun doDownload(ctx: Context, url: String, mime: String, isImg: Boolean, referer: String): Boolean {
        // open returns null when redirects cannot be resolved, and that counts as a plain failure.
        val conn = open(url, referer) ?: return false
        try {
            // Only 200 is accepted; any other status, including 206, fails without a message.
            if (conn.responseCode != 200) { conn.disconnect(); return false }
            // contentLength is -1 when the server sends no length, and pump then posts no
            // progress.
            val total = conn.contentLength
            val fileName = pickFileName(url, mime)
            lastMime = if (mime.isBlank()) MediaType.OCTET else mime
            return when {
                isImg -> saveAsImage(ctx, conn, fileName, mime, total)
                else -> saveAsFile(ctx, conn, fileName, mime, total)
            }.also { if (!it) conn.disconnect() }
        } catch (e: Exception) {
            try { conn.disconnect() } catch (_: Exception) {}
            // The exception is rethrown after cleanup so that download's catch can build the
            // message.
            throw e
        }
    }

    private fun open(url: String, referer: String): HttpURLConnection? {
        var u = url
        // Up to five requests are made. If all five redirect, null is returned.
        for (i in 0 until 5) {
            val c = URL(u).openConnection() as HttpURLConnection
            c.connectTimeout = 15000; c.readTimeout = 30000
            c.setRequestProperty("User-Agent", UA)
            if (referer.isNotBlank()) c.setRequestProperty("Referer", referer)
            // Reading responseCode sends the request. The connection's own redirect handling does
            // not switch between http and https, so those redirects arrive here as 3xx.
            val code = c.responseCode
            if (code in 300..399) {
                val loc = c.getHeaderField("Location"); c.disconnect()
                // A 3xx with no Location, such as 304, ends the attempt.
                if (loc.isNullOrBlank()) return null
                u = if (loc.startsWith("http")) loc else URL(URL(u), loc).toString()
                continue
            }
            // Any non-3xx status is returned; doDownload decides whether it is usable.
            return c
        }
        return null
    }

    // ===== 保存：图片 → 相册 / 公开Pictures；无权限回落私有目录 =====
    private fun saveAsImage(ctx: Context, conn: HttpURLConnection, fileName: String, mime: String, total: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cr = ctx.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                // 相册只收 image/*：按扩展名判为图片而 MIME 是通用类型时，按文件名取图片 MIME
                put(MediaStore.MediaColumns.MIME_TYPE, mime.takeIf { it.startsWith("image/") } ?: guessMime(fileName))
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + SUB_DIR)
            }
            val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
            val out = cr.openOutputStream(uri) ?: run { cr.delete(uri, null, null); return false }
            // 写到一半出错时删掉这条半成品，再把异常交给上层
            val ok = try { out.use { pump(ctx, conn, it, total, fileName) } } catch (e: Exception) { cr.delete(uri, null, null); throw e }
            if (ok) lastContentUri = uri
            return ok
        } else {
            // Same storage choice as saveBytes, so images fall back to cacheDir/photos.
            val file = if (hasWritePerm(ctx)) {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SUB_DIR)
                dir.mkdirs()
                File(dir, fileName)
            } else {
                File(ctx.cacheDir, "photos/$fileName").also { it.parentFile?.mkdirs() }
            }
            val ok = try { FileOutputStream(file).use { pump(ctx, conn, it, total, fileName) } } catch (e: Exception) { file.delete(); throw e }
            if (ok) { lastFile = file; MediaScannerConnection.scanFile(ctx, arrayOf(file.absolutePath), null, null) }
            return ok
        }
    }

    // ===== 保存：普通文件 → 下载目录 / 私有下载目录 =====
    private fun saveAsFile(ctx: Context, conn: HttpURLConnection, fileName: String, mime: String, total: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cr = ctx.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                // A blank MIME is stored as application/octet-stream.
                put(MediaStore.MediaColumns.MIME_TYPE, mime.ifBlank { MediaType.OCTET })
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + SUB_DIR)
            }
            val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
            val out = cr.openOutputStream(uri) ?: run { cr.delete(uri, null, null); return false }
            val ok = try { out.use { pump(ctx, conn, it, total, fileName) } } catch (e: Exception) { cr.delete(uri, null, null); throw e }
            if (ok) lastContentUri = uri
            return ok
        } else {
            val file = if (hasWritePerm(ctx)) {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), SUB_DIR)
                dir.mkdirs()
                File(dir, fileName)
            } else {
                // Without permission, files land in cacheDir/downloads.
                File(ctx.cacheDir, "downloads/$fileName").also { it.parentFile?.mkdirs() }
            }
            val ok = try { FileOutputStream(file).use { pump(ctx, conn, it, total, fileName) } } catch (e: Exception) { file.delete(); throw e }
            if (ok) { lastFile = file; MediaScannerConnection.scanFile(ctx, arrayOf(file.absolutePath), null, null) }
            return ok
        }
    }

    /**
     * Returns true once the stream is fully copied; read and write errors propagate to the caller.
     */
    private fun pump(ctx: Context, conn: HttpURLConnection, out: OutputStream, total: Int, label: String): Boolean {
        val ins = conn.inputStream
        val buf = ByteArray(8192)
        var downloaded = 0L
        var lastNotify = 0L
        var n: Int
        // read returns -1 at end of stream, which ends the loop.
        while (ins.read(buf).also { n = it } > 0) {
            out.write(buf, 0, n)
            downloaded += n
            // Progress is posted only when the length is known and more than 524,288 bytes have
            // arrived since the last post. With 8 KiB reads and a total of 2,000,000, the first
            // post comes after 65 reads (532,480 bytes) and shows 26%.
            if (total > 0 && downloaded - lastNotify > 512 * 1024) { // 节流：每 512KB 更新
                // downloaded is a Long, so downloaded * 100 cannot overflow for large files.
                val p = (downloaded * 100 / total).toInt()
                main.post { notify(ctx, "正在下载", label, p, true) }
                lastNotify = downloaded
            }
        }
        // The connection is disconnected here on success; callers rely on that.
        ins.close(); out.flush(); out.close(); conn.disconnect()
        return true
    }

    // ===== MIME 猜测 =====
    private fun guessMime(url: String): String {
        // Only the last path segment is examined, with the query removed and the text lowercased.
        val p = url.substringAfterLast('/').substringBefore('?').lowercase()
        return when {
            p.endsWith(".jpg") || p.endsWith(".jpeg") -> "image/jpeg"
            p.endsWith(".png") -> "image/png"
            p.endsWith(".gif") -> "image/gif"
            p.endsWith(".webp") -> "image/webp"
            p.endsWith(".bmp") -> "image/bmp"
            p.endsWith(".pdf") -> "application/pdf"
            p.endsWith(".zip") -> "application/zip"
            p.endsWith(".mp4") -> "video/mp4"
            p.endsWith(".mp3") -> "audio/mpeg"
            else -> MediaType.OCTET
        }
    }

    private fun pickFileName(url: String, mime: String): String {
        val seg = url.substringAfterLast('/').substringBefore('?')
        // Percent escapes are decoded, so "my%20file.pdf" becomes "my file.pdf"; URLDecoder also
        // turns '+' into a space.
        val decoded = try { URLDecoder.decode(seg, "UTF-8") } catch (_: Exception) { seg }
        // Characters not allowed in file names become '_'. A URL ending in '/' gives an empty
        // segment, which becomes "download".
        var name = decoded.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifBlank { "download" }
        // Keeping the last 120 characters preserves the extension.
        if (name.length > 120) name = name.takeLast(120)
        // An extension is added only when the name has no dot. For example, "download" with
        // image/png becomes "download.png".
        if (!name.contains('.')) {
            val ext = MIME_EXT[mime.lowercase()]
            if (ext != null) name += ext
        }
        return name
    }

    /**
     * Keys are lowercase and compared with a lowercased MIME. A value with parameters, such as
     * "text/html; charset=utf-8", finds no entry.
     */
    private val MIME_EXT = mapOf(
        "image/jpeg" to ".jpg", "image/png" to ".png", "image/gif" to ".gif", "image/webp" to ".webp",
        "image/bmp" to ".bmp", "application/pdf" to ".pdf", "application/zip" to ".zip",
        "application/msword" to ".doc", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to ".docx",
        "application/vnd.ms-excel" to ".xls", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to ".xlsx",
        "text/plain" to ".txt", "text/html" to ".html", "application/json" to ".json",
        "video/mp4" to ".mp4", "audio/mpeg" to ".mp3"
    )

    // ===== 通知 =====
    private fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created once, with low importance so progress updates make no sound.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "文件下载", NotificationManager.IMPORTANCE_LOW))
            }
        }
    }

    private fun notify(ctx: Context, title: String, text: String, progress: Int, ongoing: Boolean) {
        // On Android 13+ without POST_NOTIFICATIONS, updates are skipped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val b = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title).setContentText(text)
                .setOngoing(ongoing)
                .setProgress(100, progress, false)
            nm.notify(NOTIFY_ID, b.build())
        } catch (_: Exception) {}
    }

    private fun notifyDone(ctx: Context, msg: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val b = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("下载完成").setContentText(msg).setAutoCancel(true)
            // Without a pending intent, the notification still shows but does nothing on tap.
            val pi = openIntent(ctx)
            if (pi != null) b.setContentIntent(pi)
            nm.notify(NOTIFY_ID, b.build())
        } catch (_: Exception) {}
    }

    /**
     * Unlike the other notification methods, cancel is not gated on the notification permission.
     */
    private fun notifyCancel(ctx: Context) { // 下载失败时安静地取消通知
        try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFY_ID) } catch (_: Exception) {}
    }

    private fun openIntent(ctx: Context): PendingIntent? {
        val f = lastFile; val u = lastContentUri
        // With nothing recorded yet, no tap action is attached.
        if (f == null && u == null) return null
        return try {
            val intent = if (u != null) {
                Intent(Intent.ACTION_VIEW).setDataAndType(u, lastMime)
            } else {
                // FileProvider throws if the file lies outside its configured paths. The catch
                // turns that into null, which leaves no tap action.
                val provider = FileProvider.getUriForFile(ctx, "com.melvarex.website.fileprovider", f!!)
                Intent(Intent.ACTION_VIEW).setDataAndType(provider, lastMime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // NEW_TASK is needed because the activity is started from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 0 with FLAG_UPDATE_CURRENT makes each completion reuse and overwrite
            // the same pending intent. Android 12+ requires a mutability flag, and FLAG_IMMUTABLE
            // satisfies it.
            PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } catch (_: Exception) { null }
    }

    /**
     * Posting to the main handler lets worker threads call this safely.
     */
    private fun toast(ctx: Context, msg: String) = main.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }

    /** 是否具备写外部存储权限（Android 10+ 走 MediaStore 不需要，视为 true） */
    private fun hasWritePerm(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) true
        else ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    private object MediaType { const val OCTET = "application/octet-stream" }
}
