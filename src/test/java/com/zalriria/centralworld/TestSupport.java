/*
 * Helpers shared by the Robolectric tests. startHost runs once before each test, and openSection
 * builds MainActivity at a drawer position. waitUntil pumps the main looper until asynchronous
 * loads land. rowTexts renders each adapter row to read its text, and startedActivity drains the
 * caller's started intents until it finds the wanted class.
 */
package com.zalriria.centralworld;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mallapi.MallApiServer;

/**
 * Starts the API stand-in, gives the device an id, and waits for the app's background work.
 */
final class TestSupport {
	/**
	 * The value the shadowed TelephonyManager reports as the device id.
	 */
	static final String DEVICE_ID = "test-device";

	static void startHost() throws Exception {
		MallApiServer.start();
		Context context = RuntimeEnvironment.getApplication();
		// Set before any activity is built, so anything reading the device id during setup gets
		// this value.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
	}

	/**
	 * Opens the app at that drawer section, as the launcher or a back stack does.
	 */
	static MainActivity openSection(int section) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("selectedPosition", section);
		// setup() drives the activity through create, start and resume, so views and any loads
		// begun there already exist.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * The texts of a list's rows, as they are drawn.
	 */
	static List<String> rowTexts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time; the row must
			// contain an android.R.id.text1 TextView, or the next line throws.
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		}
		return texts;
	}

	/**
	 * The intent that started an activity of that class from the caller (MainActivity's popup
	 * promotions may have started before it).
	 */
	static Intent startedActivity(Activity caller, Class<?> activityClass) {
		Intent intent;
		do {
			// Each call consumes the next started intent, so intents of other classes are
			// discarded; a null means none is left and the assertion fails.
			intent = shadowOf(caller).getNextStartedActivity();
			assertNotNull(activityClass.getName() + " not started", intent);
		} while (!intent.getComponent().getClassName().equals(activityClass.getName()));
		return intent;
	}

	/**
	 * Runs the main looper, where AsyncTask results arrive, until the condition holds (bounded).
	 */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds of about 10 ms each, roughly five seconds; the sleep gives background
		// threads time to post results before the next idle.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checks once more after the loop, so running out of rounds fails the test instead of
		// passing silently.
		assertTrue("condition not reached", condition.call());
	}
}
