// A plain stand-in for the payment plug-in app's service: the real one drives a card
// terminal and a bank link, and is not rebuilt. It answers from what it is given.
package com.dorberex.posplugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorberex.posplugin.api.iUMSPosService;

import org.json.JSONException;
import org.json.JSONObject;

public class UMSPosService extends Service {

	private String conf;

	private final iUMSPosService.Stub binder = new iUMSPosService.Stub() {
		@Override
		public String initTrade(String appKey) {
			return "{\"re_code\":\"0\"}";
		}

		@Override
		public void sysParamsCfg(String conf) {
			UMSPosService.this.conf = conf;
		}

		@Override
		public String getChannelInfo(String appKey, String channel) {
			return "{\"channel\":" + JSONObject.quote(channel) + "}";
		}

		@Override
		public String getMerchantInfo() {
			return conf;
		}

		@Override
		public String dealTrade(String appKey, String tradeJson) {
			try {
				return new JSONObject(tradeJson).put("re_code", "0").toString();
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public void releaseTrade(String appKey) {
			conf = null;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
