/*
 * Holds the WeChat app id and the key under which WXAPI is stored in SDKManager.
 */
package com.talrolia.apple5.wxapi;

public class Constants {
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static int API_ID = 1;

}
