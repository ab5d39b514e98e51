/*
 * When run, starts HomeScreenActivity's photo permission request for the bridge's activity with
 * the request string "HoroscopeFromCamera".
 */
package nortetor.app.view;

public final class HoroscopeCameraRunnable implements Runnable {
            public final HomeScreenActivity.WebAppInterface holder;

            public HoroscopeCameraRunnable(HomeScreenActivity.WebAppInterface holder) {
                this.holder = holder;
            }

            @Override
            public final void run() {
                HomeScreenActivity.requestPhotoPermissions(holder.activity, "HoroscopeFromCamera");
            }
        }
