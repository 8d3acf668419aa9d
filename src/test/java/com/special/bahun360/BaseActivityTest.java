/*
 * Drives BaseActivity under Robolectric through its public entry points, checking the SDK screens
 * it starts, the answers it reacts to and what it tells the game. A test calls an entry point,
 * reads the next started screen's function_code, hands Matrix an answer and idles the main looper,
 * then reads what was logged under the "Unity" tag. Matrix keeps only the last opened screen's
 * callback, so each answer reaches the most recently opened screen.
 */
package com.special.bahun360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	/**
	 * JUnit makes a new instance per test, so each test gets its own activity, taken through
	 * create, start and resume before the test body runs.
	 */
	private final ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class);
	private final BaseActivity activity = controller.setup().get();

	/** The next SDK screen the activity started, or null. */
	private Intent nextScreen() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent != null) {
			// getNextStartedActivity removes the intent from the queue, so repeated calls walk the
			// screens in start order, each checked to target ContainerActivity.
			assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
		}
		return intent;
	}

	private int nextFunctionCode() {
		Intent intent = nextScreen();
		return intent == null ? -1 : intent.getIntExtra("function_code", -1);
	}

	/** Answers the open SDK screen and runs what the activity posts to the main thread. */
	private void answer(String data) {
		Matrix.answer(data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> unityMessages() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Leaves the activity logged in with code c1, after which it opens the settings screen (20);
	 * the back-key tests start from here.
	 */
	private void login() {
		activity.doSdkLogin();
		assertEquals(1, nextFunctionCode());
		answer("{\"errno\":0,\"errmsg\":\"ok\",\"data\":{\"code\":\"c1\"}}");
		assertEquals(20, nextFunctionCode());
	}

	private boolean back() {
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void click(int button) {
		// Presses a button on the newest dialog and idles, so the click's follow-up, such as a new
		// screen or a Unity message, happens before the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int initCount() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseActivity")) {
			// Counts startup callbacks that BaseActivity logged; Matrix.init fires its callback
			// synchronously, so one init gives one line.
			if (item.msg.startsWith("matrix startup callback")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void startUpInitsTheSdkOnlyOnAFreshLaunch() {
		assertEquals(1, initCount());
		// A non-null saved Bundle stands for recreation after state was saved; the count staying
		// at 1 shows no second init.
		Robolectric.buildActivity(BaseActivity.class).create(new Bundle());
		assertEquals(1, initCount());
	}

	@Test
	public void settingsOpenTheSdkSettingsScreen() {
		activity.openSdkSetting();
		Intent intent = nextScreen();
		assertEquals(20, intent.getIntExtra("function_code", -1));
		assertTrue(intent.getBooleanExtra("screen_orientation", false));
	}

	@Test
	public void loginSendsTheCodeToUnityThenOpensSettings() {
		activity.doSdkLogin();
		Intent intent = nextScreen();
		assertEquals(1, intent.getIntExtra("function_code", -1));
		assertEquals("code", intent.getStringExtra("response_type"));
		assertTrue(intent.getBooleanExtra("login_bg_transparent", false));
		answer("{\"errno\":0,\"errmsg\":\"ok\",\"data\":{\"code\":\"c1\"}}");
		assertEquals(List.of("SdkLogin.AuthorizationCode(c1)"), unityMessages());
		assertEquals(20, nextFunctionCode());
	}

	@Test
	public void loginWithNoDataAsksToQuitOrLogInAgain() {
		activity.doSdkLogin();
		// Null data ends in a non-cancelable dialog; the login screen from the first call is still
		// queued, hence code 1, and the positive button then opens the quit screen (9).
		answer(null);
		assertEquals(Boolean.TRUE, activity.IsInitComplete);
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
		assertEquals(1, nextFunctionCode());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(9, nextFunctionCode());

		activity.doSdkLogin();
		answer(null);
		// The negative button sends SdkLogin.Init360Sdk(null), the only message in this test.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("SdkLogin.Init360Sdk(null)"), unityMessages());
	}

	@Test
	public void loginWithBadDataToastsTheFormatErrorAndSendsANullCode() {
		String formatError = activity.getString(R.string.data_format_error);
		activity.doSdkLogin();
		answer("not json");
		assertEquals(formatError, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		activity.doSdkLogin();
		answer("{\"errno\":1,\"errmsg\":\"denied\"}");
		assertEquals(formatError, ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("SdkLogin.AuthorizationCode(null)", "SdkLogin.AuthorizationCode(null)"), unityMessages());
	}

	@Test
	public void payOpensThePayScreenWithTheOrderAndToastsTheUnpaidAnswer() {
		// Arguments trace to extras: "tok" and "42" join as "tok#42" for the order id hash, "q360"
		// becomes qihoo_user_id and "s1" app_ext_2; Matrix answers the pay screen unpaid at once,
		// hence the toast.
		activity.doSdkPay(2, "tok", "6", "42", "q360", "player", "s1");
		Intent intent = nextScreen();
		assertEquals(2, intent.getIntExtra("function_code", -1));
		assertEquals("6", intent.getStringExtra("amount"));
		assertEquals("1", intent.getStringExtra("rate"));
		assertEquals(Constants.PAY_TYPE_3, intent.getStringExtra("product_id"));
		assertEquals("tok", intent.getStringExtra("access_token"));
		assertEquals("q360", intent.getStringExtra("qihoo_user_id"));
		assertEquals("player", intent.getStringExtra("app_user_name"));
		assertEquals("42", intent.getStringExtra("app_user_id"));
		assertEquals("s1", intent.getStringExtra("app_ext_2"));
		assertEquals(BaseActivity.getHash("tok#42"), intent.getStringExtra("app_order_id"));
		assertEquals("未支付", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payTypeOutsideTheListLeavesAmountRateAndProductUnset() {
		// Type 6 leaves amount null even though "6" is passed, showing that amount, rate and
		// product come from the pay type alone.
		activity.doSdkPay(6, "tok", "6", "42", "q360", "player", "s1");
		Intent intent = nextScreen();
		assertNull(intent.getStringExtra("amount"));
		assertNull(intent.getStringExtra("rate"));
		assertNull(intent.getStringExtra("product_id"));
	}

	@Test
	public void orderIdIsTheLowercaseHexMd5() throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest("abc#42".getBytes(StandardCharsets.UTF_8));
		// %032x keeps leading zeros, so getHash must give 32 lowercase digits; the ff0a case
		// checks that each byte becomes two digits, with 0x0a padded to 0a.
		assertEquals(String.format("%032x", new BigInteger(1, digest)), BaseActivity.getHash("abc#42"));
		assertEquals("ff0a", BaseActivity.toHexString(new byte[] { (byte) 0xff, 0x0a }));
	}

	@Test
	public void switchAccountSendsTheNewCodeWithoutOpeningSettings() {
		activity.doSwitchAccount();
		assertEquals(14, nextFunctionCode());
		answer("{\"errno\":0,\"data\":{\"code\":\"c2\"}}");
		assertEquals(List.of("SdkLogin.AuthorizationCode(c2)"), unityMessages());
		assertNull(nextScreen());
	}

	@Test
	public void backAfterLoginOpensQuitAndQuitTellsTheGame() {
		login();
		// Answers 1 and 2 both send VIEW.GameQuit(null), and a second back press still opens a
		// quit screen.
		assertTrue(back());
		assertEquals(9, nextFunctionCode());
		answer("{\"which\":1}");
		assertTrue(back());
		assertEquals(9, nextFunctionCode());
		answer("{\"which\":2}");
		assertEquals(List.of("SdkLogin.AuthorizationCode(c1)", "VIEW.GameQuit(null)", "VIEW.GameQuit(null)"), unityMessages());
	}

	@Test
	public void backBeforeALoginAnswerOpensNoQuitScreen() {
		back();
		assertNull(nextScreen());
		activity.doSdkLogin();
		assertEquals(1, nextFunctionCode());
		back();
		assertNull(nextScreen());
	}

	@Test
	public void quitAnsweredZeroAsksAgainAndNoAnswerDoesNothing() {
		login();
		back();
		answer("{\"which\":0}");
		// This 9 is the screen that back opened; answering 0 shows a dialog whose positive button
		// opens a fresh quit screen and whose negative button sends Init360Sdk.
		assertEquals(9, nextFunctionCode());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(9, nextFunctionCode());
		answer("{\"which\":0}");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("SdkLogin.AuthorizationCode(c1)", "SdkLogin.Init360Sdk(null)"), unityMessages());

		ShadowAlertDialog.reset();
		back();
		// An answer without which starts nothing, shows no dialog and adds no message; the 9 read
		// next is the screen that back opened.
		answer("{}");
		assertEquals(9, nextFunctionCode());
		assertNull(nextScreen());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, unityMessages().size());
	}

	@Test
	public void destroyReleasesTheSdkScreen() {
		activity.doSdkLogin();
		controller.pause().stop().destroy();
		// After destroy, the login answer must not reach the game: no Unity message appears.
		answer("{\"errno\":0,\"data\":{\"code\":\"c1\"}}");
		assertTrue(unityMessages().isEmpty());
	}
}
