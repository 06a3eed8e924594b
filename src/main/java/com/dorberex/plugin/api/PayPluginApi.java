/*
 * Binds to the payment plugin's remote service over AIDL and forwards trade calls to it, always
 * returning JSON strings. A single shared instance holds the bound service, the context and the
 * init flag. initTrade must succeed before sysParamCfg, getChannelInfo, getMerchantInfo or
 * dealTrade will reach the service. Every call first runs checkWork, which rebinds when mService
 * is null and waits for the connection callback. A remote failure clears mService so the next call
 * rebinds, and releaseTrade unbinds and resets the flags.
 */
package com.dorberex.plugin.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dorberex.posplugin.api.iUMSPosService;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPluginApi {

	private static final String TAG = PayPluginApi.class.getSimpleName();

	private static PayPluginApi instance = null;
	private iUMSPosService mService = null;
	private Context mContext;
	private String appKey;
	/**
	 * The app-key check in checkWork runs only while this is false; initTrade and onDestroy both
	 * set it to true.
	 */
	private boolean isValidate = true;
	/**
	 * Monitor shared by checkWork, which waits on it, and onServiceConnected, which notifies it
	 * once mService is set.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds checkWork waits for the binding before it reports error 90003.
	 */
	private static final int WAIT_TIME_OUT = 3000;
	private ServiceConnectionImpl mConnection;
	private boolean isInitSucc = false;
	/**
	 * Runs the binding work on the main thread, where bindService is issued.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private PayPluginApi() {
	}

	public static synchronized PayPluginApi getInstance() {
		if (instance == null) {
			instance = new PayPluginApi();
		}
		return instance;
	}

	/**
	 * Unbinds any earlier connection before making a new one, so repeated rebinds never leave this
	 * object holding two live connections.
	 */
	private void initService() {
		if (mConnection != null) {
			mContext.unbindService(mConnection);
		}
		mConnection = new ServiceConnectionImpl();
		Intent intent = new Intent("com.dorberex.posplugin.UMSPosService");
		intent.setPackage("com.dorberex.posplugin");
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns null when the service is ready, otherwise an error JSON: 90001 if the plugin package
	 * is absent, 90002 if the app-key check fails, 90003 if no service arrived in time. Binding is
	 * posted to the main looper while this method blocks, so the caller must be off the main
	 * thread for the connection to arrive within the 3000 ms wait.
	 */
	private String checkWork() {

		if (!SignatureVerifier.isPluginInstalled(mContext)) {
			return getErrorJsonString(90001, "未安装支付插件");
		}

		if (!isValidate && !SignatureVerifier.verifyAppKey(mContext, appKey)) {
			return getErrorJsonString(90002, "非法appkey");
		}

		if (mService == null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					initService();
				}
			});

			// Wait until the service connects or the timeout elapses
			synchronized (lock) {
				try {
					lock.wait(WAIT_TIME_OUT);
				} catch (InterruptedException e) {
					Log.e(TAG, e.toString());
				}
			}
		}

		// Reached after a timed-out wait as well as an interrupted one.
		if (mService == null) {
			return getErrorJsonString(90003, "支付插件service异常");
		}

		return null;
	}

	/**
	 * Resets both flags and keeps the application context, so the shared instance holds no
	 * Activity. isInitSucc turns true only after the remote initTrade returns without a
	 * RemoteException; after a failure it stays false and later calls return 90004.
	 */
	public String initTrade(Context context) {
		String res;
		isValidate = true;
		isInitSucc = false;
		mContext = context.getApplicationContext();
		
		if (!TextUtils.isEmpty(res = checkWork())) {
			return res;
		}

		try {
			res = mService.initTrade(appKey);
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			mService = null;
			return getErrorJsonString(90007, "支付插件连接异常,请再试一次");
		}
		
		 isInitSucc = true;
		return res;
	}
	
	/**
	 * Has no return value, so every failure (not initialised, service unavailable, remote error)
	 * is only written to the log.
	 */
	public void sysParamCfg(String conf) {
		String res;
		if (!isInitSucc || mContext == null) {
			Log.e(TAG, getErrorJsonString(90004, "交易未完成初始化"));
			return;
		}

		if (!TextUtils.isEmpty(res = checkWork())) {
			Log.e(TAG, res);
			return;
		}

		try {
			mService.sysParamsCfg(conf);
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			mService = null;
			return;
		}
	
	}
	
	public String getChannelInfo(String channel) {
		String res;
		if (!isInitSucc || mContext == null) {
			return getErrorJsonString(90004, "交易未完成初始化");
		}

		if (!TextUtils.isEmpty(res = checkWork())) {
			return res;
		}

		try {
			res = mService.getChannelInfo(appKey, channel);
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			mService = null;
			return getErrorJsonString(90007, "支付插件连接异常,请再试一次");
		}
		
		return res;
	}
	
	public String getMerchantInfo() {
		String res;
		if (!isInitSucc || mContext == null) {
			return getErrorJsonString(90004, "交易未完成初始化");
		}

		if (!TextUtils.isEmpty(res = checkWork())) {
			return res;
		}

		try {
			res = mService.getMerchantInfo();
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			mService = null;
			return getErrorJsonString(90007, "支付插件连接异常,请再试一次");
		}
		
		return res;
	}
	

	/**
	 * 处理交易
	 * 
	 * @param tradeJson
	 *            tradeParam json字符串
	 * @return 交易结果json
	 */
	public String dealTrade(String tradeJson) {
		// Checks run in this order: init state, service readiness, empty input (90006), then JSON
		// parsing (90005). Only a string that parses as a JSON object is sent, together with
		// appKey.
		String res;
		if (!isInitSucc || mContext == null) {
			return getErrorJsonString(90004, "交易未完成初始化");
		}

		if (!TextUtils.isEmpty(res = checkWork())) {
			return res;
		}

		try {

			if (TextUtils.isEmpty(tradeJson)) {
				return getErrorJsonString(90006, "tradeParam json为空");
			}

			if (validateJsonStruct(tradeJson)) {
				Log.e(TAG, "req=" + tradeJson);
				res = mService.dealTrade(appKey, tradeJson);
				Log.e(TAG, "res=" + res);
			} else {
				return getErrorJsonString(90005, "tradeParam json格式错误");
			}

		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			// Clearing mService makes the next call's checkWork rebind instead of reusing the
			// failed binder; the other methods follow the same pattern.
			mService = null;
			return getErrorJsonString(90007, "支付插件连接异常,请再试一次");
		}

		return res;
	}

	/**
	 * Accepts only text that parses as a JSON object, so a JSON array or a bare value returns
	 * false.
	 */
	private boolean validateJsonStruct(String json) {
		try {
			new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * For code 90004 this yields {"re_code":"90004", "error_message":"..."}. The code is written
	 * as a quoted string, and the message is inserted as is.
	 */
	private String getErrorJsonString(int code, String message) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"re_code\":");
		sb.append("\"");
		sb.append(code);
		sb.append("\"");
		sb.append(", \"error_message\":");
		sb.append("\"");
		sb.append(message);
		sb.append("\"}");

		return sb.toString();
	}

	/**
	 * Asks the service to release even though that call may fail, then always runs onDestroy, so
	 * local state is reset whether or not the remote call succeeded.
	 */
	public void releaseTrade() {

		try {
			if (mService != null) {
				mService.releaseTrade(appKey);
			}
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
			mService = null;
		}

		onDestroy();
	}

	/**
	 * Unbinds only when both a connection and a context exist, but the flags are reset either way,
	 * so initTrade must run again before any trade.
	 */
	private void onDestroy() {
		if (mConnection != null && mContext != null) {
			mContext.unbindService(mConnection);
			mConnection = null;
			mService = null;
		}
		
		isValidate = true;
		isInitSucc = false;
	}

	final class ServiceConnectionImpl implements ServiceConnection {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the AIDL proxy, then wakes any thread blocked in checkWork.
			mService = iUMSPosService.Stub.asInterface(service);

			synchronized (lock) {
				lock.notifyAll();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Drops the connection and the service, so the next checkWork binds afresh.
			mContext.unbindService(mConnection);
			mConnection = null;
			mService = null;
		}

	}

}
