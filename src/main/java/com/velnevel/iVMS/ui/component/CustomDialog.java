/*
 * Builds an untitled dialog from the custom_dialog layout, with a message and up to two buttons.
 * The Builder only records string resource ids and listeners, and every setter returns the builder
 * so calls can be chained. create comes last: it inflates the layout, sets the message and binds
 * each button, hiding any button whose text id was never set.
 */
package com.velnevel.iVMS.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velnevel.iVMS.R;

/**
 * A message dialog with a positive and a negative button, in the app's look.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private int messageId;
        private int positiveTextId;
        private int negativeTextId;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveTextId = textId;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeTextId = textId;
            negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            // Each create call builds a new dialog from the values set so far.
            final CustomDialog dialog = new CustomDialog(context);
            // This must come before setContentView, because a window feature has to be requested
            // before content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            ((TextView) dialog.findViewById(R.id.custom_dialog_message)).setText(messageId);
            bind(dialog, (Button) dialog.findViewById(R.id.custom_dialog_positive), positiveTextId, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            bind(dialog, (Button) dialog.findViewById(R.id.custom_dialog_negative), negativeTextId, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private void bind(final CustomDialog dialog, Button button, int textId,
                          final DialogInterface.OnClickListener listener, final int which) {
            // An unset id stays at its default of 0, so a button never given a text through
            // setPositiveButton or setNegativeButton is removed from the layout.
            if (textId == 0) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(textId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A listener replaces the default dismiss. It receives the dialog and
                    // BUTTON_POSITIVE or BUTTON_NEGATIVE, and the dialog stays shown unless the
                    // listener dismisses it.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
