/*
 * Lists push messages. On create it starts the polling service, reports the opening push if the
 * launching intent carries an id, and shows the message from the intent above the locally stored
 * history. A background thread then fetches server history and, on success, renders again with a
 * merged list deduplicated by title and content. Tapping a card reports it when it has a server id
 * and opens its URL in WebActivity.
 */
package com.melvarex.website

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class PushActivity : AppCompatActivity() {

    private lateinit var llList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push)

        llList = findViewById(R.id.llPushList)
        findViewById<TextView>(R.id.tvPushBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvPushRefresh).setOnClickListener { load() }

        PushPollService.start(this)

        // 若是被推送通知打开的，标记已点击
        val pid = intent.getLongExtra("push_id", -1L)
        // Ids of zero or below, including the -1 default for a missing extra, are not reported.
        if (pid > 0) PushManager.reportOpen(this, pid)

        // 通知携带的最新一条：先展示在最上面，再拉服务器历史补全
        val t = intent.getStringExtra("push_title") ?: ""
        val c = intent.getStringExtra("push_content") ?: ""
        val tm = intent.getStringExtra("push_time") ?: ""
        val u = intent.getStringExtra("push_url") ?: ""
        // Missing extras become empty strings, and a blank title means no intent entry is placed
        // at the top.
        load(t, c, tm, u)

        // 通知带链接时：稍后直接打开对应页面
        if (u.isNotBlank()) {
            // After 600 ms the linked page opens over this list, so going back returns to the
            // messages.
            Handler(Looper.getMainLooper()).postDelayed({
                startActivity(Intent(this, WebActivity::class.java).putExtra("jxs_url", u))
            }, 600)
        }
    }

    /** 显示本地持久化的消息，并异步从服务器拉最新历史再刷新 */
    private fun load() = load("", "", "", "")

    /**
     * @param notifyTitle 通知携带的（最新）一条；非空时先置顶展示
     */
    private fun load(notifyTitle: String, notifyContent: String, notifyTime: String, notifyUrl: String) {
        val local = PushManager.history(this)
        // 先展示：首条通知（若无对应本地记录）+ 本地持久化
        val firstScreen = mutableListOf<PushMsg>()
        if (notifyTitle.isNotBlank()) {
            // The intent message is left out when a local record has the same title and content,
            // which avoids a doubled first entry.
            val dup = local.any { it.title == notifyTitle && it.content == notifyContent }
            // Id -1 marks an entry built from the intent, and cards with ids that are not positive
            // are never reported as opened.
            if (!dup) firstScreen += PushMsg(-1L, notifyTitle, notifyContent, notifyUrl, notifyTime)
        }
        firstScreen += local
        render(firstScreen)

        Thread {
            val remote = try {
                // fetchHistory runs on this worker thread, and any exception it throws becomes an
                // empty list.
                PushManager.fetchHistory(this)
            } catch (_: Exception) {
                emptyList()
            }
            // An empty remote result keeps the first render as it is, so local-only messages stay
            // visible.
            if (remote.isEmpty()) return@Thread  // 拉取失败/空，保留已展示的即可
            Handler(Looper.getMainLooper()).post {
                // 首条通知 + 远端 + 本地，按“标题|内容”去重合并
                val merged = mutableListOf<PushMsg>()
                val seen = HashSet<String>()
                // Here the intent entry also needs non-blank content; when present it always comes
                // first, and a remote message with the same key is dropped.
                if (notifyTitle.isNotBlank() && notifyContent.isNotBlank()) {
                    merged += PushMsg(-1L, notifyTitle, notifyContent, notifyUrl, notifyTime)
                    seen += "$notifyTitle|$notifyContent"
                }
                // The loop order sets precedence: remote entries win over local ones with the same
                // title|content key, e.g. a local and a remote "A|B" keep only the remote one.
                for (m in remote) pushIfNew(seen, merged, m)
                for (m in local) pushIfNew(seen, merged, m)
                render(merged)
            }
        }.start()
    }

    private fun pushIfNew(seen: HashSet<String>, list: MutableList<PushMsg>, m: PushMsg) {
        // HashSet.add returns false for a key already seen, so only the first message per key is
        // appended.
        if (seen.add("${m.title}|${m.content}")) list += m
    }

    private fun render(msgs: List<PushMsg>) {
        // Each render rebuilds the list from scratch, so the merged render fully replaces the
        // first one.
        llList.removeAllViews()
        if (msgs.isEmpty()) {
            val tv = TextView(this)
            tv.text = "暂无消息"
            tv.gravity = android.view.Gravity.CENTER
            tv.textSize = 14f
            tv.setTextColor(0xFF999999.toInt())
            tv.setPadding(0, 90, 0, 0)
            llList.addView(tv)
            return
        }
        for (m in msgs) llList.addView(buildCard(m))
        val hint = TextView(this)
        hint.text = "— 点击消息查看详情，带链接的消息将直接打开对应页面 —"
        hint.gravity = android.view.Gravity.CENTER
        hint.textSize = 12f
        hint.setTextColor(0xFFBBBBBB.toInt())
        hint.setPadding(0, 16, 0, 8)
        llList.addView(hint)
    }

    private fun buildCard(m: PushMsg): View {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.background = ContextCompat.getDrawable(this, R.drawable.bg_push_card)
        card.setPadding(dip(16), dip(14), dip(16), dip(14))

        val title = TextView(this)
        title.text = m.title
        title.textSize = 16f
        title.setTypeface(null, android.graphics.Typeface.BOLD)
        title.setTextColor(0xFF1F2937.toInt())
        card.addView(title)

        val content = TextView(this)
        content.text = m.content
        content.textSize = 14f
        content.setTextColor(0xFF444444.toInt())
        content.setPadding(0, dip(8), 0, 0)
        card.addView(content)

        val time = TextView(this)
        time.text = m.time
        time.textSize = 12f
        time.setTextColor(0xFFAAAAAA.toInt())
        time.setPadding(0, dip(8), 0, 0)
        card.addView(time)

        card.setOnClickListener {
            if (m.id > 0) PushManager.reportOpen(this, m.id)
            if (m.url.isNotBlank()) {
                startActivity(Intent(this, WebActivity::class.java).putExtra("jxs_url", m.url))
            } else {
                Toast.makeText(this, "本条消息无跳转链接", Toast.LENGTH_SHORT).show()
            }
        }
        return card
    }

    /**
     * Converts dp to pixels and truncates the result; at density 2.75, 16 dp gives 44 px.
     */
    private fun dip(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
