// Stand-in for the Android support library's android.support.v7.app.AlertDialog (outside code, not
// part of this app): a framework android.app.AlertDialog. The app calls its Builder only under
// obfuscated names: b(CharSequence) message, a(int, listener) positive button, b(int, listener)
// negative button, a(OnCancelListener), a(int) title, a(View) content view, a() create. The Builder
// collects these and applies them to the framework dialog, which does the work.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Title from a string resource. */
        public Builder a(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        /** Message. */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Content view. */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** Positive button with a string resource label. */
        public Builder a(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        /** Negative button with a string resource label. */
        public Builder b(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        /** Listener for a cancel (back key or a touch outside). */
        public Builder a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog with what was set; show() displays it. */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
