/*
 * Builds a Cookie header for one URL from the Android WebView cookie jar, keeping only the pairs
 * whose names are requested.
 */
package com.soltefen.mobile.cookies;

import android.webkit.CookieManager;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Collection;

public class WebViewCookies implements CookieSource {
    public static final Logger log = LoggerFactory.getLogger(WebViewCookies.class);
    public final String url;
    public final CookieManager manager;
    public WebViewCookies(String url) {
        manager = CookieManager.getInstance();
        this.url = url;
    }


    @Override
    public String buildCookieHeader(Collection<String> cookies) {
        if(manager == null) return null;
        try {
            // getCookie returns every cookie for the URL as one string of name=value pairs
            // separated by semicolons, or null when there are none.
            String value = manager.getCookie(url);
            if(value == null) return null;
            StringBuilder ret = new StringBuilder(500);
            boolean first = true;
            String[] split = value.split(";");
            for (String cookieAndValue : split) {
                // The name is the text before the first '=', trimmed of the space that follows
                // each separator.
                String name = cookieAndValue.split("=")[0].trim();
                if(!cookies.contains(name)) continue;
                String format = String.format("%s%s", first ? "" : ";", cookieAndValue.trim());
                ret.append(format);
                first = false;
            }
            // When no pair matches, this returns an empty string, not null: "a=1; b=2" with names
            // {c} gives "", and with {b} it gives "b=2".
            return ret.toString();
        }catch (Exception e){
            log.logException('e', "Exception trying to process cookie using webView cookie manager" , e);
        }
        return  null;
    }
}
