/*
 * Works out which runtime permissions are still missing and shows a guide dialog asking for them
 * at most once per calendar day. maybeShow checks missingPermissions and a date string stored in
 * shared preferences. The dialog's open button checks the missing list again, requests it under
 * REQ_PERMS and then sends the user to the battery optimisation page. Either button records
 * today's date, so the guide stays quiet until the date changes.
 */
package com.melvarex.website

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 权限引导（一次性申请缺失权限 + 每日提醒一次）。
 * 要收的权限集中在这一处，加新权限只需改 [missingPermissions]。
 */
object PermGuide {
    /**
     * Request code passed to requestPermissions; the activity's onRequestPermissionsResult
     * receives the result with this value.
     */
    const val REQ_PERMS = 601

    private const val PREFS = "jxs_life"
    /**
     * Holds the last reminder day as yyyy-MM-dd; if nothing is stored yet, remindedToday is false.
     */
    private const val KEY_DATE = "perm_guide_date"

    /** 当前还缺哪些运行时权限（不含需跳设置页的电池优化授权）。 */
    fun missingPermissions(ctx: Context): List<String> {
        val missing = mutableListOf<String>()
        // 通知：Android 13+ 为运行时权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Below API 33 notifications need no runtime grant, so this permission is never added
            // there.
            missing += Manifest.permission.POST_NOTIFICATIONS
        }
        // 定位：精确 + 粗略一并申请
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only the fine grant is checked; when it is missing, both fine and coarse are added,
            // so the list holds two location entries.
            missing += Manifest.permission.ACCESS_FINE_LOCATION
            missing += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // 相机
        if (ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing += Manifest.permission.CAMERA
        }
        return missing
    }

    /** 是否已全部授予。 */
    fun hasAll(ctx: Context): Boolean = missingPermissions(ctx).isEmpty()

    /**
     * Formats the device's current date, and a day is detected by comparing these strings, so a
     * change of date resets the daily limit.
     */
    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    private fun remindedToday(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DATE, "") == today()

    private fun markToday(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DATE, today()).apply()
    }

    /**
     * 是否该弹权限引导：全部已授予 → false（不打扰）；当天已提醒 → false（每天只提醒一次）；
     * 否则弹出引导，返回 true。
     */
    fun maybeShow(activity: Activity): Boolean {
        // Returns false without any UI when nothing is missing or when the stored date equals
        // today.
        if (hasAll(activity) || remindedToday(activity)) return false
        PermGuideDialog.show(
            activity,
            onOpen = {
                val missing = missingPermissions(activity)
                if (missing.isNotEmpty()) {
                    // The list is read again at click time, so the request reflects the grants
                    // held at the moment of the click.
                    activity.requestPermissions(missing.toTypedArray(), REQ_PERMS)
                }
                // 忽略电池优化需跳系统设置页授权（无运行时弹窗）
                requestIgnoreBattery(activity)
                markToday(activity)
            },
            onLater = { markToday(activity) }
        )
        // True means the dialog was shown, not that anything was granted; the date is written only
        // when a button is pressed.
        return true
    }

    /**
     * 申请忽略电池优化：仅当尚未授权时打开系统请求页，出错时忽略。
     */
    fun requestIgnoreBattery(activity: Activity) {
        try {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            // If the app is already exempt, nothing is opened; any exception, such as no activity
            // handling the intent, is swallowed.
            if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                activity.startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${activity.packageName}"))
                )
            }
        } catch (_: Exception) {
        }
    }
}
