// Stand-in for the LoopBack Android SDK, which is not served: the root URL of the LoopBack server.
package com.strongloop.android.loopback;

import android.content.Context;

public class RestAdapter {
    final String url;

    public RestAdapter(Context context, String url) {
        this.url = url;
    }
}
