/*
 * Sets a tool tile's background and icon from fixed resources, then passes any non-blank icon URL
 * to IconLoader, which may replace the built-in image.
 */
package com.melvarex.website

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * 工具图标：按工具 id 给底色块，按类型给内置图标；服务器给了图标地址时用 IconLoader 替换。
 */
object ToolIcons {

    /** 与 HomeActivity.iconBg 相同：id % 7 取色，其余为靛蓝 */
    private val BG = intArrayOf(
        R.drawable.bg_tool_icon_blue, R.drawable.bg_tool_icon_green, R.drawable.bg_tool_icon_orange,
        R.drawable.bg_tool_icon_purple, R.drawable.bg_tool_icon_red, R.drawable.bg_tool_icon_teal
    )

    /** 把 ImageView 裁成圆形 */
    fun makeCircular(iv: ImageView) {
        // The oval follows the view's current size each time the outline is requested, and it
        // clips only because clipToOutline is set below.
        iv.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) { outline.setOval(0, 0, view.width, view.height) }
        }
        iv.clipToOutline = true
    }

    /** 服务器下发的工具 */
    fun applyDynamic(ctx: Context, box: FrameLayout, img: ImageView, name: String, type: String, icon: String, id: Long) {
        // BG has six entries, so a remainder of 6, or a negative one, falls back to indigo: id 9
        // gives 2 and orange, while id 13 gives 6 and indigo.
        box.setBackgroundResource(BG.getOrElse((id % 7).toInt()) { R.drawable.bg_tool_icon_indigo })
        // Unknown types, an empty one included, get the generic web icon.
        img.setImageResource(when (type) {
            "douyin" -> R.drawable.ic_tool_douyin
            "browser" -> R.drawable.ic_tool_browser
            "update", "checkapp" -> R.drawable.ic_tool_update
            else -> R.drawable.ic_tool_web
        })
        img.contentDescription = name
        if (icon.isNotBlank()) IconLoader.load(ctx, icon, img)
    }

    /** 工具箱面板的固定项：home / site / tici_local / dl / share */
    fun applyFixed(ctx: Context, box: FrameLayout, img: ImageView, type: String, iconUrl: String?) {
        // Any type not listed here, such as site, gets teal with the web icon.
        val (bg, res) = when (type) {
            "home" -> R.drawable.bg_tool_icon_blue to R.drawable.ic_tool_home
            "tici_local" -> R.drawable.bg_tool_icon_purple to R.drawable.ic_tool_tici_local
            "dl" -> R.drawable.bg_tool_icon_orange to R.drawable.ic_tool_dl
            "share" -> R.drawable.bg_tool_icon_green to R.drawable.ic_share
            else -> R.drawable.bg_tool_icon_teal to R.drawable.ic_tool_web
        }
        box.setBackgroundResource(bg)
        img.setImageResource(res)
        if (!iconUrl.isNullOrBlank()) IconLoader.load(ctx, iconUrl, img)
    }
}
