/*
 * Installs the app's own package with one signing certificate and checks that verifyAppKey returns
 * false for a key that does not fit it.
 */
package com.dorberex.plugin.api;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {

	@Test
	public void wrongAppKeyIsRefused() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = app.getPackageName();
		// Signature(String) reads its argument as hex characters.
		info.signatures = new Signature[] { new Signature("3082010a0282010100c0ffee") };
		shadowOf(app.getPackageManager()).installPackage(info);
		assertFalse(SignatureVerifier.verifyAppKey(app, "wrong-key"));
	}
}
