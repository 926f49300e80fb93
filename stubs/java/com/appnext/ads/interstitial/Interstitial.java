// Stand-in for the Appnext ad service's interstitial: loading succeeds at once, and a loaded ad is
// shown as a toast and then used up.
package com.appnext.ads.interstitial;

import android.content.Context;
import android.widget.Toast;

public class Interstitial {

    private final Context context;
    private boolean loaded;

    public Interstitial(Context context, String placementId) {
        this.context = context;
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void showAd() {
        if (loaded) {
            loaded = false;
            Toast.makeText(context, "Ad", Toast.LENGTH_SHORT).show();
        }
    }
}
