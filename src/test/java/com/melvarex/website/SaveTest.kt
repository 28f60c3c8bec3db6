/*
 * Exercises MainActivity's share-text flow from paste through the parse steps to a saved video,
 * along with its error paths and per-step status rules. It checks that AppDownloader saves data
 * URLs, redirects and plain files into MediaStore tables byte for byte. It also covers
 * DouyinActivity's page, downloads and back handling.
 */
package com.melvarex.website

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.melvarex.website.stub.PortalServer
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SaveTest : AppTest() {
    /**
     * A share text with the link embedded among other words and followed by closing punctuation,
     * which must not end up in the extracted URL.
     */
    private val share = "7.43 复制打开抖音，看看【小城的作品】 https://v.douyin.com/iAbC123/），好看"
    /** 表里最新一条（Robolectric 的 FakeMediaProvider 代替系统 MediaStore）：文件名与内容 */
    private fun saved(table: Uri): Pair<String, ByteArray> =
        app.contentResolver.query(table, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME), null, null, "_id DESC")!!.use { c ->
            assertTrue(c.moveToFirst())
            // Column 0 is the row id used to open the stored bytes, and column 1 is the display
            // name.
            c.getString(1) to app.contentResolver.openInputStream(ContentUris.withAppendedId(table, c.getLong(0)))!!.use { it.readBytes() }
        }
    /**
     * Maps step index 0 to 4 to the five status labels.
     */
    private fun status(a: MainActivity, i: Int) = a.findViewById<TextView>(listOf(R.id.status1, R.id.status2, R.id.status3, R.id.status4, R.id.status5)[i]).text.toString()
    /**
     * Launches the screen, fills in the text and parses, accepting the disclaimer if it shows; the
     * safe calls skip the click when no dialog is shown.
     */
    private fun parse(text: String): MainActivity {
        val a = start(MainActivity::class.java)
        a.findViewById<EditText>(R.id.etInput).setText(text)
        a.findViewById<MaterialButton>(R.id.btnParse).performClick()
        ShadowDialog.getLatestDialog()?.findViewById<MaterialButton>(R.id.btnDlgOk)?.performClick()
        return a
    }

    @Test fun pastedShareTextEndsInSavedVideo() {
        val a = start(MainActivity::class.java)
        a.findViewById<MaterialButton>(R.id.btnPaste).performClick()
        // Pasting from an empty clipboard only shows a toast.
        assertEquals("剪贴板为空", toast())
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", share))
        a.findViewById<MaterialButton>(R.id.btnPaste).performClick()
        assertEquals(share, a.findViewById<EditText>(R.id.etInput).text.toString())

        a.findViewById<MaterialButton>(R.id.btnParse).performClick()
        ShadowDialog.getLatestDialog().findViewById<MaterialButton>(R.id.btnDlgNo).performClick()
        assertTrue(server.tasks.isEmpty())                              // 不同意什么都不做
        a.findViewById<MaterialButton>(R.id.btnParse).performClick()
        ShadowDialog.getLatestDialog().findViewById<MaterialButton>(R.id.btnDlgOk).performClick()
        // Accepting starts a task whose URL is the link cut out of the share text.
        run { server.tasks.isNotEmpty() }
        assertEquals("https://v.douyin.com/iAbC123/", server.tasks["t1"]!!.url)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardSteps).visibility)
        // Advancing the main clock 100 ms per round lets timed status updates run while the result
        // loads.
        run(step = 100) { a.findViewById<View>(R.id.cardResult).visibility == View.VISIBLE }
        assertEquals("分享视频 iAbC123", a.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("@作者iAbC123", a.findViewById<TextView>(R.id.tvAuthor).text)
        (0..3).forEach { assertTrue(status(a, it), status(a, it).startsWith("✓")) }
        // The cover image loads after the result card appears.
        run { a.findViewById<ImageView>(R.id.ivCover).drawable != null }
        assertNotNull(a.findViewById<ImageView>(R.id.ivCover).drawable)         // 封面

        a.findViewById<MaterialButton>(R.id.btnParse).performClick()      // 免责已记住，60 秒内再解析
        // The wait shown can be 59 or 60 seconds, depending on elapsed time.
        assertTrue(toast()!!.matches(Regex("解析太频繁，请 (59|60) 秒后再试")))

        a.findViewById<MaterialButton>(R.id.btnDownload).performClick()
        // Step 4 is the download, marked done once the file is saved.
        run { status(a, 4).startsWith("✓") }
        assertEquals("已保存到相册", a.findViewById<TextView>(R.id.tvDlProgress).text)
        assertEquals(100, a.findViewById<ProgressBar>(R.id.pbDownload).progress)
        val size = PortalServer.videoSize("iAbC123")
        val (name, bytes) = saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        assertTrue(name.startsWith("douyin_") && name.endsWith(".mp4"))
        assertEquals(size, bytes.size.toLong())
        // Checks the first and last bytes, plus the two bytes on either side of the 8 MB boundary
        // where the two ranges meet.
        for (p in listOf(0L, 8L * 1024 * 1024 - 1, 8L * 1024 * 1024, size - 1)) assertEquals(PortalServer.videoByte("iAbC123", p), bytes[p.toInt()])
        assertEquals(3, server.hits["/video/iAbC123.mp4"])                // 探测 + 两段 8MB Range
    }

    @Test fun mistakesNoLinkUnknownLinkServerDown() {
        // Text without any link fails before any request is made.
        val a = parse("复制这段话打开抖音")
        assertEquals("未识别到抖音链接，请粘贴完整的分享文案", toast())
        a.findViewById<EditText>(R.id.etInput).setText(share)             // 没链接那次不占频率限制
        a.findViewById<MaterialButton>(R.id.btnParse).performClick()
        run { server.tasks.isNotEmpty() }
        assertEquals("https://v.douyin.com/iAbC123/", server.tasks["t1"]?.url)

        // A link the server cannot resolve fails at step 2 with the server's message.
        val b = parse("看看这个 https://www.example.com/v/55 。")
        run(step = 100) { status(b, 2).startsWith("✗") }
        assertTrue(status(b, 2).startsWith("✗ 解析失败"))
        run(130_000)                                                      // 失败后不再报超时
        // Both the status line and the diagnosis carry the server's error text.
        assertEquals("解析失败：无法识别的分享链接", b.findViewById<TextView>(R.id.tvStatus).text)
        assertTrue(b.findViewById<TextView>(R.id.tvDiagnose).text.contains("服务器返回：无法识别的分享链接"))

        // With the server down, the failure lands on step 1, connecting, and the parse button is
        // enabled again.
        server.stop()
        val c = parse(share)
        run { status(c, 1).startsWith("✗") }
        assertTrue(status(c, 1).startsWith("✗ 无法连接解析服务"))
        assertTrue(c.findViewById<MaterialButton>(R.id.btnParse).isEnabled)
    }

    @Test fun markStepRules() {
        val a = start(MainActivity::class.java)
        // A first plain label is written; a second plain one does not replace it, while an
        // in-progress mark does.
        a.markStep(0, "等待")
        assertEquals("等待", status(a, 0))
        a.markStep(0, "不会覆盖")
        assertEquals("等待", status(a, 0))
        a.markStep(0, "… 进行中")
        assertEquals("… 进行中", status(a, 0))
        // A done mark gets the elapsed whole seconds appended in brackets.
        a.markStep(0, "✓ 完成")
        assertTrue(Regex("✓ 完成（\\d+秒）").matches(status(a, 0)))
    }

    @Test fun fileDownloadsSavedByteForByte() {
        // The notification permission lets the download finish with a notification, which is read
        // back at the end.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val png = PortalServer.image(0x123456, "png")
        AppDownloader.download(app, "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "")
        run { toast() == "已保存到相册" }
        assertArrayEquals(png, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).second)

        val jpg = PortalServer.image(0x654321, "jpg")
        server.files["/pics/a.jpg"] = "image/jpeg" to jpg
        // A redirect-style URL must still save the target's bytes under the name a.jpg.
        AppDownloader.download(app, "https://files.example/redirect?to=https://files.example/pics/a.jpg", "image/jpeg")
        run { saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).first == "a.jpg" && toast() == "已保存到相册" }
        assertArrayEquals(jpg, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).second)

        server.files["/pics/b.PNG"] = "image/png" to png                 // 没给 MIME：按扩展名猜
        // The query string is left out of the name, and the upper-case extension is kept.
        AppDownloader.download(app, "https://files.example/pics/b.PNG?x=1", "")
        run { saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).let { it.first == "b.PNG" && it.second.size == png.size } }
        assertArrayEquals(png, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).second)

        server.files["/pics/c.jpg"] = "image/jpeg" to jpg                 // 通用 MIME 的图片仍进相册
        AppDownloader.download(app, "https://files.example/pics/c.jpg", "application/octet-stream")
        run { saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).first == "c.jpg" }
        // The row is stored as image/jpeg, not as the generic type passed in.
        assertEquals("image/jpeg", app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.MIME_TYPE), null, null, "_id DESC")!!.use { it.moveToFirst(); it.getString(0) })

        val rows = { app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count } }
        val before = rows()
        // A local socket accepting one connection sends a chunked header declaring 0x400 bytes,
        // writes 1024 zero bytes and closes without the final chunk.
        val cut = ServerSocket(0, 1, InetAddress.getLoopbackAddress())    // 写到一半断线
        Thread { cut.accept().use { it.getInputStream().read(ByteArray(4096)); it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".toByteArray() + ByteArray(1024)) } }.start()
        AppDownloader.download(app, "http://127.0.0.1:${cut.localPort}/e.jpg", "image/jpeg")
        run { toast()!!.startsWith("下载失败") }
        // A failed download must leave no partial image row behind.
        assertEquals(before, rows())
        cut.close()

        // 700,000 bytes cycling through 0 to 250.
        val doc = ByteArray(700_000) { (it % 251).toByte() }
        server.files["/docs/report"] = "application/pdf" to doc
        AppDownloader.download(app, "https://files.example/docs/report", "application/pdf")
        run { toast() == "已保存到下载目录" }
        // A PDF whose URL has no extension is saved as report.pdf in Downloads.
        assertEquals("report.pdf" to doc.toList(), saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI).let { it.first to it.second.toList() })

        // The last notification opens the saved file: the URI in its intent reads back the same
        // bytes with the PDF type.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(doc.toList(), app.contentResolver.openInputStream(open.data!!)!!.use { it.readBytes() }.toList())
        assertEquals("application/pdf", open.type)

        AppDownloader.download(app, "blob:https://m.portal.example/9f1c", "")
        // blob URLs are refused with a toast.
        run { toast()!!.startsWith("该链接暂不支持") }
        assertEquals("该链接暂不支持在APP内保存，请用手机浏览器打开", toast())
    }

    @Test fun douyinPage() {
        val a = start(DouyinActivity::class.java)
        val wv = a.findViewById<android.webkit.WebView>(R.id.wvDouyin)
        // The page opens a fixed profile URL, and the browser button hands the same URL out.
        assertEquals("https://www.douyin.com/user/demo_account", shadowOf(wv).lastLoadedUrl)
        a.findViewById<MaterialButton>(R.id.btnDouyinBrowser).performClick()
        assertEquals("https://www.douyin.com/user/demo_account", next(a)!!.dataString)
        // An .apk link shows a progress dialog.
        shadowOf(wv).downloadListener.onDownloadStart("https://m.app-home.example/APP/x.apk", "", "", "", 0)
        assertNotNull(ShadowDialog.getLatestDialog() as? android.app.ProgressDialog)
        server.files["/docs/a.zip"] = "application/zip" to ByteArray(10) { it.toByte() }
        // Other files go through the ordinary download and end up in Downloads.
        shadowOf(wv).downloadListener.onDownloadStart("https://files.example/docs/a.zip", "", "", "application/zip", 0)
        run { toast() == "已保存到下载目录" }
        assertEquals("a.zip", saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI).first)
        shadowOf(wv).setCanGoBack(true)
        // Back navigates within the WebView while it can go back; otherwise the screen finishes
        // without starting anything.
        a.onBackPressed()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        shadowOf(wv).setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
        assertNull(next(a))
    }
}
