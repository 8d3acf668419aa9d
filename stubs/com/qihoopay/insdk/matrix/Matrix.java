// Stand-in for the 360 game SDK's entry point, a sign-in and billing service that can't be had here.
// A screen asked for is started as asked; the player's answer to it is given through answer().
// The pay screen answers at once, unpaid: this stand-in never answers paid and calls no notify_uri.
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public class Matrix {
	private static IDispatcherCallback openScreen;

	public static void init(Activity activity, boolean isLandScape, IDispatcherCallback callback) {
		callback.onFinished(null);
	}

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		invokeActivity(context, intent, callback);
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		context.startActivity(intent);
		openScreen = callback;
		if (intent.getIntExtra("function_code", 0) == 2) {
			answer("{\"error_code\":-1,\"error_msg\":\"未支付\"}");
		}
	}

	public static void destroy(Context context) {
		openScreen = null;
	}

	/** Hands the open screen's callback the player's answer (a String, or null) and closes it. */
	public static void answer(String data) {
		IDispatcherCallback callback = openScreen;
		openScreen = null;
		if (callback != null) {
			callback.onFinished(data);
		}
	}
}
