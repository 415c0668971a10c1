// Stand-in for the Audience Network SDK's AudienceNetworkAds (com.facebook.ads), which no package
// registry serves. It only remembers that the app asked for initialization.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private static volatile boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
