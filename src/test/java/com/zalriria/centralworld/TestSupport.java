package com.zalriria.centralworld;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import mallapi.MallApiServer;

/**
 * Starts the API stand-in, gives the device an id, and waits for the app's background work.
 */
final class TestSupport {
	static final String DEVICE_ID = "test-device";

	static void startHost() throws Exception {
		MallApiServer.start();
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
	}

	/**
	 * Runs the main looper, where AsyncTask results arrive, until the condition holds (bounded).
	 */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.call());
	}
}
