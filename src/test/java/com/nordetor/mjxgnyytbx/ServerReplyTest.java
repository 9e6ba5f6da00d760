package com.nordetor.mjxgnyytbx;

import static org.junit.Assert.assertEquals;

import com.nordetor.mjxgnyytbx.application.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.agreement.dialog.policy.ui.ServerRequest;
import stubs.BackendServer;

/** Replies [status, msg, funcid, resultMsg, params] as every activity reads them. */
@RunWith(RobolectricTestRunner.class)
public class ServerReplyTest {
    static ServerRequest.DisableModeClickListener reply(String body) {
        ServerRequest.DisableModeClickListener reply = new ServerRequest.DisableModeClickListener();
        reply.body = body;
        return reply;
    }

    @Test
    public void failedEmptyAndBrokenRepliesOnlyShowAMessage() throws Exception {
        BackendServer backend = AppHost.startBackend();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainApp.wxAppId = "";
        splash.onComplete(null, reply(""));
        assertEquals("服务器数据为空。", ShadowToast.getTextOfLatestToast());
        splash.onComplete(null, reply("[0, \"OK\""));
        assertEquals("解析数据错误。", ShadowToast.getTextOfLatestToast());
        splash.onComplete(null, reply("[3, \"课本已下架\", 51, \"\", [\"wxid\"]]"));
        assertEquals("课本已下架", ShadowToast.getTextOfLatestToast());
        assertEquals("", MainApp.wxAppId);
        splash.onComplete(null, reply("[0, \"OK\", 51, \"\", [\"wxid\", 10000400]]"));
        assertEquals("wxid", MainApp.wxAppId);
        backend.stop();
    }

    @Test
    public void everyRequestGoesToTheBackendSettingAndCarriesItsNonce() throws Exception {
        BackendServer backend = AppHost.startBackend();
        ServerRequest.DisableModeClickListener[] got = new ServerRequest.DisableModeClickListener[1];
        ServerRequest request = new ServerRequest(new ServerRequest.EnableModeClickListener() {
            public void onCancelled(String value) { }
            public void onComplete(ServerRequest task, ServerRequest.DisableModeClickListener result) { got[0] = result; }
            public void onProgress(String url, int progress, int extra) { }
            public void onStart(String url) { }
        });
        request.requestHtml("102", "license.html");
        AppHost.runUntil(() -> got[0] != null);
        assertEquals("[0,\"OK\",102,\"" + request.nonce + "\",[\"<h3>软件许可协议</h3><p>本应用供学习使用。</p>\"]]", got[0].body);
        backend.stop();
        MainApp.serverHost = "http://127.0.0.1:1";
        got[0] = null;
        ServerRequest unreachable = new ServerRequest(request.listener);
        unreachable.requestHtml("102", "license.html");
        AppHost.runUntil(() -> got[0] != null);
        assertEquals("", got[0].body);
    }
}
