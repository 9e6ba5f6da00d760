// Stand-in for the WeChat OpenSDK (its client only hands over to the WeChat app, which cannot run here).
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
