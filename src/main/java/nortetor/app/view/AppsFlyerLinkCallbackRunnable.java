/*
 * Passes a JSON object to the page's referralAppFlyerLinkCBFunc through the WebView, as one
 * JavaScript string argument.
 */
package nortetor.app.view;

import org.json.JSONObject;

public final class AppsFlyerLinkCallbackRunnable implements Runnable {
                    public final ReferralBridge owner;
                    public final JSONObject json;

                    public AppsFlyerLinkCallbackRunnable(ReferralBridge owner, JSONObject json) {
                        this.owner = owner;
                        this.json = json;
                    }

                    @Override
                    public final void run() {
                        // The JSON text becomes a quoted literal, so {"a":1} arrives as
                        // "{\"a\":1}"; U+2028 and U+2029 are rewritten as escapes because older
                        // JavaScript rejects them raw inside string literals.
                        String arg = JSONObject.quote(json.toString()).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                        owner.activity.binding.wvWebApps.evaluateJavascript("referralAppFlyerLinkCBFunc(" + arg + ")", null);
                    }
                }
