// Stand-in for the WeChat OpenSDK (its client only hands over to the WeChat app, which cannot run here).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
