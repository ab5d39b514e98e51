/*
 * Builds a Cookie request header from the JVM-wide default cookie handler. It keeps only cookies
 * whose names are requested and returns null when none match or anything fails.
 */
package com.soltefen.mobile.cookies;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.Collection;
import java.util.List;

public class StandardCookies implements CookieSource {
    public static final Logger log = LoggerFactory.getLogger(StandardCookies.class);
    public final CookieHandler handler;

    public StandardCookies() {
        // CookieManager.getDefault resolves to the inherited CookieHandler.getDefault, so this is
        // the process-wide handler and may be null or another handler type.
        handler = CookieManager.getDefault();
    }

    @Override
    public String buildCookieHeader(Collection<String> cookies) {
            // Only a CookieManager exposes a store; a null handler also fails the instanceof test
            // and gives null.
            if(!(handler instanceof CookieManager)) return null;
            try{
            CookieStore cookieStore = ((CookieManager) handler).getCookieStore();
            List<HttpCookie> httpCookieList = cookieStore != null ? cookieStore.getCookies() : null;
            if(httpCookieList == null || httpCookieList.isEmpty()) return null;
                StringBuilder ret = new StringBuilder(500);
                boolean first = true;
                for (HttpCookie cookie : httpCookieList) {
                    String name = cookie.getName();
                    // Requested names are matched exactly against each stored cookie name, and the
                    // names collection must be non-null.
                    if(!cookies.contains(name)) continue;;
                    String value = cookie.getValue();
                    // Pairs are joined with ';' and no space: store cookies a=1, b=2, c=3 with
                    // names {a, c} give "a=1;c=3".
                    String format = String.format("%s%s=%s", first ? "" : ";",name,value);
                    ret.append(format);
                    first = false;
                    log.log('d',"Processed cookie [name : %s]",name);
                }
                return ret.length()>0 ? ret.toString() : null;
            }catch (Exception e){
                log.logException('e', "Exception parsing cookies using Cookie store", e);
                return null;
            }
    }
}
