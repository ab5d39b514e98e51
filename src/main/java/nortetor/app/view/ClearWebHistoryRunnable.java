/*
 * Wipes the main WebView's back/forward history, saved form data and cache, including disk files
 * because clearCache gets true; WebView calls like these must run on the view's thread.
 */
package nortetor.app.view;

public final class ClearWebHistoryRunnable implements Runnable {
        public final HomeScreenActivity.WebAppInterface.WebViewCleanupTask holder;

        public ClearWebHistoryRunnable(HomeScreenActivity.WebAppInterface.WebViewCleanupTask holder) {
            this.holder = holder;
        }

        @Override
        public final void run() {
            holder.webAppInterface.activity.binding.wvWebApps.clearHistory();
            holder.webAppInterface.activity.binding.wvWebApps.clearFormData();
            holder.webAppInterface.activity.binding.wvWebApps.clearCache(true);
        }
    }
