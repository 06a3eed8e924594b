// The library's example: an app's calls through PayPluginApi, under Robolectric as the Android host,
// with the plug-in's stand-in service behind the bind. Run it as the README says.
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.dorberex.plugin.api.PayPluginApi;
import com.dorberex.posplugin.UMSPosService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Robolectric supplies the Android framework, and INSTRUMENTATION_TEST runs the test on its own
 * thread apart from the main looper, as an instrumentation test would, so main-thread callbacks
 * such as the bind's onServiceConnected run on a thread of their own.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PayPluginExample {

	// The host's part: the plug-in app is installed, its service answers the bind and unbinding,
	// as on Android, calls no onServiceDisconnected
	public static void installPlugin(Application application) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.dorberex.posplugin";
		// Registers the package so that package queries find the plug-in installed.
		shadowOf(application.getPackageManager()).installPackage(info);
		shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
		Intent intent = new Intent("com.dorberex.posplugin.UMSPosService").setPackage("com.dorberex.posplugin");
		// The service is created directly, outside Android's lifecycle; onBind is called once, and
		// the one binder it returns answers every bind made with this intent.
		UMSPosService service = new UMSPosService();
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.dorberex.posplugin", UMSPosService.class.getName()), service.onBind(intent));
	}

	@Test
	public void run() {
		Application application = RuntimeEnvironment.getApplication();
		installPlugin(application);

		PayPluginApi api = PayPluginApi.getInstance();
		System.out.println(api.initTrade(application));
		// Conf, channel and trade come from -D system properties, and one that is not set reaches
		// the API as null.
		api.sysParamCfg(System.getProperty("conf"));
		System.out.println(api.getMerchantInfo());
		System.out.println(api.getChannelInfo(System.getProperty("channel")));
		System.out.println(api.dealTrade(System.getProperty("trade")));
		api.releaseTrade();
	}
}
