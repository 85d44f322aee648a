package com.duapps.ad.interstitial;

/**
 * The delayed task that FixedPopupWindow.dismiss posts: it performs the real dismiss.
 */
class c implements Runnable {
    private final FixedPopupWindow mWindow;

    c(FixedPopupWindow window) {
        mWindow = window;
    }

    @Override
    public void run() {
        FixedPopupWindow.callSuperDismiss(mWindow);
    }
}
