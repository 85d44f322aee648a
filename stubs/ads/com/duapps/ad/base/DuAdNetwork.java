// Stand-in for the ad network's set-up: it takes the configuration and fetches nothing.
package com.duapps.ad.base;

import android.content.Context;

public class DuAdNetwork {

    public static void init(Context context, String config) {
    }
}
