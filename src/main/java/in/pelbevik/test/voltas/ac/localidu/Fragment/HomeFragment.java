/*
 * Shows the user's stored AC devices on a home screen as an info pager and a tappable list, and
 * keeps both in step with broadcasts from the app's network services. Five receivers are
 * registered in onResume and unregistered in onPause. Most of them end in refreshOnlyDeviceList,
 * which re-reads the device list from UserPrefsHandler and pushes it into both adapters. State
 * shared with other screens lives in StaticTempStorage: selectedDevice, deviceRefreshed,
 * redirectFromLogin and weatherRefreshDate. Weather is fetched one device at a time:
 * getWeatherData requests data for the device at updateCount, and WeatherDataReceiver stores the
 * reply, advances updateCount and calls getWeatherData again until every device has been handled.
 */
package in.pelbevik.test.voltas.ac.localidu.Fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import in.pelbevik.test.voltas.ac.localidu.Adapter.DeviceListAdapter;
import in.pelbevik.test.voltas.ac.localidu.Adapter.HomeInfoViewPagerAdapter;
import in.pelbevik.test.voltas.ac.localidu.Model.CommMethods;
import in.pelbevik.test.voltas.ac.localidu.Model.ConfigMode;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.Weather;
import in.pelbevik.test.voltas.ac.localidu.Network.DeviceInitializeHandler;
import in.pelbevik.test.voltas.ac.localidu.Network.LocalDeviceSearch;
import in.pelbevik.test.voltas.ac.localidu.Network.RemoteDataAPICall;
import in.pelbevik.test.voltas.ac.localidu.Network.VolleyApplication;
import in.pelbevik.test.voltas.ac.localidu.OtherScreensActivity;
import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.Utilities;
import in.pelbevik.test.voltas.ac.localidu.View.ViewPager.ViewPager;

