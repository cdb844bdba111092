/*
 * launch and call are shared with UnityPlayerActivityTest. launch takes the activity through
 * setup, from create to visible, as a launcher tap would. call makes sure a command has fully
 * finished before it returns, including the background threads it started and the work it posted
 * to the main thread.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The start: launches the app as Android does, then hands it the game's commands (one JSON a line, in the file
// that -Dcommands names) as Unity's Java bridge does, and runs what they post to the main thread.
@RunWith(RobolectricTestRunner.class)
public class Start {
	static ActivityController<UnityPlayerActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(UnityPlayerActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	static void call(Activity activity, String json) throws Exception {
		// Taken before the call, so that only threads the command starts are joined after it.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		Method method = UnityPlayerActivity.class.getDeclaredMethod("UnityCallSystem", String.class);
		method.setAccessible(true);
		method.invoke(activity, json);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Daemon threads are not awaited.
			if (!running.contains(thread) && !thread.isDaemon()) {
				thread.join();
			}
		}
		// Runs after the joins, so main-thread work that those threads posted also runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Activity activity = launch().get();
		// Without the commands property, Paths.get gets a null argument and throws.
		for (String json : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
			call(activity, json);
		}
	}
}
