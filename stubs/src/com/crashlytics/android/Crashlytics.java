// Stand-in for Crashlytics, a crash-report service that is not rebuilt: the call does nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    public static void start(Context context) {
    }
}
