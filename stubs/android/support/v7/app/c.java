// Stand-in for the support library's obfuscated AlertDialog (android.support.v7.app.c) and its
// Builder (c.a): builds a platform AlertDialog with the called members only.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private boolean cancelable = true;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /**
         * The setter's argument was lost; it is read as setCancelable(true): the track info
         * dialog then closes with Back, which its cancel listener expects.
         */
        public a a() {
            cancelable = true;
            return this;
        }

        /** setView */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** setPositiveButton, labelled OK (the label argument was lost) */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton, labelled Cancel (the label argument was lost) */
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** setMessage */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** create */
        public c b() {
            c dialog = new c(context);
            dialog.setCancelable(cancelable);
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok),
                        positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                        negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
