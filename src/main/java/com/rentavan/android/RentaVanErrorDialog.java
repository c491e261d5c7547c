package com.rentavan.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * helper class to generate dialog for general use.
 */
public final class RentaVanErrorDialog {
    /**
     * Don't allow instantiation.
     */
    private RentaVanErrorDialog() {
    }

    /**
     * Callbacks for showConfirmDialog. Both do nothing by default, so a subclass overrides only
     * the answer it cares about.
     */
    public abstract static class ConfirmHolderA {
        public void onYes() {
        }

        public void onNo() {
        }
    }

    /**
     * build a generic error dialog.
     * @param ctx context (Activity can be used)
     * @param title title of the dialog
     * @param message message of the dialog
     */
    public static void showErrorDialog(final Context ctx, final int title, final int message) {
        // OK has a null listener, so it only dismisses. The dialog can also be cancelled with
        // back.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.dialog_ok_btn, null)
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Uses the generic error title.
     */
    public static void showErrorDialog(final Context ctx, final int message) {
        showErrorDialog(ctx, R.string.error_title, message);
    }

    /**
     * Holder must not be null, or a button press throws. Cancelling with back calls neither onYes
     * nor onNo.
     */
    public static void showConfirmDialog(final Context ctx, final int title, final int message, final ConfirmHolderA holder) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_yes_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        holder.onYes();
                    }
                })
                .setNegativeButton(R.string.dialog_no_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        holder.onNo();
                    }
                })
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * builds and shows an alert dialog showing, that gps is disabled.
     * @param activity The base activity reguired to create alert dialog.
     */
    public static void buildAlertDialogGpsDisabled(final AppCompatActivity activity) {
        // No setCancelable call, so the builder default applies. Yes opens the system location
        // source settings; No only dismisses.
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.gpsiestheme_ic_action_locationoff)
                .setTitle(R.string.dialog_gps_not_enabled)
                .setMessage(R.string.noGpsActive)
                .setPositiveButton(R.string.dialog_yes_btn, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.dialog_no_btn, null)
                .create()
                .show();
    }

    /**
     * builds and shows an alert dialog showing, that no gps satellites are in view.
     * @param activity The base activity reguired to create alert dialog.
     */
    public static void buildAlertDialogNoSatellites(final AppCompatActivity activity) {
        // Informational only: the single neutral button just dismisses.
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.gpsiestheme_ic_action_locationoff)
                .setTitle(R.string.dialog_no_gps_signal)
                .setMessage(R.string.noGpsSatellites)
                .setCancelable(true)
                .setNeutralButton(R.string.dialog_ok_btn, null)
                .create()
                .show();
    }
}
