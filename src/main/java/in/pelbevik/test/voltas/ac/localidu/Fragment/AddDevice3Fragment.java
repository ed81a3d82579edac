/*
 * Adds an AC unit by putting the phone on the unit's own Wi-Fi hotspot, listing the routers the
 * unit can see, and walking the unit through a numbered series of HTTP requests sent through
 * VolleyApplication. Each reply comes back as a broadcast to ResponseReceiver, which reads
 * requestNo and the reply to choose the next step. The next call to softAPConfigurationMode is
 * then scheduled on a Timer whose task is posted back through a Handler. Progress is kept in
 * requestNo, isSettingStation, addInLocalMode and isConnectedToSoftAP, together with the shared
 * StaticTempStorage values. The receivers are registered in onResume and removed in onPause, and
 * any pending timer is cancelled in onDestroy.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;

import in.pelbevik.test.voltas.ac.localidu.Model.CommMethods;
import in.pelbevik.test.voltas.ac.localidu.Model.ConfigMode;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Network.VolleyApplication;
import in.pelbevik.test.voltas.ac.localidu.OtherScreensActivity;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDevice3Fragment extends Fragment
{
    /**
     * ResponseReceiver listens for this action, and the same string is handed to every
     * configuration request made through VolleyApplication.
     */
    private static final String RESPONSE_RECEIVER_KEY = "Iota.IoT.Service.Response.Receiver";
    private static final String DEVICE_WIFI_SCAN_RECEIVER = "";

    private View rootView;
    private EditText editTextPassword;
    private TextView textViewShow;
    private ImageView imageViewScan;
    private Spinner spinnerWifiSSID;
    private Button buttonFinish;
    private DeviceWifiScanReceiver deviceWifiScanReceiver;

    /**
     * Once a scan reply has been parsed, index 0 holds the no-router placeholder and index i+1
     * holds scan result i, so a spinner position is also an index into this list.
     */
    private List<String> wifiScanList;
    private ArrayAdapter<String> wifiScanDataAdapter;

    private WifiManager wifiManager;

    /**
     * The %s is filled with the SoftAP SSID in redirectToHome, and only when the unit was added
     * without a router.
     */
    private final String LOCALMODE_ADD_MESSAGE = "Please Reconnect to AC WiFi Hotspot (%s) with new password to operate your Smart AC.";
    private final String STATION_STATUS_CHECK_URL = "http://192.168.4.1/config?command=wifi";
    /**
     * Toggled by the Show/Hide label; false means the password is masked.
     */
    private boolean passwordVisible = false;

    /**
     * True from the start of a scan until its reply is handled, so the scan icon cannot send a
     * second scan meanwhile.
     */
    private boolean isSendingReq = false;

    /**
     * The station, SoftAP-check and redirect timers all share this one slot. Starting any of them
     * replaces timer and timerTask, and stopStationTimer cancels whichever one is current.
     */
    private Timer timer = null;
    private TimerTask timerTask;
    /**
     * Timer tasks run on the Timer's own thread. Posting through this Handler moves the follow-up
     * work, including dialogs and requests, onto the thread that created the fragment.
     */
    private final Handler handler = new Handler();

    /**
     * Current configuration step: 1 sends router credentials, 2 polls station status, 3 sends
     * device details, 4 sends flags, 5 changes the SoftAP password. Finish sets it to 1, or to 3
     * when no router is chosen.
     */
    private int requestNo = 0;
    private ResponseReceiver responseReceiver = null;
    /**
     * True while steps 1 and 2 run. ResponseReceiver treats a reply as a station reply only when
     * this is set and requestNo is at most 2.
     */
    private boolean isSettingStation = false;
    /**
     * Starts true, so network broadcasts that arrive before connectToDevice change nothing.
     * connectToDevice clears it, and the first connected broadcast on the hotspot sets it again.
     */
    private boolean isConnectedToSoftAP = true;
    /**
     * Set when Finish is pressed with the placeholder chosen. It makes step 4 send
     * station_mode_flag 0, leaves the token off the saved Device, and selects the reconnect dialog
     * in redirectToHome.
     */
    private boolean addInLocalMode = false;
    /**
     * Read from the current connection in onResume and replaced in connectToDevice by the id of
     * the added hotspot network. Whichever id it holds is removed once step 5 succeeds.
     */
    private int netId;

    private NetworkStateChangedReceiver networkStateChangedReceiver;
    /**
     * A fresh token is made on each Finish press. It is sent to the unit in step 1 and stored on
     * the saved Device unless the unit is added in local mode.
     */
    private String device_token;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The receivers are built once here and registered only between onResume and onPause, so
        // the same instances are registered and unregistered on each resume and pause.
        super.onCreate(savedInstanceState);
        this.deviceWifiScanReceiver = new DeviceWifiScanReceiver();
        this.responseReceiver = new ResponseReceiver();
        this.networkStateChangedReceiver = new NetworkStateChangedReceiver();
        this.wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // Pan mode moves the window so the focused password field stays above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onResume() {
        Log.e("AddDevice3","onResume");
        super.onResume();
        // Clearing the field and the stored credentials on each resume means Finish reads only
        // what was entered since then.
        this.editTextPassword.setText("");
        StaticTempStorage.newDeviceWifiSSID = null;
        StaticTempStorage.newDeviceWifiPassword = null;
        // Replies and network changes reach only registered receivers, so these are registered
        // before any scan or step can send a request. onPause unregisters them behind the same
        // SoftAP-mode check.
        getActivity().registerReceiver(responseReceiver, responseReceiver.getIntentFilter());
        getActivity().registerReceiver(networkStateChangedReceiver, networkStateChangedReceiver.getIntentFilter());
        netId = this.wifiManager.getConnectionInfo().getNetworkId();

        if(StaticTempStorage.addDeviceMode == ConfigMode.SOFTAP)
        {
            getActivity().registerReceiver(deviceWifiScanReceiver, deviceWifiScanReceiver.getIntentFilter());
            // redirectToHome sets isDeviceAdded, so returning to this screen after a finished add
            // does not start a new scan.
            if(!StaticTempStorage.isDeviceAdded)
                scanWifi();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides any loading dialog so it does not stay up over a paused screen.
        Utilities.showLoading(getActivity(), false, null);
        getActivity().unregisterReceiver(responseReceiver);
        getActivity().unregisterReceiver(networkStateChangedReceiver);
        if (StaticTempStorage.addDeviceMode == ConfigMode.SOFTAP)
        {
            getActivity().unregisterReceiver(deviceWifiScanReceiver);
            // Cancels requests tagged SCAN_WIFI through VolleyApplication, because the scan
            // receiver is no longer registered to handle their replies.
            VolleyApplication.getInstance().cancelPendingRequests("SCAN_WIFI");
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any pending step, check or redirect task so none fires after the fragment is
        // gone.
        stopStationTimer();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.e("AddDevice3","onCreateView");
        rootView = inflater.inflate(R.layout.fragment_add_device_3, container, false);
        spinnerWifiSSID = (Spinner) rootView.findViewById(R.id.spinnerWifiSSID);
        wifiScanList = new ArrayList<String>();
        // The adapter wraps wifiScanList directly, so the scan receiver edits the list in place
        // and then only calls notifyDataSetChanged.
        wifiScanDataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, wifiScanList);
        wifiScanDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWifiSSID.setAdapter(wifiScanDataAdapter);
        spinnerWifiSSID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 is the no-router placeholder, which needs no password, so the field
                // is disabled there.
                if(position == 0)
                    editTextPassword.setEnabled(false);
                else
                    editTextPassword.setEnabled(true);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                editTextPassword.setEnabled(false);
            }
        });

        editTextPassword = (EditText) rootView.findViewById(R.id.editTextWifiPassword);
        textViewShow = (TextView) rootView.findViewById(R.id.textViewShowPassword);
        textViewShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Switching between the visible-password and password variations shows or
                    // masks the typed text.
                    if (!passwordVisible) {
                        editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        textViewShow.setText("Hide");
                    } else {
                        editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        textViewShow.setText("Show");
                    }
                    passwordVisible = !passwordVisible;
            }
        });

        imageViewScan = (ImageView) rootView.findViewById(R.id.imageView8);
        imageViewScan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.e("AddDevice3","Button Clicked");
                // Ignored while a scan is already running.
                if (!isSendingReq)
                    scanWifi();
            }
        });

        buttonFinish = (Button) rootView.findViewById(R.id.buttonFinish);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new token is made on every press, so retrying Finish sends a different token.
                device_token = Utilities.generateDeviceToken();
                // Outside SoftAP mode, pressing Finish does nothing beyond making the token.
                if (StaticTempStorage.addDeviceMode == ConfigMode.SOFTAP)
                {
                    // With the placeholder chosen, the unit is added without a router: steps 1 and
                    // 2 are skipped and the sequence starts at step 3.
                    if (spinnerWifiSSID.getSelectedItemPosition() == 0)
                    {
                        StaticTempStorage.newDeviceWifiSSID = null;
                        StaticTempStorage.newDeviceWifiPassword = null;

                        addInLocalMode = true;
                        requestNo = 3;
                        // softAPConfigurationMode either sends the step now or first joins the
                        // hotspot. In both branches the activity's TCP client is shut down right
                        // after.
                        softAPConfigurationMode();
                        ((OtherScreensActivity) getActivity()).shutdownTCPClient();
                    }
                    else
                    {
                        addInLocalMode = false;
                        // The spinner shows wifiScanList, so position i is list index i. The
                        // password is saved exactly as typed, even if it is empty.
                        StaticTempStorage.newDeviceWifiSSID = wifiScanList.get(spinnerWifiSSID.getSelectedItemPosition());
                        StaticTempStorage.newDeviceWifiPassword = editTextPassword.getText().toString();

                        requestNo = 1;
                        softAPConfigurationMode();
                        ((OtherScreensActivity) getActivity()).shutdownTCPClient();
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Asks the unit for the networks it can see. The reply reaches DeviceWifiScanReceiver, which
     * fills the spinner, clears isSendingReq and hides the loading dialog. The password field
     * stays disabled until a position above 0 is selected.
     */
    private void scanWifi()
    {
        Log.e("AddDevice3","ScanWifi");
        isSendingReq = true;
        editTextPassword.setEnabled(false);
        Utilities.showLoading(getActivity(), true, "Scanning Wifi Networks..");
        VolleyApplication.getInstance().makeWifiScanRequest("http://192.168.4.1/client?command=scan", DEVICE_WIFI_SCAN_RECEIVER);

    }

    /**
     * Runs the step named by requestNo, or first joins the unit's hotspot when the current SSID
     * does not contain its SoftAP name. In that case nothing is sent now:
     * NetworkStateChangedReceiver later starts a 4 second timer that calls this method again, and
     * a 20 second check reports failure if that connection never comes. Each step replaces the
     * loading message and posts a request whose reply goes to ResponseReceiver. When already on
     * the hotspot, a requestNo outside 1 to 5 sends nothing.
     */
    private void softAPConfigurationMode()
    {
        try
        {
            // contains is used because Android reports the SSID wrapped in double quotes.
            if(!wifiManager.getConnectionInfo().getSSID().contains(StaticTempStorage.newDeviceSoftAPSSID))
            {
                connectToDevice();
                startSoftAPCheckTimer();
            }
            else if(requestNo == 1)
            {
                // Marks the reply to this POST as a station reply for ResponseReceiver.
                isSettingStation = true;
                Utilities.showLoading(getActivity(), false, null);
                Utilities.showLoading(getActivity(), true, "Configuring device.\nSending Wifi settings..");
                // Step 1 needs the SSID saved by Finish; with none set, no request goes out.
                if(StaticTempStorage.newDeviceWifiSSID != null)
                {
                    // quote escapes the SSID and password as JSON strings, so a password that
                    // contains a quote still parses.
                    JSONObject jsonObject = new JSONObject(
                            "{"+
                            "\"Request\":"+
                            "{"+
                            "\"Station\":"+
                            "{"+
                            "\"Connect_Station\":"+
                            "{"+
                            "\"ssid\":" +
                            JSONObject.quote(StaticTempStorage.newDeviceWifiSSID) + ", " +
                            "\"password\":" +
                            JSONObject.quote(StaticTempStorage.newDeviceWifiPassword) + ", " +
                            "\"token\":" +
                            "\"" + device_token + "\""+
                            "}" +
                            "}" +
                            "}"+
                            "}"
                    );
                    String URL = "http://192.168.4.1/config?command=wifi";
                    VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, URL, null, jsonObject, RESPONSE_RECEIVER_KEY);
                }
            }
            else if(requestNo == 2)
            {
                isSettingStation = true;
                Utilities.showLoading(getActivity(), false, null);
                Utilities.showLoading(getActivity(), true, "Configuring device.\nConnecting to router...");
                // ResponseReceiver reads conn_status from the Response object in the reply to this
                // poll.
                VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.GET, STATION_STATUS_CHECK_URL, null, null, RESPONSE_RECEIVER_KEY);
            }
            else if(requestNo == 3)
            {
                // From step 3 on, isSettingStation is false, so the replies go to
                // ResponseReceiver's branch for requestNo above 2.
                isSettingStation = false;
                Utilities.showLoading(getActivity(), false, null);
                Utilities.showLoading(getActivity(), true, "Configuring device.\nAdding Device to User");
                // user_id comes from the logged-in user's email and device_name is escaped with
                // quote, while city_id is written without quotes.
                JSONObject jsonObject = new JSONObject(
                        "{"+
                        "  \"Device_Details\": {"+
                        "    \"user_id\": "+
                        "\"" + UserPrefsHandler.getInstance().getUser().getEmail() + "\", "+
                        "    \"device_name\": "+
                        JSONObject.quote(StaticTempStorage.newDeviceName) + ", "+
                        "    \"city_id\": "+
                        StaticTempStorage.currentLocationWeatherDetails.getCityId() + "  "+
                        "}"+
                        "}"
                );
                String URL = "http://192.168.4.1/config?command=device_data";
                VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, URL, null, jsonObject, RESPONSE_RECEIVER_KEY);
            }
            else if(requestNo == 4)
            {
                isSettingStation = false;
                Utilities.showLoading(getActivity(), false, null);
                Utilities.showLoading(getActivity(), true, "Configuring device.\nUpdating user data");
                // station_mode_flag is 0 for an add without a router and 1 otherwise; the other
                // two flags are fixed.
                JSONObject jsonObject = new JSONObject(
                        "{"+
                        "  \"Device_Details\": {"+
                        "\"sharing_flag\": 1,"+
                        "\"smart_sense_flag\": 0,"+
                        "\"station_mode_flag\": " +
                            (addInLocalMode ? 0 : 1) +
                        "  "+
                        "}"+
                        "}"
                );
                String URL = "http://192.168.4.1/config?command=device_data";
                VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, URL, null, jsonObject, RESPONSE_RECEIVER_KEY);
            }
            else if (requestNo == 5)
            {
                isSettingStation = false;
                Utilities.showLoading(getActivity(), false, null);
                Utilities.showLoading(getActivity(), true, "Configuring device.\nChanging SoftAP Password... Almost Done!");
                // Sets the hotspot password to the one stored in StaticTempStorage. After this the
                // phone has to rejoin with the new password, which is what the local-mode dialog
                // asks the user to do.
                JSONObject jsonObject = new JSONObject(
                        "{"+
                        "\"Request\":"+
                        "{"+
                        "\"Softap\":"+
                        "{"+
                        "\"Connect_Softap\":"+
                        "{"+
                        "\"password\":" +
                        JSONObject.quote(StaticTempStorage.newDeviceSoftAPPassword) +
                        "}" +
                        "}" +
                        "}"+
                        "}"
                );
                String URL = "http://192.168.4.1/config?command=wifi";
                VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.POST, URL, null, jsonObject, RESPONSE_RECEIVER_KEY);
            }
        }
        catch (JSONException e)
        {
            // A payload that fails to parse is logged, and no request is sent for this step.
            e.printStackTrace();
        }
    }

    /**
     * Runs six seconds after step 5 succeeds. Wi-Fi was switched off on that success, so it is
     * switched back on here, and isDeviceAdded stops onResume from scanning again.
     */
    private void redirectToHome()
    {
        this.wifiManager.setWifiEnabled(true);
        Utilities.showLoading(getActivity(), false, null);
        StaticTempStorage.isDeviceAdded = true;
        // Local mode shows a dialog asking the user to rejoin the hotspot with its new password,
        // and switches to the home screen only when Ok is pressed.
        if(addInLocalMode)
        {
            Utilities.showLoading(getActivity(), false, null);
            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle("Device Added")
                    .setMessage(String.format(LOCALMODE_ADD_MESSAGE, StaticTempStorage.newDeviceSoftAPSSID))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((OtherScreensActivity) getActivity()).switchToHomeFragment();
                        }
                    })
                    .create().show();
            StaticTempStorage.deviceRefreshed = true;
        }
        else
        {
            // A router add marks the device as not yet refreshed and sets the init-check timeout
            // to 40 before the switch to home.
            StaticTempStorage.deviceRefreshed = false;
            StaticTempStorage.deviceInitCheckTimeout = 40;
            ((OtherScreensActivity) getActivity()).switchToHomeFragment();
        }
    }

    private void startStationTimer(int duration)                       //Runs the next configuration step after the given number of seconds.
    {
        // Replaces the shared timer. ResponseReceiver and NetworkStateChangedReceiver call
        // stopStationTimer first to cancel the old one.
        this.timer = new Timer();
        initializeStationTimerTask();
        // Seconds are turned into milliseconds here: 4 becomes 4000 and 20 becomes 20000.
        this.timer.schedule(timerTask, duration * 1000);
    }

    private void initializeStationTimerTask()
    {
        // The step is read from requestNo when the task runs, not when it is scheduled, so the
        // latest value set by ResponseReceiver is the one used.
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        softAPConfigurationMode();
                    }
                });
            }
        };
    }

    private void stopStationTimer()
    {
        // Does nothing when no timer is set, so it can be called before any start method.
        // Cancelling drops only tasks that have not yet run.
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }
    }

    private void startSoftAPCheckTimer()                       //Reports a failure if the device SoftAP is still not connected after 20 seconds.
    {
        // Started only from softAPConfigurationMode, right after connectToDevice. If the hotspot
        // connection arrives first, NetworkStateChangedReceiver cancels this check through
        // stopStationTimer.
        this.timer = new Timer();
        initializeSoftAPTimerTask();
        this.timer.schedule(timerTask, 20 * 1000);
    }

    private void initializeSoftAPTimerTask()
    {
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // isConnectedToSoftAP is still false only if no connected broadcast for
                        // the hotspot arrived within the 20 seconds. The dialog offers only Ok and
                        // schedules nothing further.
                        if(!isConnectedToSoftAP)
                        {
                            Utilities.showLoading(getActivity(), false, null);
                            new android.app.AlertDialog.Builder(getActivity())
                                    .setTitle("Add AC Failed!")
                                    .setMessage("Error encountered during Add AC process. Try again.")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create().show();
                        }
                    }
                });
            }
        };
    }

    /**
     * Called by ResponseReceiver after step 5 succeeds and Wi-Fi has been switched off. Six
     * seconds later, redirectToHome runs through the Handler.
     */
    public void startRedirectTimer() {
        this.timer = new Timer();
        initializeRedirectTimerTask();
        this.timer.schedule(timerTask, 6 * 1000);
    }

    public void initializeRedirectTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        redirectToHome();
                    }
                });
            }
        };
    }

    /**
     * Adds the hotspot as a WPA network and asks Android to switch to it. The outcome arrives
     * later as a network-state broadcast, not as a return value.
     */
    private void connectToDevice()
    {
        isConnectedToSoftAP = false;
        WifiConfiguration wc = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID to be given in double quotes.
        wc.SSID = "\"" + StaticTempStorage.newDeviceSoftAPSSID + "\"";
        wc.preSharedKey = "\"password\"";
        wc.status = WifiConfiguration.Status.ENABLED;
        netId = this.wifiManager.addNetwork(wc);
        this.wifiManager.enableNetwork(netId, true);
        this.wifiManager.reconnect();
    }

    /**
     * Receives the unit's scan reply and rebuilds the spinner list from it.
     */
    class DeviceWifiScanReceiver extends BroadcastReceiver {
        public DeviceWifiScanReceiver() {
            super();
        }

        public IntentFilter getIntentFilter() {
            return new IntentFilter(DEVICE_WIFI_SCAN_RECEIVER);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == DEVICE_WIFI_SCAN_RECEIVER) {
                try {
                    // Parsing happens before the list is cleared, so a reply that is not JSON
                    // leaves the old entries in place.
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    wifiScanList.clear();
                    // The placeholder goes first so that spinner position 0 means no router. After
                    // an err_msg reply it is the only entry.
                    wifiScanList.add(0, "None - No Wifi Router");
                    if (jsonObject.has("err_msg")) {
                        Log.e("Volley", "Netwrok Error");
                    } else if (jsonObject.getBoolean("successful")) {
                        JSONArray wifiArray = jsonObject.getJSONArray("ScanResult");
                        for (int i = 0; i < wifiArray.length(); i++)
                            wifiScanList.add(i + 1, wifiArray.getString(i));
                    }
                    Utilities.showLoading(getActivity(), false, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared whether or not parsing succeeded, so the scan icon can be used again.
                isSendingReq = false;
                Utilities.showLoading(getActivity(), false, null);
                wifiScanDataAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Chooses the next step from each configuration reply. Station replies come in two shapes: a
     * lower-case response with status 200 acknowledges step 1, and an upper-case Response carries
     * conn_status from the step 2 poll. Later steps move on only on a response with status 200. An
     * err_msg, a missing key or a reply that is not JSON ends in the catch block's failure dialog.
     */
    class ResponseReceiver extends BroadcastReceiver {
        public ResponseReceiver() {
            super();
        }

        public IntentFilter getIntentFilter() {
            return new IntentFilter(RESPONSE_RECEIVER_KEY);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == RESPONSE_RECEIVER_KEY) {
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    Log.e("AddDevice Response", jsonObject.toString());
                    // Throwing here sends a network error to the catch block's dialog.
                    if (jsonObject.has("err_msg"))
                        throw new Exception("Network Error");
                    else {
                        // Example with a router: step 1 is acknowledged with 200, step 2 runs 20
                        // seconds later and reports CONNECTING, step 2 runs again after 4 seconds
                        // and reports GOT_IP, then step 3 runs after 4 more seconds, followed by
                        // steps 4 and 5 below.
                        if (isSettingStation && requestNo <= 2) {
                            // Step 1 was accepted. The unit is given 20 seconds to reach the
                            // router before the first status poll.
                            if (jsonObject.has("response") && jsonObject.getJSONObject("response").getInt("status") == 200) {
                                requestNo = 2;
                                stopStationTimer();
                                startStationTimer(20);
                            } else if (jsonObject.has("Response")) {
                                // A conn_status with no matching constant maps to null, which
                                // falls through to the failure branch below.
                                STATION_STATUS stat = STATION_STATUS.toSTATION_STATUS(jsonObject.getJSONObject("Response").getJSONObject("Station").getJSONObject("Connect_Station").getInt("conn_status"));
                                // Still connecting, so the status is polled again in 4 seconds.
                                if (stat == STATION_STATUS.STATION_CONNECTING) {
                                    requestNo = 2;
                                    stopStationTimer();
                                    startStationTimer(4);
                                } else if (stat == STATION_STATUS.STATION_GOT_IP) {
                                    isSettingStation = false;
                                    requestNo = 3;
                                    stopStationTimer();
                                    startStationTimer(4);
                                } else {
                                    // Idle, wrong password, no AP found, connect failure or an
                                    // unknown code: the timer stops, requestNo resets to 1 and the
                                    // user is told to check the credentials.
                                    Utilities.showLoading(getActivity(), false, null);
                                    isSettingStation = true;
                                    requestNo = 1;
                                    stopStationTimer();
                                    new android.app.AlertDialog.Builder(getActivity())
                                            .setTitle("Failed to Connect!")
                                            .setMessage("Unable to connect to wifi.\nPlease check credentials.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create().show();
                                }
                            }
                        } else if (requestNo > 2) {
                            // A reply without a response key changes nothing.
                            if (jsonObject.has("response")) {
                                int status = jsonObject.getJSONObject("response").getInt("status");
                                if (status == 200) {
                                    // Outside SoftAP mode, a 200 reply changes nothing.
                                    if (StaticTempStorage.addDeviceMode == ConfigMode.SOFTAP) {
                                        // Step 5 is the last. Without a router the sequence is 3,
                                        // 4 and 5, each run 4 seconds after the previous reply.
                                        if (requestNo == 5) {
                                            Log.e("DeviceAdded", "Device Added Successfully in SoftAP Config Mode");
                                            Device newDevice = new Device();
                                            newDevice.setSystem_chip_id(StaticTempStorage.newDeviceChipID);
                                            newDevice.setCommMethods(CommMethods.LOCAL);
                                            newDevice.setLocalIpAddress("192.168.4.1");
                                            newDevice.setWifiSSID(StaticTempStorage.newDeviceWifiSSID);
                                            newDevice.setWifiPassword(StaticTempStorage.newDeviceWifiPassword);
                                            newDevice.setSoftAPPassword(StaticTempStorage.newDeviceSoftAPPassword);
                                            // The stored SoftAP SSID is built from a fixed prefix
                                            // plus the chip id, rather than read from
                                            // newDeviceSoftAPSSID.
                                            newDevice.setSoftAPSSID("VSAC" + StaticTempStorage.newDeviceChipID);
                                            newDevice.setName(StaticTempStorage.newDeviceName);
                                            if(!addInLocalMode) {
                                                newDevice.setDeviceToken(device_token);
                                            }
                                            newDevice.setAuthorize_status(0);
                                            newDevice.setActive_status(0);
                                            newDevice.setIsCloudEnabled(false);
                                            if (StaticTempStorage.currentLocationWeatherDetails != null)
                                                newDevice.setWeather(StaticTempStorage.currentLocationWeatherDetails);
                                            // The device is saved locally with CommMethods.LOCAL
                                            // and cloud access off; authorize and active statuses
                                            // start at 0.
                                            UserPrefsHandler.getInstance().updateDevice(newDevice);
                                            // Removes the network whose id is held in netId and
                                            // saves the configuration, then turns Wi-Fi off.
                                            // redirectToHome turns it back on six seconds later.
                                            wifiManager.removeNetwork(netId);
                                            wifiManager.saveConfiguration();
                                            wifiManager.setWifiEnabled(false);
                                            stopStationTimer();
                                            startRedirectTimer();
                                        } else {
                                            // Steps 3 and 4 advance by one, and the next step runs
                                            // after 4 seconds.
                                            isSettingStation = false;
                                            requestNo++;
                                            stopStationTimer();
                                            startStationTimer(4);
                                        }
                                    }
                                } else {
                                    // Any status other than 200 stops the sequence here: no timer
                                    // is scheduled and requestNo keeps its value.
                                    Utilities.showLoading(getActivity(), false, null);
                                    new android.app.AlertDialog.Builder(getActivity())
                                            .setTitle("Add AC Failed")
                                            .setMessage("Error encountered during Add AC process. Please try again.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create().show();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // One handler covers err_msg, missing keys and replies that are not JSON
                    // alike.
                    e.printStackTrace();
                    Utilities.showLoading(getActivity(), false, null);
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle("Add AC Failed")
                            .setMessage("Unable to complete Add AC process. Please try again.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
            }
        }
    }

    /**
     * Watches Wi-Fi state to learn when connectToDevice has actually put the phone on the hotspot.
     */
    class NetworkStateChangedReceiver extends BroadcastReceiver {
        public NetworkStateChangedReceiver() {
            super();
        }

        public IntentFilter getIntentFilter() {
            return new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                NetworkInfo mNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (mNetworkInfo != null) {
                    if (mNetworkInfo.isConnected()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String ssid = wifiInfo.getSSID();
                        // contains is used because the SSID from getSSID may be wrapped in quotes.
                        if (ssid.contains(StaticTempStorage.newDeviceSoftAPSSID)) {
                            Log.e("NetworkStateChanged","Switched to SoftAP 1 " + StaticTempStorage.newDeviceSoftAPSSID);
                            // Only the first connected broadcast after connectToDevice counts, and
                            // only once an IP address has been assigned, since 0 means none yet.
                            // It also cancels the 20 second hotspot check and runs the pending
                            // step 4 seconds later.
                            if(!isConnectedToSoftAP && wifiInfo.getIpAddress() != 0) {
                                Log.e("NetworkStateChanged","Switched to SoftAP 2 " + ssid);
                                isConnectedToSoftAP = true;
                                stopStationTimer();
                                startStationTimer(4);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Codes the unit reports as conn_status in the step 2 reply. Only CONNECTING and GOT_IP let
     * the sequence go on; the rest lead to the credentials dialog.
     */
    enum STATION_STATUS {
        STATION_IDLE (0x00),
        STATION_CONNECTING (0x01),
        STATION_WRONG_PASSWORD (0x02),
        STATION_NO_AP_FOUND (0x03),
        STATION_CONNECT_FAIL (0x04),
        STATION_GOT_IP (0x05);

        private final int byteValue;

        private STATION_STATUS(int byteValue) {
            this.byteValue = byteValue;
        }

        public int getByteValue() {
            return this.byteValue;
        }

        /**
         * A linear search over the six constants. A value with no match returns null instead of
         * throwing.
         */
        public static STATION_STATUS toSTATION_STATUS(int value) {
            for (STATION_STATUS stat : STATION_STATUS.values())
                if (stat.getByteValue() == value)
                    return stat;
            return null;
        }
    }
}
