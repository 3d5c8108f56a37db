package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * Stand-in for the WeChat SDK: WeChat is not installed on this machine, so a request is logged
 * (tag "WXAPI") with what it carries and answered false.
 */
public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return false;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                WXMediaMessage msg = req.message;
                String text = msg.mediaObject instanceof WXTextObject ? ((WXTextObject) msg.mediaObject).text : null;
                String url = msg.mediaObject instanceof WXWebpageObject ? ((WXWebpageObject) msg.mediaObject).webpageUrl : null;
                Log.i("WXAPI", "sendReq scene=" + req.scene + " title=" + msg.title + " description="
                        + msg.description + " text=" + text + " url=" + url + ": WeChat is not installed");
                return false;
            }
        };
    }
}
