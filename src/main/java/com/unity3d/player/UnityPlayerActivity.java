/*
 * Hosts the Unity player view and bridges JSON commands from the game to native Android features
 * and to the WeChat, QQ and Alipay SDKs. UnityCallSystem parses a JSON string, switches on its
 * "cmd" field, and either acts at once or starts an SDK flow whose result returns later through
 * onNewIntent, onActivityResult, loginListener or alipayHandler. Every reply goes through
 * UnitySendMessage, which posts one JSON object to the game. The InitSDK command must come before
 * any login or pay command, because it creates the api and mTencent fields those branches
 * dereference. Lifecycle, focus, memory and input callbacks are forwarded to mUnityPlayer.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.core.app.NotificationManagerCompat;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents {
	/**
	 * Created in onCreate and used by every lifecycle and input override below, so those callbacks
	 * rely on onCreate having run first.
	 */
	protected UnityPlayer mUnityPlayer;
	/**
	 * Set by regToWx when InitSDK arrives; the WeChat login and WeChat pay branches call it
	 * directly.
	 */
	private IWXAPI api;
	/**
	 * Held so that regToWx registers the refresh receiver only once and onDestroy can unregister
	 * it.
	 */
	private BroadcastReceiver wxRefreshReceiver;
	Tencent mTencent;

	/**
	 * Subclass hook for rewriting the "unity" intent extra before the player is built; the default
	 * returns it unchanged, null included.
	 */
	protected String updateUnityCommandLineArguments(String cmdLine) {
		return cmdLine;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
		// The possibly rewritten arguments are stored back under the same "unity" key before the
		// UnityPlayer is constructed.
		getIntent().putExtra("unity", cmdLine);
		mUnityPlayer = new UnityPlayer(this, this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}

	/**
	 * Calling this again replaces api but keeps the first receiver, which reads the api field when
	 * it fires and so re-registers through the current handle.
	 */
	private void regToWx() {
		Log.d("Unity","regToWx>>>>>>>>>>>>>>>>>>>>>>>>>");
		String APP_ID = "YOUR_WX_APP_ID";

		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
		// Re-register when WeChat asks apps to refresh their registration
		if (wxRefreshReceiver == null) registerReceiver(wxRefreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("Unity","registerReceiver>>>>>>>>>>>>>>>>>>>>>>>>>");
				api.registerApp(APP_ID);
			}
		}, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * A malformed string or a missing "cmd" key falls to the outer JSONException catch, which only
	 * prints a stack trace, so the game gets no reply.
	 */
	private void UnityCallSystem(String cmd) {
		try {
			JSONObject cmdJson = new JSONObject(cmd);
			String cmdVal = cmdJson.getString("cmd");
			if (cmdVal.equals("NativeCommand.DeviceInfo")) {

			} else if (cmdVal.equals("NativeCommand.InitSDK")) {
				regToWx();
				Tencent.setIsPermissionGranted(true,Build.MODEL);
				mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",getApplicationContext(), "com.qmind.pixel.cn.fileprovider");
			} else if (cmdVal.equals("NativeCommand.WX_Login")) {
				// On success no reply is sent here; the login result is reported from onNewIntent
				// when an intent with type 1 arrives. Only the not-installed case answers at once,
				// with status 999.
				if(api.isWXAppInstalled()) {
					SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = "none";
					api.sendReq(req);
					Log.d("Unity", "请求token");
				} else {
					Log.d("Unity", "微信未安装");
					UnitySendMessage("NativeCommand.WX_Login",999, null);
				}
			} else if (cmdVal.equals("NativeCommand.WX_Logout")) {

			} else if (cmdVal.equals("NativeCommand.QQ_Login")) {
				// Login starts only without a valid session, and a valid one yields no reply; the
				// result reaches loginListener through onActivityResult.
				if(!mTencent.isSessionValid()) {
					mTencent.login( this,"all", loginListener);
				}
			} else if (cmdVal.equals("NativeCommand.QQ_Logout")) {
				if(mTencent.isSessionValid()) {
					mTencent.logout( this);
				}
			} else if (cmdVal.equals("NativeCommand.QQ_JoinGroup")) {
				String url = cmdJson.getString("url");
				String key = cmdJson.getString("key");
				Intent intent = new Intent();
				// The URI is plain concatenation, so url "a?k=" and key "x" give "a?k=x"; a failed
				// start is only logged.
				intent.setData(Uri.parse(url+key));
				try {
					startActivity(intent);
				} catch (Exception e) {
					Log.d("Unity","mqqopensdkapi="+e.getMessage());
				}
			} else if (cmdVal.equals("NativeCommand.PayQueryGoods")) {

			}else if (cmdVal.equals("NativeCommand.PayRequest")) {

				// Any exception here, such as a missing JSON field, replies with status 0 for this
				// command; an unknown platform value ends without any reply.
				try {
					String platform = cmdJson.getString("platform");
					if(platform.equals("wx")) {
						// The WeChat pay outcome is reported from onNewIntent when an intent with
						// type 5 arrives.
						if(api.isWXAppInstalled()) {
							PayReq req = new PayReq();
							req.appId = "YOUR_WX_APP_ID";
							req.partnerId = "YOUR_WX_PARTNER_ID";
							req.prepayId = cmdJson.getString("prepayId");
							req.packageValue = cmdJson.getString("package");
							req.nonceStr = cmdJson.getString("nonceStr");
							req.timeStamp = cmdJson.getString("timeStamp");
							req.sign = cmdJson.getString("sign");
							Log.d("Unity", "拉起微信支付");
							api.sendReq(req);
						} else {
							Log.d("Unity", "微信未安装");
							UnitySendMessage("NativeCommand.PayRequest",999, null);
						}
					} else if(platform.equals("alipay")) {
						// orderInfo goes unchanged to payV2 on a new thread; the result map comes
						// back to alipayHandler as a message with what 1.
						final String orderInfo = cmdJson.getString("orderInfo");
						// Alipay's payV2 blocks, so it runs off the main thread
						Runnable payRunnable = new Runnable() {

							@Override
							public void run() {
								PayTask alipay = new PayTask(UnityPlayerActivity.this);
								Map<String, String> result = alipay.payV2(orderInfo, true);
								Log.d("Unity","result="+result.toString());
								Message msg = new Message();
								msg.what = 1;
								msg.obj = result;
								alipayHandler.sendMessage(msg);
							}
						};

						Thread payThread = new Thread(payRunnable);
						payThread.start();
					}
				} catch (Exception e) {
					Log.d("Unity","PayRequest err="+e.getMessage());
					UnitySendMessage(cmdVal, 0, null);
				}
			} else if (cmdVal.equals("NativeCommand.PayQueryOrders")) {
				// Replies status 1 with an empty list, so the game sees
				// {"cmd":...,"status":1,"bills":[]}.
				List<Map<String, Object>> bills = new ArrayList<>();
				Map<String, Object> result = new HashMap<>();
				result.put("bills", bills);
				UnitySendMessage( cmdVal, 1, result);
			} else if (cmdVal.equals("NativeCommand.NOTIFICATION_CHECK")) {
				NotificationManagerCompat notification = NotificationManagerCompat.from(this);
				// Status 1 when notifications are enabled for this app, 0 otherwise.
				int status = notification.areNotificationsEnabled()?1:0;
				UnitySendMessage( cmdVal, status, null);
			} else if (cmdVal.equals("NativeCommand.NOTIFICATION_SETTINGS")) {
				// If opening the notification settings screen throws, the app details screen is
				// opened instead; that second start has no catch of its own.
				try {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					intent.putExtra("app_uid", getApplicationInfo().uid);
					startActivity(intent);
				}
				catch (Exception e) {
					e.printStackTrace();
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					startActivity(intent);
				}
			} else if (cmdVal.equals("NativeCommand.APPLICATION_DETAILS")) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
			}else if (cmdVal.equals("NativeCommand.TakeScreenShot")) {
				try {
					// The file is decoded first, so anything that is not an image fails before a
					// file is written; that IOException is caught below and only printed.
					String filePath = cmdJson.getString("filePath");
					FileInputStream fis = new FileInputStream(filePath);
					Bitmap bmp = BitmapFactory.decodeStream(fis);
					fis.close();
					if (bmp == null) {
						throw new IOException("not an image: " + filePath);
					}
					File savePathDir ;
					// The first external media directory is used when one exists, otherwise the
					// app's DCIM external files directory, created if missing.
					File[] paths = getExternalMediaDirs();
					if (paths != null && paths.length > 0) {
						savePathDir = new File(paths[0], "/");
					} else {
						savePathDir = new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "/");
						if (!savePathDir.exists()) {
							savePathDir.mkdirs();
						}
					}
					// The name is the current millisecond time plus ".png".
					File file = new File(savePathDir,System.currentTimeMillis()+".png");
					// try-with-resources closes the stream after the PNG, written at quality 100,
					// is flushed.
					try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
						fileOutputStream.flush();
					}
					// Scanning adds the new file to the media store so gallery apps can list it;
					// completion is only logged.
					MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							Log.d("rtewaCallSystem","通知相册更新="+path);
						}
					});

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if (cmdVal.equals("NativeCommand.QuitGame")) {
				try {
					// The process ends at once, and the game receives no reply.
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (Exception e) {

				}

			}
			else if (cmdVal.equals("NativeCommand.RestartApp")) {
				try {
					Context context = getApplicationContext();
					// A clear-task intent for the launch activity is started before the VM exits;
					// any exception, such as having no launch intent, is swallowed.
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
					context.startActivity(mainIntent);
					Runtime.getRuntime().exit(0);
				} catch (Exception e) {

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The params keys are merged into the same top-level object after "cmd" and "status", so a key
	 * with either name replaces it. JSONObject.wrap turns Maps and Lists into JSONObject and
	 * JSONArray, so nested bills lists serialize as arrays. Example: cmd "X", status 1, params
	 * {"code":"abc"} give {"cmd":"X","status":1,"code":"abc"}.
	 */
	void UnitySendMessage(String cmd, int status, Map<String, Object> params) {
		try {
			JSONObject msg = new JSONObject();
			msg.put("cmd", cmd);
			msg.put("status", status);

			if (params != null) {
				for (String key : params.keySet()) {
					msg.put(key, JSONObject.wrap(params.get(key)));
				}
			}
			// Every reply reaches the game object "SystemAndUnity", method "SystemCallUnity", as a
			// single string.
			UnityPlayer.UnitySendMessage("SystemAndUnity", "SystemCallUnity", msg.toString());
		} catch (JSONException e) {
			Log.d("Unity", "UnitySendMessage err=" + e.getMessage());
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Unity","-->onActivityResult " + requestCode  + " resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// 11101: QQ login request code
		if(requestCode == 11101) {
			// The QQ SDK parses the returned data and calls loginListener with the outcome.
			Tencent.onActivityResultData(requestCode,resultCode,data,loginListener);
		}
	}
	@Override
	public void onUnityPlayerUnloaded() {
		// The task moves to the back instead of finishing, so this activity and the player stay
		// alive.
		moveTaskToBack(true);
	}

	@Override
	public void onUnityPlayerQuitted() {
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent keeps getIntent current for later reads, and the player receives the same
		// intent.
		setIntent(intent);
		mUnityPlayer.newIntent(intent);

		// The "type" extra picks the reply: 1 for WeChat login, 5 for WeChat pay; other values,
		// including a missing extra read as 0, send nothing. A present code gives status 1 with
		// "code", a missing one status 0.
		int type = intent.getIntExtra("type", 0);
		if (type == 1) {
			String code = intent.getStringExtra("code");
			if (code != null) {
				Map<String, Object> params = new LinkedHashMap<>();
				params.put("code", code);
				UnitySendMessage("NativeCommand.WX_Login",1, params);
			}
			else {
				UnitySendMessage("NativeCommand.WX_Login", 0, null);
			}
		}
		if(type == 5) {
			// errCode is -1 when the extra is missing; the reply status stays 1, and the SDK
			// outcome travels in the bill's "code".
			int errCode = intent.getIntExtra("code", -1);
			String nativeOrderId = intent.getStringExtra("nativeOrderId");

			Map<String, Object> bill = new LinkedHashMap<>();
			bill.put("type", "wx");
			bill.put("code", errCode);
			bill.put("nativeOrderId", nativeOrderId);
			List<Map<String, Object>> bills = new ArrayList<>();
			bills.add(bill);
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("bills", bills);
			UnitySendMessage("NativeCommand.PayRequest",1,result);
		}
	}

	@Override protected void onDestroy ()
	{
		// Only a receiver created by regToWx is unregistered; the player is destroyed before the
		// superclass call.
		if (wxRefreshReceiver != null) unregisterReceiver(wxRefreshReceiver);
		mUnityPlayer.destroy();
		super.onDestroy();
		Log.d("Unity","onDestroy");
	}

	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
		Log.d("Unity","onPause");
	}
	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
		Log.d("Unity","onResume");
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only the critical running level is forwarded; other trim levels reach only the
		// superclass.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL)
			mUnityPlayer.lowMemory();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events go straight to the player; others take normal dispatch, which
		// leads to onKeyDown and onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The game is told about Back on key up, and the event is still injected into the player.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			UnitySendMessage("NativeCommand.OnAndroidKeyBack",1,null);
		}
		return mUnityPlayer.injectEvent(event);
	}
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	/**
	 * Copies each key of the QQ response whose string value is non-empty into the reply, so
	 * {"openid":"x","pf":""} sends only openid with status 1. getString turns numeric values into
	 * strings.
	 */
	final IUiListener loginListener = new BaseUiListener() {
		@Override
		public void onComplete(Object response) {
			Log.d("Unity","QQ登录:"+response);
			JSONObject values = (JSONObject) response;
			try {
				Map<String, Object> params = new LinkedHashMap<>();
				Iterator<String> keys = values.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String val = values.getString(key);
					if (!val.isEmpty()) {
						params.put(key, val);
					}
				}
				UnitySendMessage("NativeCommand.QQ_Login",1,params);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Created during activity construction, so it handles messages on the main thread. Status
	 * "9000" reads both ids from the result JSON; any other status becomes the numeric code, so
	 * "6001" gives code 6001 with empty ids. If that JSON fails to parse, code stays 0 and the ids
	 * stay empty, and the reply status is 1 in every case.
	 */
	private Handler alipayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PayResult payResult = new PayResult((Map<String, String>) msg.obj);
			String resultInfo = payResult.getResult();// 同步返回需要验证的信息
			String resultStatus = payResult.getResultStatus();
			Log.d("Unity","payResult="+resultStatus+" "+resultInfo);

			// 判断resultStatus 为9000则代表支付成功
			String orderId = "";
			String nativeOrderId = "";
			int code = 0;
			if (TextUtils.equals(resultStatus, "9000")) {
				// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
				try {
					JSONObject json = new JSONObject(resultInfo);
					json = json.getJSONObject("alipay_trade_app_pay_response");
					orderId = json.getString("out_trade_no");
					nativeOrderId = json.getString("trade_no");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				code = Integer.parseInt(resultStatus);
			}

			Map<String, Object> bill = new LinkedHashMap<>();
			bill.put("type", "alipay");
			bill.put("code", code);
			bill.put("order_id", orderId);
			bill.put("nativeOrderId", nativeOrderId);
			List<Map<String, Object>> bills = new ArrayList<>();
			bills.add(bill);
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("bills", bills);
			UnitySendMessage("NativeCommand.PayRequest",1,result);
		}
	};
}
