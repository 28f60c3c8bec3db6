/*
 * Wraps the preferences file PushManager also uses, storing the agreement flag, the tool list and
 * the icon map as JSON strings, plus the path of the cover image in internal files.
 */
package com.melvarex.website

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地缓存：协议同意状态、工具列表、图标映射（prefs 文件 jxs_life），以及启动页封面文件。
 */
object ToolCache {
    private const val PREFS = "jxs_life"
    private const val KEY_AGREED = "agreed"
    private const val KEY_TOOLS = "tools_json"
    private const val KEY_ICONS = "icons_json"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isAgreed(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_AGREED, false)

    fun setAgreed(ctx: Context) { prefs(ctx).edit().putBoolean(KEY_AGREED, true).apply() }

    /** 字段与 ApiClient.parse 读取的一致 */
    fun saveTools(ctx: Context, tools: List<AppTool>) {
        val arr = JSONArray()
        // These keys match the ones loadTools reads, so a save followed by a load round-trips
        // every AppTool field.
        for (t in tools) arr.put(JSONObject().put("id", t.id).put("name", t.name).put("type", t.type).put("url", t.url).put("icon", t.icon))
        prefs(ctx).edit().putString(KEY_TOOLS, arr.toString()).apply()
    }

    /** 无缓存或缓存损坏时返回空列表 */
    fun loadTools(ctx: Context): List<AppTool> = try {
        val arr = JSONArray(prefs(ctx).getString(KEY_TOOLS, "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Missing keys become 0 or empty strings instead of failing the entry.
            AppTool(o.optLong("id"), o.optString("name"), o.optString("type"), o.optString("url"), o.optString("icon"))
        }
    } catch (_: Exception) { emptyList() }

    fun saveIcons(ctx: Context, icons: Map<String, String>) {
        prefs(ctx).edit().putString(KEY_ICONS, JSONObject(icons).toString()).apply()
    }

    fun loadIcons(ctx: Context): Map<String, String> = try {
        // The elvis operator covers getString's nullable return; malformed JSON falls to the catch
        // and gives an empty map.
        val o = JSONObject(prefs(ctx).getString(KEY_ICONS, "{}") ?: "{}")
        o.keys().asSequence().associateWith { o.optString(it) }
    } catch (_: Exception) { emptyMap() }

    /** 服务器封面（fengmian.jpg）的本地缓存 */
    fun coverFile(ctx: Context): File = File(ctx.filesDir, "fengmian.jpg")
}
