/*
 * Stand-in for the support library's AlertDialog and its Builder (b.a), under the obfuscated names
 * the code calls: a framework AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class b extends AlertDialog {

    protected b(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** The Builder: keeps what is set and applies it to each dialog that c() creates. */
    public static class a {
        private final Context context;
        private final int themeResId;
        private CharSequence title, message, positiveText, negativeText;
        private View view;
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        private int iconId;
        private boolean cancelable = true;

        public a(Context context) {
            this(context, 0);
        }

        public a(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        /** setTitle */
        public a a(int titleId) {
            return a(context.getText(titleId));
        }

        /** setTitle */
        public a a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** setMessage */
        public a b(int messageId) {
            return b(context.getText(messageId));
        }

        /** setMessage */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setView */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** setPositiveButton */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton */
        public a b(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        /** setIcon(android.R.drawable.ic_dialog_alert) */
        public a a() {
            iconId = android.R.drawable.ic_dialog_alert;
            return this;
        }

        /** setCancelable(false) */
        public a b() {
            cancelable = false;
            return this;
        }

        /** create: a new dialog on each call. */
        public b c() {
            b dialog = new b(context, themeResId);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setView(view);
            dialog.setIcon(iconId);
            dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            dialog.setCancelable(cancelable);
            return dialog;
        }

        /** show: creates the dialog and shows it. */
        public b d() {
            b dialog = c();
            dialog.show();
            return dialog;
        }
    }
}
