/*
 * Forwards the payment result code as text to the current web screen, using the generic error code
 * for a null response, then finishes.
 */
package com.melvarex.website.wxapi

import com.melvarex.website.App
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * 微信支付的回调入口（与分享回调共用 SDK 接入）。
 * 把结果码交给当前的 WebActivity（由它通知网页 window.__jxsPay），然后结束自身。
 */
class WXPayEntryActivity : WXEntryActivity() {
    override fun onResp(resp: BaseResp?) {
        App.currentWebActivity?.onWxPayResult((resp?.errCode ?: BaseResp.ErrCode.ERR_COMM).toString())
        finish()
    }
}
