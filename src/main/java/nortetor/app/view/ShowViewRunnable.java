/*
 * Sets binding.cnslAddPhotoLoader to VISIBLE when run; the view must be changed on its UI thread.
 */
package nortetor.app.view;

import android.view.View;

public class ShowViewRunnable implements Runnable {
    public final HomeScreenActivity activity;
    public ShowViewRunnable(HomeScreenActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.binding.cnslAddPhotoLoader.setVisibility(View.VISIBLE);
    }
}
