/*
 * Wraps the WeChat open SDK behind ITAPI. The constructor registers the app. share turns a JSON
 * request into a webpage or image message, and auth sends a login request after saving its random
 * state and a timestamp to shared preferences for WXEntryActivity to check. WXEntryActivity routes
 * WeChat's replies through the IWXAPI that getSrcApi returns.
 */
package com.talrolia.apple5.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalderen.sdk.ITAPI;
import com.jalderen.sdk.SDKManager;
import com.jalderen.sdk.Utils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

import org.json.JSONObject;

public class WXAPI implements ITAPI {
	
	IWXAPI api;
	
	private final Context appContext;

	public WXAPI(Context appContext) {
		this.appContext = appContext.getApplicationContext();
		api = WXAPIFactory.createWXAPI(appContext, Constants.APP_ID);
		api.registerApp(Constants.APP_ID);
	}

	public int getId() {
		return Constants.API_ID;
	}

	@Override
	public Object getSrcApi() {
		return api;
	}

	@Override
	public boolean isAppInstalled() {
		return api.isWXAppInstalled();
	}

	@Override
	public boolean isAppSupportAPI() {
		// A support level of zero or less counts as unsupported.
		return api.getWXAppSupportAPI() > 0;
	}

	@Override
	public boolean share(String data) {
		try {
			JSONObject object = new JSONObject(data);
			WXMediaMessage.IMediaObject mediaObject = null;
			byte[] thumbData = null;
			JSONObject mediaObj = object.getJSONObject("mediaObject");
			String transaction = null;
			// Type 0 sends the URL with the stored app icon as thumbnail, and type 1 loads an
			// image from disk. Any other type leaves media, thumbnail and transaction null and
			// still sends the message.
			switch (mediaObj.getInt("type")) {
			case 0: // webpage
				WXWebpageObject wmo = new WXWebpageObject();
				wmo.webpageUrl = mediaObj.getString("url");
				mediaObject = wmo;
				transaction = Utils.buildTransaction("webpage");
				thumbData = SDKManager.me().getAppIconData();
				break;
			case 1: // image
				String path = mediaObj.getString("path");
				String filename = mediaObj.getString("filename");
				// With path "/data/x" and filename "a", this reads "/data/x/a.jpg", and the
				// thumbnail comes from "/data/x/a_thumb.jpg".
				Bitmap bmp = BitmapFactory.decodeFile(path + "/" + filename + ".jpg");
				Bitmap compBmp = Utils.comp(bmp);
				mediaObject = new WXImageObject(compBmp);
				thumbData = Utils.bmpToByteArray(BitmapFactory.decodeFile(path + "/" + filename + "_thumb.jpg"), true);
				transaction = Utils.buildTransaction("img");
				bmp.recycle();
				compBmp.recycle();
				break;
			}
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = mediaObject;
			msg.title = object.getString("title");
			msg.description = object.getString("description");
			msg.thumbData = thumbData;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = transaction;
			req.message = msg;
			// Scene 0 posts to a chat; any other number posts to the timeline.
			req.scene = object.getInt("scene") == 0 ?SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			return api.sendReq(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean auth(String data) {
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = UUID.randomUUID().toString();
		
		// Uses commit rather than apply so the state is on disk before WeChat can answer into
		// WXEntryActivity, which reads and clears it.
		appContext.getSharedPreferences("wechat_auth", Context.MODE_PRIVATE) 	
				.edit()
				.putString("state", req.state)
				.putLong("created", System.currentTimeMillis())
				.commit();
		
		return api.sendReq(req);
	}
	
	@Override
	public String toString() {
		return NAME;
	}
	
	private static final String NAME = "\u03a2\ufffd\ufffd";
}
