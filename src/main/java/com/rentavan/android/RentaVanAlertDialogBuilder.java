/*
 * AlertDialog.Builder that routes the title, icon and message into inflated custom views instead
 * of the stock dialog fields. Its setters write straight into those views and return this for
 * chaining. Both constructors make the dialog non-cancelable by default.
 */
package com.rentavan.android;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class RentaVanAlertDialogBuilder extends AlertDialog.Builder {
    private Context context;

    /**
     * Stays null when built with singleLineMessage false, so setMessage must not be called on such
     * a builder.
     */
    private TextView message;
    private ImageView icon;
    private final TextView title;

    /**
     * With singleLineMessage false, no message view is set, which leaves the caller free to call
     * setView with its own content.
     */
    public RentaVanAlertDialogBuilder(Context context, boolean singleLineMessage) {
        super(context);
        this.context = context;

        View view = View.inflate(this.context, R.layout.custom_dialog_title, null);
        title = (TextView) view.findViewById(R.id.dialog_title);
        icon = (ImageView) view.findViewById(R.id.dialog_icon);
        setCustomTitle(view);

        if (singleLineMessage) {
            View inflate = View.inflate(this.context, R.layout.custom_dialog_message, null);
            message = (TextView) inflate.findViewById(R.id.dialog_message);
            setView(inflate);
        }
        // The dialog cannot be cancelled with the back key unless the caller calls
        // setCancelable(true).
        setCancelable(false);
    }

    /**
     * Same as the two-argument form with true: a title view plus a message view.
     */
    public RentaVanAlertDialogBuilder(Context context) {
        super(context);
        this.context = context;

        View view = View.inflate(this.context, R.layout.custom_dialog_title, null);
        title = (TextView) view.findViewById(R.id.dialog_title);
        icon = (ImageView) view.findViewById(R.id.dialog_icon);
        setCustomTitle(view);

        View inflate = View.inflate(this.context, R.layout.custom_dialog_message, null);
        message = (TextView) inflate.findViewById(R.id.dialog_message);
        setView(inflate);
        setCancelable(false);
    }

    @Override
    public RentaVanAlertDialogBuilder setTitle(int titleId) {
        title.setText(titleId);
        return this;
    }

    @Override
    public RentaVanAlertDialogBuilder setTitle(CharSequence title) {
        this.title.setText(title);
        return this;
    }

    @Override
    public RentaVanAlertDialogBuilder setIcon(int drawableResId) {
        this.icon.setImageResource(drawableResId);
        return this;
    }

    @Override
    public RentaVanAlertDialogBuilder setIcon(Drawable icon) {
        this.icon.setImageDrawable(icon);
        return this;
    }

    @Override
    public RentaVanAlertDialogBuilder setMessage(int messageId) {
        this.message.setText(messageId);
        return this;
    }

    @Override
    public RentaVanAlertDialogBuilder setMessage(CharSequence message) {
        this.message.setText(message);
        return this;
    }
}
