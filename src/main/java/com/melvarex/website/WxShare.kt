/*
 * Wraps the WeChat SDK for app registration, install checks, webpage sharing and launching
 * payment. Each public method builds a fresh API handle from the application context and catches
 * every exception, returning false or doing nothing instead of throwing. shareWebpage registers
 * the app ID, fills in fallback texts, attaches the launcher icon shrunk to a 32 KB budget as a
 * thumbnail, and then sends the request to the chosen scene.
 */
package com.melvarex.website

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream

import org.json.JSONObject

/**
 * 微信相关工具：判断是否安装、向微信发送网页分享、调起微信支付。
 */
object WxShare {

    /**
     * Used both to create API handles and to register, and wxPay falls back to it when the payment
     * JSON has no appid.
     */
    const val WX_APP_ID = "YOUR_WX_APP_ID"

    const val SCENE_SESSION = SendMessageToWX.Req.WXSceneSession
    const val SCENE_TIMELINE = SendMessageToWX.Req.WXSceneTimeline

    /**
     * A new handle is created on each call rather than cached, and the application context keeps
     * it from holding an Activity.
     */
    private fun api(ctx: Context): IWXAPI =
        WXAPIFactory.createWXAPI(ctx.applicationContext, WX_APP_ID, true)

    /** 注册应用 */
    fun registerWx(ctx: Context) {
        try { api(ctx).registerApp(WX_APP_ID) } catch (_: Exception) {}
    }

    /** 检测是否安装了微信 */
    fun isWxInstalled(ctx: Context): Boolean =
        try { api(ctx).isWXAppInstalled } catch (_: Exception) { false }

    /** 分享链接到好友或朋友圈（scene 为 SCENE_SESSION / SCENE_TIMELINE） */
    fun shareWebpage(ctx: Context, url: String, title: String, desc: String, scene: Int): Boolean {
        return try {
            val api = api(ctx)
            // A failed registration stops the share with a toast, and this return leaves
            // shareWebpage with false without reaching the catch.
            if (!api.registerApp(WX_APP_ID)) {
                Toast.makeText(ctx, "微信分享初始化失败：请核对微信开放平台应用签名", Toast.LENGTH_LONG).show()
                return false
            }
            val media = WXWebpageObject().apply { webpageUrl = url }
            val msg = WXMediaMessage(media).apply {
                this.title = title.ifBlank { "示例资讯平台" }
                description = desc.ifBlank { "示例资讯平台 - 本地综合信息服务平台" }
                // 逐轮降低 JPEG 质量并缩小图标，直到压缩结果不超过 32KB 或质量降到下限
                appIconBitmap(ctx)?.let { icon ->
                    var bmp = icon
                    val baos = ByteArrayOutputStream()
                    var quality = 90
                    // Worked case: if quality 90 gives more than 32768 bytes, quality drops to 80
                    // and the image is scaled to 80x80. Later rounds keep 80x80 and only lower the
                    // quality. At most seven compressions run, from 90 down to 30. If 30 still
                    // exceeds the limit, the loop exits at 20 without another check and the last
                    // bitmap is used anyway.
                    while (quality > 20) {
                        baos.reset()
                        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                        if (baos.size() <= 32 * 1024) break
                        quality -= 10
                        bmp = scaleBitmap(bmp, 80)
                    }
                    setThumbImage(bmp)
                }
            }
            val req = SendMessageToWX.Req().apply {
                transaction = "jxs_share_" + System.currentTimeMillis()
                message = msg
                this.scene = scene
            }
            // False means the request could not be dispatched, so the user is asked to check that
            // WeChat is installed.
            val sent = api.sendReq(req)
            if (!sent) {
                Toast.makeText(ctx, "无法调起微信，请确认已安装微信后重试", Toast.LENGTH_SHORT).show()
            }
            sent
        } catch (_: Exception) {
            Toast.makeText(ctx, "分享失败，请稍后再试", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /** 调起微信支付（参数为后端统一下单返回的 JSON 字符串） */
    fun wxPay(ctx: Context, paramsJson: String): Boolean {
        return try {
            // Malformed JSON throws here and yields false. Missing keys become empty strings,
            // except appid and package, which default to WX_APP_ID and Sign=WXPay.
            val j = JSONObject(paramsJson)
            val appId = j.optString("appid", WX_APP_ID)
            val api = api(ctx).also { it.registerApp(WX_APP_ID) }
            val req = PayReq().apply {
                this.appId = appId
                partnerId = j.optString("partnerid")
                prepayId = j.optString("prepayid")
                packageValue = j.optString("package", "Sign=WXPay")
                nonceStr = j.optString("noncestr")
                timeStamp = j.optString("timestamp")
                sign = j.optString("sign")
            }
            api.sendReq(req)
        } catch (_: Exception) {
            false
        }
    }

    /** 取应用图标作为分享缩图；取不到返回 null（此时分享不带缩图） */
    private fun appIconBitmap(ctx: Context): Bitmap? {
        return try {
            // getIdentifier returns 0 when no mipmap named ic_launcher exists, and decodeResource
            // can also return null, so the share then goes without a thumbnail.
            val id = ctx.resources.getIdentifier("ic_launcher", "mipmap", ctx.packageName)
            if (id == 0) null else BitmapFactory.decodeResource(ctx.resources, id)
        } catch (_: Exception) {
            null
        }
    }

    /* 缩放为 size x size；失败时返回原图 */
    private fun scaleBitmap(src: Bitmap, size: Int): Bitmap {
        // Any scaling exception returns the source bitmap, so the compression loop keeps running
        // on the unscaled image.
        return try { Bitmap.createScaledBitmap(src, size, size, true) } catch (_: Exception) { src }
    }
}
