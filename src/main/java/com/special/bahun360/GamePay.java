/*
 * Holds one pay order as thirteen strings with read-only getters; with no setters or constructor
 * arguments, code in this package writes the fields directly, and each stays null until it does.
 */
package com.special.bahun360;

/**
 * One pay order, filled by BaseActivity.CreateGamePayInfo and read into the pay screen's extras.
 */
public class GamePay {
	/**
	 * Package-private so same-package code can fill them without setters; an unset field reads
	 * back as null.
	 */
	String accessToken;
	String qihooUserId;
	String productName;
	String moneyAmount;
	String exchangeRate;
	String productId;
	String notifyUri;
	String appName;
	String appUserName;
	String appUserId;
	String appExt1;
	String appExt2;
	String appOrderId;

	public String getAccessToken() { return accessToken; }
	public String getQihooUserId() { return qihooUserId; }
	public String getProductName() { return productName; }
	public String getMoneyAmount() { return moneyAmount; }
	public String getExchangeRate() { return exchangeRate; }
	public String getProductId() { return productId; }
	public String getNotifyUri() { return notifyUri; }
	public String getAppName() { return appName; }
	public String getAppUserName() { return appUserName; }
	public String getAppUserId() { return appUserId; }
	public String getAppExt1() { return appExt1; }
	public String getAppExt2() { return appExt2; }
	public String getAppOrderId() { return appOrderId; }
}
