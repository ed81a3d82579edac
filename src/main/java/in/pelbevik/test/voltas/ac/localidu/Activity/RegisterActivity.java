/*
 * Collects sign-up details, validates them, posts a JSON join request through VolleyApplication
 * and waits for the result as a broadcast whose action is USER_REGISTRATION_RECEIVER. onCreate
 * registers the receiver and starts a new shared StaticTempStorage.user. validateDetails fills
 * that user and the password field, and the click handler reads both to build the request body.
 * UserRegistrationReceiver parses the reply. On status 200 it stores the user through
 * UserPrefsHandler and shows a dialog that leads to LoginActivity; other outcomes show a toast or
 * a failure dialog. The receiver stays registered from onCreate until onDestroy.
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
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import in.pelbevik.test.voltas.ac.localidu.Model.User;
import in.pelbevik.test.voltas.ac.localidu.Network.VolleyApplication;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.Utilities;
import in.pelbevik.test.voltas.ac.localidu.Util.Validations;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Serves both as the broadcast action passed to makeJsonObjectRequest and as the receiver's
     * filter action, so the two must stay equal for the response to reach this screen.
     */
    public static final String USER_REGISTRATION_RECEIVER = "Iota.IoT.Service.Register";

    private EditText editTextName, editTextPassword, editTextMobile, editTextRePassword, editTextEmail;
    /**
     * Written by every validateDetails call, including failing ones, and read by the click handler
     * for the request body; it is not stored in the shared user.
     */
    private String password;
    private TextView textViewtcmsg;
    private Button buttonSignup;
    private CheckBox checkBoxtc;
    private SmoothProgressBar smoothProgressBar;
    private UserRegistrationReceiver userRegistrationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        userRegistrationReceiver = new UserRegistrationReceiver();
        // Registered here and unregistered only in onDestroy, so a reply that arrives while the
        // activity is paused is still handled.
        registerReceiver(userRegistrationReceiver, userRegistrationReceiver.getIntentFilter());

        // Initialise new user
        StaticTempStorage.user = new User();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.custom_actionbar);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#004465")));
        // The progress bar lives inside the custom action bar view, so this lookup must come after
        // setCustomView.
        smoothProgressBar = (SmoothProgressBar) actionBar.getCustomView().findViewById(R.id.content_loading);
        smoothProgressBar.setVisibility(View.INVISIBLE);

        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextEmail.setError(null);
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextName.setError(null);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextPassword.setError(null);
        editTextRePassword = (EditText) findViewById(R.id.editTextRePassword);
        editTextRePassword.setError(null);
        editTextMobile = (EditText) findViewById(R.id.editTextMobile);
        editTextMobile.setError(null);
        buttonSignup = (Button) findViewById(R.id.buttonSignup);
        buttonSignup.setEnabled(false);  // Enable only if checkbox is checked
        buttonSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateDetails must succeed before anything else runs, because it fills
                // StaticTempStorage.user and password, which the following lines read.
                if(validateDetails()){
                    Utilities.showLoading(RegisterActivity.this, true, "Sign up in progress..");
                    final String username = StaticTempStorage.user.getEmail().replace('@','_');
                    String url = "https://iot.espressif.com/v1/user/join/";
                    try {
                        JSONObject userObject = new JSONObject();
                        userObject.put("phone", StaticTempStorage.user.getMobile());
                        userObject.put("language", "en");
                        userObject.put("timezone", "Asia/Kolkata");
                        userObject.put("nickname", StaticTempStorage.user.getName());

                        // The outer body holds the account credentials and tokens, and nests the
                        // profile object under "user".
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("username", username);
                        jsonObject.put("email", StaticTempStorage.user.getEmail());
                        jsonObject.put("password", password);
                        jsonObject.put("tmpl_token", "TEMPLATE_TOKEN_PLACEHOLDER");
                        jsonObject.put("app_identity", "APP_IDENTITY_PLACEHOLDER");
                        jsonObject.put("user", userObject);
                        // The bar is shown and the button disabled only after the body is built,
                        // so a JSON failure leaves both unchanged. The disabled button stops a
                        // second tap from posting again until the receiver re-enables it.
                        setContentLoadingBar(true);
                        buttonSignup.setEnabled(false);
                        // The reply is not returned here; it comes back as a broadcast with action
                        // USER_REGISTRATION_RECEIVER and is handled by UserRegistrationReceiver.
                        VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, url, null, jsonObject, USER_REGISTRATION_RECEIVER);
                    } catch (JSONException e) {
                        // Only the loading dialog has to be hidden, because the progress bar and
                        // button were not yet changed.
                        Utilities.showLoading(RegisterActivity.this, false, null);
                        e.printStackTrace();
                    }
                }
            }
        });

        textViewtcmsg = (TextView) findViewById(R.id.textViewtcmsg);
        textViewtcmsg.setPaintFlags(textViewtcmsg.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textViewtcmsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriUrl = Uri.parse("http://vendor.example/m/#PrivacyPage");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);

            }
        });
        checkBoxtc = (CheckBox) findViewById(R.id.checkboxtc);
        // Keeps the sign-up button's enabled state equal to the checkbox, so registration needs
        // the terms box ticked.
        checkBoxtc.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    buttonSignup.setEnabled(true);
                }else{
                    buttonSignup.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(userRegistrationReceiver);
        super.onDestroy();
    }

    /**
     * Posts to the UI thread, so callers such as the receiver can use it without knowing which
     * thread they run on.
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
     * Checks every field instead of stopping at the first failure, so all errors show at once. The
     * shared user is written only when all checks pass.
     */
    private boolean validateDetails() { //VALIDATION
        boolean rc = true;
        String email = editTextEmail.getText().toString();
        password = editTextPassword.getText().toString();
        String repassword = editTextRePassword.getText().toString();
        String mobile = editTextMobile.getText().toString();
        String name = editTextName.getText().toString();

        // Errors from an earlier attempt are cleared first, so only the current problems stay
        // marked.
        editTextEmail.setError(null);
        editTextName.setError(null);
        editTextPassword.setError(null);
        editTextRePassword.setError(null);
        editTextMobile.setError(null);

        if (name == null) {
            editTextName.setError("Enter Name");
            rc = false;
        } else if (name.length() < 3 || !name.matches("[a-zA-Z\\s]+")) {
            editTextName.setError("Invalid Name");
            rc = false;
        }

        if (!Validations.isValidEmail(email)) {
            editTextEmail.setError("Invalid Email");
            rc = false;
        }

        if (mobile == null) {
            editTextMobile.setError("Enter Mobile No");
            rc = false;
        } else if (mobile.length() < 9 || mobile.length() > 15) {
            editTextMobile.setError("Invalid Mobile No");
            rc = false;
        }

        if (password == null) {
            editTextPassword.setError("Enter Password");
            rc = false;
        } else if (password.length() < 5 || password.length() > 16) {
            editTextPassword.setError("Length should be between 5 to 16 characters");
            rc = false;
        } else if (repassword == null) {
            editTextRePassword.setError("Retype Password");
            rc = false;
        } else if (!password.equals(repassword)) {
            // On a mismatch both fields are flagged, since either one may hold the typo.
            editTextPassword.setError("Passwords do not match");
            editTextRePassword.setError("Passwords do not match");
            rc = false;
        }

        // The password is not copied into the shared user; it stays only in the password field.
        if (rc) {
            StaticTempStorage.user.setEmail(email);
            StaticTempStorage.user.setName(name);
            StaticTempStorage.user.setMobile(mobile);
            StaticTempStorage.user.setName(name);
        }

        return rc;
    }

    /**
     * Moves on to LoginActivity and finishes this screen only when OK is pressed, after the user
     * has been told to activate the account by email.
     */
    private void redirectToLogin() {
        new AlertDialog.Builder(this).setTitle("Registration Successful").setMessage("Please click the Activation link sent to email to complete the registration process.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }).create().show();
    }

    /**
     * Handles the single registration reply and undoes the busy state set by the click handler.
     */
    class UserRegistrationReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            return new IntentFilter(USER_REGISTRATION_RECEIVER);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (USER_REGISTRATION_RECEIVER.equals(intent.getAction())) {
                // The UI is reset before parsing, so the button is enabled again whatever the
                // outcome.
                setContentLoadingBar(false);
                buttonSignup.setEnabled(true);
                Utilities.showLoading(RegisterActivity.this, false, null);
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    Log.d(this.getClass().getName(), "Response:" + jsonObject.toString());
                    // An "err_msg" key is routed into the catch block, so the user sees the
                    // connection dialog instead of the generic failure dialog.
                    if (jsonObject.has("err_msg")) throw new Exception("Nework Error");

                    // Only status 200 saves the user to preferences and leads to the login screen;
                    // the user built in validateDetails is the one stored.
                    if (jsonObject.getInt("status") == 200) {
                        UserPrefsHandler.getInstance().setUser(StaticTempStorage.user);
                        redirectToLogin();
                    } else
                        if (jsonObject.getInt("status") == 409) {
                            Toast.makeText(RegisterActivity.this, "User already registered", Toast.LENGTH_SHORT).show();
                        } else {
                            new AlertDialog.Builder(RegisterActivity.this).setTitle("Registration Failed").setMessage("Error encountered during User Registration. Please try again.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                        }

                } catch (Exception e) {
                    // Reached on any parse problem as well, such as a missing "return" extra,
                    // non-JSON text or a missing "status" key, and always reported as a connection
                    // problem.
                    e.printStackTrace();
                    new AlertDialog.Builder(RegisterActivity.this).setTitle("Registration Failed").setMessage("Please check internet connection and try again.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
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