import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Replaced on every refreshOnlyDeviceList call. Pager page numbers, list row positions and
     * updateCount are all indices into whichever list is current.
     */
    private List<Device> devicesList;
    private DeviceInitReceiver deviceInitReceiver;

    private DeviceListAdapter deviceListAdapter;
    private HomeInfoViewPagerAdapter homeInfoPagerAdapter;
    private ViewPager viewPagerHomeInfo;
    private ListView listViewDevices;
    private Button buttonAddAC;

    private RemoteACKReceiver remoteACKReceiver;
    private LocalSearchReceiver localSearchReceiver;
    private RealtimeUpdateReceiver realtimeUpdateReceiver;
    private WeatherDataReceiver weatherDataReceiver;
    /**
     * The same string is passed to makeJsonObjectRequest in getWeatherData and used as
     * WeatherDataReceiver's filter action, so the two uses must stay identical.
     */
    private final String WEATHER_DATA_RECEIVER = "Iota.Weather.Service.WeatherData.HomeFragment";

    private View rootView;
    /**
     * Created on the first add-device tap and reused for later taps by this fragment instance.
     */
    private AddDevice1Fragment addDevice1Fragment = null;
    /**
     * Holds only 0 or 1 in this class. The first failed reply to a command sets it to 1 and starts
     * a retry; a success, or a second failure while it is 1, resets it to 0.
     */
    private int retrySendingCode = 0;
    /**
     * Index into devicesList of the device whose weather is being fetched. It is reset to 0 in
     * onResume before a refresh round starts.
     */
    int updateCount = 0;

    public HomeFragment() {
        // Required empty public constructor
    }


    /**
     * The receivers are built once per fragment instance, so the same objects are registered and
     * unregistered on each resume/pause pair.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceInitReceiver = new DeviceInitReceiver();
        remoteACKReceiver = new RemoteACKReceiver();
        localSearchReceiver = new LocalSearchReceiver();
        realtimeUpdateReceiver = new RealtimeUpdateReceiver();
        weatherDataReceiver = new WeatherDataReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Loaded before the views are built because both adapters below are constructed from this
        // list.
        devicesList = UserPrefsHandler.getInstance().getDevicesList();

        for (int i = 0; i < devicesList.size(); i++) {
            Log.d("HomeFragment Devices", " Device: " + devicesList.get(i).getSystem_chip_id());
        }

        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        viewPagerHomeInfo = (ViewPager) rootView.findViewById(R.id.viewPagerHomeInfo);
        viewPagerHomeInfo.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the device at the selected page is flagged as info-visible. For example,
                // selecting page 2 of four sets devices 0, 1 and 3 to false and device 2 to true.
                // This relies on pager pages matching devicesList positions one to one.
                System.out.println("onPageSelected -> " + position);
                for (int i = 0; i < devicesList.size(); i++) {
                    devicesList.get(i).setIsInfoVisible(false);
                }
                devicesList.get(position).setIsInfoVisible(true);
                deviceListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The pager adapter and the list adapter start from the same devicesList object.
        homeInfoPagerAdapter = new HomeInfoViewPagerAdapter(getActivity(), devicesList);
        viewPagerHomeInfo.setAdapter(homeInfoPagerAdapter);
        homeInfoPagerAdapter.notifyDataSetChanged();

        listViewDevices = (ListView) rootView.findViewById(R.id.listViewDevices);
        listViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's chip id is handed to the activity, which opens the quick remote
                // for that device.
                System.out.println("SelectedDeviceComm CommMode: " + devicesList.get(position).getCommMethods().getByteValue());
                String chipid = devicesList.get(position).getSystem_chip_id();
                ((OtherScreensActivity) getActivity()).switchToQuickRemote(chipid);
            }
        });

        deviceListAdapter = new DeviceListAdapter(getActivity(), devicesList);
        listViewDevices.setAdapter(deviceListAdapter);

        buttonAddAC = (Button) rootView.findViewById(R.id.buttonAddAC);
        // Adding an AC always goes through the location check first.
        buttonAddAC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLocationService();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Receivers registered here are unregistered in onPause, so broadcasts sent while the
        // fragment is paused are not seen.
        Log.e("HomeFragment", "onResume");
        super.onResume();
        ((OtherScreensActivity) getActivity()).hideActionbarHideTitle();

        // This inline filter uses the same action string that DeviceInitReceiver checks.
        getActivity().registerReceiver(deviceInitReceiver, new IntentFilter("Iota.Internal.Service.Device.InitKey"));
        getActivity().registerReceiver(remoteACKReceiver, remoteACKReceiver.getIntentFilter());
        getActivity().registerReceiver(localSearchReceiver, localSearchReceiver.getIntentFilter());
        getActivity().registerReceiver(realtimeUpdateReceiver, realtimeUpdateReceiver.getIntentFilter());
        getActivity().registerReceiver(weatherDataReceiver, weatherDataReceiver.getIntentFilter());

        // Shows the stored devices straight away, before any initialization or weather refresh
        // below has finished.
        refreshOnlyDeviceList();

        // Initialization runs only while deviceRefreshed is false; DeviceInitReceiver sets it
        // true. The first resume after login shows "Loading Devices" and clears redirectFromLogin,
        // so later runs show "Configuring Device" instead.
        if (!StaticTempStorage.deviceRefreshed) {
            if (StaticTempStorage.redirectFromLogin) {
                Utilities.showLoading(getActivity(), true, "Loading Devices.\nPlease wait..");
                StaticTempStorage.redirectFromLogin = false;
            } else {
                Utilities.showLoading(getActivity(), true, "Configuring Device.\nPlease wait..");
            }
            ((OtherScreensActivity) getActivity()).stopTimer();
            ((OtherScreensActivity) getActivity()).stopTCPClient();
            // The activity's timer and TCP client are stopped before startOperations.
            // DeviceInitReceiver resumes the TCP client once the init broadcast arrives.
            DeviceInitializeHandler.getInstance().startOperations();
        }

        // Weather is refetched here only if a previous refresh time exists and at least 5400
        // seconds (90 minutes) have passed. For example, a refresh 100 minutes ago gives 6000
        // seconds, which triggers a fetch; with no stored date, nothing is fetched here.
        if (StaticTempStorage.weatherRefreshDate != null) {
            long timediff = (new Date().getTime() - StaticTempStorage.weatherRefreshDate.getTime()) / 1000;
            if (timediff >= 5400) {
                // Restarts the device-by-device weather loop at the first device.
                updateCount = 0;
                getWeatherData();
            }
        }

    }

    @Override
    public void onPause() {
        // Besides removing all five receivers, this hides the loading dialog and content loading
        // bar so they do not stay on screen after leaving.
        super.onPause();
        getActivity().unregisterReceiver(deviceInitReceiver);
        getActivity().unregisterReceiver(remoteACKReceiver);
        getActivity().unregisterReceiver(localSearchReceiver);
        getActivity().unregisterReceiver(realtimeUpdateReceiver);
        getActivity().unregisterReceiver(weatherDataReceiver);
        Utilities.showLoading(getActivity(), false, null);
        OtherScreensActivity.getInstance().setContentLoadingBar(false);
    }

    /**
     * Re-reads the stored devices, hands them to both adapters, hides the loading dialog and
     * switches between the empty-state text and the list. It touches rootView and both adapters,
     * so it may only run after onCreateView has built them. Receivers and the weather loop call it
     * whenever stored device data changes.
     */
    public void refreshOnlyDeviceList() {
        devicesList = UserPrefsHandler.getInstance().getDevicesList();
        deviceListAdapter.updateAdapter(devicesList);
        homeInfoPagerAdapter.updateAdapter(devicesList);
        Utilities.showLoading(getActivity(), false, null);
        // With no devices, the list is made INVISIBLE rather than GONE, so it keeps its layout
        // space while the empty-state text is shown.
        if (devicesList.size() == 0) {
            TextView textViewHomeEmptyText = (TextView) rootView.findViewById(R.id.textViewHomeEmptyText);
            textViewHomeEmptyText.setVisibility(View.VISIBLE);
            listViewDevices.setVisibility(View.INVISIBLE);
        } else {
            TextView textViewHomeEmptyText = (TextView) rootView.findViewById(R.id.textViewHomeEmptyText);
            textViewHomeEmptyText.setVisibility(View.INVISIBLE);
            listViewDevices.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows no dialog. It sets the add mode to SOFTAP and swaps AddDevice1Fragment into the
     * fragment_screens container. The transaction is added to the back stack, so Back returns to
     * this screen.
     */
    public void showAddDeviceAlertDialog() {
        StaticTempStorage.addDeviceMode = ConfigMode.SOFTAP;

        if (addDevice1Fragment == null) {
            addDevice1Fragment = new AddDevice1Fragment();
        }
        getFragmentManager().beginTransaction().replace(R.id.fragment_screens, addDevice1Fragment)
                .addToBackStack("AddDevice1").commit();
    }

    private void checkLocationService() {
        // Goes straight to adding a device only when location services are enabled and GPS is
        // available. Otherwise a non-cancelable dialog asks the user to enable GPS, and both
        // answers still continue to the add-device screen.
        if ((SmartLocation.with(getActivity()).location().state().locationServicesEnabled()
                && SmartLocation.with(getActivity()).location().state().isGpsAvailable())) {
            showAddDeviceAlertDialog();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("AC Location")
                    .setMessage("Location details are rquired to Enable Smart AC features.\nWould you like to enable GPS?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location settings and commits the add-device
                            // fragment at once, without waiting for the user to come back from
                            // settings.
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                            showAddDeviceAlertDialog();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining stores an empty Weather as the current location's weather
                            // before continuing.
                            StaticTempStorage.currentLocationWeatherDetails = new Weather();
                            dialog.dismiss();
                            showAddDeviceAlertDialog();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Expects updateCount to be a valid index when the list is not empty. A device with a non-zero
     * city id is queried by id; otherwise one with a location is queried by latitude and
     * longitude; otherwise it is skipped. Replies arrive at WeatherDataReceiver, which advances
     * updateCount. For example, with three devices where device 1 has neither an id nor a
     * location: device 0 is requested, the receiver moves to 1, this method skips to 2 and
     * requests it.
     */
    private void getWeatherData() {
        Log.d("DeviceInit", "Call Weather Function");
        if (devicesList.size() != 0) {
            Device device = devicesList.get(updateCount);
            System.out.println("CityID " + device.getWeather().getCityId());
            // A city id takes priority over coordinates whenever both are present.
            if (device.getWeather().getCityId() != 0) {
                String url = "http://weather.acservice.example/api/weather/weather?" + "cityid=" + device.getWeather().getCityId();
                VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.GET, url, null, null, WEATHER_DATA_RECEIVER);
            } else if (device.getWeather().getLocation() != null) {
                String url = "http://weather.acservice.example/api/weather/weather?" + "lat=" + device.getWeather().getLocation().getLatitude() + "&lon=" + device.getWeather().getLocation().getLongitude();
                VolleyApplication.getInstance().makeJsonObjectRequest(Request.Method.GET, url, null, null, WEATHER_DATA_RECEIVER);
            } else {
                // No city or location for this device, move on to the next one
                updateCount++;
                // Skipping the last device ends the round: the refresh time is stamped and the
                // list redrawn.
                if (updateCount < devicesList.size()) {
                    getWeatherData();
                } else {
                    StaticTempStorage.weatherRefreshDate = new Date();
                    refreshOnlyDeviceList();
                }
            }
        } else {
            Log.d("DeviceInit", "Weather Device List Size 0");
            // An empty list still stamps the refresh time, so the next onResume waits another 5400
            // seconds before trying again.
            StaticTempStorage.weatherRefreshDate = new Date();
            refreshOnlyDeviceList();
        }

    }

    /**
     * Marks the end of the initialization started in onResume: it hides the loading dialog,
     * redraws the list, sets deviceRefreshed so later resumes skip initialization, and restarts
     * the TCP client stopped there.
     */
    class DeviceInitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Iota.Internal.Service.Device.InitKey".equals(intent.getAction())) {
                Utilities.showLoading(getActivity(), false, null);
                refreshOnlyDeviceList();
                StaticTempStorage.deviceRefreshed = true;
                ((OtherScreensActivity) getActivity()).resumeTCPClient();
            }
        }
    }

    /**
     * Handles replies to commands sent to StaticTempStorage.selectedDevice and does nothing when
     * no device is selected. Cloud replies carry "status" at the top level, while local replies
     * nest it under "response". On a first failure it retries through a local network search, or,
     * for a local device with cloud enabled, by switching to cloud. A second failure in a row
     * marks the device unreachable.
     */
    class RemoteACKReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            return new IntentFilter("Iota.IoT.Service.Receive.Remote.ACK");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Iota.IoT.Service.Receive.Remote.ACK".equals(intent.getAction())) {
                Log.i("HomeRemoteACKReceived", intent.getStringExtra("return"));
                if (StaticTempStorage.selectedDevice != null) {
                    // Read before the try so the catch block can still mark this device
                    // unreachable.
                    String chipid = StaticTempStorage.selectedDevice.getSystem_chip_id();
                    try {
                        JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                        if (StaticTempStorage.selectedDevice.getCommMethods() == CommMethods.CLOUD) {
                            // The first cloud error starts a local network search. A second one
                            // resets the counter and throws, sending control to the catch block,
                            // which marks the device unreachable.
                            if (jsonObject.has("err_msg")) {
                                if (retrySendingCode > 0) {
                                    retrySendingCode = 0;
                                    throw new JSONException("Network Error");
                                } else {
                                    retrySendingCode++;
                                    LocalDeviceSearch localDeviceSearch = new LocalDeviceSearch(getActivity());
                                    localDeviceSearch.runSearchThread();
                                }
                            } else if (jsonObject.getInt("status") == 200) {
                                retrySendingCode = 0;
                                StaticTempStorage.selectedDevice.setIsReachable(true);
                                UserPrefsHandler.getInstance().updateDevice(StaticTempStorage.selectedDevice);
                                refreshOnlyDeviceList();
                                OtherScreensActivity.getInstance().setContentLoadingBar(false);
                            } else if (jsonObject.getInt("status") == 403) {
                                if (StaticTempStorage.selectedDevice != null) {
                                    UserPrefsHandler.getInstance().deleteDevice(StaticTempStorage.selectedDevice.getSystem_chip_id());
                                    refreshOnlyDeviceList();
                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                                    alertBuilder.setMessage("This Device has already been deleted from this account");
                                    alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alertDialog = alertBuilder.create();
                                    alertDialog.setCancelable(true);
                                    alertDialog.show();
                                }
                            } else {
                                // Any other cloud status follows the same two-step pattern as an
                                // error, but marks the device unreachable directly instead of
                                // throwing.
                                if (retrySendingCode > 0) {
                                    retrySendingCode = 0;
                                    UserPrefsHandler.getInstance().getDevice(chipid).setIsReachable(false);
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.device_unreachabel), Toast.LENGTH_SHORT).show();
                                    refreshOnlyDeviceList();
                                    OtherScreensActivity.getInstance().setContentLoadingBar(false);
                                } else {
                                    retrySendingCode++;
                                    LocalDeviceSearch localDeviceSearch = new LocalDeviceSearch(getActivity());
                                    localDeviceSearch.runSearchThread();
                                }
                            }
                        } else if (StaticTempStorage.selectedDevice.getCommMethods() == CommMethods.LOCAL) {
                            // On a first local error, a cloud-enabled device is switched to CLOUD
                            // and its timer restarted with the counter left at 0, so a later cloud
                            // failure still gets its own local-search retry. A device without
                            // cloud falls back to a local search instead.
                            if (jsonObject.has("err_msg")) {
                                if (retrySendingCode > 0) {
                                    retrySendingCode = 0;
                                    throw new JSONException("Network Error");
                                } else {
                                    if (StaticTempStorage.selectedDevice.isCloudEnabled()) {
                                        retrySendingCode = 0;
                                        StaticTempStorage.selectedDevice.setCommMethods(CommMethods.CLOUD);
                                        RemoteDataAPICall.getInstance().startTimer(StaticTempStorage.selectedDevice, StaticTempStorage.selectedDevice.getRemote());
                                    } else {
                                        retrySendingCode++;
                                        LocalDeviceSearch localDeviceSearch = new LocalDeviceSearch(getActivity());
                                        localDeviceSearch.runSearchThread();
                                    }
                                }
                            } else if (jsonObject.getJSONObject("response").getInt("status") == 200) {
                                retrySendingCode = 0;
                                UserPrefsHandler.getInstance().getDevice(chipid).setIsReachable(true);
                                UserPrefsHandler.getInstance().updateDevice(StaticTempStorage.selectedDevice);
                                refreshOnlyDeviceList();
                                OtherScreensActivity.getInstance().setContentLoadingBar(false);
                            } else {
                                if (retrySendingCode > 0) {
                                    retrySendingCode = 0;
                                    UserPrefsHandler.getInstance().getDevice(chipid).setIsReachable(false);
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.device_unreachabel), Toast.LENGTH_SHORT).show();
                                    refreshOnlyDeviceList();
                                    OtherScreensActivity.getInstance().setContentLoadingBar(false);
                                } else {
                                    if (StaticTempStorage.selectedDevice.isCloudEnabled()) {
                                        retrySendingCode = 0;
                                        StaticTempStorage.selectedDevice.setCommMethods(CommMethods.CLOUD);
                                        RemoteDataAPICall.getInstance().startTimer(StaticTempStorage.selectedDevice, StaticTempStorage.selectedDevice.getRemote());
                                    } else {
                                        retrySendingCode++;
                                        LocalDeviceSearch localDeviceSearch = new LocalDeviceSearch(getActivity());
                                        localDeviceSearch.runSearchThread();
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Reached by parse errors, the explicit "Network Error" throws and any
                        // other exception. The device is marked unreachable only if it is still
                        // stored. Errors from that step are swallowed so the loading bar is always
                        // hidden afterwards.
                        try {
                            if (UserPrefsHandler.getInstance().isDevicePresent(chipid)) {
                                UserPrefsHandler.getInstance().getDevice(chipid).setIsReachable(false);
                                Toast.makeText(getActivity(), getActivity().getString(R.string.device_unreachabel), Toast.LENGTH_SHORT).show();
                                refreshOnlyDeviceList();
                            }
                        } catch (Exception e1) {
                        }
                        OtherScreensActivity.getInstance().setContentLoadingBar(false);
                    }
                }
            }
        }
    }

    class LocalSearchReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            return new IntentFilter("Iota.IoT.Service.Receive.UDPBroadcast");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Iota.IoT.Service.Receive.UDPBroadcast".equals(intent.getAction())) {
                ArrayList<String> devicesArrayList = intent.getStringArrayListExtra("return");
                boolean foundDevice = false;
                for (int i = 0; i < devicesArrayList.size(); i++) {
                    // Entry format: [chipid]{add_flag},ip
                    String data = devicesArrayList.get(i);
                    Log.d("LocalSearchReceiver", data);
                    // The substring calls require '[', ']', '{', '}' and ',' to be present in each
                    // entry.
                    String chipid = data.substring(data.indexOf('[') + 1, data.indexOf(']'));
                    String ip = data.substring(data.indexOf(',') + 1);
                    int add_flag = Integer.parseInt(data.substring((data.indexOf('{') + 1), data.indexOf('}')));
                    // Only a stored device whose flag is 1 gets the new IP, the LOCAL method and
                    // reachable status, and the change is then persisted.
                    if (UserPrefsHandler.getInstance().isDevicePresent(chipid) && add_flag == 1) {
                        UserPrefsHandler.getInstance().getUser().getDevice(chipid).setLocalIpAddress(ip);
                        UserPrefsHandler.getInstance().getUser().getDevice(chipid).setCommMethods(CommMethods.LOCAL);
                        UserPrefsHandler.getInstance().getUser().getDevice(chipid).setIsReachable(true);
                        UserPrefsHandler.getInstance().storeUserPrefs();
                    }

                    // Matching uses contains rather than equals on the selected chip id, and it
                    // ignores add_flag. A match switches the selected device to local mode and
                    // restarts its timer through RemoteDataAPICall.
                    if (StaticTempStorage.selectedDevice != null && StaticTempStorage.selectedDevice.getSystem_chip_id().contains(chipid)) {
                        StaticTempStorage.selectedDevice.setCommMethods(CommMethods.LOCAL);
                        StaticTempStorage.selectedDevice.setLocalIpAddress(ip);
                        StaticTempStorage.selectedDevice.setIsReachable(true);
                        foundDevice = true;
                        RemoteDataAPICall.getInstance().startTimer(StaticTempStorage.selectedDevice, StaticTempStorage.selectedDevice.getRemote());
                    }
                }

                // If no entry matched the selected device, including when the list is empty, its
                // stored copy is marked unreachable, the user is told and the loading bar is
                // hidden.
                if (StaticTempStorage.selectedDevice != null && !foundDevice) {
                    if (UserPrefsHandler.getInstance().isDevicePresent(StaticTempStorage.selectedDevice.getSystem_chip_id())) {
                        UserPrefsHandler.getInstance().getDevice(StaticTempStorage.selectedDevice.getSystem_chip_id()).setIsReachable(false);
                        Toast.makeText(getActivity(), getActivity().getString(R.string.device_unreachabel), Toast.LENGTH_SHORT).show();
                        refreshOnlyDeviceList();
                        OtherScreensActivity.getInstance().setContentLoadingBar(false);
                    }
                }
            }

        }
    }

    /**
     * Every status publish simply redraws the list from storage.
     */
    class RealtimeUpdateReceiver extends BroadcastReceiver {
        public IntentFilter getIntentFilter() {
            return new IntentFilter("Iota.IoT.Service.Receive.MBox.Publish.Status");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Iota.IoT.Service.Receive.MBox.Publish.Status".equals(intent.getAction())) {
                refreshOnlyDeviceList();
            }
        }
    }

    /**
     * Stores one weather reply on the device at updateCount, persists it, and either requests the
     * next device's weather or ends the round.
     */
    class WeatherDataReceiver extends BroadcastReceiver {
        public IntentFilter getIntentFilter() {
            return new IntentFilter(WEATHER_DATA_RECEIVER);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WEATHER_DATA_RECEIVER.equals(intent.getAction())) {
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    // A server error jumps to the catch block, which skips this device.
                    if (jsonObject.has("err_msg")) {
                        throw new Exception("Network Error");
                    } else {
                        Weather w = new Weather();
                        w.setCity(jsonObject.getString("cityname"));
                        w.setTemperature((float) jsonObject.getDouble("temperature"));
                        w.setHumidity((float) jsonObject.getDouble("humidity"));
                        w.setWind_speed((float) jsonObject.getDouble("windspeed"));
                        w.setCityId(jsonObject.getLong("cityid"));
                        w.setIcon(jsonObject.getString("weathergroupicon"));
                        w.setDescription(jsonObject.getString("weatherdescription"));

                        // Relies on updateCount still pointing at the device whose request
                        // produced this reply.
                        Device d = devicesList.get(updateCount);
                        d.setWeather(w);
                        UserPrefsHandler.getInstance().updateDevice(d);
                        updateCount++;
                        if (updateCount < devicesList.size())
                            getWeatherData();
                        else {
                            StaticTempStorage.weatherRefreshDate = new Date();
                            refreshOnlyDeviceList();
                        }
                    }
                } catch (Exception e) {
                    // On failure the loop still moves to the next device. If the last device
                    // fails, the list is redrawn but weatherRefreshDate is not updated, so the
                    // next onResume compares against the previous time.
                    updateCount++;
                    if (updateCount < devicesList.size())
                        getWeatherData();
                    else
                        refreshOnlyDeviceList();
                }
            }
        }
    }
}
