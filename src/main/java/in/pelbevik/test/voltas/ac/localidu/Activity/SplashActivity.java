/*
 * Shows a warning dialog until the user has confirmed it once, then either starts device
 * initialisation for a logged-in user or sends them to LoginActivity. onCreate only builds the
 * dialog. onResume registers DeviceInitReceiver and either shows the dialog or calls
 * initOperation, depending on a saved preference, and onPause undoes both. When the device-init
 * broadcast arrives, the receiver opens OtherScreensActivity on its home screen. The preference is
 * set only by the dialog's OK button.
 */
package in.pelbevik.test.voltas.ac.localidu.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import in.pelbevik.test.voltas.ac.localidu.Network.DeviceInitializeHandler;
import in.pelbevik.test.voltas.ac.localidu.OtherScreensActivity;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPreferences;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

public class SplashActivity extends AppCompatActivity {

    /**
     * Registered in onResume and unregistered in onPause, so an init broadcast sent while the
     * screen is paused is not received here.
     */
    private DeviceInitReceiver deviceInitReceiver;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        deviceInitReceiver = new DeviceInitReceiver();

        getSupportActionBar().hide();

        Spanned warningMsg = Html.fromHtml(this.getString(R.string.warningmsg));


        // It is made non-cancelable on both the builder and the dialog, so only OK closes it.
        alertDialog = new android.support.v7.app.AlertDialog.Builder(SplashActivity.this).setTitle("Important").setMessage(warningMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is saved before initOperation, so later onResume calls skip the
                        // dialog.
                        UserPreferences.getInstance().savePreference(UserPreferences.WARNING_MSG_SHOW_KEY, true);
                        initOperation();
                    }
                });

            }
        }).setCancelable(false).create();
        alertDialog.setCancelable(false);

    }

    private void initOperation() {
        // When the user is logged in, the activity does not finish here; it waits for
        // DeviceInitReceiver to redirect to the home screen.
        if (UserPrefsHandler.getInstance().isLoggedin()) {
            // Start operations if user is already logged in.
            DeviceInitializeHandler.getInstance().startOperations();
            StaticTempStorage.deviceRefreshed = true;
            StaticTempStorage.deviceRemoteDataRefreshed = true;
        } else {
            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before either branch below runs, so the receiver is already listening when
        // initOperation starts the operations.
        registerReceiver(deviceInitReceiver, new IntentFilter("Iota.Internal.Service.Device.InitKey"));

        if (UserPreferences.getInstance().getPrefBoolean(UserPreferences.WARNING_MSG_SHOW_KEY) == false) {
            alertDialog.show();
        } else {
            // Runs on every resume once the warning has been confirmed, so a logged-in user
            // restarts startOperations each time the screen comes back.
            initOperation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(deviceInitReceiver);
        // Dismissed here and shown again by the next onResume if the preference is still unset.
        alertDialog.dismiss();
    }

    private void redirectToHome() {
        Intent intent = new Intent(SplashActivity.this, OtherScreensActivity.class);
        // Tells OtherScreensActivity which fragment to open, here "HOME".
        intent.putExtra("FRAGMENT_SCREEN_NAME", "HOME");
        startActivity(intent);
        finish();
    }

    /// BroadcastReceiver
    class DeviceInitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Iota.Internal.Service.Device.InitKey".equals(intent.getAction())) {
                Log.d("SplashActivity", "Redirect to Home");
                redirectToHome();
            }
        }
    }
}
