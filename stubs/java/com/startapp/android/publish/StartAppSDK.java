// Stand-in for the StartApp ad service's SDK entry point: there is nothing to initialise.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
    }
}
