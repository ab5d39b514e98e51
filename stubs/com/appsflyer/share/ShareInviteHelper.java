// Stand-in for com.appsflyer.share.ShareInviteHelper (see com.appsflyer.AppsFlyerLib): starts an
// invite link for the app's OneLink template.
package com.appsflyer.share;

import android.content.Context;

public class ShareInviteHelper {
    public static LinkGenerator generateInviteUrl(Context context) {
        return new LinkGenerator(context.getPackageName());
    }
}
