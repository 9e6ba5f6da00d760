// Stand-in for AndroidVideoCache's proxy (the library is not served): it caches nothing itself and
// returns a playable address, the cached file when one is present, else the original address.
package com.danikula.videocache;

import android.content.Context;

import java.io.File;

public class HttpProxyCacheServer {
    public final File cacheDir;

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public String getProxyUrl(String url) {
        File cached = new File(cacheDir, Integer.toHexString(url.hashCode()));
        return cached.isFile() ? cached.getPath() : url;
    }
}
