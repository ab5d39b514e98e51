/*
 * When run, starts HomeScreenActivity's photo permission request for the bridge's activity with
 * the request string "add_photo".
 */
package nortetor.app.view;

public final class AddPhotoRunnable implements Runnable {
            public final HomeScreenActivity.WebAppInterface holder;

            public AddPhotoRunnable(HomeScreenActivity.WebAppInterface holder) {
                this.holder = holder;
            }

            @Override
            public final void run() {
                HomeScreenActivity.requestPhotoPermissions(holder.activity, "add_photo");
            }
        }
