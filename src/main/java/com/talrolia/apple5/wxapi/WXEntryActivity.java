/*
 * Receives WeChat's replies and turns them into Unity messages to the Core object. onCreate and
 * onNewIntent pass each intent to the IWXAPI held by SDKManager, and onCreate creates and
 * registers a WXAPI if none exists. The activity finishes after any request or response. Auth
 * replies are checked against the state and time saved by WXAPI.auth, and successful share replies
 * fire the stored callback.
 */
package com.talrolia.apple5.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.jalderen.sdk.ITAPI;
import com.jalderen.sdk.SDKManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.unity3d.player.UnityPlayer;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	IWXAPI api;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // The registry can be empty when this activity starts in a fresh process, so the activity
        // builds the API itself.
        ITAPI iapi = SDKManager.me().getAPI(Constants.API_ID);
        if (iapi == null) {
        	iapi = new WXAPI(getApplicationContext());
        	SDKManager.me().addAPI(iapi);
        }
        api = (IWXAPI) iapi.getSrcApi();
        if (!api.handleIntent(getIntent(), this)) {
        	finish();
        }
    }
    
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent.
        setIntent(intent);
        if (api != null && !api.handleIntent(intent, this)) {
        	finish();
        }
    }

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			SharedPreferences sp = getSharedPreferences("wechat_auth", MODE_PRIVATE);
			final String stateStored = sp.getString("state", "");
			final long tsStored = sp.getLong("created", 0);
			// Cleared before the check so each state is used once; a repeated reply finds an empty
			// state and is reported as invalid_state.
			sp.edit().clear().commit();
			final SendAuth.Resp authResp = (SendAuth.Resp)resp;
			boolean valid = true;
			// A state stored at t and a reply at t+200000 ms exceed the 180000 ms limit, so the
			// reply is invalid even on success. A failed reply with a fresh state stays valid and
			// reports cancelled or authorization_failed.
			if (stateStored.length() == 0 ||
					System.currentTimeMillis() - tsStored > AUTH_TIMEOUT_MS) {
				valid = false;
			} else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				valid = stateStored.equals(authResp.state);
			}
			if (valid && resp.errCode == BaseResp.ErrCode.ERR_OK && authResp.code != null) {
				UnityPlayer.UnitySendMessage("Core", "WXGetToken", authResp.code);
			} else {
				final String reason;
				if (!valid) {
					reason = "invalid_state";
				} else {
					reason = resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "cancelled" : "authorization_failed";
				}
				UnityPlayer.UnitySendMessage("Core", "WXAuthError", reason);
			}
			finish();
			return;
		}
		
		if (resp.errCode == BaseResp.ErrCode.ERR_OK 
				&& resp instanceof SendMessageToWX.Resp) {
			String shareCallback = SDKManager.me().getShareCallback();
			if (shareCallback != null) {
				UnityPlayer.UnitySendMessage("Core", shareCallback, "");
			}
		}
		// Cleared for every non-auth response, so a stored callback fires at most once.
		SDKManager.me().setShareCallback(null);
		finish();
	}
	
	private static final long AUTH_TIMEOUT_MS = 3 * 60 * 1000L;
}
