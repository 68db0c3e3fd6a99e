// Stand-in for the ActionBar-PullToRefresh library, which is not served: only the members this app
// calls. The pulling itself is done by support's SwipeRefreshLayout (see PullToRefreshLayout).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private OnRefreshListener listener;
        private Class<?> delegateClass;
        private ViewDelegate delegate;

        /** SwipeRefreshLayout pulls its whole content, so its child is pullable already. */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
            this.delegateClass = viewClass;
            this.delegate = delegate;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(listener, delegateClass, delegate);
        }
    }
}
