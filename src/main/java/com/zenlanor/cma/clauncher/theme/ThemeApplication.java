/*
 * Reads four ad identifiers from string resources at process start, packs them into a JSON
 * configuration, logs it and hands it to DuAdNetwork.init.
 */
package com.zenlanor.cma.clauncher.theme;

import android.app.Application;
import android.util.Log;

import com.zenlanor.cma.clauncher.theme.v5523a5d01fe6dd2c4a3e39a2.R;
import com.duapps.ad.base.DuAdNetwork;

public class ThemeApplication extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
        //ad network init
        String bd_interstitial_pid = getResources().getString(R.string.bd_interstitial_pid);
        String bd_banner_pid = getResources().getString(R.string.bd_banner_pid);
        String bd_fbid = getResources().getString(R.string.bd_fbid);
        String bd_fbid_banner = getResources().getString(R.string.bd_fbid_banner);
        // Two "native" entries: the interstitial pid paired with bd_fbid, and the banner pid
        // paired with bd_fbid_banner; "offerwall" stays an empty array.
        String duAdNetworkKey = "{\"native\": [{\"pid\":\""+bd_interstitial_pid+" \",\"fbids\": [\""+bd_fbid+"\"]},{\"pid\":\""+bd_banner_pid+" \",\"fbids\": [\""+bd_fbid_banner+"\"]}],\"offerwall\": []}";
        Log.d("@@@",duAdNetworkKey);
        // Passes the Application itself as the context.
        DuAdNetwork.init(this, duAdNetworkKey);
        
    }
    
}
