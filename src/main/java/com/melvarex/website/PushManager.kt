/*
 * Keeps a per-install device id and polls the push endpoint for messages newer than the last
 * stored id. It merges them into a JSON history kept in the same shared preferences file ToolCache
 * uses, and posts one notification each. check and reportOpen do their network work on new
 * threads, while fetchHistory blocks and leaves threading to the caller. deviceId and the history
 * merge lock the same monitor, and get, parse and toJson share one field set, so stored history
 * reads back through the same parse as server replies.
 */
package com.melvarex.website

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * One message as both the server list and the stored history hold it; parse fills missing fields
 * with 0 or empty strings.
 */
data class PushMsg(val id: Long, val title: String, val content: String, val url: String, val time: String)

/**
 * 推送：设备号、拉取新消息并弹通知、本地历史、服务器历史、点击上报。
 * 接口 app_push.asp：act=check（新消息）/ act=history（历史）/ act=open（点击上报）。
 */
object PushManager {
    private const val PUSH_API = "https://m.portal.example/APP/app_push.asp"
    private const val PREFS = "jxs_life"
    private const val KEY_DEVID = "device_id"
    private const val KEY_LAST_ID = "push_last_id"
    private const val KEY_HISTORY = "push_history"
    private const val CHANNEL_ID = "push_msg_channel"

    /** 设备号：首次生成后保存，之后不变 */
    @Synchronized
    fun deviceId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVID, null)?.let { return it }
        // A random UUID with its dashes removed leaves 32 hex characters; commit writes
        // synchronously, so the id is persisted before this returns.
        val id = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_DEVID, id).commit()
        return id
    }

    /** 拉取新消息（后台线程）：记入本地历史，每条弹一个通知 */
    fun check(ctx: Context) {
        val app = ctx.applicationContext
        Thread {
            try {
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // On first run the default of 0 asks for everything; the filter still drops ids
                // not above last, so with last 5 and reply ids 4, 6, 7 only 6 and 7 stay.
                val last = prefs.getLong(KEY_LAST_ID, 0L)
                val msgs = get(app, "check", "&last_id=$last").filter { it.id > last }
                if (msgs.isEmpty()) return@Thread
                // Inside the thread lambda `this` is PushManager, the same lock deviceId holds, so
                // reading and rewriting the history happen as one step.
                synchronized(this) {
                    // New messages come first, newest first, then older history minus any id
                    // already in msgs; storing the max id (7 in the example) makes the next check
                    // start from there.
                    val all = msgs.sortedByDescending { it.id } + history(app).filter { h -> msgs.none { it.id == h.id } }
                    prefs.edit().putString(KEY_HISTORY, toJson(all)).putLong(KEY_LAST_ID, msgs.maxOf { it.id }).apply()
                }
                // Notifications go out only after the state is saved; any network or JSON failure
                // above is swallowed and leaves the last id unchanged.
                msgs.forEach { notify(app, it) }
            } catch (_: Exception) { }
        }.start()
    }

    /** 本地历史，新的在前 */
    fun history(ctx: Context): List<PushMsg> = try {
        // A missing key defaults to an empty array, and unreadable stored JSON yields an empty
        // list instead of an exception.
        parse(JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_HISTORY, "[]")))
    } catch (_: Exception) { emptyList() }

    /** 服务器历史（阻塞网络，需在后台线程调用） */
    fun fetchHistory(ctx: Context): List<PushMsg> = get(ctx, "history", "")

    /** 上报消息被点击（后台线程，失败静默） */
    fun reportOpen(ctx: Context, id: Long) {
        val devid = deviceId(ctx)
        Thread {
            try {
                // Reading responseCode is what sends the request; the body is ignored.
                val conn = URL("$PUSH_API?act=open&devid=$devid&id=$id").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                try { conn.responseCode } finally { conn.disconnect() }
            } catch (_: Exception) { }
        }.start()
    }

    private fun get(ctx: Context, act: String, extra: String): List<PushMsg> {
        val devid = URLEncoder.encode(deviceId(ctx), "UTF-8")
        val conn = URL("$PUSH_API?act=$act&devid=$devid$extra").openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        conn.setRequestProperty("User-Agent", "SampleTownClient/2.0")
        try {
            // Any non-200 status counts as no messages; IO and JSON errors are not caught here and
            // reach the caller.
            if (conn.responseCode != 200) return emptyList()
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return parse(JSONObject(body).optJSONArray("list") ?: JSONArray())
        } finally { conn.disconnect() }
    }

    private fun parse(arr: JSONArray): List<PushMsg> = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        PushMsg(o.optLong("id"), o.optString("title"), o.optString("content"), o.optString("url"), o.optString("time"))
    }

    private fun toJson(list: List<PushMsg>): String = JSONArray().apply {
        for (m in list) put(JSONObject().put("id", m.id).put("title", m.title).put("content", m.content).put("url", m.url).put("time", m.time))
    }.toString()

    private fun notify(ctx: Context, m: PushMsg) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created once, on Android O and later only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "消息推送", NotificationManager.IMPORTANCE_HIGH))
        }
        val intent = Intent(ctx, PushActivity::class.java)
            .putExtra("push_id", m.id).putExtra("push_title", m.title).putExtra("push_content", m.content)
            .putExtra("push_time", m.time).putExtra("push_url", m.url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // 每条消息用自己的 id 作请求码，互不覆盖
        val pi = PendingIntent.getActivity(ctx, m.id.toInt(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(m.title).setContentText(m.content)
            .setContentIntent(pi).setAutoCancel(true)
            .build()
        // The message id is also the notification id, so a repeated id replaces the earlier
        // notification instead of adding one.
        nm.notify(m.id.toInt(), n)
    }
}
