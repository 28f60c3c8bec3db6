/*
 * Checks ApiClient parsing, PermGuide's missing-permission rules and IconLoader's disk cache
 * against PortalServer.
 */
package com.melvarex.website

import android.Manifest
import android.widget.ImageView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RulesTest : AppTest() {
    @Test fun apiClientParsing() {
        // Entries with missing fields must parse with 0 and empty-string defaults instead of being
        // dropped.
        server.tools = JSONArray().put(JSONObject().put("name", "只有名字")).put(JSONObject().put("id", 3).put("type", "webview"))
        server.version = null
        // Blank and empty icon URLs are dropped, so only the one real URL survives.
        server.icons = JSONObject().put("site", "https://m.portal.example/icons/site.png").put("tici", " ").put("dl", "")
        val (tools, version, icons) = ApiClient.fetch()
        assertEquals(listOf(AppTool(0, "只有名字", "", "", ""), AppTool(3, "", "webview", "", "")), tools)
        assertNull(version)
        assertEquals(setOf("site"), icons.keys)
        // A non-200 reply yields empty tools, a null version and empty icons together.
        server.apiStatus = 503
        assertEquals(Triple(emptyList<AppTool>(), null, emptyMap<String, String>()), ApiClient.fetch())
    }

    @Test fun permissionsMissing() {
        val all = listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        assertEquals(all, PermGuide.missingPermissions(app))
        // Only camera leaves the list.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        assertEquals(all.take(3), PermGuide.missingPermissions(app))   // 缺精确定位时粗略也一起要
        shadowOf(app).grantPermissions(*all.toTypedArray())
        assertTrue(PermGuide.hasAll(app))
    }

    @Test fun iconLoadsThenComesFromDiskCache() {
        val url = "https://m.portal.example/icons/tool.png"
        val iv = ImageView(app)
        IconLoader.load(app, url, iv)
        run { iv.drawable != null }
        assertNotNull(iv.drawable)
        // The cache file is named from the URL's hashCode under cacheDir/tool_icons.
        assertTrue(File(app.cacheDir, "tool_icons/${url.hashCode()}.png").exists())
        val iv2 = ImageView(app)
        IconLoader.load(app, url, iv2)
        assertNotNull(iv2.drawable)                      // 同步命中磁盘缓存
        // The server saw a single request, so the second load never reached the network.
        assertEquals(1, server.hits["/icons/tool.png"])
    }
}
