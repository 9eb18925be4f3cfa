/*
 * Keeps one process-wide registry of platform APIs keyed by their id and forwards install checks,
 * shares and auth requests to the matching one. Each forwarding call returns false when no API is
 * registered for the id. It also holds the pending share callback name and the icon bytes that
 * WXAPI sends as the thumbnail for webpage shares.
 */
package com.jalderen.sdk;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SDKManager {

	private static SDKManager instance;
	private SDKManager() {}
	/**
	 * Builds the instance on the first call; later calls return that same object.
	 */
	public static final SDKManager me() {
		if (instance == null) {
			instance = new SDKManager();
		}
		return instance;
	}
	
	private Map<Integer,ITAPI> apiMap = new ConcurrentHashMap<Integer, ITAPI>();
	
	private String shareCallback;
	private byte[] appIconData;
	
	public void addAPI(ITAPI api) {
		// A second API with the same id replaces the first.
		apiMap.put(api.getId(), api);
	}
	
	public ITAPI getAPI(int api_id) {
		return apiMap.get(api_id);
	}
	
	public boolean isAppInstalled(int api_id) {
		ITAPI api = apiMap.get(api_id);
		if (api == null) {
			return false;
		}
		return api.isAppInstalled();
	}
	
	public boolean isAppSupportAPI(int api_id) {
		ITAPI api = apiMap.get(api_id);
		if (api == null) {
			return false;
		}
		return api.isAppSupportAPI();
	}

	public boolean share(int api_id, String data, String callback) {
		ITAPI api = apiMap.get(api_id);
		if (api == null) {
			return false;
		}
		// Saved before the share so WXEntryActivity can send this callback name to Unity when the
		// reply arrives; an unknown id leaves the old value in place.
		this.shareCallback = callback;
		return api.share(data);
	}
	
	public String getShareCallback() {
		return shareCallback;
	}

	public void setShareCallback(String shareCallback) {
		this.shareCallback = shareCallback;
	}
	
	public boolean auth(int api_id, String data) {
		ITAPI api = apiMap.get(api_id);
		if (api == null) {
			return false;
		}
		return api.auth(data);
	}

	public byte[] getAppIconData() {
		return appIconData;
	}

	public void setAppIcon(Bitmap bitmap) {
		appIconData = Utils.bmpToByteArray(bitmap, true);
	}
	
}
