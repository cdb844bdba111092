/*
 * Shared base for QQ login listeners: errors and cancels are only logged under the tag Unity, and
 * subclasses supply onComplete.
 */
package com.unity3d.player;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public abstract class BaseUiListener implements IUiListener {
	@Override
	public void onError(UiError e) {
		Log.d("Unity", "QQ onError=" + e.errorCode + " " + e.errorMessage);
	}

	@Override
	public void onCancel() {
		Log.d("Unity", "QQ onCancel");
	}
}
