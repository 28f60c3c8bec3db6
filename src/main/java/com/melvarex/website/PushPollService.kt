/*
 * Keeps a foreground service running that periodically triggers PushManager.check on a worker
 * thread. onCreate puts the service in the foreground with a low-importance ongoing notification,
 * and onStartCommand posts the poll runnable once, guarded by started. The runnable then
 * reschedules itself on the main-looper handler, with a delay that depends on whether the screen
 * is interactive. onDestroy cancels the pending run and resets the flag, and the companion start
 * function picks the launch call by API level and swallows any launch failure.
 */
package com.melvarex.website

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import kotlin.random.Random

/**
 * 常驻推送轮询服务（前台服务）。
 *
 * onCreate 中立即 startForeground。
 *
 * 轮询：亮屏 90~180s（随机抖动），灭屏 600~1200s（省电）。
 */
class PushPollService : Service() {

    /**
     * Bound to the main looper, so pollTask runs on the UI thread; only the network check is moved
     * off it, by pollOnce.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var started = false
    private val pollTask = object : Runnable {
        override fun run() {
            pollOnce()
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // 亮屏较快轮询；灭屏低频省电
            val interval = if (pm.isInteractive) 90_000L + Random.nextLong(0, 90_000) else 600_000L + Random.nextLong(0, 600_000)
            // pollOnce returns as soon as its thread starts, so the delay is counted from that
            // spawn, not from when the check finishes.
            handler.postDelayed(this, interval)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        // Foreground is entered here, before any start command is handled, because a service
        // launched with startForegroundService must call startForeground promptly.
        super.onCreate()
        // 立即进入前台
        startForeground(NOTIFY_ID, buildPersistNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without this guard, a repeated start call would post a second, parallel chain of polls.
        if (!started) {
            started = true
            handler.post(pollTask)
        }
        // START_STICKY lets the system recreate the service after it is killed; onCreate runs
        // again and re-enters the foreground.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancels only the next scheduled run; a thread already spawned by pollOnce keeps running.
        handler.removeCallbacks(pollTask)
        started = false
        super.onDestroy()
    }

    private fun pollOnce() {
        // 后台线程拉取
        Thread {
            // Errors are swallowed, so a failed check cannot crash the thread; the schedule
            // carries on regardless because rescheduling does not depend on this result.
            try { PushManager.check(applicationContext) } catch (_: Exception) { }
        }.start()
    }

    private fun buildPersistNotification(): Notification {
        // 常驻通知通道：低重要性，不显示角标
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older devices skip channel setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_PERSIST, "推送服务", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, PushActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_PERSIST)
        else Notification.Builder(this)
        return b
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("示例资讯站")
            .setContentText("消息推送服务运行中，保证及时收到通知")
            .setContentIntent(open)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_MIN)
            .build()
    }

    companion object {
        private const val NOTIFY_ID = 7788
        private const val CHANNEL_PERSIST = "push_persist_channel"

        /**
         * 启动服务。后台启动受限时可能抛异常，这里捕获防闪退。
         */
        fun start(context: Context) {
            // Catches launch refusals, such as background-start restrictions, so the caller never
            // crashes.
            try {
                val intent = Intent(context, PushPollService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (_: Exception) { /* 启动被限制等，静默跳过 */ }
        }
    }
}
