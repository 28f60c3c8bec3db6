/*
 * Receives WeChat callback intents and passes them through an API handle, which calls onReq or
 * onResp. It shows a toast for the share result and finishes itself after each callback and after
 * any failure while handling an intent.
 */
package com.melvarex.website.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.melvarex.website.WxShare
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信分享的回调入口。
 * 收到分享结果后显示提示并立即结束自身。
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            api = WXAPIFactory.createWXAPI(this, WxShare.WX_APP_ID, false)
            api?.handleIntent(intent, this)
        } catch (_: Exception) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent before the same handle processes
        // it.
        setIntent(intent)
        try {
            api?.handleIntent(intent, this)
        } catch (_: Exception) {
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // A null response has a null errCode, so it falls into the else branch and shows the
        // not-completed toast.
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> try { Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
            BaseResp.ErrCode.ERR_USER_CANCEL -> { /* 用户取消，静默 */ }
            else -> try { Toast.makeText(this, "分享未完成，请重试", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
        }
        finish()
    }
}
