/*
 * Lets the user edit their address and mobile number and sends the change to a cloud service.
 * onCreateView reads the stored User, wires Cancel to pop the back stack, and wires Set to copy
 * the fields into that User and issue a PUT with a JSON body. onResume fills the fields from the
 * User and registers the inner receiver, and onPause unregisters it. The receiver handles
 * broadcasts whose action is the same constant that Set passes to the request. On status 200 it
 * saves the edited User through UserPrefsHandler and closes the screen.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;

import in.pelbevik.test.voltas.ac.localidu.Model.User;
import in.pelbevik.test.voltas.ac.localidu.Network.VolleyApplication;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.Utilities;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class UserSettings3Fragment extends Fragment {

    private View rootView;
    private EditText editTextAddress1;
    private EditText editTextAddress2;
    private EditText editTextCity;
    private EditText editTextState;
    private EditText editTextCountry;
    private EditText editTextPin;
    private EditText editTextMobile;
    private Button buttonCancel;
    private Button buttonSet;

    private UserDetailsUpdateReceiver userDetailsUpdateReceiver;
    /**
     * One constant serves as both the key handed to makeJsonObjectRequest and the action the
     * receiver filters on, so the two cannot drift apart.
     */
    private final String USER_DETAILS_RECEIVER_KEY = "Iota.Cloud.User.Service.DetailsKey";
    /**
     * Loaded in onCreateView and changed by Set before the request is sent; it is persisted only
     * by the receiver, and only on a 200 status.
     */
    private User user;

    public UserSettings3Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, so the object registered in onResume is the same one
        // unregistered in onPause; unregistering an instance that was never registered throws.
        userDetailsUpdateReceiver = new UserDetailsUpdateReceiver();
        // Pans the window instead of resizing it when the soft keyboard opens, which keeps the
        // focused field visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Clears a static flag held in StaticTempStorage. It is set once per creation, not on each
        // resume.
        StaticTempStorage.inParentFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_user_settings_3, container, false);

        // Read right after inflation, and onResume later fills the fields from this object, so it
        // must be set before the first resume.
        user = UserPrefsHandler.getInstance().getUser();

        editTextAddress1 = (EditText) rootView.findViewById(R.id.editTextAddress1);
        editTextAddress2 = (EditText) rootView.findViewById(R.id.editTextAddress2);
        editTextCity = (EditText) rootView.findViewById(R.id.editTextCity);
        editTextState = (EditText) rootView.findViewById(R.id.editTextState);
        editTextCountry = (EditText) rootView.findViewById(R.id.editTextCountry);
        editTextPin = (EditText) rootView.findViewById(R.id.editTextPin);
        editTextMobile = (EditText) rootView.findViewById(R.id.editTextMobile);

        buttonCancel = (Button) rootView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving: nothing is written to user and no request is sent.
                getFragmentManager().popBackStack();
            }
        });

        buttonSet = (Button) rootView.findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The indicator stays up until the receiver or the catch block below hides it.
                Utilities.showLoading(getActivity(), true, "Update in progress..");

                try {
                    // The fields are copied into user before the network call, so this object
                    // holds the edits even if the update later fails.
                    user.setAddress_line_1(editTextAddress1.getText().toString());
                    user.setAddress_line_2(editTextAddress2.getText().toString());
                    user.setState(editTextState.getText().toString());
                    user.setCity(editTextCity.getText().toString());
                    user.setCountry(editTextCountry.getText().toString());
                    user.setPin(editTextPin.getText().toString());
                    user.setMobile(editTextMobile.getText().toString());

                    // Joins five fields with '~' in a fixed order: address 1, address 2, state,
                    // country, pin. City is left out here and is sent separately as location. For
                    // example 'Flat 2', '', 'North', 'Land' and '123456' become 'Flat
                    // 2~~North~Land~123456'.
                    String address = editTextAddress1.getText() + "~" +
                            editTextAddress2.getText() + "~" +
                            editTextState.getText() + "~" +
                            editTextCountry.getText() + "~" +
                            editTextPin.getText();

                    // build new json data
                    JSONObject userDetailsObject = new JSONObject();
                    userDetailsObject.put("address", address);
                    userDetailsObject.put("location", editTextCity.getText().toString());
                    userDetailsObject.put("phone", user.getMobile());

                    // Sends the JSON body with PUT and passes the stored user key; the last
                    // argument is the same action string the receiver filters on.
                    VolleyApplication.getInstance().makeJsonObjectRequest(
                            Request.Method.PUT,
                            "https://iot.espressif.com/v1/user/",
                            UserPrefsHandler.getInstance().getUserKey(),
                            userDetailsObject,
                            USER_DETAILS_RECEIVER_KEY);

                } catch (Exception e) {
                    // Any exception while reading fields, building the JSON or starting the
                    // request hides the indicator here. The user sees no message in this case.
                    Utilities.showLoading(getActivity(), false, null);
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume and paired with the unregister in onPause, so broadcasts that
        // arrive while the fragment is paused are not handled here.
        getActivity().registerReceiver(userDetailsUpdateReceiver,
                userDetailsUpdateReceiver.getIntentFilter());

        // Refills every field from user on each resume, replacing any unsaved text typed before
        // the fragment was paused.
        editTextAddress1.setText(user.getAddress_line_1());
        editTextAddress2.setText(user.getAddress_line_2());
        editTextCity.setText(user.getCity());
        editTextState.setText(user.getState());
        editTextCountry.setText(user.getCountry());

        String pin = user.getPin();

        // A null or empty pin leaves the field blank; otherwise the stored value is shown.
        if (pin != null && !pin.equals("")) {
            editTextPin.setText(pin);
        } else {
            editTextPin.setText(null);
        }

        editTextMobile.setText(user.getMobile());
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(userDetailsUpdateReceiver);
    }

    class UserDetailsUpdateReceiver extends BroadcastReceiver {

        /**
         * Builds a new filter that matches only USER_DETAILS_RECEIVER_KEY.
         */
        public IntentFilter getIntentFilter() {
            return new IntentFilter(USER_DETAILS_RECEIVER_KEY);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Checks the action again, even though the filter already limits delivery to it.
            if (USER_DETAILS_RECEIVER_KEY.equals(intent.getAction())) {

                // Hides the indicator before parsing, so it is cleared whatever the outcome.
                Utilities.showLoading(getActivity(), false, null);

                try {
                    // The reply body is read from the 'return' extra; a missing or non-JSON value
                    // throws and falls into the catch below.
                    JSONObject response = new JSONObject(intent.getStringExtra("return"));

                    // An 'err_msg' key is treated as a failure and takes the same path as a parse
                    // error.
                    if (response.has("err_msg"))
                        throw new Exception("Network Error");

                    // Only status 200 counts as success. Then user, which already holds the edits,
                    // is saved and the screen is popped. Any other status keeps the screen open
                    // for another try.
                    if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
                        Toast.makeText(getActivity(), "User Details Updated", Toast.LENGTH_SHORT).show();
                        UserPrefsHandler.getInstance().setUser(user);
                        getFragmentManager().popBackStack();
                    } else {
                        Toast.makeText(getActivity(), "Unable to update User details.\nPlease check internet connection.", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Unable to update User details.\nPlease check internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
