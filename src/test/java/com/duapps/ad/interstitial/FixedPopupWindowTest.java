/*
 * Checks on Robolectric's main-looper clock that FixedPopupWindow.dismiss doesn't close the window
 * at once but through a delayed task that runs exactly 100 ms later.
 */
package com.duapps.ad.interstitial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FixedPopupWindowTest {

    @Test
    public void dismissClosesTheWindow100msLater() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FixedPopupWindow window = new FixedPopupWindow(activity) {
            @Override
            protected void handleKey(View content, int keyCode, KeyEvent event) {
            }
        };
        window.setContentView(new View(activity));
        // The window has to be showing before dismiss, or the check at 99 ms couldn't tell a delay
        // from a window that never appeared.
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        window.dismiss();
        // At 99 ms the delayed close hasn't run yet; one more millisecond reaches 100 ms and runs
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertTrue(window.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(window.isShowing());
    }
}
