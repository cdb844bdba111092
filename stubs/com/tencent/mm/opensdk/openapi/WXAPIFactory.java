// Stand-in for the WeChat OpenSDK (its AAR won't load under Robolectric), a sign-in and billing host that is not
// rebuilt: installed when the package manager knows WeChat, requests are logged, answers read from intent extras.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				Log.d("WXAPI", "registerApp " + id);
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				// Opens nothing; OpenSDK's sendReq launches WeChat with the request.
				boolean sent = isWXAppInstalled();
				Log.d("WXAPI", "sendReq " + req + (sent ? " sent" : " not sent"));
				return sent;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp;
				// Plain keys type, code, prepayId and errCode, not the ones OpenSDK writes.
				int type = intent.getIntExtra("type", 0);
				if (type == 1) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra("code");
					resp = auth;
				} else if (type == 5) {
					PayResp pay = new PayResp();
					pay.prepayId = intent.getStringExtra("prepayId");
					resp = pay;
				} else {
					return false;
				}
				resp.errCode = intent.getIntExtra("errCode", -1);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
