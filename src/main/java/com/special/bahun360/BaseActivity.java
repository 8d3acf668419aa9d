/*
 * Bridges a Unity game to the 360 SDK: Unity calls the public entry methods, each moves to the UI
 * thread, builds an Intent for ContainerActivity tagged with a function_code, and hands it to
 * Matrix along with a callback. The callbacks parse the JSON results and report back to Unity
 * through UnitySendMessage on the SdkLogin and VIEW objects, or they show dialogs and toasts.
 * Payment arguments are stored in fields before the UI-thread hop and read back when the pay
 * intent is built. IsInitComplete, set by the login flow, controls whether the back key opens the
 * quit screen. Matrix is initialised on a fresh create and destroyed in onDestroy.
 */
package com.special.bahun360;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接入360SDK的主Activity
 */
public class BaseActivity extends UnityPlayerActivity {
	private static final String TAG = "BaseActivity";

	//360SDK
	protected static final String RESPONSE_TYPE_CODE = "code"; // code方式身份令牌
	/**
	 * Null until doSdkLogin runs, false while a login is pending, and true once the login callback
	 * fires, whether or not data came back; onKeyDown reads it with Boolean.TRUE.equals, so null
	 * counts as not ready.
	 */
	public Boolean IsInitComplete;
	/**
	 * 启动sdk,完成初始化操作
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the activity is being recreated, so Matrix.init runs only on the
		// first create.
		if (savedInstanceState == null) {
			Matrix.init(this, true, new IDispatcherCallback() {
				@Override
				public void onFinished(String data) {
					Log.d(TAG, "matrix startup callback,result is " + data);
				}
			});
		}
	}

	/**
	 * 打开设置界面
	 *
	 * @param isLandScape
	 *            是否横屏展示
	 */
	protected void doSdkSettings(boolean isLandScape) {
		Intent intent = getSettingIntent(isLandScape);
		// The settings screen's result is not used here, so the callback ignores its data.
		Matrix.execute(this, intent, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
			}
		});
	}

	private Intent getSettingIntent(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				isLandScape);
		// function_code tells ContainerActivity which operation to run; this class uses 20 for
		// settings, 1 for login, 2 for pay, 14 for account switch and 9 for quit.
		bundle.putInt("function_code",
				20);
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
	//Unity调用
	public void openSdkSetting(){
		// Called from Unity and also from the login callback after a successful login; the launch
		// is moved to the UI thread and always requests landscape.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				doSdkSettings(true);
			}
		});
	}

	public void doSdkLogin(){
		// Reset before the login screen opens, so the back key goes to the default handling until
		// the login callback sets this to true again.
		IsInitComplete=false;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				doSdkLogin(true, true);
			}
		});
	}
	
	int payType;
	String payToken;
	String payAmount;
	String payUserId;
	String payQiHooId;
	String payUserName;
	String payServerName;
	/**
	 * The arguments are copied into fields because the UI-thread runnable takes no parameters;
	 * getGamePayInfo reads them back when the pay intent is built, so a second call made before
	 * the runnable runs replaces the first call's values.
	 */
	public void doSdkPay(int type,String token,String amount,String userId,String qiHooId,String userName,String serverName){
		payType=type;
		payToken=token;
		payAmount=amount;
		payUserId=userId;
		payQiHooId=qiHooId;
		payUserName=userName;
		payServerName=serverName;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				doSdkPay(true, true, true);
			}
		});
	}
	/**
	 * 启动授权登录的界面
	 *
	 * @param isLandScape
	 *            是否横屏展示
	 */
	protected void doSdkLogin(boolean isLandScape, boolean isBgTransparent) {
		Intent intent = getLoginIntent(isLandScape, isBgTransparent);
		Matrix.invokeActivity(this, intent, mLoginCallback);
	}

	/**
	 * 启动充值界面
	 *
	 * @param isLandScape
	 *            是否横屏展示
	 */
	protected void doSdkPay(boolean isLandScape, boolean isFixed,
			boolean isBgTransparent) {
		// getPayIntent leaves function_code and login_bg_transparent unset, so they are added here
		// on the intent itself.
		Intent intent = getPayIntent(isLandScape, isFixed);
		intent.putExtra("function_code",
				2);
		intent.putExtra("login_bg_transparent",
				isBgTransparent);
		Matrix.invokeActivity(this, intent, mPayCallback);
	}

	/**
	 * Runs when the login screen finishes; non-null data is parsed, and the resulting code is
	 * forwarded to Unity before the settings screen opens. The code is null if parsing failed.
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			IsInitComplete=true;
			Log.d(TAG, "mLoginCallback, data is " + data);
			String authorizationCode = null;
			// Null data means the login screen returned no result, so the player is asked to quit
			// or log in again instead of the data being parsed.
			if (data != null) {
				authorizationCode = parseAuthorizationCode(data);
				onGotAuthorizationCode(authorizationCode);
				openSdkSetting();
			}else{
				/**
				 * 未返回登录数据->询问退出游戏或重新登录
				 * */
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						// Posted to the main looper and built on UnityPlayer.currentActivity;
						// setCancelable(false) forces a choice, where OK opens the SDK quit screen
						// and Cancel asks the Unity SdkLogin object to run Init360Sdk again.
						AlertDialog.Builder alertDlg = new AlertDialog.Builder(UnityPlayer.currentActivity);
					    alertDlg.setCancelable(false);
					    alertDlg.setTitle("确定要退出游戏?");
					    alertDlg.setMessage("确定:退出游戏,取消:重新登录");
					    alertDlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					            dialog.dismiss();
					        	runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										doSdkQuit(true);
									}
								});
					            
					        }
					    });

					    alertDlg.setNegativeButton("取消", new DialogInterface.OnClickListener(){

					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					            
					            dialog.dismiss();
					            UnityPlayer.UnitySendMessage("SdkLogin","Init360Sdk",null);
					        }

					    });
					    alertDlg.create().show();
					}
				});
			}
		}
	};
	/**
	 * Requests the code response type; getSwitchAccountIntent builds the same bundle apart from
	 * its function_code.
	 */
	private Intent getLoginIntent(boolean isLandScape, boolean isBgTransparent) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				isLandScape);
		bundle.putBoolean("login_bg_transparent",
				isBgTransparent);
		bundle.putString("response_type", RESPONSE_TYPE_CODE);
		// 默认采用 code方式获取授权码
		bundle.putInt("function_code",
				1);
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);

		return intent;
	}
	protected Intent getPayIntent(boolean isLandScape, boolean isFixed) {
		Bundle bundle = new Bundle();
		// Rebuilds currGamePay from the stored pay fields, so doSdkPay must have set them first.
		GamePay pay = getGamePayInfo(isFixed);
		bundle.putBoolean("screen_orientation",
				isLandScape);
		bundle.putString("access_token", pay.getAccessToken()); // AccessToken
		bundle.putString("qihoo_user_id", pay.getQihooUserId()); // 360账号id
		bundle.putString("amount", pay.getMoneyAmount()); // 支付总额
		bundle.putString("rate", pay.getExchangeRate()); // 游戏币和人民币的汇率
		bundle.putString("product_name", pay.getProductName()); // 游戏币名称
		bundle.putString("product_id", pay.getProductId()); // 计费点
		bundle.putString("notify_uri", pay.getNotifyUri()); // 服务器异步通知页面路径
		bundle.putString("app_name", pay.getAppName()); // 应用程序名称，在支付中心页面显示
		bundle.putString("app_user_name", pay.getAppUserName()); // 应用程序用户名称，在支付中心页面显示
		bundle.putString("app_user_id", pay.getAppUserId()); // 应用程序用户ID，在支付中心页面显示
		bundle.putString("app_ext_1", pay.getAppExt1()); // 应用程序扩展数据1
		bundle.putString("app_ext_2", pay.getAppExt2()); // 应用程序扩展数据2
		bundle.putString("app_order_id", pay.getAppOrderId()); // 应用程序订单号

		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	protected GamePay getGamePayInfo(boolean fixed) {
		// The fixed flag is not read; the result always comes from a fresh CreateGamePayInfo call
		// on the stored pay fields.
		CreateGamePayInfo(payType, payToken,payAmount, payUserId, payQiHooId,payUserName,payServerName);
		return currGamePay;
	}
	public GamePay currGamePay;
	public void CreateGamePayInfo(int payType,String accToken,String amount,String userId,String qiHooId,String userName,String serverName){
		currGamePay=new GamePay();
		// The order id is the lowercase MD5 hex of the token, '#' and the user id; for token "abc"
		// and user "7" it hashes "abc#7" into 32 hex characters, so the same pair always yields
		// the same id.
		String orderId=BaseActivity.getHash(accToken+'#'+userId);
		currGamePay.accessToken=accToken;
		currGamePay.qihooUserId=qiHooId;
		currGamePay.productName="金币";
		// Types 0 to 5 map to PAY_TYPE_1 through PAY_TYPE_6, with the amount passed through at
		// rate "1"; any other type leaves amount, rate and product id unset on the new GamePay.
		switch (payType) {
		case 0:				
			currGamePay.moneyAmount=amount;
			currGamePay.exchangeRate="1";
			currGamePay.productId=Constants.PAY_TYPE_1;
			break;
		case 1:
			currGamePay.moneyAmount=amount;
			currGamePay.exchangeRate="1";
			currGamePay.productId=Constants.PAY_TYPE_2;
			break;
		case 2:
			currGamePay.moneyAmount=amount;
			currGamePay.exchangeRate="1";
			currGamePay.productId=Constants.PAY_TYPE_3;
			break;
		case 3:
			currGamePay.moneyAmount=amount;
			currGamePay.exchangeRate="1";
			currGamePay.productId=Constants.PAY_TYPE_4;
			break;
		case 4:
			currGamePay.moneyAmount=amount;
			currGamePay.exchangeRate="1";
			currGamePay.productId=Constants.PAY_TYPE_5;
			break;
		case 5:
			currGamePay.moneyAmount=amount;
			currGamePay.exchangeRate="1";
			currGamePay.productId=Constants.PAY_TYPE_6;
			break;
		default:
			break;
		}
		currGamePay.notifyUri="http://203.0.113.10/payresult/360/payresulton360.php";
		currGamePay.appName="霸魂";
		currGamePay.appUserName=userName;
		currGamePay.appUserId=userId;
		currGamePay.appExt1="金币";
		currGamePay.appExt2=serverName;
		currGamePay.appOrderId=orderId;
	}

	/**
	 * Every error_code falls to the default branch, so whatever the SDK reports, its error_msg is
	 * shown as a toast; malformed JSON is only printed.
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
		// 充值结果回调
		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mPayCallback, data is " + data);

			try {
				JSONObject jsonRes = new JSONObject(data);
				int errorCode = jsonRes.getInt("error_code");
				switch (errorCode) {
				default:
					String errorMsg = jsonRes.getString("error_msg");
					Toast.makeText(BaseActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 从返回数据中解析出Authorization Code
	 *
	 * @param data
	 * @return
	 */
	private String parseAuthorizationCode(String data) {
		// Returns null for null or empty data, for a non-zero errno, and on any JSONException such
		// as a missing data or code key; the format-error toast is shown in every one of these
		// cases except empty input.
		String authorizationCode = null;
		
		// 授权登录内容示例：
		// {"errno":0,"errmsg":"ok","data":{"code":"..."}}
		if (!TextUtils.isEmpty(data)) {
			boolean isCallbackParseOk = false;
			JSONObject json;
			try {
				json = new JSONObject(data);
				int errCode = json.getInt("errno");
				if (errCode == 0) {
					// 授权登录成功
					JSONObject content = json.getJSONObject("data");
					if (content != null) {
						authorizationCode = content.getString("code");
						isCallbackParseOk = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (!isCallbackParseOk) {
				Toast.makeText(this, getString(R.string.data_format_error),
						Toast.LENGTH_LONG).show();
			}
		}
		Log.d(TAG, "parseAuthorizationCode="+authorizationCode);
		return authorizationCode;
	}

	String code;
	/**
	 * The runnable reads the code field when it runs rather than the parameter, so it sends
	 * whichever value was stored most recently; a null code is passed to Unity as is.
	 */
	public void onGotAuthorizationCode(final String authorizationCode) {
		code=authorizationCode;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {

				UnityPlayer.UnitySendMessage("SdkLogin","AuthorizationCode",code);
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Matrix.destroy(this);
	}

	// 计算字符串的MD5值，返回小写十六进制字符串
	public static String getHash(String text) {
		try {
			// If MD5 is unavailable, the exception is printed and the input text is returned
			// unhashed; getBytes uses the platform default charset.
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			digest.update(text.getBytes());
			byte[] d = digest.digest();
			text = toHexString(d);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return text;
	}

	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Each byte becomes two characters, high nibble first; the masks act on the int-promoted byte
	 * so negative bytes still index 0 to 15, e.g. -1 gives (0xf0 >>> 4) = 15 and 0x0f = 15, so
	 * "ff", while 0x3A gives "3a".
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}
	
	/**
	 * 处理各种event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isProcessed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key is taken over only after the login callback has fired; before that,
			// super.onKeyDown handles it, and true is returned only when the quit screen is
			// launched.
			if (Boolean.TRUE.equals(IsInitComplete)) {
				isProcessed = true;
				// 在UI线程中执行退出
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						doSdkQuit(true);
					}
				});
			}
			break;
		}

		if (!isProcessed) {
			return super.onKeyDown(keyCode, event);
		}
		return isProcessed;
	}
	
	public void doSwitchAccount(){
		// Like the other Unity entry points, the launch is moved to the UI thread; the result
		// arrives in mAccountSwitchCallback.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				doSdkSwitchAccount(true, true);
			}
		});
	}
	/**
	 * 启动切换账号
	 * 
	 * @param isLandScape
	 *            是否横屏展示
	 */
	protected void doSdkSwitchAccount(boolean isLandScape, boolean isBgTransparent) {
		Intent intent = getSwitchAccountIntent(isLandScape, isBgTransparent);
		Matrix.invokeActivity(this, intent, mAccountSwitchCallback);
	}

	private Intent getSwitchAccountIntent(boolean isLandScape, boolean isBgTransparent) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				isLandScape);
		bundle.putBoolean("login_bg_transparent",
				isBgTransparent);
		bundle.putString("response_type", RESPONSE_TYPE_CODE);
		// 默认采用 code方式获取授权码
		bundle.putInt("function_code",
				14);
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);

		return intent;
	}

	/**
	 * 退出游戏
	 * @param isLandScape
	 */
	protected void doSdkQuit(boolean isLandScape) {
		Intent intent = getQuitIntent(isLandScape);
		Matrix.invokeActivity(this, intent, mQuitCallback);
	}

	private Intent getQuitIntent(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				isLandScape);
		bundle.putInt("function_code",
				9);
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			Log.d(TAG, "mQuitCallback, data is " + data);
			
			try {
				JSONObject jsonRes = new JSONObject(data);
				// which defaults to -1 when absent and then falls to the ignored default case; 0
				// shows the quit confirmation dialog, while 1 and 2 both send GameQuit to the
				// Unity VIEW object.
				int which = jsonRes.optInt("which", -1);
				switch (which) {
				case 0:
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							// Same dialog as the one in the login callback but without a message:
							// OK reopens the quit screen, and Cancel sends Init360Sdk to SdkLogin.
							AlertDialog.Builder alertDlg = new AlertDialog.Builder(UnityPlayer.currentActivity);
						    alertDlg.setCancelable(false);
						    alertDlg.setTitle("确定要退出游戏?");
						    alertDlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						            dialog.dismiss();
						        	runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											doSdkQuit(true);
										}
									});
						            
						        }
						    });

						    alertDlg.setNegativeButton("取消", new DialogInterface.OnClickListener(){

						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						            
						            dialog.dismiss();
						            UnityPlayer.UnitySendMessage("SdkLogin","Init360Sdk",null);
						        }

						    });
						    alertDlg.create().show();	
						}
					});
					break;
				case 1:
					UnityPlayer.UnitySendMessage("VIEW","GameQuit",null);
					break;
				case 2:
					//退出游戏界面
					UnityPlayer.UnitySendMessage("VIEW","GameQuit",null);
					break;					
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};
	
	private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
		
		@Override
		public void onFinished(String data) {
			// Unlike mLoginCallback, the data is parsed without a null check and the result goes
			// to Unity without changing IsInitComplete or opening settings; null input parses to a
			// null code.
			String authorizationCode = parseAuthorizationCode(data);
			onGotAuthorizationCode(authorizationCode);
			
		}
	};
	
}
