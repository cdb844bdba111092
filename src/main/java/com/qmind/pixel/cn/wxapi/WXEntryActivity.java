/*
 * Turns a WeChat answer into extras for the game's activity: onCreate has the WeChat API decode
 * the launching intent and call onResp with the result, then finishes. onResp always starts
 * UnityPlayerActivity with the answer's type, adding code for a successful login, or errCode and
 * prepayId for a payment.
 */
package com.qmind.pixel.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayerActivity;

// WeChat starts this activity with its answer; it hands the answer on to UnityPlayerActivity.onNewIntent.
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false).handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent(this, UnityPlayerActivity.class);
		intent.putExtra("type", resp.getType());
		// A failed login adds no code, so its type alone tells the game that it failed.
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ERR_OK) {
			intent.putExtra("code", ((SendAuth.Resp) resp).code);
		} else if (resp instanceof PayResp) {
			intent.putExtra("code", resp.errCode);
			intent.putExtra("nativeOrderId", ((PayResp) resp).prepayId);
		}
		startActivity(intent);
	}
}
