// Stand-in for the Audience Network SDK's AudienceNetworkAds (com.facebook.ads), which no package
// registry serves. No ad service is reached, so there is nothing to initialize.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
