package com.dorberex.posplugin.api;

// The binder interface of the payment plug-in app's service
interface iUMSPosService {
	String initTrade(String appKey);
	void sysParamsCfg(String conf);
	String getChannelInfo(String appKey, String channel);
	String getMerchantInfo();
	String dealTrade(String appKey, String tradeJson);
	void releaseTrade(String appKey);
}
