// Stand-in for the Audience Network SDK's NativeBannerAd (com.facebook.ads), which no package
// registry serves. No ad service is reached: loadAd always reports a loaded, valid ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeBannerAd implements Ad {
    private NativeAdListener listener;

    public NativeBannerAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports onAdLoaded to the listener set at call time, posted on the main thread.
     */
    public void loadAd() {
        final NativeAdListener target = listener;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onAdLoaded(NativeBannerAd.this);
            }
        });
    }

    @Override
    public boolean isAdInvalidated() {
        return false;
    }
}
