/*
 * Drives PayPluginApi against a Robolectric host where each test sets up the plug-in package and
 * its bound service, then checks the re_code in the JSON answers. The tests pin down the order the
 * API needs: initTrade binds first, and calls made before it or after releaseTrade answer 90004.
 * Calls made after initTrade reach the plug-in's binder, whose echoed answers show what was
 * forwarded. Each failure the tests set up has its own code: no package, a bind that never
 * connects, bad trade text, and a binder that throws.
 */
package com.dorberex.plugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorberex.posplugin.UMSPosService;
import com.dorberex.posplugin.api.iUMSPosService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PayPluginApiTest {

	/**
	 * The shadow hands the binder out only for binds made with this action and package.
	 */
	private static final String PLUGIN = "com.dorberex.posplugin";
	private static final Intent BIND = new Intent(PLUGIN + ".UMSPosService").setPackage(PLUGIN);

	private final Application app = RuntimeEnvironment.getApplication();
	private final PayPluginApi api = PayPluginApi.getInstance();

	// The host's part, as the example does it: the plug-in is installed, binding hands out binder and
	// unbinding, as on Android, calls no onServiceDisconnected
	private void install(IBinder binder) {
		PackageInfo info = new PackageInfo();
		info.packageName = PLUGIN;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND,
				new ComponentName(PLUGIN, UMSPosService.class.getName()), binder);
	}

	/**
	 * Builds a fresh UMSPosService, so every test starts with no stored conf; the binder is
	 * returned so a test can read the plug-in side directly.
	 */
	private IBinder installStandIn() {
		IBinder binder = new UMSPosService().onBind(BIND);
		install(binder);
		return binder;
	}

	/**
	 * Reads re_code from an answer; an answer that is not JSON or has no re_code throws, which
	 * fails the test.
	 */
	private static String code(String answer) throws Exception {
		return new JSONObject(answer).getString("re_code");
	}

	@After
	public void release() {
		api.releaseTrade();
	}

	@Test
	public void initTradeAnswersThePlugin() throws Exception {
		installStandIn();
		assertEquals("0", code(api.initTrade(app)));
	}

	@Test
	public void initTradeWithoutThePlugin() throws Exception {
		// With no package installed, initTrade answers 90001, and the failed init leaves dealTrade
		// answering 90004, as if initTrade had never been called.
		assertEquals("90001", code(api.initTrade(app)));
		assertEquals("90004", code(api.dealTrade("{\"amount\":\"12.50\"}")));
	}

	@Test
	public void initTradeWhenTheServiceNeverConnects() throws Exception {
		// The package is installed but its action cannot be bound, so the plug-in is found yet
		// never connects, and initTrade answers 90003.
		install(null);
		shadowOf(app).declareActionUnbindable(BIND.getAction());
		assertEquals("90003", code(api.initTrade(app)));
	}

	@Test
	public void sysParamCfgReachesThePluginOnlyAfterInitTrade() {
		installStandIn();
		// This conf is sent before initTrade and must not reach the plug-in; getMerchantInfo
		// returns the last conf the binder stored, so it stays null.
		api.sysParamCfg("{\"merchantId\":\"early\"}");
		api.initTrade(app);
		assertNull(api.getMerchantInfo());
		api.sysParamCfg("{\"merchantId\":\"M001\"}");
		assertEquals("{\"merchantId\":\"M001\"}", api.getMerchantInfo());
	}

	@Test
	public void getChannelInfoAnswersThePlugin() throws Exception {
		installStandIn();
		api.initTrade(app);
		// The plug-in echoes the channel, which shows that it was passed through unchanged.
		assertEquals("wechat", new JSONObject(api.getChannelInfo("wechat")).getString("channel"));
	}

	@Test
	public void dealTradeChecksTheTradeAndAnswersThePlugin() throws Exception {
		installStandIn();
		// Before initTrade, 90004 comes back even for a valid trade.
		assertEquals("90004", code(api.dealTrade("{\"amount\":\"12.50\"}")));
		api.initTrade(app);
		// Empty text answers 90006, and text that is not JSON answers 90005.
		assertEquals("90006", code(api.dealTrade("")));
		assertEquals("90005", code(api.dealTrade("amount=12.50")));
		// The plug-in returns the trade with re_code added, so getting the amount back shows that
		// the trade JSON was forwarded as sent.
		JSONObject answer = new JSONObject(api.dealTrade("{\"amount\":\"12.50\"}"));
		assertEquals("0", answer.getString("re_code"));
		assertEquals("12.50", answer.getString("amount"));
	}

	@Test
	public void dealTradeWhenTheBinderThrows() throws Exception {
		// Only dealTrade throws here; initTrade answering null still lets the trade go on, and the
		// RemoteException comes back as 90007.
		install(new ThrowingBinder());
		api.initTrade(app);
		assertEquals("90007", code(api.dealTrade("{\"amount\":\"12.50\"}")));
	}

	@Test
	public void releaseTradeTellsThePluginAndEndsTheTrade() throws Exception {
		IBinder binder = installStandIn();
		api.initTrade(app);
		api.sysParamCfg("{\"merchantId\":\"M001\"}");
		api.releaseTrade();
		// asInterface on a local Stub returns the stub itself, so this reads the conf the plug-in
		// holds; null here shows that releaseTrade reached the plug-in.
		assertNull(iUMSPosService.Stub.asInterface(binder).getMerchantInfo());
		assertEquals("90004", code(api.getChannelInfo("wechat")));
	}

	// A plug-in whose link drops during a trade
	private static class ThrowingBinder extends iUMSPosService.Stub {
		public String initTrade(String appKey) { return null; }
		public void sysParamsCfg(String conf) {}
		public String getChannelInfo(String appKey, String channel) { return null; }
		public String getMerchantInfo() { return null; }
		public String dealTrade(String appKey, String tradeJson) throws RemoteException { throw new RemoteException("link lost"); }
		public void releaseTrade(String appKey) {}
	}
}
