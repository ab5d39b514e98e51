/*
 * Loads a URL into the activity's WebView when run, unless the activity is finishing.
 */
package nortetor.app.view;

public final class LoadUrlRunnable implements Runnable {
                public final HomeScreenActivity activity;
                public final String url;

                public LoadUrlRunnable(HomeScreenActivity activity, String url) {
                    this.activity = activity;
                    this.url = url;
                }

                @Override
                public final void run() {
                    // Skipping a finishing activity keeps a late-running task from loading into a
                    // WebView that is being torn down.
                    if (!activity.isFinishing()) {
                        activity.binding.wvWebApps.loadUrl(url);
                    }
                }
            }
