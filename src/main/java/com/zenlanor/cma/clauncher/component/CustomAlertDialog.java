/*
 * Dialog built only through create, which inflates one fixed layout and keeps its title and
 * message views for the setters. Each button setter looks the button up by id and replaces any
 * earlier listener on it. Nothing here dismisses the dialog on a click, so a listener that should
 * close it has to call dismiss itself.
 */
package com.zenlanor.cma.clauncher.component;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.zenlanor.cma.clauncher.theme.R;

/**
 * The app's dialog: a title, a message, and confirm and cancel buttons.
 */
public class CustomAlertDialog extends Dialog {
    private TextView mTitle;
    private TextView mMessage;

    private CustomAlertDialog(Context context) {
        // Style and content view are set in the constructor, so the views exist as soon as create
        // returns.
        super(context, R.style.Common_Dialog_Style);
        setContentView(R.layout.custom_alert_dialog);
        mTitle = (TextView) findViewById(R.id.alert_dialog_title);
        mMessage = (TextView) findViewById(R.id.alert_dialog_message);
    }

    public static CustomAlertDialog create(Context context) {
        return new CustomAlertDialog(context);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's own title view instead of the window title that Dialog.setTitle
        // would set.
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    /**
     * Shows the message with its links made followable.
     */
    public void setMessageAotoLink(String message) {
        // The mask has to be set before setText, because links are found when the text is set.
        // LinkMovementMethod then makes the link spans respond to taps.
        mMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        mMessage.setText(message);
        mMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnConfirmClick(View.OnClickListener listener) {
        findViewById(R.id.dialog_confirm).setOnClickListener(listener);
    }

    public void setOnCancelClick(View.OnClickListener listener) {
        findViewById(R.id.dialog_cancel).setOnClickListener(listener);
    }
}
