// Stand-in for io.intercom.android.sdk.Intercom (support-chat SDK): it only logs, with tag "Intercom", what it is asked.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

public class Intercom {

    private static final String TAG = "Intercom";
    private static final Intercom client = new Intercom();

    public static void initialize(Application application, String apiKey, String appId) {
        Log.i(TAG, "initialize appId=" + appId);
    }

    public static Intercom client() {
        return client;
    }

    public void registerUnidentifiedUser() {
        Log.i(TAG, "registerUnidentifiedUser");
    }

    public void displayMessenger() {
        Log.i(TAG, "displayMessenger");
    }
}
