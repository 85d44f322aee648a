package com.duapps.ad.interstitial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

public abstract class FixedPopupWindow extends PopupWindow{

    public FixedPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedPopupWindow(Context context) {
        super(context);
    }

    protected abstract void handleKey(View content,int keyCode, KeyEvent event);

    public FixedPopupWindow() {
    }

    public FixedPopupWindow(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Lets the delayed task perform the real dismiss of the given window.
    static void callSuperDismiss(FixedPopupWindow window) {
        window.superDismiss();
    }

    // The actual dismiss is posted with a 100 ms delay.
    @Override
    public void dismiss() {
        // A content view must already be set, otherwise getContentView() returns null and this
        // throws. Each call queues another delayed dismiss.
        getContentView().postDelayed(new DelayedDismissTask(this), 100);
    }

    /**
     * Calls PopupWindow.dismiss() directly, skipping the delayed override above.
     */
    private void superDismiss() {
        super.dismiss();
    }
}
