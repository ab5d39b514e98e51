/*
 * WebView client that answers HTTP authentication with credentials the WebView has stored and
 * cancels pages whose SSL check reports an error. Resource loads pass straight to the default
 * handling.
 */
package nortetor.app.common;

import android.app.Activity;
import android.content.Context;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

public class SecureWebViewClient extends WebViewClient {

    public SecureWebViewClient(@NonNull Context context, @NonNull WebView webView, @NonNull Activity activity) {
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }


    @Override
    public void onReceivedHttpAuthRequest(final WebView view,
                                          final HttpAuthHandler handler, final String host,
                                          final String realm) {
        String username = "";
        String password = "";
        // Stored credentials are looked up only when the handler allows it and a view is present.
        // Otherwise, or when the lookup gives no username-password pair, the request proceeds with
        // empty strings.
        if (handler.useHttpAuthUsernamePassword() && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2 ) {
                username = credentials[0];
                password = credentials[1];
            }
        }
        if (username != null && password != null) {
            handler.proceed(username, password);
        }
    }




    /**
     * Only a primary error code of -1 lets the load continue, and any other code cancels it.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // -1 means no primary error was reported
        if (error.getPrimaryError() == -1) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }

}
