/*
 * Downloads the remote configuration as JSON and turns it into a tool list, optional version info
 * and a key-to-emoji icon map. fetch() does blocking network I/O, so it must run off the main
 * thread, and it hands the response body to parse().
 */
package com.melvarex.website

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP 客户端：GET app_api.asp 拉取动态配置。
 *
 * @return Triple(工具列表, 版本信息?, icons映射)
 */
object ApiClient {

    fun fetch(): Triple<List<AppTool>, AppVersionInfo?, Map<String, String>> {
        val conn = URL("https://m.portal.example/APP/app_api.asp").openConnection() as HttpURLConnection
        conn.apply {
            connectTimeout = 8000; readTimeout = 8000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "PortalClientApp/2.0")
        }
        try {
            // Any status other than 200 yields an empty list, a null version and an empty map.
            // Connection, read or JSON errors are thrown to the caller, and the connection is
            // still closed in finally.
            if (conn.responseCode != 200) return Triple(emptyList(), null, emptyMap())
            val json = StringBuilder().apply {
                // Lines are joined without their line breaks.
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { r -> var l: String?; while (r.readLine().also { l = it } != null) append(l) }
            }.toString()
            return parse(json)
        } finally { conn.disconnect() }
    }

    private fun parse(raw: String): Triple<List<AppTool>, AppVersionInfo?, Map<String, String>> {
        val root = JSONObject(raw)
        val tools = mutableListOf<AppTool>()
        val arr = root.optJSONArray("tools") ?: JSONArray()
        for (i in 0 until arr.length()) {
            // Missing fields fall back to the org.json defaults of 0 or an empty string, but an
            // array element that is not an object makes getJSONObject throw.
            val o = arr.getJSONObject(i)
            tools.add(AppTool(
                id = o.optLong("id"),
                name = o.optString("name"),
                type = o.optString("type"),
                url = o.optString("url"),
                icon = o.optString("icon")
            ))
        }

        val version = root.optJSONObject("version")?.let { v ->
            AppVersionInfo(
                versionName = v.optString("versionName"),
                versionCode = v.optInt("versionCode"),
                url = v.optString("url"),
                note = v.optString("note")
            )
        }

        val icons = mutableMapOf<String, String>()
        root.optJSONObject("icons")?.let { io ->
            for (key in io.keys()) {
                val emoji = io.optString(key)
                // Blank values are skipped, so the map never holds an empty icon.
                if (emoji.isNotBlank()) icons[key] = emoji
            }
        }

        return Triple(tools, version, icons)
    }
}
