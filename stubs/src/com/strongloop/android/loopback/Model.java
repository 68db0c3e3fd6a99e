// Stand-in for the LoopBack Android SDK, which is not served: only the callback this app uses.
package com.strongloop.android.loopback;

public class Model {

    /** Called on the main thread when a save has ended. */
    public interface Callback {
        void onSuccess();

        void onError(Throwable t);
    }
}
