/*
 * When run, passes its window to FixedPopupWindow.callSuperDismiss. The window is fixed at
 * construction and never changes.
 */
package com.duapps.ad.interstitial;

/**
 * The delayed task that FixedPopupWindow.dismiss posts: it performs the real dismiss.
 */
class DelayedDismissTask implements Runnable {
    private final FixedPopupWindow mWindow;

    DelayedDismissTask(FixedPopupWindow window) {
        mWindow = window;
    }

    @Override
    public void run() {
        FixedPopupWindow.callSuperDismiss(mWindow);
    }
}
