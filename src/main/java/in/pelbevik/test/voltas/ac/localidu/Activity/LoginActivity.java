/*
 * Signs a user in. The login button validates the email and password and posts them as JSON to the
 * login endpoint. The reply comes back as a broadcast with action USER_LOGIN_RECEIVER, which the
 * inner receiver handles only while the activity is resumed. On status 200 the receiver merges the
 * response into the stored User, saves it to both UserPrefsHandler and StaticTempStorage, and
 * opens the home screen. Any other status shows a toast, and an err_msg field or any parsing
 * failure shows a failure dialog. The email saved is the one that validateDetails copied out of
 * the field at click time.
 */
package in.pelbevik.test.voltas.ac.localidu.Activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import in.pelbevik.test.voltas.ac.localidu.Model.User;
import in.pelbevik.test.voltas.ac.localidu.Network.VolleyApplication;
import in.pelbevik.test.voltas.ac.localidu.OtherScreensActivity;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.Utilities;
import in.pelbevik.test.voltas.ac.localidu.Util.Validations;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Broadcast action shared by both ends: the request is told to answer on it, and
     * getIntentFilter and onReceive match on it.
     */
    public static final String USER_LOGIN_RECEIVER = "Iota.IoT.Service.Login";

    private EditText editTextEmail, editTextPassword;
    /**
     * Filled by validateDetails on each click. The button stays disabled until the answer arrives,
     * so onReceive still sees the email that was sent.
     */
    private String email, password;
    private Button buttonLogin;
    private TextView textViewRegister;
    private SmoothProgressBar smoothProgressBar;
    /**
     * Created once here, but registered only between onResume and onPause.
     */
    private UserLoginReceiver userLoginReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userLoginReceiver = new UserLoginReceiver();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.custom_actionbar);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#004465")));
        // The custom action bar view carries the progress bar that setContentLoadingBar toggles;
        // it starts hidden.
        smoothProgressBar = (SmoothProgressBar) actionBar.getCustomView().findViewById(R.id.content_loading);
        smoothProgressBar.setVisibility(View.INVISIBLE);

        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextEmail.setError(null);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextPassword.setError(null);
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateDetails also copies the trimmed email and the raw password into the
                // fields used for the request body.
                if (validateDetails()) {
                    Utilities.showLoading(LoginActivity.this, true, "Login in progress..");
                    String url = "https://iot.espressif.com/v1/user/login/";
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("email", email);
                        jsonObject.put("password", password);
                        // Body sent: {"email": email, "password": password, "remember": 1}.
                        jsonObject.put("remember", 1);
                        setContentLoadingBar(true);
                        // Re-enabled only in onReceive, so a second login cannot be sent while one
                        // is pending.
                        buttonLogin.setEnabled(false);
                        // The last argument is the broadcast action on which the reply is
                        // expected; UserLoginReceiver listens on that same action.
                        VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, url, null, jsonObject, USER_LOGIN_RECEIVER);
                    } catch (JSONException e) {
                        // put fails before the progress bar and button are changed, so only the
                        // loading dialog needs undoing here.
                        Utilities.showLoading(LoginActivity.this, false, null);
                        e.printStackTrace();
                    }
                }
            }
        });

        textViewRegister = (TextView) findViewById(R.id.textViewRegister);
        // ORing in the underline flag keeps whatever paint flags the view already had.
        textViewRegister.setPaintFlags(textViewRegister.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textViewRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so replies are handled only while this screen
        // is in the foreground.
        registerReceiver(userLoginReceiver, userLoginReceiver.getIntentFilter());
    }

    @Override
    protected void onPause() {
        unregisterReceiver(userLoginReceiver);
        super.onPause();
    }

    /**
     * Safe to call from the network callback's thread, because the visibility change is posted to
     * the UI thread.
     */
    public void setContentLoadingBar(final boolean isVisible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                smoothProgressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Trims the email but not the password, so spaces in a password are sent as typed. Errors are
     * cleared first and every check runs, so each field shows its own message at once. For
     * example, an empty email and an empty password return false with both messages shown.
     */
    private boolean validateDetails() { //VALIDATION
        boolean rc = true;
        email = editTextEmail.getText().toString().trim();
        password = editTextPassword.getText().toString();

        editTextEmail.setError(null);
        editTextPassword.setError(null);

        if (email.length() == 0) {
            editTextEmail.setError("Enter Email");
            rc = false;
        } else if (!Validations.isValidEmail(email)) {
            editTextEmail.setError("Invalid Email");
            rc = false;
        }

        if (password.length() == 0) {
            editTextPassword.setError("Enter Password");
            rc = false;
        }

        return rc;
    }

    /**
     * The StaticTempStorage flags tell the home screen that it was reached from login and that
     * devices are not yet refreshed. finish() removes login from the back stack.
     */
    private void redirectToHome() {
        StaticTempStorage.redirectFromLogin = true;
        StaticTempStorage.deviceRefreshed = false;
        Intent intent = new Intent(LoginActivity.this, OtherScreensActivity.class);
        intent.putExtra("FRAGMENT_SCREEN_NAME", "HOME");
        startActivity(intent);
        finish();
    }

    class UserLoginReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            return new IntentFilter(USER_LOGIN_RECEIVER);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The UI is reset before parsing, so the button and loaders come back whatever the
            // answer holds.
            if (USER_LOGIN_RECEIVER.equals(intent.getAction())) {
                setContentLoadingBar(false);
                buttonLogin.setEnabled(true);
                Utilities.showLoading(LoginActivity.this, false, null);
                try {
                    // The reply text is in the "return" extra; a missing extra or malformed JSON
                    // throws and ends in the failure dialog.
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    Log.d(this.getClass().getName(), "Response:" + jsonObject.toString());
                    // An err_msg from the network layer is routed to the same generic failure
                    // dialog as parse errors.
                    if (jsonObject.has("err_msg")) throw new Exception("Nework Error");

                    // getInt throws when status is absent, which leads to the dialog. Any status
                    // other than 200 is reported as wrong credentials.
                    if (jsonObject.getInt("status") == 200) {
                        // The same account keeps its stored details and devices; another account starts afresh.
                        User user = UserPrefsHandler.getInstance().getUser();
                        if (user == null || !email.equalsIgnoreCase(user.getEmail())) {
                            user = new User();
                        }
                        user.setEmail(email);
                        JSONObject userObject = jsonObject.optJSONObject("user");
                        if (userObject != null) {
                            // optString returns an empty string for a missing key, so an absent or
                            // empty nickname or phone leaves the stored value unchanged.
                            if (userObject.optString("nickname").length() > 0)
                                user.setName(userObject.optString("nickname"));
                            if (userObject.optString("phone").length() > 0)
                                user.setMobile(userObject.optString("phone"));
                        }
                        // key.token is required; if it is missing, getJSONObject or getString
                        // throws before anything is saved.
                        user.setUser_key(jsonObject.getJSONObject("key").getString("token"));
                        // Stored both in memory and in preferences before leaving the screen.
                        StaticTempStorage.user = user;
                        UserPrefsHandler.getInstance().setUser(user);
                        redirectToHome();
                    } else {
                        Toast.makeText(LoginActivity.this, "Invalid email or password", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(LoginActivity.this).setTitle("Login Failed").setMessage("Please check internet connection and try again.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            }
        }
    }
}
