/*
 * Stand-in for the WeChat app (a sign-in service, not rebuilt here), for Robolectric: it installs
 * com.tencent.mm with the certificate the OpenSDK checks, takes the request the SDK sent it last,
 * and answers it the way WeChat does, through the SDK's MMessageActV2, to the app's
 * wxapi.WXEntryActivity, which it then starts.
 */
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.talrolia.apple5.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    private static Bundle request;

    /** Installs WeChat at the given supported API level; 0 stands for one too old for the SDK. */
    public static void install(int supportLevel) throws Exception {
        request = null;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {
                new Signature((String) ReflectionHelpers.getStaticField(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportLevel);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The request the SDK sent to WeChat last, or null when none was sent. */
    public static Bundle request() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent sent; (sent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (sent.getComponent() != null && PACKAGE.equals(sent.getComponent().getPackageName())) {
                request = sent.getExtras();
            }
        }
        return request;
    }

    /**
     * Answers the last request with errCode (0 done, -2 cancelled by the user); a login answer
     * carries the request's state and a new code, which is returned.
     */
    public static String reply(int errCode) throws Exception {
        Bundle req = request();
        BaseResp resp;
        String code = null;
        if (req.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.state = new SendAuth.Req(req).state;
            auth.code = code = errCode == 0 ? UUID.randomUUID().toString().substring(0, 8) : null;
            resp = auth;
        } else {
            resp = new SendMessageToWX.Resp();
        }
        resp.errCode = errCode;
        resp.transaction = req.getString("_wxapi_basereq_transaction");
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(app.createPackageContext(PACKAGE, 0), args);
        Intent answer = shadowOf(app).getNextStartedActivity();
        answer.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        return code;
    }
}
