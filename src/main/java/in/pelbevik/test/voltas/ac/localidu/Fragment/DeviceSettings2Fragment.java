/*
 * Screen for changing a device's direct-mode password and home Wi-Fi credentials over the local
 * network. On resume it asks the device for its current settings and enables the Set button only
 * once the reply's chip id matches the selected device. If the reply does not match, it runs one
 * UDP search, which may supply a new IP and repeat the query. Set sends one or two POST requests,
 * counted in updateCounts. The shared receiver counts the replies down, then saves the device and
 * either leaves the screen or, for an inactive device, goes home after a delay.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import in.pelbevik.test.voltas.ac.localidu.Model.CommMethods;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Network.LocalDeviceSearch;
import in.pelbevik.test.voltas.ac.localidu.Network.VolleyApplication;
import in.pelbevik.test.voltas.ac.localidu.OtherScreensActivity;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettings2Fragment extends Fragment {
    /**
     * Broadcast action under which replies to the settings query arrive; handled by the first
     * branch of LocalDeviceUpdateReceiver.
     */
    public static final String LOCAL_INFO_RECEIVER_KEY = "Iota.Local.Service.Device.InfoKey";
    /**
     * Broadcast action under which replies to the POST update requests arrive; handled by the
     * second branch of LocalDeviceUpdateReceiver.
     */
    public static final String LOCAL_UPDATE_RECEIVER_KEY = "Iota.Local.Service.Device.ConfigKey";
    private final String LOCAL_INFO_URL = "http://%s/client?command=info";
    private final String LOCAL_NETWORK_UPDATE_URL = "http://%s/config?command=wifi";
    private LocalDeviceUpdateReceiver localDeviceUpdateReceiver;
    private LocalSearchReceiver localSearchReceiver;
    private View rootView;
    private Device selectedDevice;
    /**
     * Gates the Set button's action; set true only when the settings reply names the selected
     * device's chip id.
     */
    private boolean deviceFound = false;
    private EditText editTextWifiPassword, editTextWifiSSID, editTextSoftAPPassword;
    private Button buttonCancel, buttonSet;
    private TextView textViewDeviceName;
    /**
     * Last known device values, first from the stored device in onResume, then overwritten by the
     * device's own reply; fields left blank or unchanged fall back to these.
     */
    private String softAPPassword, wifiSSID, wifiPassword;
    /**
     * updateCounts is the number of update replies still awaited; retrySendingCode only ever
     * increases, so the UDP fallback search runs at most once per fragment instance.
     */
    private int updateCounts = 0, retrySendingCode = 0;
    private Timer timer = null;
    private TimerTask timerTask;
    //we are going to use a handler to be able to run in our TimerTask
    private final Handler handler = new Handler();

    public DeviceSettings2Fragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localDeviceUpdateReceiver = new LocalDeviceUpdateReceiver();
        localSearchReceiver = new LocalSearchReceiver();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Cleared so shared app state records that the current screen is not the parent fragment.
        StaticTempStorage.inParentFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_settings_2, container, false);
        // Takes the first device, in the map's iteration order, whose settings-selected flag is
        // set; onResume and the receivers read selectedDevice directly, so such a device is
        // expected to exist.
        Iterator it = UserPrefsHandler.getInstance().getUser().getDeviceHashMap().values().iterator();
        while (it.hasNext()) {
            Device d = (Device) it.next();
            if (d.isDeviceSettingsSelected()) {
                selectedDevice = d;
                break;
            }
        }
        textViewDeviceName = (TextView) rootView.findViewById(R.id.textViewDeviceName);
        editTextSoftAPPassword = (EditText) rootView.findViewById(R.id.editTextSoftAPPassword);
        editTextWifiPassword = (EditText) rootView.findViewById(R.id.editTextWifiPassword);
        editTextWifiSSID = (EditText) rootView.findViewById(R.id.editTextWifiSSID);
        buttonCancel = (Button) rootView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        buttonSet = (Button) rootView.findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the device answers the settings query with a matching chip id, a tap only
                // shows a hint to join the right network.
                if (!deviceFound)
                    Toast.makeText(getActivity(), "Connect your mobile to home wifi or Smart AC in direct mode to make the changes.", Toast.LENGTH_SHORT).show();
                else {
                    updateCounts = 0;
                    Utilities.showLoading(getActivity(), true, "Updating Settings. Please wait..");
                    String currentSoftAPPass = editTextSoftAPPassword.getText().toString();
                    boolean password_change = true, wifi_change = true;
                    editTextSoftAPPassword.setError(null);
                    // The direct password is sent only when the field is non-empty and differs
                    // from the known one; a blank field means unchanged.
                    if (currentSoftAPPass != null && currentSoftAPPass.length() > 0 && softAPPassword != null && !softAPPassword.equals(currentSoftAPPass)) {// Direct mode password is changed make the network call
                        // Accepted lengths are 8 to 16 inclusive, so a 7-character entry shows the
                        // error and sends nothing, while the Wi-Fi part below still runs.
                        if (currentSoftAPPass.length() >= 8 && currentSoftAPPass.length() <= 16) {
                            try {
                                updateCounts++;
                                selectedDevice.setSoftAPPassword(currentSoftAPPass);
                                // JSONObject.quote escapes the user's text, so quotes or
                                // backslashes in the password cannot break the JSON body.
                                JSONObject jsonObject = new JSONObject("{\"Request\":{\"Softap\":{\"Connect_Softap\":{\"password\":" + JSONObject.quote(currentSoftAPPass) + "}}}}");
                                String url = String.format(LOCAL_NETWORK_UPDATE_URL, selectedDevice.getLocalIpAddress());
                                VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, url, null, jsonObject, LOCAL_UPDATE_RECEIVER_KEY);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else editTextSoftAPPassword.setError("Length should be between 8-16 characters");
                    }
                    String currentSSID = editTextWifiSSID.getText().toString();
                    String currentPass = editTextWifiPassword.getText().toString();
                    // A blank Wi-Fi password field means keep the current password.
                    if (currentPass.length() == 0) password_change = false;
                    // If the known SSID is null, the SSID always counts as changed, so a Wi-Fi
                    // request is sent even when the field is untouched.
                    if (currentSSID != null && wifiSSID != null && wifiSSID.equals(currentSSID)) {
                        wifi_change = false;
                    }
                    if (password_change || wifi_change) {// WIFI PASS or SSID changed make the network call
                        // Station requests always carry both SSID and password. For example, with
                        // the password left blank and the SSID changed, password_change is false
                        // and wifi_change true, so the new SSID is sent with the stored
                        // wifiPassword.
                        if (!wifi_change) currentSSID = wifiSSID;
                        if (!password_change) currentPass = wifiPassword;
                        selectedDevice.setWifiSSID(currentSSID);
                        selectedDevice.setWifiPassword(currentPass);

                        String data = "";
                        // An inactive device gets a freshly generated token inside the request,
                        // and its authorize status is reset to 0; after success this path ends
                        // with the delayed redirect home, not a plain back-pop.
                        if (selectedDevice.getActive_status() == 0) {// Device is unauthorized
                            String device_token = Utilities.generateDeviceToken();
                            selectedDevice.setDeviceToken(device_token);
                            selectedDevice.setAuthorize_status(0);
                            data = "{\"Request\":{\"Station\":{\"Connect_Station\":{\"ssid\":" + JSONObject.quote(currentSSID) + ", \"password\":" + JSONObject.quote(currentPass) + ",\"token\":\"" + device_token + "\"}}}}";
                        } else {// Device is authorized
                            data = "{\"Request\":{\"Station\":{\"Connect_Station\":{\"ssid\":" + JSONObject.quote(currentSSID) + ", \"password\":" + JSONObject.quote(currentPass) + "}}}}";
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            String url = String.format(LOCAL_NETWORK_UPDATE_URL, selectedDevice.getLocalIpAddress());
                            VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, url, null, jsonObject, LOCAL_UPDATE_RECEIVER_KEY);
                            updateCounts++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Nothing was sent, for example both fields unchanged or the direct password
                    // rejected, so the loading dialog is closed here instead of by a reply.
                    if (updateCounts == 0) Utilities.showLoading(getActivity(), false, null);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver instance is registered for both actions; the single unregister in
        // onPause removes both filters.
        getActivity().registerReceiver(localDeviceUpdateReceiver, new IntentFilter(LOCAL_UPDATE_RECEIVER_KEY));
        getActivity().registerReceiver(localDeviceUpdateReceiver, new IntentFilter(LOCAL_INFO_RECEIVER_KEY));
        getActivity().registerReceiver(localSearchReceiver, localSearchReceiver.getIntentFilter());
        textViewDeviceName.setText(selectedDevice.getName());
        softAPPassword = selectedDevice.getSoftAPPassword();
        // Password fields start empty with an "unchanged" hint, so only text typed now is treated
        // as a change.
        editTextSoftAPPassword.setHint(" Direct Password (Unchnaged)");
        editTextSoftAPPassword.setText(null);
        editTextWifiPassword.setHint(" Wifi Password (Unchanged)");
        editTextWifiPassword.setText(null);
        wifiPassword = selectedDevice.getWifiPassword();
        wifiSSID = selectedDevice.getWifiSSID();
        if (wifiSSID != null)
            editTextWifiSSID.setText(wifiSSID);
        else
            editTextWifiSSID.setText(null);
        // Disabled until the settings reply confirms the device, so each resume requires a fresh
        // confirmation.
        buttonSet.setEnabled(false);
        checkDeviceLocalReachability();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(localDeviceUpdateReceiver);
        getActivity().unregisterReceiver(localSearchReceiver);
        super.onPause();
    }

    /**
     * Stops a pending redirect so it cannot fire after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    private void redirectToHome() {
        StaticTempStorage.deviceRefreshed = false;
        StaticTempStorage.deviceInitCheckTimeout = 40;
        ((OtherScreensActivity) getActivity()).switchToHomeFragment();
    }

    private void checkDeviceLocalReachability() {
        // Sends a GET to the wifi config endpoint at the device's last known local IP; the reply
        // is broadcast under the info action and parsed in LocalDeviceUpdateReceiver.
        String url = String.format(LOCAL_NETWORK_UPDATE_URL, selectedDevice.getLocalIpAddress());
        VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.GET, url, null, null, LOCAL_INFO_RECEIVER_KEY);
    }

    /**
     * A new Timer is created on each call and only the latest is kept, so onDestroy cancels only
     * that one.
     */
    public void startRedirectTimer() {
        timer = new Timer();
        initializeRedirectTimerTask();
        // Runs once, 8000 ms after the last update reply succeeded.
        timer.schedule(timerTask, 8000);
    }

    public void initializeRedirectTimerTask() {
        timerTask = new TimerTask() {
            // Runs on the timer's background thread, so the UI work is posted through handler to
            // the thread that built the fragment.
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        Utilities.showLoading(getActivity(), false, null);
                        // Sets the same shared flags as redirectToHome, then switches to the home
                        // screen.
                        StaticTempStorage.deviceRefreshed = false;
                        StaticTempStorage.deviceInitCheckTimeout = 40;
                        ((OtherScreensActivity) getActivity()).switchToHomeFragment();
                    }
                });
            }
        };
    }

    /**
     * Handles both local HTTP reply types, reading the response text from the "return" extra.
     */
    class LocalDeviceUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == LOCAL_INFO_RECEIVER_KEY) {
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    String softap_ssid = jsonObject.getJSONObject("Response").getJSONObject("Softap").getJSONObject("Connect_Softap").getString("ssid");
                    // The last six characters of the direct-mode SSID are treated as the chip id;
                    // for a 14-character SSID that is characters 8 to 13.
                    String chipid = softap_ssid.substring(softap_ssid.length() - 6);
                    if (chipid.equals(selectedDevice.getSystem_chip_id())) {
                        deviceFound = true;
                        // Confirmation succeeded: the device's reported values replace the stored
                        // ones as the baseline for change detection in the Set handler.
                        buttonSet.setEnabled(true);
                        wifiSSID = jsonObject.getJSONObject("Response").getJSONObject("Station").getJSONObject("Connect_Station").getString("ssid");
                        wifiPassword = jsonObject.getJSONObject("Response").getJSONObject("Station").getJSONObject("Connect_Station").getString("password");
                        softAPPassword = jsonObject.getJSONObject("Response").getJSONObject("Softap").getJSONObject("Connect_Softap").getString("password");
                        editTextWifiSSID.setText(wifiSSID);
                    } else {
                        // A mismatch or unparsable reply after the one retry only shows the hint;
                        // before that, it starts a UDP search whose results reach
                        // LocalSearchReceiver.
                        if (retrySendingCode > 0) {
                            deviceFound = false;
                            Toast.makeText(getActivity(), "Connect your mobile to home wifi or Smart AC in direct mode to make the changes.", Toast.LENGTH_SHORT).show();
                        } else { // if retry counter is zero then search using UDP search only once more
                            deviceFound = false;
                            retrySendingCode++;
                            new LocalDeviceSearch(getActivity()).runSearchThread();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is handled like a chip id mismatch, including the
                    // single-retry rule.
                    deviceFound = false;
                    if (retrySendingCode > 0)
                        Toast.makeText(getActivity(), "Connect your mobile to home wifi or Smart AC in direct mode to make the changes.", Toast.LENGTH_SHORT).show();
                    else {// if retry counter is zero then search using UDP search only once more
                        retrySendingCode++;
                        new LocalDeviceSearch(getActivity()).runSearchThread();
                    }
                }
            } else if (intent.getAction() == LOCAL_UPDATE_RECEIVER_KEY) {
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    // An err_msg field marks a failed request; throwing sends it to the shared
                    // failure handling below.
                    if (jsonObject.has("err_msg")) {
                        throw new Exception("Network Error");
                    } else {
                        // The status sits under lowercase "response", unlike the info reply's
                        // "Response".
                        int status = jsonObject.getJSONObject("response").getInt("status");
                        if (status == 200) {
                            // Each successful reply lowers the count. With both the direct
                            // password and the Wi-Fi settings changed the count starts at 2, so
                            // the first 200 leaves 1 and only the second reaches 0 and finishes.
                            updateCounts--;
                        } else {
                            throw new Exception("Update refused");
                        }
                        if (updateCounts == 0) {
                            // The changed device is saved only once every sent update has
                            // succeeded.
                            UserPrefsHandler.getInstance().updateDevice(selectedDevice);
                            if (selectedDevice.getActive_status() == 0) { // Device is unauthorized
                                startRedirectTimer();
                            } else {// Device is authorized
                                Utilities.showLoading(getActivity(), false, null);
                                getFragmentManager().popBackStack();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure closes the loading dialog and shows a retry hint; updateCounts
                    // is left as it was.
                    e.printStackTrace();
                    Utilities.showLoading(getActivity(), false, null);
                    Toast.makeText(getActivity(), "Operation failed due to network issue. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Receives results of the UDP device search started as a fallback by the settings-query
     * handler.
     */
    class LocalSearchReceiver extends BroadcastReceiver {
        public IntentFilter getIntentFilter() {
            return new IntentFilter("Iota.IoT.Service.Receive.UDPBroadcast");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "Iota.IoT.Service.Receive.UDPBroadcast") {
                // Each entry carries a chip id in square brackets, an add flag in braces, and the
                // IP after the first comma.
                ArrayList<String> devicesArrayList = intent.getStringArrayListExtra("return");
                boolean foundDevice = false;
                for (int i = 0; i < devicesArrayList.size(); i++) {
                    String data = devicesArrayList.get(i);
                    Log.d("LocalSearchReceiver", data);
                    // chip id is between '[' and ']', add flag between '{' and '}', IP after the ','
                    String chipid = data.substring(data.indexOf('[') + 1, data.indexOf(']'));
                    String ip = data.substring(data.indexOf(',') + 1);
                    // The flag must parse as an integer; only a value of 1 lets the entry update
                    // the stored user preferences.
                    int add_flag = Integer.parseInt(data.substring(data.indexOf('{') + 1, data.indexOf('}')));
                    // Known devices with flag 1 get their IP, local comm method and reachability
                    // saved, and prefs are stored once per such entry.
                    if (UserPrefsHandler.getInstance().isDevicePresent(chipid) && add_flag == 1) {
                        UserPrefsHandler.getInstance().getUser().getDevice(chipid).setLocalIpAddress(ip);
                        UserPrefsHandler.getInstance().getUser().getDevice(chipid).setCommMethods(CommMethods.LOCAL);
                        UserPrefsHandler.getInstance().getUser().getDevice(chipid).setIsReachable(true);
                        UserPrefsHandler.getInstance().storeUserPrefs();
                    }
                    // A match on the selected device's chip id updates it regardless of the add
                    // flag and re-sends the settings query to the new IP. Because retrySendingCode
                    // is already 1, a second mismatch then only shows the hint.
                    if (selectedDevice.getSystem_chip_id().equals(chipid)) {
                        foundDevice = true;
                        selectedDevice.setCommMethods(CommMethods.LOCAL);
                        selectedDevice.setLocalIpAddress(ip);
                        selectedDevice.setIsReachable(true);
                        checkDeviceLocalReachability();
                    }
                }
                // Also reached when the list is empty, since the loop then never runs.
                if (!foundDevice) {
                    Toast.makeText(getActivity(), "Connect your mobile to home wifi or Smart AC in direct mode to make the changes.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
