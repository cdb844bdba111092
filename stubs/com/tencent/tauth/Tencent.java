// Stand-in for the QQ Connect SDK (not served here), a sign-in host that is not rebuilt: login starts QQ's
// login screen for a result, whose intent carries QQ's answer as the JSON extra "response".
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class Tencent {
	public static final int REQUEST_LOGIN = 11101;
	private static Tencent current;
	private JSONObject session;

	/**
	 * Ignored here; the QQ SDK records this grant.
	 */
	public static void setIsPermissionGranted(boolean granted, String model) {
	}

	public static Tencent createInstance(String appId, Context context, String authorities) {
		return current = new Tencent();
	}

	public boolean isSessionValid() {
		// No token or expiry check, unlike the QQ SDK.
		return session != null;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		activity.startActivityForResult(new Intent("com.tencent.tauth.LOGIN").putExtra("scope", scope), REQUEST_LOGIN);
	}

	public void logout(Context context) {
		session = null;
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_LOGIN) {
			return false;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
			return true;
		}
		JSONObject response;
		try {
			response = new JSONObject(data.getStringExtra("response"));
		} catch (Exception e) {
			listener.onError(new UiError(-1, String.valueOf(e)));
			return true;
		}
		current.session = response;
		listener.onComplete(response);
		return true;
	}
}
