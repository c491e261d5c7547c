package com.rentavan.android.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.rentavan.android.RentaVanBaseActivity;
import com.rentavan.android.RentaVanErrorDialog;
import com.rentavan.android.RentaVanMainDrawerActivity;
import com.rentavan.android.R;

/**
 * Start screen whose layout depends on whether the application user is authenticated. Both layouts
 * must contain a progress_dialog view, because logout and refresh use it without a null check.
 */
public class AccountActivity extends RentaVanBaseActivity {


    public static final String MESSENGER = "messenger";
    private static final String TAG = AccountActivity.class.getSimpleName();
    private View progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getRentavanApplication().getApplicationUser().isAuthenticated()) {
            Log.v(TAG, "load view 'activity_account_logged_in'");
            setContentView(R.layout.activity_account_logged_in);
            progressDialog = findViewById(R.id.progress_dialog);
        } else {
            Log.v(TAG, "load view 'activity_start'");
            setContentView(R.layout.activity_start);
            progressDialog = findViewById(R.id.progress_dialog);
        }
    }

    public void logout(View view) {
        RentaVanErrorDialog.showConfirmDialog(this, R.string.dialog_logout_app_header, R.string.dialog_log_out_msg, new RentaVanErrorDialog.ConfirmHolderA() {
            @Override
            public void onYes() {
                startLogoutService();
            }
        });
    }

    private void startLogoutService() {
        // Show progress dialog
        progressDialog.setVisibility(View.VISIBLE);

        // The handler is created on the thread that runs this method, the UI thread for a click,
        // so the service's reply is handled there and may change views.
        final Messenger messenger = new Messenger(new IncomingHandler());
        final Intent intent = new Intent(this, LogoutService.class);
        // LogoutService reads the messenger under this key. Without it the logout still happens,
        // but no reply is sent and the progress view stays visible.
        intent.putExtra(MESSENGER, messenger);
        startService(intent);
    }

    @SuppressLint("NonConstantResourceId")
    public void loginAndGo(View view) {
        // Ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.new_account_btn:
                // Start the CreateAccountActivity when the 'createNewBtn' gets clicked!
                sendIntent(CreateAccountActivity.class);
                break;
            case R.id.account_activity_login_btn:
                // Start the LoginAccountActivity when the 'loginBtn' gets clicked!
                sendIntent(LoginAccountActivity.class);
                break;
            case R.id.without_login_btn:
                sendIntent(RentaVanMainDrawerActivity.class);
                break;
        }
    }

    /**
     * Closes the screen once logout is done, rather than redrawing it in the logged-out layout.
     */
    private void refreshAccountActivity() {
        progressDialog.setVisibility(View.INVISIBLE);
        this.finish();
    }


    /**
     * Starts the given activity and closes this one, e.g.
     * <p>
     * 1. LoginAccountActivity
     * 2. CreateAccountActivity
     *
     * @param targetClassName The activity to which we wanna send into!
     */
    private void sendIntent(Class<? extends AppCompatActivity> targetClassName) {
        // init the intent
        Intent intent = new Intent(AccountActivity.this, targetClassName);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back does not return to it.
        this.finish();
    }

    /**
     * Any message from LogoutService counts as "logout finished", whatever its content.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            refreshAccountActivity();
        }
    }

    /**
     * Generate an ANR (Application Not Responding).
     * Call this method e.g. from a button click.
     */
    public static void generateANR(){
        // Without synchronization, this isn't guaranteed to throw an exception
        final Object mutex = new Object();

        // Simulate a hang with a thread that holds the mutex forever
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mutex){
                    while (true) {
                        try {
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();

        // Simulate an ANR by checking whether ui thread is available to respond to events
        // and if it is not, then explicity generate the ANR
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (mutex){
                    throw new IllegalStateException();
                }
            }
        }, 1000);

        // In case the mutex is never acquired
        try {
            // Blocks the calling thread for ten seconds. On the UI thread, no input is handled
            // during that time.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            // Ignoring
        }
        throw new IllegalStateException();
    }

}
