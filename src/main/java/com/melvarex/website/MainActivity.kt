/*
 * Turns pasted share text into a video saved to the gallery, in a parse phase and a download
 * phase; network calls run on worker threads and results come back via runOnUiThread. startParse
 * submits the extracted link to the parse service and gets a task id, then pollProgress re-posts
 * itself on mainHandler until the server stage is done or error, and parseVideo fills the result
 * card and sets playUrl. startDownload later writes playUrl into the media store in ranged chunks.
 * The phases share handled, parseStartMs, taskId and stepState. Each terminal path calls
 * stopTimer, which cancels both the per-second status timer and the 130-second timeout.
 */
package com.melvarex.website

import android.Manifest
import android.app.Dialog
import android.content.ContentValues
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import org.json.JSONObject

// 解析走服务器接口(不在手机本地跑WebView)；保存到相册走分段 Range 下载
class MainActivity : AppCompatActivity() {

    /**
     * Minimum gap between two accepted parse submissions; checkRateLimit measures it against
     * lastParseMs.
     */
    private val MIN_INTERVAL_MS = 60_000L   // 解析频率限制：1 分钟内只能一次

    // ── 控件 ──
    private lateinit var etInput: EditText
    private lateinit var tvStatus: TextView
    private lateinit var pbParse: ProgressBar
    private lateinit var tvDiagnose: TextView       // 失败时的诊断/动态提示
    private lateinit var guideCard: LinearLayout    // 粘贴区引导卡（解析中收起）
    private lateinit var cardSteps: LinearLayout
    private lateinit var dots: Array<TextView>
    private lateinit var statusTexts: Array<TextView>
    private lateinit var cardResult: LinearLayout
    private lateinit var ivCover: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvAuthor: TextView
    private lateinit var pbDownload: ProgressBar
    private lateinit var tvDlProgress: TextView
    private lateinit var btnDownload: MaterialButton
    private lateinit var btnParse: MaterialButton
    private lateinit var scrollMain: ScrollView

    /**
     * Main-looper handler that carries the poll runnable and the parse timeout, so stopTimer can
     * remove the timeout from it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Starts at 0, so now minus 0 far exceeds the limit and the first parse is always accepted.
     */
    private var lastParseMs = 0L          // 上次提交解析的时间(频率限制)
    /**
     * Set to true only in parseVideo once a watermark-free URL is shown; later polls, timer ticks
     * and the timeout check it and do nothing.
     */
    private var handled = false
    /**
     * Base time for every elapsed-seconds figure: step suffixes, status text, diagnose text and
     * the 120-second poll cutoff.
     */
    private var parseStartMs = 0L
    /**
     * Task id returned by the server; it stays empty until a submission succeeds, and
     * buildDiagnose prints a placeholder while it is empty.
     */
    private var taskId = ""

    /**
     * Five steps; index i here matches dots[i], statusTexts[i] and stepState[i], so all four
     * arrays must keep the same length.
     */
    private val stepNames = arrayOf("识别链接", "提交解析服务", "服务器解析中", "提取无水印地址", "保存到相册")
    /**
     * Per-step text: empty means pending, a leading … means running, ✓ means done and ✗ means
     * failed; renderSteps picks colours from the first character.
     */
    private var stepState = arrayOf("", "", "", "", "")
    private var timer: Timer? = null
    /**
     * Holds the posted timeout runnable so stopTimer can remove it from mainHandler.
     */
    private var parseTimeout: Runnable? = null

    private val patternUrl = Pattern.compile("https?://[^\\s\\u4e00-\\u9fa5]+")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        etInput = findViewById(R.id.etInput)
        tvStatus = findViewById(R.id.tvStatus)
        pbParse = findViewById(R.id.pbParse)
        tvDiagnose = findViewById(R.id.tvDiagnose)
        guideCard = findViewById(R.id.guideCard)
        cardSteps = findViewById(R.id.cardSteps)
        // Step indicator views in step order, indexed 0 to 4 like stepNames.
        dots = arrayOf(findViewById(R.id.dot1), findViewById(R.id.dot2), findViewById(R.id.dot3),
            findViewById(R.id.dot4), findViewById(R.id.dot5))
        statusTexts = arrayOf(findViewById(R.id.status1), findViewById(R.id.status2), findViewById(R.id.status3),
            findViewById(R.id.status4), findViewById(R.id.status5))
        cardResult = findViewById(R.id.cardResult)
        ivCover = findViewById(R.id.ivCover)
        tvTitle = findViewById(R.id.tvTitle)
        tvAuthor = findViewById(R.id.tvAuthor)
        pbDownload = findViewById(R.id.pbDownload)
        tvDlProgress = findViewById(R.id.tvDlProgress)
        btnDownload = findViewById(R.id.btnDownload)
        btnParse = findViewById(R.id.btnParse)
        scrollMain = findViewById(R.id.scrollMain)

