/*
 * Closes the progress dialog if one exists and is showing, then calls the page's
 * uploadPhotoSuccess function.
 */
package nortetor.app.view;

public final class UploadSuccessRunnable implements Runnable {
                public final HomeScreenActivity.UploadReceiver receiver;

                public UploadSuccessRunnable(HomeScreenActivity.UploadReceiver receiver) {
                    this.receiver = receiver;
                }

                @Override
                public final void run() {
                    if (receiver.activity.progressDialog != null && receiver.activity.progressDialog.isShowing())
                        receiver.activity.progressDialog.dismiss();
                    // The page call runs even when there was no dialog to close.
                    receiver.activity.binding.wvWebApps.loadUrl("javascript:uploadPhotoSuccess()");
                }
            }
