/*
 * Stand-in for the support library's android.support.v7.app.AlertDialog (no support-library artifact is
 * served here): the framework's alert dialog, built by a Builder whose methods keep the short names the app
 * calls them by.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A dialog with an optional message or custom view and OK / Cancel buttons.
 */
public class AlertDialog extends android.app.AlertDialog
{
    protected AlertDialog(Context context)
    {
        super(context);
    }

    /**
     * Collects the dialog's parts; b() creates it.
     */
    public static class Builder
    {
        private final Context context;

        private CharSequence message;

        private View view;

        private DialogInterface.OnClickListener positiveListener;

        private DialogInterface.OnClickListener negativeListener;

        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context)
        {
            this.context = context;
        }

        /**
         * Takes no setting: the dialog keeps its defaults (cancelable, no title).
         */
        public Builder a()
        {
            return this;
        }

        /**
         * Sets the custom content view.
         */
        public Builder a(View view)
        {
            this.view = view;
            return this;
        }

        /**
         * Adds the OK button; its listener gets DialogInterface.BUTTON_POSITIVE.
         */
        public Builder a(DialogInterface.OnClickListener listener)
        {
            positiveListener = listener;
            return this;
        }

        /**
         * Sets the listener called when the dialog is cancelled (back key or touch outside).
         */
        public Builder a(DialogInterface.OnCancelListener listener)
        {
            cancelListener = listener;
            return this;
        }

        /**
         * Sets the message text.
         */
        public Builder b(CharSequence message)
        {
            this.message = message;
            return this;
        }

        /**
         * Adds the Cancel button; its listener gets DialogInterface.BUTTON_NEGATIVE.
         */
        public Builder b(DialogInterface.OnClickListener listener)
        {
            negativeListener = listener;
            return this;
        }

        /**
         * Creates the dialog from the parts set so far.
         */
        public AlertDialog b()
        {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null)
                dialog.setMessage(message);
            if (view != null)
                dialog.setView(view);
            if (positiveListener != null)
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            if (negativeListener != null)
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
