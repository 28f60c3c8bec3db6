/*
 * Runs as one Robolectric test with native graphics so that views really draw. It starts
 * PortalServer and reroutes https to it, then loops fifteen times; each pass builds the activity
 * named by the pending intent, sleeps, idles the main looper and takes the next in-app start.
 */
package com.melvarex.website

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.melvarex.website.stub.PortalServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * 启动命令（README）：在 Robolectric 里像 Android 一样从 manifest 的启动项打开 App，
 * 让它按自己的代码往下走，然后打印到达的界面及其可见文字，并写出 target/screen.png。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val server = PortalServer().start()
        PortalServer.install()
        println("替身服务器 stubs/PortalServer.kt 在 ${server.base}，App 的 https 地址都转到这里")
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var act: Activity? = null
        // 跟随 App 自己启动的界面，最多走 15 秒
        for (i in 0 until 15) {
            if (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                act = Robolectric.buildActivity(cls, intent).setup().get()
            }
            // The sleep gives background threads real time to work, and idling the main looper for
            // one second runs the posted and delayed work that falls due within it.
            Thread.sleep(300)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            // Only starts within this app are followed; otherwise intent is null, and the next
            // pass keeps act and just waits again.
            intent = shadowOf(act).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }
        }
        val screen = act!!
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("到达界面：${screen.javaClass.simpleName}" + if (dialog != null) " + 对话框" else "")
        val w = 1080; val h = 1920
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        draw(screen.window.decorView, canvas, w, h, View.MeasureSpec.EXACTLY)
        if (dialog != null) {
            // Semi-transparent black dims the screen behind the dialog, which is drawn at 90%
            // width, 5% in from the left and 15% down from the top.
            canvas.drawColor(0x99000000.toInt())
            val dv = dialog.window!!.decorView
            canvas.save(); canvas.translate(w * 0.05f, h * 0.15f); draw(dv, canvas, (w * 0.9f).toInt(), h, View.MeasureSpec.AT_MOST); canvas.restore()
        }
        for (v in listOfNotNull(screen.window.decorView, dialog?.window?.decorView)) texts(v)
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图：target/screen.png")
        server.stop()
    }

    /**
     * Width is always exact; hMode lets the dialog take only the height it needs (AT_MOST), while
     * the screen fills the full height (EXACTLY).
     */
    private fun draw(v: View, c: Canvas, w: Int, h: Int, hMode: Int) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, hMode))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        v.draw(c)
    }

    /**
     * A hidden view skips its whole subtree; non-blank TextView text and WebView URLs are printed
     * depth-first.
     */
    private fun texts(v: View) {
        if (!v.isShown) return
        when (v) {
            is TextView -> if (v.text.isNotBlank()) println("  " + v.text)
            is WebView -> println("  [网页] " + v.url)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }
}
