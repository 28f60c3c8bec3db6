/*
 * Builds and shows a dialog that cannot be cancelled, with a WebView showing one of two bundled
 * HTML pages that two tab labels switch between. show() inflates the layout, loads the agreement
 * page first, wires the tab and button clicks, then displays the dialog and sizes its window. In
 * normal mode, agreeing records the choice through ToolCache and then runs the callback, and
 * disagreeing closes the host Activity. Read-only mode offers only a close button.
 */
package com.melvarex.website

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/**
 * 协议弹窗。
 *
 * 内容通过 HTML 从 assets 加载，Tab 切换用户协议 / 隐私政策。
 * 正文 HTML 文件：assets/agreement.html, assets/privacy.html
 */
object AgreementDialog {

    /**
     * ctx must be an Activity: it is cast here, and the disagree button finishes it.
     * readOnly hides the disagree button. onAgree runs only after the agreement is saved.
     */
    fun show(ctx: Context, readOnly: Boolean, onAgree: (() -> Unit)? = null) {
        val dlg = AlertDialog.Builder(ctx).create().apply {
            // Back presses and outside taps cannot dismiss it, so the only exits are the buttons
            // below.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        val v = (ctx as Activity).layoutInflater.inflate(R.layout.dlg_agreement, null)
        dlg.setView(v)
        // The transparent window background lets the inflated layout's own background show around
        // the content.
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // ======= WebView =======
        val wv = v.findViewById<WebView>(R.id.wvAgreement)
        wv.settings.javaScriptEnabled = false
        wv.settings.domStorageEnabled = true
        wv.webViewClient = WebViewClient()
        // Only this page is loaded up front and switchTab is not called here, so both tabs keep
        // their layout styling until the first tap.
        wv.loadUrl("file:///android_asset/agreement.html")

        // ======= Tab 切换 =======
        val tabAgr = v.findViewById<TextView>(R.id.tvTabAgr)
        val tabPri = v.findViewById<TextView>(R.id.tvTabPrivacy)

        // Each tap reloads the chosen page, even if it is already showing. The two tabs are styled
        // as mirror images: the selected one gets the selected drawable and white bold text, and
        // the other gets the unselected drawable and normal text in the muted color.
        fun switchTab(showAgreement: Boolean) {
            if (showAgreement) {
                wv.loadUrl("file:///android_asset/agreement.html")
                tabAgr.background = ContextCompat.getDrawable(ctx, R.drawable.bg_tab_selected)
                tabAgr.setTextColor(Color.WHITE)
                tabAgr.setTypeface(tabAgr.typeface, Typeface.BOLD)
                tabPri.background = ContextCompat.getDrawable(ctx, R.drawable.bg_tab_unselected)
                tabPri.setTextColor(0xFF6B7A90.toInt())
                tabPri.setTypeface(tabPri.typeface, Typeface.NORMAL)
            } else {
                wv.loadUrl("file:///android_asset/privacy.html")
                tabPri.background = ContextCompat.getDrawable(ctx, R.drawable.bg_tab_selected)
                tabPri.setTextColor(Color.WHITE)
                tabPri.setTypeface(tabPri.typeface, Typeface.BOLD)
                tabAgr.background = ContextCompat.getDrawable(ctx, R.drawable.bg_tab_unselected)
                tabAgr.setTextColor(0xFF6B7A90.toInt())
                tabAgr.setTypeface(tabAgr.typeface, Typeface.NORMAL)
            }
        }
        tabAgr.setOnClickListener { switchTab(true) }
        tabPri.setOnClickListener { switchTab(false) }

        val btnAgree = v.findViewById<TextView>(R.id.btnAgree)
        val btnDis = v.findViewById<TextView>(R.id.btnDisagree)

        if (readOnly) {
            btnDis.visibility = View.GONE
            btnAgree.text = "关闭"
            // Closing in read-only mode saves nothing and never calls onAgree.
            btnAgree.setOnClickListener { dlg.dismiss() }
        } else {
            btnDis.setOnClickListener {
                dlg.dismiss()
                ctx.finish()
            }
            btnAgree.setOnClickListener {
                // The agreement is saved before dismissing so that onAgree already sees it
                // recorded.
                ToolCache.setAgreed(ctx)
                dlg.dismiss()
                onAgree?.invoke()
            }
        }

        dlg.show()
        // 只设宽度 90%，高度用 WRAP_CONTENT
        dlg.window?.let { win ->
            val dm = ctx.resources.displayMetrics
            // These attributes are applied after show(). For example, a display 1080 pixels wide
            // gives a dialog width of 972 pixels.
            win.attributes = win.attributes.apply {
                width = (dm.widthPixels * 0.90f).toInt()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }
}
