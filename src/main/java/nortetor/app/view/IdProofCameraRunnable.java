/*
 * When run, starts HomeScreenActivity's photo permission request for the bridge's activity with
 * the request string "IdProofFromCamera".
 */
package nortetor.app.view;

public final class IdProofCameraRunnable implements Runnable {
            public final HomeScreenActivity.WebAppInterface holder;

            public IdProofCameraRunnable(HomeScreenActivity.WebAppInterface holder) {
                this.holder = holder;
            }

            @Override
            public final void run() {
                HomeScreenActivity.requestPhotoPermissions(holder.activity, "IdProofFromCamera");
            }
        }
