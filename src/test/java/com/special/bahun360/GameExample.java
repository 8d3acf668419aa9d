/*
 * Plays a whole session against BaseActivity as the game would (login, pay, switch account and
 * quit), printing each SDK screen's extras and the latest toast to standard output. It launches
 * whichever activity the package's launch intent names and answers screens through Matrix, idling
 * the main looper after each answer.
 */
package com.special.bahun360;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.qihoopay.insdk.matrix.Matrix;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the Unity game's part against the real BaseActivity, launched from its manifest
 * entry, and answers the SDK's screens through the Matrix stand-in. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	private Activity activity;

	@Test
	public void play() throws ClassNotFoundException {
		// Streams every log line, the Unity messages included, to standard output alongside the
		// step lines.
		ShadowLog.stream = System.out;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.special.bahun360");
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// The cast fails with ClassCastException if the launch activity is not a BaseActivity.
		BaseActivity game = (BaseActivity) Robolectric.buildActivity(main, launch).setup().get();
		activity = game;

		game.doSdkLogin();
		show("login");
		answer("{\"errno\":0,\"errmsg\":\"ok\",\"data\":{\"code\":\"code-1\"}}");
		show("login answered");

		game.doSdkPay(0, "token-1", "10", "1001", "360-1001", "player", "server-1");
		show("pay");

		game.doSwitchAccount();
		show("switch account");
		answer("{\"errno\":0,\"errmsg\":\"ok\",\"data\":{\"code\":\"code-2\"}}");

		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		show("back");
		answer("{\"which\":2}");
	}

	private void answer(String data) {
		System.out.println("player answers: " + data);
		Matrix.answer(data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void show(String step) {
		// Assumes the step just started a screen; with none queued, getExtras on null throws.
		// function_code is printed first and the other extras in key order through the TreeMap.
		Intent screen = shadowOf(activity).getNextStartedActivity();
		Bundle extras = screen.getExtras();
		TreeMap<String, Object> shown = new TreeMap<>();
		for (String key : extras.keySet()) {
			shown.put(key, extras.get(key));
		}
		System.out.println("== " + step + ": screen function_code " + shown.remove("function_code") + " " + shown
				+ "; latest toast: " + ShadowToast.getTextOfLatestToast());
	}
}
