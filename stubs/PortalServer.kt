/*
 * Serves the portal endpoints, images, downloadable files, a link-parsing task service and
 * generated videos from a JDK HttpServer on a random loopback port, keeping all data in public
 * in-memory fields that tests can change between requests. Every request passes through handle,
 * which counts hits per path and routes by exact path, then by the /video/ and /cover/ prefixes,
 * then by the files map, and answers 404 for anything else. Parse tasks move forward one stage per
 * progress poll, and video bytes and sizes are computed from the key, so repeated requests get the
 * same content. install swaps the JVM-wide URL handler so every https URL keeps its path and query
 * but goes to the loopback port that start() last wrote to a system property. If start() has not
 * run, that property is missing and port 1 is used instead.
 */
package com.melvarex.website.stub

/*
 * 替身服务器（stand-in，仅测试与启动命令使用）：在本机回环端口上代替拿不到的门户站点接口
 * （app_api / app_stat / app_bind / app_push）、封面与图标、文件与 APK、抖音解析服务和视频源。
 * 数据放在内存里，测试可直接改。install() 把 App 用到的 https 主机指向这里，App 的地址不用改。
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class PortalServer {
    data class Stat(val act: String, val devid: String, val ver: String, val sys: String)
    data class Msg(val id: Long, val title: String, val content: String, val url: String, val time: String)
    class Task(val id: String, val url: String, var polls: Int = 0)

    /** app_api.asp 的当前配置：tools / version / icons */
    @Volatile var tools = JSONArray()
    @Volatile var version: JSONObject? = JSONObject().put("versionName", "2.0").put("versionCode", 20).put("url", "").put("note", "")
    @Volatile var icons = JSONObject()
    /** app_api.asp 的应答码（测试可设为非 200） */
    @Volatile var apiStatus = 200
    /** 其它可下载的文件：路径 → (内容类型, 字节) */
    val files = HashMap<String, Pair<String, ByteArray>>()
    val stats = CopyOnWriteArrayList<Stat>()
    val binds = HashMap<String, String>()
    val messages = CopyOnWriteArrayList<Msg>()
    val opens = CopyOnWriteArrayList<Pair<String, Long>>()
    val tasks = HashMap<String, Task>()
    /** 每个路径被请求的次数 */
    val hits = HashMap<String, Int>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = http.address.port
    val base: String get() = "http://127.0.0.1:$port"

    init {
        files["/fengmian.jpg"] = "image/jpeg" to image(0xC2410C, "jpg")
        for ((name, rgb) in listOf("site" to 0x0D9488, "tici" to 0x7C3AED, "dl" to 0xEA580C, "tool" to 0x2563EB)) {
            files["/icons/$name.png"] = "image/png" to image(rgb, "png")
            icons.put(name, "https://m.portal.example/icons/$name.png")
        }
        icons.remove("tool")
        tools = JSONArray()
            .put(JSONObject().put("id", 1).put("name", "官方抖音号").put("type", "douyin").put("url", "").put("icon", ""))
            .put(JSONObject().put("id", 2).put("name", "便民服务").put("type", "webview").put("url", "https://m.portal.example/bianmin.asp").put("icon", "https://m.portal.example/icons/tool.png"))
            .put(JSONObject().put("id", 3).put("name", "检查更新").put("type", "update").put("url", "").put("icon", ""))
        http.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 500, "text/plain", e.toString().toByteArray()) } finally { ex.close() } }
    }

    fun start(): PortalServer { http.start(); System.setProperty(PORT_KEY, port.toString()); return this }
    fun stop() { http.stop(0) }

    /** 测试用：在服务器上发一条推送 */
    fun sendPush(title: String, content: String, url: String = ""): Msg =
        Msg(messages.size + 1L, title, content, url, SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())).also { messages += it }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        synchronized(hits) { hits[path] = (hits[path] ?: 0) + 1 }
        when (path) {
            "/APP/app_api.asp" -> if (apiStatus != 200) send(ex, apiStatus, "text/plain", "busy".toByteArray()) else json(ex, JSONObject().put("tools", tools).put("version", version ?: JSONObject.NULL).put("icons", icons))
            "/APP/app_stat.asp" -> { stats += Stat(q["act"].orEmpty(), q["devid"].orEmpty(), q["ver"].orEmpty(), q["sys"].orEmpty()); json(ex, JSONObject().put("ok", true)) }
            "/APP/app_bind.asp" -> {
                val devid = q["devid"].orEmpty(); val mid = q["mid"].orEmpty()
                if (q["act"] != "bind" || devid.isBlank() || mid.isBlank()) return json(ex, JSONObject().put("ok", false))
                synchronized(binds) { binds[devid] = mid }
                json(ex, JSONObject().put("ok", true))
            }
            "/APP/app_push.asp" -> push(ex, q)
            "/redirect" -> { ex.responseHeaders.add("Location", q["to"].orEmpty()); send(ex, 302, "text/plain", ByteArray(0)) }
            "/dy_parse_api.asp" -> parse(ex, q)
            else -> when {
                path.startsWith("/video/") -> video(ex, path.removePrefix("/video/"))
                path.startsWith("/cover/") -> send(ex, 200, "image/jpeg", image(path.hashCode() and 0xFFFFFF, "jpg"))
                else -> files[path]?.let { send(ex, 200, it.first, it.second) } ?: send(ex, 404, "text/plain", "not found".toByteArray())
            }
        }
    }

    /** act=check：该设备 last_id 之后的新消息；act=history：全部；act=open：记录点击 */
    private fun push(ex: HttpExchange, q: Map<String, String>) {
        val devid = q["devid"].orEmpty()
        if (devid.isBlank()) return json(ex, JSONObject().put("ok", false).put("error", "no devid"))
        val list = when (q["act"]) {
            "check" -> messages.filter { it.id > (q["last_id"]?.toLongOrNull() ?: 0L) }
            "history" -> messages.reversed()
            "open" -> { opens += devid to (q["id"]?.toLongOrNull() ?: 0L); emptyList() }
            else -> return json(ex, JSONObject().put("ok", false).put("error", "bad act"))
        }
        val arr = JSONArray()
        for (m in list) arr.put(JSONObject().put("id", m.id).put("title", m.title).put("content", m.content).put("url", m.url).put("time", m.time))
        json(ex, JSONObject().put("ok", true).put("list", arr))
    }

    /**
     * 解析服务：start 建任务；progress 每问一次推进一个阶段，第三次 done 并内联结果；
     * 不是抖音分享链接的任务在第二次 progress 时以 error 结束。
     */
    private fun parse(ex: HttpExchange, q: Map<String, String>) {
        val task = q["task_id"]?.let { synchronized(tasks) { tasks[it] } }
        when (q["act"]) {
            "start" -> {
                val url = q["url"].orEmpty()
                if (url.isBlank()) return json(ex, JSONObject().put("ok", false).put("error", "缺少链接"))
                val t = synchronized(tasks) { Task("t" + (tasks.size + 1), url).also { tasks[it.id] = it } }
                json(ex, JSONObject().put("ok", true).put("task_id", t.id))
            }
            "progress" -> {
                if (task == null) return json(ex, JSONObject().put("stage", "error").put("error", "任务不存在"))
                task.polls++
                val ok = "douyin.com/" in task.url
                json(ex, when {
                    task.polls == 1 -> JSONObject().put("stage", "fetch").put("stage_text", "获取分享页").put("progress", 30)
                    !ok -> JSONObject().put("stage", "error").put("error", "无法识别的分享链接")
                    task.polls == 2 -> JSONObject().put("stage", "extract").put("stage_text", "提取视频地址").put("progress", 70)
                    else -> JSONObject().put("stage", "done").put("progress", 100).put("result", result(task))
                })
            }
            "result" -> json(ex, if (task != null && "douyin.com/" in task.url) result(task) else JSONObject().put("ok", false))
            else -> json(ex, JSONObject().put("ok", false).put("error", "bad act"))
        }
    }

    private fun result(t: Task): JSONObject {
        val key = videoKey(t.url)
        return JSONObject().put("ok", true).put("no_watermark_url", "https://video.example/video/$key.mp4")
            .put("title", "分享视频 $key").put("author", "作者$key").put("cover", "https://video.example/cover/$key.jpg")
    }

    /** 视频：支持 Range（206 + Content-Range），内容由 key 决定，大于一个 8MB 分段 */
    private fun video(ex: HttpExchange, name: String) {
        val key = name.removeSuffix(".mp4")
        val size = videoSize(key)
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = range?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toLong()?.coerceAtMost(size - 1) ?: (size - 1)
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/$size")
        ex.responseHeaders.add("Content-Type", "video/mp4")
        ex.sendResponseHeaders(if (range != null) 206 else 200, to - from + 1)
        val buf = ByteArray(64 * 1024)
        var pos = from
        ex.responseBody.use { out ->
            while (pos <= to) {
                val n = minOf(buf.size.toLong(), to - pos + 1).toInt()
                for (i in 0 until n) buf[i] = videoByte(key, pos + i)
                out.write(buf, 0, n); pos += n
            }
        }
    }

    private fun json(ex: HttpExchange, o: JSONObject) = send(ex, 200, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        private const val PORT_KEY = "portal.stub.port"

        /** 分享链接 → 视频 key（链接路径最后一段） */
        fun videoKey(shareUrl: String): String = shareUrl.trimEnd('/').substringAfterLast('/').filter { it.isLetterOrDigit() }
        fun videoSize(key: String): Long = 8L * 1024 * 1024 + 100_000 + (key.hashCode() and 0xFFFF)
        fun videoByte(key: String, pos: Long): Byte = ((pos * 31 + key.hashCode()) xor (pos shr 8)).toByte()

        /** 纯色图片（jpg/png） */
        fun image(rgb: Int, fmt: String): ByteArray {
            val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics(); g.color = Color(rgb); g.fillRect(0, 0, 32, 32); g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(img, fmt, it) }.toByteArray()
        }

        fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        /**
         * 每个 JVM 只能装一次（Robolectric 的不同沙箱会各自再调，已装时忽略）：之后所有 https 地址
         * 都转到最近 start() 的服务器（端口记在系统属性里），路径与参数不变。
         */
        @Synchronized fun install() {
            try {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL): URLConnection =
                            URL("http://127.0.0.1:${System.getProperty(PORT_KEY, "1")}${u.file}").openConnection()
                    }
                }
            } catch (_: Error) { }
        }
    }
}
