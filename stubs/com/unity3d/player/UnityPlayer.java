// Stand-in for the Unity engine's player view, which is not rebuilt: a plain view that logs what it is told.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	/**
	 * Ignores events, so no unload or quit arrives.
	 */
	public UnityPlayer(Context context, IUnityPlayerLifecycleEvents events) {
		super(context);
		setFocusable(true);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs; Unity calls that method on that object.
		Log.d(gameObject, method + " " + message);
	}

	private static void log(String told) {
		Log.d("UnityPlayer", told);
	}

	public void newIntent(Intent intent) { log("newIntent " + intent); }
	public void destroy() { log("destroy"); }
	public void pause() { log("pause"); }
	public void resume() { log("resume"); }
	public void lowMemory() { log("lowMemory"); }
	public void configurationChanged(Configuration config) { log("configurationChanged"); }
	public void windowFocusChanged(boolean hasFocus) { log("windowFocusChanged " + hasFocus); }

	public boolean injectEvent(InputEvent event) {
		log("injectEvent " + event);
		return true;
	}
}