        // 标题下显示版本号（从包信息读取）
        findViewById<TextView>(R.id.tvVersion).text = "v" + getAppVersion()

        // 返回：关闭当前页
        findViewById<MaterialButton>(R.id.btnMainBack).setOnClickListener { finish() }

        findViewById<MaterialButton>(R.id.btnPaste).setOnClickListener { pasteFromClipboard() }
        // Both actions go through maybeShowDisclaimer, which runs the action at once if the
        // disclaimer was accepted before and otherwise only after the OK button.
        btnParse.setOnClickListener { maybeShowDisclaimer { startParse() } }
        btnDownload.setOnClickListener { maybeShowDisclaimer { startDownload() } }
    }

    /** 免责声明：首次解析/保存前展示，点「同意」后记住，不再弹出。 */
    private fun maybeShowDisclaimer(action: () -> Unit) {
        // The disclaimer_ok flag persists across launches; pressing the reject button leaves it
        // false, so the dialog comes back on the next tap.
        val sp = getSharedPreferences("jxsp_prefs", MODE_PRIVATE)
        if (sp.getBoolean("disclaimer_ok", false)) { action(); return }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dlg_disclaimer)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 弹窗宽度为屏幕 86%，高度自适应
        val dm = resources.displayMetrics
        // Example: a 1080 px wide screen gives 1080 × 0.86 = 928.8, truncated to 928 px.
        dialog.window?.setLayout((dm.widthPixels * 0.86).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<MaterialButton>(R.id.btnDlgOk).setOnClickListener {
            sp.edit().putBoolean("disclaimer_ok", true).apply()
            dialog.dismiss(); action()
        }
        dialog.findViewById<MaterialButton>(R.id.btnDlgNo).setOnClickListener { dialog.dismiss() }
        // Not cancelable, so back presses and outside taps do not close it; only the two buttons
        // do.
        dialog.setCancelable(false)
        dialog.show()
    }

    /** 检查频率限制：距上次至少 MIN_INTERVAL_MS 才允许再交解析。 */
    private fun checkRateLimit(): Boolean {
        val now = System.currentTimeMillis()
        // Example: the last accepted parse was 20 s ago, so wait = 40000 and the toast shows 40000
        // / 1000 + 1 = 41 seconds; the +1 keeps a sub-second wait from showing 0.
        val wait = MIN_INTERVAL_MS - (now - lastParseMs)
        if (wait > 0) {
            toast(getString(R.string.rate_limit_toast, wait / 1000 + 1))
            return false
        }
        // Updated only when the check passes, so a blocked tap does not extend the window; a
        // submission that later fails still uses up the minute.
        lastParseMs = now
        return true
    }

    // ── 滚动到结果卡，避免被键盘/引导卡折叠遮住 ──
    private fun scrollToResult() {
        // Posted so the scroll runs after the layout pass that makes cardResult visible; the 16 px
        // margin is clamped so the offset never goes negative.
        scrollMain.post { scrollMain.smoothScrollTo(0, (cardResult.top - 16).coerceAtLeast(0)) }
    }

    // ════════════════════════════════════════════════
    //  解析阶段：提交到解析服务(不在手机本地跑WebView)
    // ════════════════════════════════════════════════
    internal fun startParse() {
        // 1. 提取链接（没识别到链接不占用频率限制）
        val text = etInput.text?.toString()?.trim() ?: ""
        // A missing link returns before checkRateLimit, so a bad paste does not use up the
        // rate-limit window.
        val shareUrl: String? = extractUrl(text)
        if (shareUrl == null) {
            toast("未识别到抖音链接，请粘贴完整的分享文案")
            return
        }

        // 2. 频率限制
        if (!checkRateLimit()) return

        // 3. 收起引导卡，展开分步面板，进入解析态
        handled = false
        // Clearing playUrl makes startDownload a no-op until a new parse succeeds.
        playUrl = ""; downloading = false
        guideCard.visibility = View.GONE
        cardSteps.visibility = View.VISIBLE
        cardResult.visibility = View.GONE
        tvDiagnose.visibility = View.GONE
        pbDownload.visibility = View.GONE
        tvDlProgress.visibility = View.GONE
        btnDownload.isEnabled = true
        btnDownload.text = "保存到相册"
        // Stays disabled until a success, failure or timeout path enables it again.
        btnParse.isEnabled = false
        parseStartMs = System.currentTimeMillis()
        resetSteps()
        setStatus("正在提交到解析服务…", "busy")
        startTimer()

        // 4. 识别链接 + 提交后台解析任务(后台线程)
        markStep(0, "…")
        markStep(1, "…")

        // The submission runs on a worker thread because Android forbids network I/O on the main
        // thread.
        Thread {
            val result = startServerTask(shareUrl)
            // Null covers a network exception, a non-200 response and a reply whose ok flag is
            // false.
            if (result == null) {
                runOnUiThread {
                    stopTimer(); btnParse.isEnabled = true
                    markStep(1, "✗ 无法连接解析服务")
                    setStatus("解析服务连接失败，请检查网络后重试", "fail")
                    showDiagnose(
                        "已卡在第2步（提交解析服务）\n" +
                        "说明：无法访问解析服务接口。\n" +
                        "建议：检查手机网络后重试。")
                }
                return@Thread
            }
            runOnUiThread {
                // taskId is written on the UI thread before pollProgress starts, so the first poll
                // thread reads the new id.
                taskId = result
                markStep(0, "✓ 链接已识别")
                markStep(1, "✓ 已提交解析服务")
                markStep(2, "… 服务器解析中")
                setStatus("服务器正在解析…", "busy")
                pbParse.visibility = View.VISIBLE
                pbParse.progress = 0
                pollProgress()      // 开始轮询进度
            }
        }.start()

        // 5. 超时兜底（130秒）；解析结束时 stopTimer 取消它
        mainHandler.postDelayed(Runnable {
            if (!handled) {
                stopTimer(); btnParse.isEnabled = true
                setStatus("解析超时（130秒），请稍后重试", "fail")
                showDiagnose(buildDiagnose())
            }
        }.also { parseTimeout = it }, 130000)
    }

    /** 提交后台解析任务，返回 task_id（失败返回null） */
    private fun startServerTask(shareUrl: String): String? {
        return try {
            val encUrl = URLEncoder.encode(shareUrl, "UTF-8")
            val reqUrl = URL("$apiBase?act=start&url=$encUrl")
            val conn = reqUrl.openConnection() as HttpURLConnection
            conn.connectTimeout = 15000; conn.readTimeout = 20000
            conn.connect()
            if (conn.responseCode != 200) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // Example: the body {"ok":true,"task_id":"t1"} yields "t1"; a body with ok false
            // yields null.
            if (json.optBoolean("ok", false)) json.optString("task_id", "") else null
        } catch (e: Exception) { null }
    }

    /** 轮询服务器进度，每1.5秒一次(后台线程)，直到完成/失败或总时长超过120秒 */
    private fun pollProgress() {
        // Self-rescheduling poll; inside the lambdas below, this still refers to this Runnable, so
        // postDelayed(this, …) queues the same poll again.
        val poll = object : Runnable {
            override fun run() {
                // Once parseVideo has set handled, a queued poll ends here and the chain stops.
                if (handled) return
                Thread {
                    val obj = fetchProgress(taskId)
                    // 进度 done 但没带结果时，补查 result 也要在后台线程做
                    val inlineRes = obj?.optJSONObject("result")
                    // The extra result request is made here on the worker thread, and only when
                    // the stage is done and the inline result is missing or its ok flag is false.
                    val fallbackRes = if (obj != null && obj.optString("stage", "") == "done" &&
                        (inlineRes == null || !inlineRes.optBoolean("ok", false))) fetchResult(taskId) else null
                    runOnUiThread {
                        if (obj == null) {
                            // 查询失败：继续轮询，但总时间超了就交给超时兜底
                            if (!handled && System.currentTimeMillis() - parseStartMs < 120000) {
                                mainHandler.postDelayed(this, 2000)
                            }
                            return@runOnUiThread
                        }
                        val stage = obj.optString("stage", "")
                        if (stage == "done") {
                            // 拿最终结果（进度里没带就单独取一次）
                            val res = obj.optJSONObject("result")
                            // parseVideo returns early when no_watermark_url is empty; handled
                            // then stays false and the pending timeout later reports failure.
                            if (res != null && res.optBoolean("ok", false)) parseVideo(res)
                            else {
                                // 进度done但result没带，用补查到的result
                                if (fallbackRes != null && fallbackRes.optBoolean("ok", false)) parseVideo(fallbackRes)
                                else if (!handled) {
                                    stopTimer(); btnParse.isEnabled = true
                                    markStep(2, "✗ 解析服务未返回数据")
                                    setStatus("解析完成但未获取到视频数据", "fail")
                                    showDiagnose(buildDiagnose())
                                }
                            }
                            return@runOnUiThread
                        }
                        if (stage == "error") {
                            if (!handled) {
                                stopTimer(); btnParse.isEnabled = true
                                markStep(2, "✗ 解析失败")
                                setStatus("解析失败：" + obj.optString("error", "未知原因"), "fail")
                                showDiagnose(
                                    "已卡在第3步（服务器解析中）\n" +
                                    "服务器返回：" + obj.optString("error", "未知错误") + "\n" +
                                    "——\n" +
                                    "建议：抖音风控时解析会失败，请等 1～2 分钟后再试，" +
                                    "或换一条链接。")
                            }
                            return@runOnUiThread
                        }
                        // 其余阶段：显示进度百分比
                        val prog = obj.optInt("progress", 0)
                        markStep(2, "… " + obj.optString("stage_text", "") + " " + prog + "%")
                        pbParse.progress = prog
                        setStatus("服务器解析中… " + prog + "%（已用 " + ((System.currentTimeMillis() - parseStartMs) / 1000) + " 秒）", "busy")
                        // 总超时保护
                        if (!handled && System.currentTimeMillis() - parseStartMs < 120000) {
                            // Normal poll interval is 1.5 s; the same 120 s cutoff ends the chain.
                            mainHandler.postDelayed(this, 1500)
                        }
                    }
                }.start()
            }
        }
        // First poll runs 1.5 s after submission.
        mainHandler.postDelayed(poll, 1500)
    }

    /** 轮询拿进度(GET act=progress) */
    private fun fetchProgress(tid: String): JSONObject? {
        return try {
            // The task id is URL-encoded as a query parameter; any non-200 response or exception
            // yields null, which the poller treats as a failed query.
            val url = URL("$apiBase?act=progress&task_id=" + URLEncoder.encode(tid, "UTF-8"))
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 15000
            conn.connect()
            if (conn.responseCode != 200) null
            else JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) { null }
    }

    /** 完成后拿最终结果(GET act=result) */
    private fun fetchResult(tid: String): JSONObject? {
        return try {
            val url = URL("$apiBase?act=result&task_id=" + URLEncoder.encode(tid, "UTF-8"))
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 15000
            conn.connect()
            if (conn.responseCode != 200) null
            else JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) { null }
    }

    /** 解析服务返回视频数据(来自result/进度done) → 展示结果卡 */
    private fun parseVideo(res: JSONObject) {
        // Guards against a second done response, or a late fallback, showing the result twice.
        if (handled) return
        val url = res.optString("no_watermark_url", "")
        if (url.isEmpty()) return
        // Set before the UI block so the timer tick, timeout and queued polls see it immediately.
        handled = true
        runOnUiThread {
            stopTimer()
            playUrl = url
            pbParse.visibility = View.GONE
            btnParse.isEnabled = true
            // Empty title shows a placeholder; empty author shows nothing, otherwise the name gets
            // an @ prefix.
            tvTitle.text = res.optString("title", "").let { if (it.isEmpty()) "（无标题）" else it }
            tvAuthor.text = res.optString("author", "").let { if (it.isEmpty()) "" else "@" + it }
            cardResult.visibility = View.VISIBLE
            markStep(2, "✓ 解析完成")
            markStep(3, "✓ 无水印地址已提取")
            setStatus("解析成功，点「保存到相册」即可下载无水印视频", "ok")
            scrollToResult()
            // 封面单独加载，失败不影响其它
            res.optString("cover", "").let { if (it.isNotEmpty()) loadCover(it) }
        }
    }

    /** 加载封面图 */
    private fun loadCover(url: String) {
        Thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                // The cover is fetched with the desktop user agent and web Referer; if
                // decodeStream returns null the image view is left unchanged.
                conn.setRequestProperty("User-Agent", desktopUa)
                conn.setRequestProperty("Referer", webReferer)
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                conn.connect()
                val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }; conn.disconnect()
                runOnUiThread { if (bmp != null) ivCover.setImageBitmap(bmp) }
            } catch (e: Exception) { /* 封面加载失败不影响 */ }
        }.start()
    }

    /**
     * Desktop browser user agent used for the cover request, the size probe and the first download
     * attempt.
     */
    private val desktopUa = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"
    private val apiBase = "https://parse.example/dy_parse_api.asp"
    private val webReferer = "https://www.douyin.com/"

    // ── 从粘贴文案中提取抖音链接 ──
    private fun extractUrl(raw: String): String? {
        // Only the first URL in the text is used.
        val m = patternUrl.matcher(raw)
        var found: String? = null
        if (m.find()) found = m.group()
        if (found == null) return null
        val trailing = charArrayOf('。', '，', '.', ',', ')', '）', ']', '》', '>', '"', '\'', ':', '：')
        var u = found.trim()
        while (u.isNotEmpty() && trailing.contains(u[u.length - 1])) {
            u = u.substring(0, u.length - 1)
        }
        return u
    }

    // ════════════════════════════════════════════════
    //  诊断/动态提示：失败时定位卡在哪步 + 给可操作建议
    // ════════════════════════════════════════════════
    private fun buildDiagnose(): String {
        // 超时/无数据时的诊断信息固定指向「服务器解析中」这一步
        val sb = StringBuilder()
        // Used by the timeout and the empty-result paths, so it always names step 3 and includes
        // the task id and the elapsed seconds.
        sb.append("已卡在第3步（服务器解析中）\n")
        sb.append("诊断信息（请截图发给我）：\n")
        sb.append("· 任务号：").append(if (taskId.isEmpty()) "（无）" else taskId).append("\n")
        sb.append("· 当前耗时：").append((System.currentTimeMillis() - parseStartMs) / 1000).append("秒\n")
        sb.append("· 链接状态：已提交，服务器未在时限内返回结果\n")
        sb.append("——\n")
        sb.append("可能原因：抖音对解析请求风控限流。\n")
        sb.append("建议：等 1～2 分钟后再试，或换一条链接；多次失败请把任务号发给我。")
        return sb.toString()
    }

    // ════════════════════════════════════════════════
    //  分步面板
    // ════════════════════════════════════════════════
    private fun resetSteps() {
        stepState = arrayOf("", "", "", "", "")
        renderSteps()
    }

    /** 标记某一步状态：""未开始 / "…"进行中 / 文案(含✓或✗) */
    internal fun markStep(i: Int, status: String) {
        // Any status starting with …, ✓ or ✗ overwrites the step, and so does any text written to
        // a still-empty step.
        if (stepState[i].isEmpty() || status.startsWith("✗") || status.startsWith("✓") || status.startsWith("…")) {
            // 完成/失败时带上当前已用秒数
            val elapsed = (System.currentTimeMillis() - parseStartMs) / 1000
            // Example: marking ✓ 7 s after parseStartMs stores "✓ 链接已识别（7秒）"; running statuses get
            // no suffix.
            val suffix = if (status.startsWith("✓") || status.startsWith("✗")) "（" + elapsed + "秒）" else ""
            stepState[i] = status + suffix
        }
        renderSteps()
    }

    private fun renderSteps() {
        val cPending = ContextCompat.getColor(this, R.color.step_pending)
        val cPendingTxt = ContextCompat.getColor(this, R.color.step_pending_text)
        val cOk = ContextCompat.getColor(this, R.color.ok_green)
        val cErr = ContextCompat.getColor(this, R.color.err_red)
        val cRun = ContextCompat.getColor(this, R.color.primary_blue)
        for (i in stepNames.indices) {
            val state = stepState[i]
            val num = dots[i]
            val txt = statusTexts[i]
            val bg = GradientDrawable()
            bg.shape = GradientDrawable.OVAL
            // First character decides the look: ✓ green, ✗ red, any other non-empty text a blue
            // dot, empty a grey pending dot.
            val (bgColor, dotText, textColor) = when {
                state.startsWith("✓") -> Triple(cOk, "✓", cOk)
                state.startsWith("✗") -> Triple(cErr, "✗", cErr)
                state.isNotEmpty() -> Triple(cRun, "●", cRun)
                else -> Triple(cPending, "", cPendingTxt)
            }
            bg.setColor(bgColor)
            num.background = bg
            num.setTextColor(Color.WHITE)
            num.text = dotText
            txt.text = state
            txt.setTextColor(textColor)
        }
    }

    internal fun setStatus(msg: String, type: String) {
        tvStatus.text = msg
        val c = ContextCompat.getColor(this, R.color.primary_blue)
        val cOk = ContextCompat.getColor(this, R.color.ok_green)
        val cErr = ContextCompat.getColor(this, R.color.err_red)
        // "ok" is green and "fail" is red; any other type, such as "busy", is blue.
        tvStatus.setTextColor(when (type) { "ok" -> cOk; "fail" -> cErr; else -> c })
    }

    internal fun showDiagnose(msg: String) {
        tvDiagnose.text = msg
        tvDiagnose.visibility = View.VISIBLE
    }

    // 解析中每秒刷新耗时，给用户持续的进度感
    private fun startTimer() {
        stopTimer()
        timer = Timer()
        // Ticks every second from now on a Timer thread, so the UI update is posted via
        // runOnUiThread; while not handled it overwrites the status line set by the poller.
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val sec = (System.currentTimeMillis() - parseStartMs) / 1000
                runOnUiThread { if (!handled) setStatus("正在解析… 已用 " + sec + " 秒", "busy") }
            }
        }, 0, 1000)
    }

    private fun stopTimer() {
        // Cancels both the tick timer and the pending 130 s timeout; every success, failure and
        // timeout path calls this.
        timer?.cancel()
        timer = null
        parseTimeout?.let { mainHandler.removeCallbacks(it) }
    }

    // ════════════════════════════════════════════════
    //  下载阶段：保存「当前解析到的视频」到相册
    // ════════════════════════════════════════════════
    private var playUrl = ""
    /**
     * Prevents a second concurrent save while a download thread is running.
     */
    private var downloading = false

    internal fun startDownload() {
        if (playUrl.isEmpty() || downloading) return
        // Below Android Q, writing to the public Movies folder needs WRITE_EXTERNAL_STORAGE;
        // without it this asks and returns, and the user must tap save again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
            toast("请允许存储权限后再保存")
            return
        }
        downloading = true
        btnDownload.isEnabled = false
        btnDownload.text = "保存中…"
        pbDownload.visibility = View.VISIBLE
        tvDlProgress.visibility = View.VISIBLE
        pbDownload.progress = 0
        tvDlProgress.text = "准备中…"

        // playUrl is read once here so that a new parse clearing the field does not change the
        // running download.
        val url = playUrl
        Thread {
            try {
                // If the first attempt throws, it is retried with an empty UA, which sends no
                // User-Agent header; each attempt removes its own partial file first.
                downloadWithUa(url, desktopUa)
            } catch (e: Exception) {
                try {
                    downloadWithUa(url, "")
                } catch (e2: Exception) {
                    // Only the second attempt's error message reaches the user.
                    runOnUiThread { failDownload(e2.message ?: "未知错误") }
                    return@Thread
                }
            }
            runOnUiThread {
                pbDownload.visibility = View.GONE
                tvDlProgress.text = "已保存到相册"
                btnDownload.text = "保存到相册"
                btnDownload.isEnabled = true
                downloading = false
                // Step 5 is marked only after a full save; btnParse is enabled again so a new link
                // can be parsed.
                markStep(4, "✓ 已保存到相册")
                btnParse.isEnabled = true
                toast("已保存到手机相册，可粘贴新链接继续下载")
            }
        }.start()
    }

    /** 用给定UA分段下载，成功写入相册；失败时清理半成品并抛出 */
    private fun downloadWithUa(playUrl: String, ua: String) {
        // Millisecond timestamp keeps names unique, so the retry writes a new entry rather than
        // reusing the removed one.
        val fileName = "douyin_" + System.currentTimeMillis() + ".mp4"
        val totalSize = getContentLength(playUrl, ua)
        // A size of zero or below, including -1 from a failed probe, throws and so triggers the
        // retry or the failure toast.
        if (totalSize <= 0) throw IOException("无法获取视频大小")

        val resolver = contentResolver
        var uri: Uri? = null
        var out: OutputStream? = null
        var file: File? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues()
                cv.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/示例视频")
                // IS_PENDING 1 keeps the entry out of other apps' view until it is cleared after
                // the last byte is written.
                cv.put(MediaStore.Video.Media.IS_PENDING, 1)
                uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
                out = resolver.openOutputStream(uri!!)
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "示例视频")
                dir.mkdirs()
                file = File(dir, fileName)
                out = FileOutputStream(file)
            }

            // 8 MiB ranges. Example: 20,000,000 bytes are requested as 0-8388607, 8388608-16777215
            // and 16777216-19999999.
            val chunkSize = 8 * 1024 * 1024
            var downloaded = 0L
            val buffer = ByteArray(512 * 1024)

            while (downloaded < totalSize) {
                // Range ends are inclusive, so the last chunk ends at totalSize - 1.
                val end = minOf(downloaded + chunkSize - 1, totalSize - 1)
                val conn = URL(playUrl).openConnection() as HttpURLConnection
                conn.setRequestProperty("Range", "bytes=$downloaded-$end")
                if (ua.isNotEmpty()) conn.setRequestProperty("User-Agent", ua)
                conn.setRequestProperty("Referer", webReferer)
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.connect()
                // A 200 reply is accepted as well as 206; every byte read advances downloaded, so
                // the loop ends once totalSize is reached.
                if (conn.responseCode != 206 && conn.responseCode != 200) {
                    throw IOException("下载被拒绝 HTTP " + conn.responseCode)
                }
                conn.inputStream.use { ins ->
                    var n: Int
                    // Reads until the stream ends; downloaded counts bytes actually received, so a
                    // short chunk makes the next range start where this one stopped.
                    while (ins.read(buffer).also { n = it } > 0) {
                        out!!.write(buffer, 0, n)
                        downloaded += n
                    }
                }
                // Example: 12,582,912 of 20,000,000 bytes gives 62%, shown as 12MB / 19MB because
                // both MB values are truncated.
                val pct = (downloaded * 100 / totalSize).toInt()
                val doneMb = downloaded / 1024 / 1024
                val totalMb = totalSize / 1024 / 1024
                runOnUiThread {
                    pbDownload.progress = pct
                    tvDlProgress.text = "下载中 " + pct + "%（" + doneMb + "MB / " + totalMb + "MB）"
                }
            }
            // Flushed and closed before IS_PENDING is cleared, so the gallery only exposes a
            // complete file.
            out!!.flush()
            out.close()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues()
                cv.put(MediaStore.Video.Media.IS_PENDING, 0)
                resolver.update(uri!!, cv, null, null)
            }
        } catch (e: Exception) {
            // On any failure the stream is closed and the partial media entry or file is deleted,
            // then the error is rethrown to startDownload.
            try { out?.close() } catch (ignore: Exception) {}
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) resolver.delete(uri, null, null)
                else file?.delete()
            } catch (ignore: Exception) {}
            throw e
        }
    }

    private fun getContentLength(url: String, ua: String): Long {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // A one-byte probe: a 206 reply carries the total after the slash, e.g. "bytes
            // 0-0/20000000" gives 20000000; other replies fall back to contentLengthLong, which is
            // -1 when unknown.
            conn.setRequestProperty("Range", "bytes=0-0")
            if (ua.isNotEmpty()) conn.setRequestProperty("User-Agent", ua)
            conn.setRequestProperty("Referer", webReferer)
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.connect()
            if (conn.responseCode == 206) {
                val cr = conn.getHeaderField("Content-Range")
                if (cr == null) -1 else {
                    val i = cr.lastIndexOf("/")
                    if (i >= 0) cr.substring(i + 1).trim().toLong() else -1
                }
            } else conn.contentLengthLong
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Restores the save button so the same playUrl can be tried again.
     */
    private fun failDownload(msg: String) {
        pbDownload.visibility = View.GONE
        tvDlProgress.visibility = View.GONE
        btnDownload.text = "保存到相册"
        btnDownload.isEnabled = true
        downloading = false
        toast("保存失败：" + msg)
    }

    // ── 从包信息读取版本号 ──
    private fun getAppVersion(): String = try {
        // A null versionName, or a lookup failure, shows an empty version after the v.
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    // ── 工具 ──
    private fun pasteFromClipboard() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read, coerced to text; a missing clip counts as empty.
        val clip: CharSequence = cm.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
        if (clip.isNotEmpty()) {
            etInput.setText(clip)
            toast("已粘贴，点「解析无水印」开始")
        } else {
            toast("剪贴板为空")
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        super.onDestroy()
        // Stops the tick timer and removes the timeout so they do not update views after the
        // activity is gone.
        stopTimer()
    }
}
