/*
 * Shows remote icon images in an ImageView and keeps a disk cache of them. A cached PNG is decoded
 * and set at once on the caller's thread. Otherwise a three-thread pool downloads and decodes the
 * image, writes it as a PNG into the cache directory and posts the bitmap back to the main thread.
 * Errors in the background step are swallowed and leave the view unchanged.
 */
package com.melvarex.website

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object IconLoader {
    private val pool: ExecutorService = Executors.newFixedThreadPool(3)

    /** 命中缓存直接显示，否则后台抓并落盘再显示 */
    fun load(ctx: Context, url: String, iv: ImageView) {
        if (url.isBlank()) return
        // The cache key is the URL's hashCode, so the same URL always maps to the same file under
        // tool_icons; the name can be negative, e.g. -12345.png.
        val cacheFile = File(ctx.cacheDir, "tool_icons/${url.hashCode()}.png")
        if (cacheFile.exists()) {
            // If the file exists but fails to decode, decodeFile gives null, the early return is
            // skipped and the icon is fetched again, overwriting the file.
            BitmapFactory.decodeFile(cacheFile.path)?.let { iv.setImageBitmap(it); return }
        }
        pool.execute {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                conn.setRequestProperty("User-Agent", "JinxiangLifeApp/2.0")
                // Any status other than 200, redirects included, ends the task without touching
                // the view or the cache.
                if (conn.responseCode != 200) { conn.disconnect(); return@execute }
                val bmp = BitmapFactory.decodeStream(conn.inputStream)
                conn.disconnect() // 解码完不会再读流，提前关闭释放连接
                if (bmp != null) {
                    cacheFile.parentFile?.mkdirs()
                    FileOutputStream(cacheFile).use { bmp.compress(Bitmap.CompressFormat.PNG, 90, it) }
                    // setImageBitmap must run on the UI thread, hence the post to the main looper;
                    // an exception in the cache write skips this line, so the view is set only
                    // after a successful write.
                    Handler(Looper.getMainLooper()).post { iv.setImageBitmap(bmp) }
                }
            } catch (_: Exception) {}
        }
    }
}
