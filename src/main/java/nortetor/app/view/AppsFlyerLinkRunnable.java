/*
 * Calls the page's referralAppFlyerLinkCBFunc with the JSON object's text as a single quoted
 * string argument.
 */
package nortetor.app.view;

import org.json.JSONObject;

public final class AppsFlyerLinkRunnable implements Runnable {
                    public final ReferralBridge owner;
                    public final JSONObject json;

                    public AppsFlyerLinkRunnable(ReferralBridge owner, JSONObject json) {
                        this.owner = owner;
                        this.json = json;
                    }

                    @Override
                    public final void run() {
                        // String.valueOf turns a null json into the text null, so the page then
                        // receives the string "null".
                        owner.activity.binding.wvWebApps.evaluateJavascript("referralAppFlyerLinkCBFunc(" + JSONObject.quote(String.valueOf(json)) + ")", null);
                    }
                }
