/*
 * Checks that ApiClient.fetch splits the server's config reply into a tool list, version info and
 * icon map, expecting the tool icon and the version url and note, which the test leaves out, as
 * empty strings.
 */
package com.melvarex.website

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ServerTest : AppTest() {
    @Test fun apiClientGetsServerConfig() {
        server.tools = JSONArray().put(JSONObject().put("id", 9).put("name", "公交查询").put("type", "browser").put("url", "https://bus.example/"))
        server.version = JSONObject().put("versionName", "2.0.5").put("versionCode", 21)
        val (tools, version, icons) = ApiClient.fetch()
        assertEquals(listOf(AppTool(9, "公交查询", "browser", "https://bus.example/", "")), tools)
        assertEquals(AppVersionInfo("2.0.5", 21, "", ""), version)
        assertEquals("https://m.portal.example/icons/site.png", icons["site"])
    }
}
