/*
 * Each test gets a freshly launched UnityPlayerActivity with its logs cleared. It drives the
 * activity with commands through Start.call, or with lifecycle, input and activity-result calls,
 * and then checks log lines by tag. SystemAndUnity holds what the game was sent, since
 * UnitySendMessage logs under the object name. UnityPlayer holds what the player view was told,
 * WXAPI the WeChat requests, and Unity the activity's own diagnostics. WeChat answers are replayed
 * by creating an entry activity from a crafted intent and handing the intent it starts to the
 * running activity.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.alipay.sdk.app.PayTask;
import com.qmind.pixel.cn.wxapi.WXEntryActivity;
import com.qmind.pixel.cn.wxapi.WXPayEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;

// Commands are lenient JSON; sent() gives the game's JSON with ' for ".
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	private static final String WX_PAY = "{cmd:'NativeCommand.PayRequest',platform:'wx',prepayId:'p1',package:'Sign=WXPay',nonceStr:'n',timeStamp:'1',sign:'s'}";
	private static final String ALIPAY = "{cmd:'NativeCommand.PayRequest',platform:'alipay',orderInfo:'o'}";
	/**
	 * Rebuilt by launch before every test, so no state carries over between tests.
	 */
	private ActivityController<UnityPlayerActivity> controller;
	private UnityPlayerActivity activity;

	@Before
	public void launch() {
		controller = Start.launch();
		activity = controller.get();
		// Drops the lines logged while launching, so each test sees only what it caused.
		ShadowLog.clear();
	}

	private static String logs(String tag) {
		// Several lines compare as one newline-joined string; a tag with no lines gives an empty
		// string.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
	}

	private static String sent() {
		return logs("SystemAndUnity").replace('"', '\'');
	}

	private void call(String command) throws Exception {
		// A bare name such as PayQueryOrders becomes {cmd:'NativeCommand.PayQueryOrders'}; text
		// starting with { is sent as it is, even when it is not JSON.
		Start.call(activity, command.startsWith("{") ? command : "{cmd:'NativeCommand." + command + "'}");
	}

	private void installWeChat() {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// After this, getPackageInfo for com.tencent.mm succeeds, which is how WXAPIFactory's
		// isWXAppInstalled decides that WeChat is installed.
		shadowOf(activity.getPackageManager()).installPackage(weChat);
	}

	private void answer(Class<? extends Activity> entry, Intent weChat) {
		// create() runs onCreate, where the entry activity decodes the extras and onResp starts
		// the next activity.
		Activity wx = Robolectric.buildActivity(entry, weChat).create().get();
		Intent next = shadowOf(wx).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
		// Delivers the started intent to the activity that is already running, rather than
		// building a second one.
		controller.newIntent(next);
	}

	@Test
	public void startShowsTheFocusedPlayer() {
		// The player view must be the first child of the content root and must hold focus.
		assertEquals(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(activity.mUnityPlayer.isFocused());
	}

	@Test
	public void lifeReachesThePlayer() {
		controller.pause().resume();
		activity.onLowMemory();
		// onLowMemory and these two trims make three calls, but the expected log holds only two
		// lowMemory lines, so one trim level must not reach the player.
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		activity.onConfigurationChanged(new Configuration());
		activity.onWindowFocusChanged(false);
		// stop adds no line: the expected log goes straight from the second pause to destroy.
		controller.pause().stop().destroy();
		assertEquals("pause\nresume\nlowMemory\nlowMemory\nconfigurationChanged\nwindowFocusChanged false\npause\ndestroy", logs("UnityPlayer"));
		// Unloading the player must move the task to the back.
		activity.onUnityPlayerUnloaded();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void inputReachesThePlayerAndBackTellsTheGame() {
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A multi-character event (ACTION_MULTIPLE with the text "ab") must be passed on as well.
		activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
		// Six UnityPlayer lines are expected, one for each event above, yet only the Back release
		// tells the game anything, with status 1.
		assertEquals(6, ShadowLog.getLogsForTag("UnityPlayer").size());
		assertEquals("SystemCallUnity {'cmd':'NativeCommand.OnAndroidKeyBack','status':1}", sent());
	}

	@Test
	public void payQueryOrdersAnswersAnEmptyList() throws Exception {
		call("PayQueryOrders");
		assertEquals("SystemCallUnity {'cmd':'NativeCommand.PayQueryOrders','status':1,'bills':[]}", sent());
	}

	@Test
	public void notificationCheckTellsOnAndOff() throws Exception {
		call("NOTIFICATION_CHECK");
		// Robolectric starts with notifications enabled, so the first check answers 1 and the
		// second, after this, answers 0.
		shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		call("NOTIFICATION_CHECK");
		assertEquals("SystemCallUnity {'cmd':'NativeCommand.NOTIFICATION_CHECK','status':1}\n"
				+ "SystemCallUnity {'cmd':'NativeCommand.NOTIFICATION_CHECK','status':0}", sent());
	}

	@Test
	public void settingsOpenTheAppsNotificationsAndDetails() throws Exception {
		// Both commands open system settings for this app's own package: notifications through the
		// EXTRA_APP_PACKAGE extra, details through a package: URI.
		call("NOTIFICATION_SETTINGS");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
		assertEquals("com.qmind.pixel.cn", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		call("APPLICATION_DETAILS");
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:com.qmind.pixel.cn", started.getDataString());
	}

	@Test
	public void screenShotIsCopiedToMediaAndScannedAndAMissingOneReported() throws Exception {
		File shot = new File(activity.getCacheDir(), "shot.png");
		String take = "{cmd:'NativeCommand.TakeScreenShot',filePath:'" + shot + "'}";
		shot.createNewFile();
		// With invalid data refused, decoding the empty file yields no bitmap, so the first call
		// must save nothing.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		call(take);
		try (FileOutputStream out = new FileOutputStream(shot)) {
			// A real 2×2 PNG, so the second call has an image to copy.
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		call(take);
		call("{cmd:'NativeCommand.TakeScreenShot',filePath:'/missing.png'}");
		// Joining every scanned path with no separator names one file only if exactly one was
		// scanned, so neither the empty file nor the missing one may be scanned.
		File saved = new File(String.join("", ShadowMediaScannerConnection.getSavedPaths()));
		assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), saved.getParentFile());
		assertTrue(saved.getName().endsWith(".png") && saved.length() > 0);
	}

	@Test
	public void quitKillsTheProcess() throws Exception {
		call("QuitGame");
		// Robolectric records killProcess instead of killing, so the test keeps running and can
		// check that the pid was its own.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void restartStartsTheLauncherInAFreshTaskThenExits() throws Exception {
		List<Integer> exits = new ArrayList<>();
		// System.exit becomes a recorded status and a SecurityException, so the JVM running the
		// tests survives; checkPermission is emptied so that nothing else is refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit");
			}
		});
		try {
			call("RestartApp");
		} finally {
			// Removed in finally, even when the call throws, so no later test runs under it.
			System.setSecurityManager(null);
		}
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
		// Exactly NEW_TASK and CLEAR_TASK, with no other flag, so the launcher activity starts in
		// a fresh task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
		// System.exit must have been called once, with status 0.
		assertEquals(List.of(0), exits);
	}

	@Test
	public void aCommandThatIsNotJsonSendsNothing() throws Exception {
		// The parse failure must be swallowed: the game is sent nothing, and the reflective call
		// returns without throwing.
		call("{not json");
		assertEquals("", sent());
	}

	@Test
	public void initRegistersWithWeChatAndAgainOnItsRefresh() throws Exception {
		call("InitSDK");
		activity.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		// Robolectric queues the broadcast on the main looper, so idle is what runs the receiver
		// that registers again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("registerApp YOUR_WX_APP_ID\nregisterApp YOUR_WX_APP_ID", logs("WXAPI"));
	}

	@Test
	public void wxLoginSendsAuthWhenInstalledElse999() throws Exception {
		call("InitSDK");
		call("WX_Login");
		installWeChat();
		call("WX_Login");
		// Before installWeChat, the game gets 999; after it, the request is sent and the game
		// hears nothing yet, so sent() holds a single line.
		assertEquals("SystemCallUnity {'cmd':'NativeCommand.WX_Login','status':999}", sent());
		// BaseReq's toString prints the simple name Req and its public fields, so the second
		// attempt must be a sent SendAuth request with scope snsapi_userinfo and state none.
		assertTrue(logs("WXAPI").endsWith("sendReq Req scope=snsapi_userinfo state=none sent"));
	}

	@Test
	public void wxLoginAnswerSendsTheCodeOrFailure() {
		// type 1 makes WXAPIFactory build a SendAuth.Resp: errCode 0 gives status 1 with code c1,
		// while -2 drops the code and gives status 0.
		answer(WXEntryActivity.class, new Intent().putExtra("type", 1).putExtra("errCode", 0).putExtra("code", "c1"));
		answer(WXEntryActivity.class, new Intent().putExtra("type", 1).putExtra("errCode", -2).putExtra("code", "c2"));
		assertEquals("SystemCallUnity {'cmd':'NativeCommand.WX_Login','status':1,'code':'c1'}\n"
				+ "SystemCallUnity {'cmd':'NativeCommand.WX_Login','status':0}", sent());
	}

	@Test
	public void wxPaySendsTheRequestWhenInstalledElse999AndLogsAMissingField() throws Exception {
		call("InitSDK");
		call(WX_PAY);
		installWeChat();
		call(WX_PAY);
		// The replace changes only the key sign, because Sign=WXPay is capitalised; the command
		// then lacks sign, and the game gets status 0 while org.json's error is logged.
		call(WX_PAY.replace("sign", "signed"));
		assertEquals("SystemCallUnity {'cmd':'NativeCommand.PayRequest','status':999}\n"
				+ "SystemCallUnity {'cmd':'NativeCommand.PayRequest','status':0}", sent());
		// The second call must copy prepayId, package, nonceStr, timeStamp and sign into the
		// PayReq, with package landing in packageValue.
		assertTrue(logs("WXAPI").endsWith("prepayId=p1 packageValue=Sign=WXPay nonceStr=n timeStamp=1 sign=s sent"));
		assertTrue(logs("Unity").endsWith("PayRequest err=No value for sign"));
	}

	@Test
	public void wxPayAnswerSendsTheBill() {
		// type 5 builds a PayResp, and WXEntryActivity passes errCode -2 on as code and p1 as
		// nativeOrderId, which reach the game as one wx bill.
		answer(WXPayEntryActivity.class, new Intent().putExtra("type", 5).putExtra("errCode", -2).putExtra("prepayId", "p1"));
		assertEquals("SystemCallUnity {'cmd':'NativeCommand.PayRequest','status':1,'bills':[{'type':'wx','code':-2,'nativeOrderId':'p1'}]}", sent());
	}

	@Test
	public void qqLoginStartsOnceAnswersTheGameAndLogoutEndsIt() throws Exception {
		call("InitSDK");
		call("QQ_Login");
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		// RESULT_OK with the response extra goes to onActivityResult; Tencent parses it and keeps
		// it as the session, and only openid reaches the game.
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("response", "{openid:'o1',pf:''}"));
		assertEquals("SystemCallUnity {'cmd':'NativeCommand.QQ_Login','status':1,'openid':'o1'}", sent());
		call("QQ_Login");
		// A valid session must stop a second login from starting; QQ_Logout clears it, so the
		// third attempt starts login again.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		call("QQ_Logout");
		call("QQ_Login");
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void qqJoinGroupOpensTheLinkAndLogsWhatCantOpen() throws Exception {
		String join = "{cmd:'NativeCommand.QQ_JoinGroup',url:'mqqapi://card/show_pslcard?uin=',key:'k1'}";
		call(join);
		// The key k1 is appended to url.
		assertEquals("mqqapi://card/show_pslcard?uin=k1", shadowOf(activity).getNextStartedActivity().getDataString());
		// Robolectric now throws ActivityNotFoundException for an intent that no activity
		// resolves, so the second join must take the failure path and log under Unity.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		call(join);
		assertTrue(logs("Unity").startsWith("mqqopensdkapi="));
	}

	@Test
	public void alipayAnswersTheGameUnpaid() throws Exception {
		call(ALIPAY);
		// PayTask answers 6001 with an empty result, which reaches the game as code 6001 with
		// empty order ids.
		assertEquals("SystemCallUnity {'cmd':'NativeCommand.PayRequest','status':1,'bills':[{'type':'alipay','code':6001,'order_id':'','nativeOrderId':''}]}", sent());
	}

	/**
	 * Replaces PayTask.payV2 for one test, answering status 9000 with a result that holds
	 * out_trade_no o1 and trade_no t1.
	 */
	@Implements(PayTask.class)
	public static class PaidPayTask {
		@Implementation
		protected Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
			return Map.of("resultStatus", "9000", "result", "{alipay_trade_app_pay_response:{out_trade_no:'o1',trade_no:'t1'}}");
		}
	}

	@Test
	@Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
	public void alipayPaidSendsTheOrderIds() throws Exception {
		call(ALIPAY);
		// 9000 becomes code 0, with out_trade_no as order_id and trade_no as nativeOrderId.
		assertEquals("SystemCallUnity {'cmd':'NativeCommand.PayRequest','status':1,'bills':[{'type':'alipay','code':0,'order_id':'o1','nativeOrderId':'t1'}]}", sent());
	}
}
