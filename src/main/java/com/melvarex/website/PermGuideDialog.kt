/*
 * Builds a non-cancelable dialog from the permission-guide layout, sized to 86% of screen width
 * with a transparent window background. Each of its two buttons dismisses the dialog and then runs
 * onOpen or onLater. Example: a 1080-pixel-wide screen gives a width of 928.
 */
package com.melvarex.website

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.TextView

object PermGuideDialog {
    fun show(ctx: Context, onOpen: () -> Unit, onLater: () -> Unit = {}) {
        val dialog = Dialog(ctx, R.style.Theme_UpdateDialog)
        dialog.setContentView(R.layout.dialog_perm_guide)
        // Back presses and outside taps cannot close it, so the user must pick one of the two
        // buttons.
        dialog.setCancelable(false)
        val w = (ctx.resources.displayMetrics.widthPixels * 0.86f).toInt()
        dialog.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnOk = dialog.findViewById<TextView>(R.id.btnPermOk)
        val btnLater = dialog.findViewById<TextView>(R.id.btnPermLater)

        btnOk.setOnClickListener { dialog.dismiss(); onOpen() }
        btnLater.setOnClickListener { dialog.dismiss(); onLater() }
        dialog.setOnCancelListener { dialog.dismiss() }

        dialog.show()
    }
}
