/*
 * Walks the user's stored AC units through a start-up sequence made of asynchronous steps and
 * reports the outcome as one broadcast. A local network search comes first and leads to a local
 * status read for each device. A one-shot timer then checks for internet and runs the cloud steps
 * in a fixed order: key authorization, device detail upload, cloud device list, AC status,
 * firmware check and weather. Each step sends one request and returns; the broadcast receiver
 * listening for the key passed with that request handles the reply, moves the shared cursor
 * updateCount forward and calls the next step. A success or failure status ends the run, and the
 * receivers are then unregistered.
 */
package in.pelbevik.test.voltas.ac.localidu.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import in.pelbevik.test.voltas.ac.localidu.Model.CommMethods;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.Remote;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;
import in.pelbevik.test.voltas.ac.localidu.Model.Weather;
import in.pelbevik.test.voltas.ac.localidu.SmartACApplication;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.ByteCode;
import in.pelbevik.test.voltas.ac.localidu.Util.Utilities;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInitializeHandler {

    /**
     * Public action of the closing broadcast that broadcastFinish sends; other components listen
     * for it to learn that initialization is over.
     */
    public static final String DEVICE_INITIALIZER_RECEIVER_KEY = "Iota.Internal.Service.Device.InitKey";
    /**
     * Extra key for the closing status; broadcastFinish puts 200 when the chain completes and 404
     * when it stops early.
     */
    public static final String DEVICE_INIT_STATUS = "DEVICE_INIT_STATUS";

    /**
     * Each private key is passed as the last argument of a request and is also the action in one
     * receiver's filter, so both sides must change together.
     */
    private final String CLOUD_DEVICES_RECEIVER_KEY = "Iota.IoT.Service.Receive.Cloud.Device";
    private final String AC_STATUS_UPDATE_RECEIVER_KEY = "Iota.IoT.Service.Receive.AC.Status";
    private final String DEVICE_CLOUD_AUTH_RECEIVER_KEY = "Iota.IoT.Service.Receive.Device.Auth";
    private final String DEVICE_CLOUD_DETAILS_UPDATE_RECEIVER_KEY = "Iota.IoT.Service.Receive.Device.Details.UpdateKey";
    private final String DEVICE_LOCAL_DETAILS_UPDATE_RECEIVER_KEY = "Iota.IoT.Service.Receive.Device.Local.Status";
    private final String DEVICE_REACHABILITY_UPDATE_RECEIVER_KEY = "Iota.IoT.Service.Receive.Device.Ping.Status";
    private final String WEATHER_DATA_RECEIVER = "Iota.Weather.Service.WeatherData";

    /**
     * Set once by initialize; getInstance returns null until then.
     */
    private static DeviceInitializeHandler instance= null;
    private Context context;

    private DevicesReceiver devicesReceiver = null;
    private ACStatusUpdateReceiver acStatusUpdateReceiver = null;
    private DeviceAuthorizationReceiver deviceAuthorizationReceiver = null;
    private LocalSearchReceiver localSearchReceiver = null;
    private DeviceDetailsUpdateReceiver deviceDetailsUpdateReceiver = null;
    private LocalDeviceStatusReceiver localDeviceStatusReceiver = null;
    private LatestFirmwarePushReceiver latestFirmwarePushReceiver = null;
    private WeatherDataReceiver weatherDataReceiver = null;
    /**
     * Single cursor shared by every step. Each step resets it to 0 before walking its own list and
     * moves it one place per reply, so a step's replies must arrive one at a time and in order.
     */
    private int updateCount = 0;
    /**
     * Reloaded from UserPrefsHandler at each step boundary, so changes a step stores through
     * updateDevice show up in the next step.
     */
    private List<Device> devicesList;
    private OkHttpClient client;

    /**
     * Devices with authorize_status 0 and a token, collected by filterDeviceAuth and walked by the
     * authorization and detail-update steps.
     */
    List<Device> unAuthDevices = new ArrayList<>();

    private Timer timer = null;
    private TimerTask timerTask;
    /**
     * Bound to the looper of the thread that builds this object; timer callbacks are posted here
     * so the cloud steps leave the Timer thread.
     */
    private final Handler handler = new Handler();

    /**
     * Counts failed attempts in the timer and authorization paths; set back to 0 before each fresh
     * timer start from the local steps.
     */
    private int retryCount = 0;

    /**
     * Builds every receiver but registers none; startOperations does the registration.
     */
    private DeviceInitializeHandler(Context context){
        this.context = context;
        devicesReceiver = new DevicesReceiver();
        acStatusUpdateReceiver = new ACStatusUpdateReceiver();
        deviceAuthorizationReceiver = new DeviceAuthorizationReceiver();
        localSearchReceiver = new LocalSearchReceiver();
        deviceDetailsUpdateReceiver = new DeviceDetailsUpdateReceiver();
        localDeviceStatusReceiver = new LocalDeviceStatusReceiver();
        latestFirmwarePushReceiver = new LatestFirmwarePushReceiver();
        weatherDataReceiver = new WeatherDataReceiver();
        devicesList = new ArrayList<Device>();
        client = new OkHttpClient();
    }

    /**
     * Only the first call creates the instance; any later context is ignored.
     */
    public static void initialize(Context context){
        if(instance==null)
            instance = new DeviceInitializeHandler(context);
    }

    /**
     * Resets every stored device to cloud mode and unreachable before the local search, so only
     * devices found again on the LAN end up as LOCAL and reachable.
     */
    private void reloadList(){
        devicesList.clear();
        for(Device d : UserPrefsHandler.getInstance().getUser().getDeviceHashMap().values() ){
            d.setCommMethods(CommMethods.CLOUD);
            d.setIsReachable(false);
            devicesList.add(d);
            UserPrefsHandler.getInstance().updateDevice(d);
        }
    }

    /**
     * Every receiver is registered once here; unregisterReceivers expects each one to be
     * registered.
     */
    private void registerReceivers(){
        registerAppReceiver(devicesReceiver,devicesReceiver.getIntentFilter());
        registerAppReceiver(acStatusUpdateReceiver,acStatusUpdateReceiver.getIntentFilter());
        registerAppReceiver(deviceAuthorizationReceiver,deviceAuthorizationReceiver.getIntentFilter());
        registerAppReceiver(localSearchReceiver,localSearchReceiver.getIntentFilter());
        registerAppReceiver(deviceDetailsUpdateReceiver,deviceDetailsUpdateReceiver.getIntentFilter());
        registerAppReceiver(localDeviceStatusReceiver,localDeviceStatusReceiver.getIntentFilter());
        registerAppReceiver(latestFirmwarePushReceiver,latestFirmwarePushReceiver.getIntentFilter());
        registerAppReceiver(weatherDataReceiver,weatherDataReceiver.getIntentFilter());
    }

    /**
     * From API 33 the receivers are registered as not exported, so broadcasts from other apps
     * cannot reach them; older versions use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered, so this must
     * follow registerReceivers and run once per registration.
     */
    public void unregisterReceivers(){
        context.unregisterReceiver(devicesReceiver);
        context.unregisterReceiver(acStatusUpdateReceiver);
        context.unregisterReceiver(deviceAuthorizationReceiver);
        context.unregisterReceiver(localSearchReceiver);
        context.unregisterReceiver(deviceDetailsUpdateReceiver);
        context.unregisterReceiver(localDeviceStatusReceiver);
        context.unregisterReceiver(latestFirmwarePushReceiver);
        context.unregisterReceiver(weatherDataReceiver);
        // Also cancels any pending timer so no retry fires after the receivers are gone.
        stopTimer();
    }

    public static synchronized DeviceInitializeHandler getInstance() {
        return instance;
    }

    /**
     * Order matters: flags are reset before anything can mark a device reachable, and receivers
     * are registered before the search starts, so its result broadcast is not missed.
     */
    public void startOperations(){
        reloadList();
        registerReceivers();
        new LocalDeviceSearch(context).runSearchThread();
    }

    /**
     * Entry point of the AC status step after the cloud list has been merged into storage; starts
     * at the first device of the freshly loaded list.
     */
    private void refreshDevicesData(){
        devicesList = UserPrefsHandler.getInstance().getDevicesList();
        updateCount =0;
        updateDeviceRemoteStatus();
    }

    /**
     * Single exit of the chain for both success and failure.
     */
    private void broadcastFinish(int status){
        // Retry checks compare retryCount against this value; once it is 1, an offline check with
        // retryCount at 1 or more gives up at once.
        StaticTempStorage.deviceInitCheckTimeout = 1;
        // Receivers are removed before the result goes out, so late replies to this run are not
        // handled.
        unregisterReceivers();
        Intent intent = new Intent();
        intent.putExtra(DeviceInitializeHandler.DEVICE_INIT_STATUS,status);
        intent.setAction(DEVICE_INITIALIZER_RECEIVER_KEY);
        context.sendBroadcast(intent);
    }

    /**
     * Schedules one run after 1000 ms, not a repeating task. A cancelled Timer cannot take new
     * tasks, so each call makes a new one.
     */
    public void startTimer(){
        timer = new Timer();
        initializeTimerTask();
        timer.schedule(timerTask, 1000);
    }

    /**
     * Drops both references so the next startTimer begins from a clean state.
     */
    public void stopTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
            timerTask = null;
        }
    }

    private void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // With a connection the cloud steps start at authorization; without one
                        // the check is retried through a new timer.
                        if (Utilities.isConnectingToInternet(context)) {
                            Log.d("HomeFragment","Internet Connecte - Call Web APIs");
                            filterDeviceAuth();
                        }else{
                            // Example: with deviceInitCheckTimeout at 3, the first two offline
                            // checks start new timers and the third ends with 404.
                            retryCount++;
                            if(retryCount<StaticTempStorage.deviceInitCheckTimeout){
                                // The old timer is cancelled before a new one is made, so only one
                                // is ever pending.
                                stopTimer();
                                startTimer();
                            }else{
                                broadcastFinish(404);
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Uses the user key, not a device key; DevicesReceiver gets the reply.
     */
    private void requestCloudDevices(){
        Log.d("DeviceInit","Get Devices from Cloud");
        String url = "http://iot.espressif.com/v1/user/devices";
        VolleyApplication.getInstance().makeJsonObjectRequest(
                com.android.volley.Request.Method.GET,
                url,
                UserPrefsHandler.getInstance().getUserKey(),
                null,
                CLOUD_DEVICES_RECEIVER_KEY);
    }

    /**
     * Walks devicesList from updateCount. A cloud-enabled device gets a datapoint request with its
     * own key, and ACStatusUpdateReceiver handles the reply and moves on. Other devices are
     * skipped here by recursion: for three devices where only the third is cloud-enabled, the
     * cursor runs 0, 1, 2 and one request goes out. An empty list ends with 200 and skips the
     * firmware and weather steps.
     */
    private void updateDeviceRemoteStatus(){
        Log.d("DeviceInit", "Device Remote Status Update");
        if(devicesList.size()!=0){
            if(devicesList.get(updateCount).isCloudEnabled()){
                String URL = "http://iot.espressif.com/v1/datastreams/ac-status/datapoint/";
                VolleyApplication.getInstance().makeJsonObjectRequest(
                        com.android.volley.Request.Method.GET,
                        URL,
                        devicesList.get(updateCount).getDeviceKey(),
                        null,
                        AC_STATUS_UPDATE_RECEIVER_KEY);
            }else{
                updateCount++;
                if(updateCount<devicesList.size()){
                    updateDeviceRemoteStatus();
                }else{
                    // Cursor reset and list reload start the firmware step from the first stored
                    // device.
                    updateCount=0;
                    devicesList = UserPrefsHandler.getInstance().getDevicesList();
                    checkDeviceRomVersions();
                }
            }
        }else{
            broadcastFinish(200);
        }
    }

    /**
     * Reads the device at updateCount, which callers reset to 0 before the first call. A
     * cloud-enabled device whose latest firmware version is known and differs from its current one
     * gets a ping; LatestFirmwarePushReceiver handles the reply and may push an upgrade. Every
     * other device is skipped by recursion, and after the last one the weather step starts at
     * index 0.
     */
    private void checkDeviceRomVersions(){
        Log.d("DeviceInit", "Device RomVersion Check");
        Device d = devicesList.get(updateCount);
        Log.d("DeviceRom","L:"+d.getLatest_rom_version()+" C:"+d.getRom_version());
        if(d.isCloudEnabled()){
            // A latest version of two characters or fewer counts as unknown; "10" is skipped,
            // while "1.0.4" goes on to the comparison.
            if(d.getLatest_rom_version()!=null && d.getLatest_rom_version().length()>2){
                // Exact string comparison, so any difference at all, including a lower latest
                // version, leads to the ping.
                if(!d.getRom_version().equals(d.getLatest_rom_version())){
                    String url = "http://iot.espressif.com/v1/device/ping?deliver_to_device=true";
                    VolleyApplication.getInstance().makeJsonObjectRequest(
                            com.android.volley.Request.Method.GET,
                            url,
                            d.getDeviceKey(),
                            null,
                            DEVICE_REACHABILITY_UPDATE_RECEIVER_KEY);
                }else{
                    updateCount++;
                    if(updateCount<devicesList.size()){
                        checkDeviceRomVersions();
                    }else{
                        updateCount=0;
                        devicesList = UserPrefsHandler.getInstance().getDevicesList();
                        getWeatherData();
                    }
                }
            }else{
                updateCount++;
                if(updateCount<devicesList.size()){
                    checkDeviceRomVersions();
                }else{
                    updateCount=0;
                    devicesList = UserPrefsHandler.getInstance().getDevicesList();
                    getWeatherData();
                }
            }
        }else{
            updateCount++;
            if(updateCount<devicesList.size()){
                checkDeviceRomVersions();
            }else{
                updateCount=0;
                devicesList = UserPrefsHandler.getInstance().getDevicesList();
                getWeatherData();
            }
        }
    }

    /**
     * First cloud step after the internet check. Devices whose token has never been authorized are
     * collected; with none, the chain goes straight to the detail update, which then sees an empty
     * list and requests the cloud devices.
     */
    private void filterDeviceAuth(){
        Log.d("DeviceInit","Device Authorization Filter");
        unAuthDevices.clear();
        for(Device d: UserPrefsHandler.getInstance().getUser().getDeviceHashMap().values()){
            if(d.getAuthorize_status()==0 && d.getDeviceToken()!=null){
                unAuthDevices.add(d);
            }
        }
        updateCount=0;
        if(unAuthDevices.size()!=0){
            checkDeviceAuth();
        }else{
            performUpdateDeviceDetails();
        }
    }

    /**
     * Sends the token of the device at updateCount together with the user key;
     * DeviceAuthorizationReceiver handles the reply and calls this again for the next device.
     */
    private void checkDeviceAuth(){
        Log.d("DeviceInit","Device Authorization Check");
        try {
            String URL = "http://iot.espressif.com/v1/key/authorize";
            JSONObject jsonObject = new JSONObject().put("token", unAuthDevices.get(updateCount).getDeviceToken());
            VolleyApplication.getInstance().makeJsonObjectRequest(
                    com.android.volley.Request.Method.POST,
                    URL,
                    UserPrefsHandler.getInstance().getUserKey(),
                    jsonObject,
                    DEVICE_CLOUD_AUTH_RECEIVER_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks unAuthDevices after authorization has set their statuses. A device with a stored
     * location first has its weather fetched by coordinates to learn a city id, and
     * executeDeviceUpdate runs on success, on a parse failure and on a network error alike, so the
     * walk goes on in every case.
     */
    private void performUpdateDeviceDetails(){
        Log.d("DeviceInit","Device Data Update Details");
        if(unAuthDevices.size()==0){
            updateCount=0;
            requestCloudDevices();
        }else {
            // Final so the anonymous listeners can use the device and its Weather object.
            final Device d = unAuthDevices.get(updateCount);
            final Weather w = d.getWeather();
            if(w!=null && w.getLocation()!=null){
                String url = "http://weather.acservice.example/api/weather/weather?lat=" + w.getLocation().getLatitude() + "&lon=" + w.getLocation().getLongitude();
                // Sent straight through the queue with its own listeners instead of the
                // key-and-receiver route, so these callbacks drive the next step.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                        com.android.volley.Request.Method.GET,
                        url,
                        "",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("New Device Weather", response.toString());
                                try {
                                    w.setCity(response.getString("cityname"));
                                    w.setTemperature((float) response.getDouble("temperature"));
                                    w.setHumidity((float) response.getDouble("humidity"));
                                    w.setWind_speed((float) response.getDouble("windspeed"));
                                    w.setCityId(response.getLong("cityid"));
                                    w.setIcon(response.getString("weathergroupicon"));
                                    w.setDescription(response.getString("weatherdescription"));
                                    d.setWeather(w);
                                    executeDeviceUpdate(d);
                                } catch (Exception e) {
                                    d.setWeather(w);
                                    executeDeviceUpdate(d);
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        d.setWeather(w);
                        executeDeviceUpdate(d);
                    }
                });

                VolleyApplication.getInstance().addRequest(jsonObjectRequest);
            }else{
                // Without a location the device goes on without a weather lookup.
                executeDeviceUpdate(d);
            }
        }
    }

    /**
     * Only an authorized device has its name and city id uploaded with its own key;
     * DeviceDetailsUpdateReceiver then moves the cursor on. An unauthorized device is skipped
     * here, and after the last device the cloud device list is requested.
     */
    private void executeDeviceUpdate(Device d){
        if (d.getAuthorize_status()==1) {
            try {
                JSONObject jsonObject = new JSONObject().put("device", new JSONObject()
                        .put("description", String.valueOf(d.getName()))
                        .put("location", String.valueOf(d.getWeather().getCityId())));
                VolleyApplication.getInstance().makeJsonObjectRequest(
                        com.android.volley.Request.Method.PUT,
                        "http://iot.espressif.com/v1/device/",
                        d.getDeviceKey(),
                        jsonObject,
                        DEVICE_CLOUD_DETAILS_UPDATE_RECEIVER_KEY);
                Log.d("DeviceSubscription", " Description: " + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            updateCount++;
            if(updateCount<unAuthDevices.size()){
                performUpdateDeviceDetails();
            }else{
                updateCount=0;
                requestCloudDevices();
            }
        }
    }

    /**
     * Blocking OkHttp call that returns the whole body as a string; Android refuses network I/O on
     * the main thread, so it is called from a worker thread.
     */
    String okGet(String URL) throws IOException {
        Request request = new Request.Builder()
                .url(URL)
                .build();
        com.squareup.okhttp.Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Walks devicesList from updateCount. A device with a local IP gets a status query, and
     * LocalDeviceStatusReceiver reads the reply and moves on; a device without one is skipped by
     * recursion. After the last device, or at once for an empty list (the cursor becomes 1, which
     * is not below 0), retryCount is reset and the timer starts the cloud steps.
     */
    private void getLocalDeviceStatus(){
        Log.d("DeviceInit","Call Local Device Status");
        if(devicesList.size()>0){
            if(devicesList.get(updateCount).getLocalIpAddress()!=null){
                // The IP is placed directly into the URL, so it must be a bare host or host:port
                // with no scheme.
                String url = String.format("http://%s/config?command=UART_Code",devicesList.get(updateCount).getLocalIpAddress());
                VolleyApplication.getInstance().makeJsonObjectRequest(
                        com.android.volley.Request.Method.GET,
                        url,
                        null,
                        null,
                        DEVICE_LOCAL_DETAILS_UPDATE_RECEIVER_KEY);
            }else{
                updateCount++;
                if(updateCount<devicesList.size()){
                    getLocalDeviceStatus();
                }else{
                    retryCount=0;
                    startTimer();
                }
            }
        }else{
            updateCount++;
            if (updateCount < devicesList.size()) {
                getLocalDeviceStatus();
            } else {
                retryCount=0;
                startTimer();
            }
        }

    }

    /**
     * Handles the result list of the local search. One worker thread per entry fetches the
     * device's name and owner id and stores it as a LOCAL device. The local status walk starts
     * right after the threads are launched and does not wait for them, so it uses the devices
     * stored at that moment.
     */
    class LocalSearchReceiver extends BroadcastReceiver{


        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the search result action is handled.
            if(intent.getAction()=="Iota.IoT.Service.Receive.UDPBroadcast"){
                ArrayList<String> devicesArrayList = intent.getStringArrayListExtra("return");
                for(int i=0; i<devicesArrayList.size(); i++ ) {
                    final String data = devicesArrayList.get(i);
                    Log.d("LocalSearchReceiver",data);
                    // Entry carries the chip id in [...], the add flag in {...} and the IP after the comma
                    final String chipid = data.substring(data.indexOf('[') + 1, data.indexOf(']'));
                    // The IP is everything after the first comma.
                    final String ip = data.substring(data.indexOf(',') + 1);
                    final int add_flag = Integer.parseInt(data.substring(data.indexOf('{') + 1, data.indexOf('}')));
                    // Receivers registered without a handler run on the main thread, and okGet
                    // blocks, so the request runs on its own thread.
                    Thread mThread=new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String url="http://"+ip+"/config?command=device_data";
                            try {
                                String data= okGet(url);
                                JSONObject okhjson=new JSONObject(data);
                                String name=okhjson.getJSONObject("Device_Details").getString("device_name");
                                String uid=okhjson.getJSONObject("Device_Details").getString("user_id");
                                // A known device with flag 1 gets its current IP, local mode,
                                // reachability and the name the device reports, and the
                                // preferences are then stored.
                                if (UserPrefsHandler.getInstance().isDevicePresent(chipid) && add_flag == 1) {
                                    UserPrefsHandler.getInstance().getUser().getDevice(chipid).setLocalIpAddress(ip);
                                    UserPrefsHandler.getInstance().getUser().getDevice(chipid).setCommMethods(CommMethods.LOCAL);
                                    UserPrefsHandler.getInstance().getUser().getDevice(chipid).setIsReachable(true);
                                    UserPrefsHandler.getInstance().getUser().getDevice(chipid).setName(name);
                                    UserPrefsHandler.getInstance().storeUserPrefs();
                                } else if(add_flag==1) {
                                    Device newDevice = new Device();
                                    newDevice.setSystem_chip_id(chipid);
                                    newDevice.setName(name);
                                    newDevice.setCommMethods(CommMethods.LOCAL);
                                    newDevice.setLocalIpAddress(ip);
                                    newDevice.setAuthorize_status(0);
                                    newDevice.setActive_status(0);
                                    newDevice.setIsCloudEnabled(false);
                                    if(UserPrefsHandler.getInstance().getUser().getEmail().contains(uid)) {
                                        UserPrefsHandler.getInstance().updateDevice(newDevice);
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // Any failure in the fetch or parse leaves this entry's device
                                // unchanged; other entries go on.
                                e.printStackTrace();
                            }
                        }
                    });
                    mThread.start();
                }
                // The cursor is reset and the list reloaded so the status walk starts from the
                // first stored device.
                updateCount=0;
                devicesList = UserPrefsHandler.getInstance().getDevicesList();
                getLocalDeviceStatus();
            }
        }

        public IntentFilter getIntentFilter(){
            return new IntentFilter("Iota.IoT.Service.Receive.UDPBroadcast");
        }
    }

    /**
     * Parses the status array of a local reply for the device at updateCount and stores the
     * resulting Remote when parsing gives one; a null Remote leaves the device as it was. An age
     * of 0 is passed because the reading comes straight from the device.
     */
    class LocalDeviceStatusReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction()==DEVICE_LOCAL_DETAILS_UPDATE_RECEIVER_KEY){
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    Remote remote = ByteCode.parseByteCode(jsonObject.getJSONObject("response").getJSONArray("status"), 0);
                    if (remote != null) {
                        devicesList.get(updateCount).setRemote(remote);
                        UserPrefsHandler.getInstance().updateDevice(devicesList.get(updateCount));
                    }
                    updateCount++;
                    if (updateCount < devicesList.size()) {
                        getLocalDeviceStatus();
                    } else {
                        retryCount=0;
                        startTimer();
                    }
                }catch (Exception e){
                    // Any error here ends the local walk early and goes on to the cloud steps
                    // instead of stopping the run.
                    retryCount=0;
                    startTimer();
                }
            }
        }

        public IntentFilter getIntentFilter(){
            return new IntentFilter(DEVICE_LOCAL_DETAILS_UPDATE_RECEIVER_KEY);
        }
    }

    /**
     * Looks up weather for each device in turn: by city id when it is non-zero, otherwise by
     * stored coordinates, otherwise the device is skipped. WeatherDataReceiver handles each reply,
     * and the chain ends with 200 after the last device.
     */
    private void getWeatherData(){
        Log.d("DeviceInit","Call Weather Function");
        // Stamped at every call, including when no request is made.
        StaticTempStorage.weatherRefreshDate = new Date();
        if(devicesList.size()!=0){
            Log.d("DeviceInit","Weather Device List Size "+ devicesList.size());
            Device d = devicesList.get(updateCount);
            System.out.println("CityID "+d.getWeather().getCityId());
            // A city id of 0 means no city; DevicesReceiver stores 0 when the cloud location is
            // not a number.
            if(d.getWeather().getCityId()!=0){
                String url = "http://weather.acservice.example/api/weather/weather?cityid="+d.getWeather().getCityId();
                VolleyApplication.getInstance().makeJsonObjectRequest(
                        com.android.volley.Request.Method.GET,
                        url,
                        null,
                        null,
                        WEATHER_DATA_RECEIVER);
            }else if(d.getWeather().getLocation()!=null){
                String url = "http://weather.acservice.example/api/weather/weather?lat="+
                        d.getWeather().getLocation().getLatitude()+"&lon="+d.getWeather().getLocation().getLongitude();
                VolleyApplication.getInstance().makeJsonObjectRequest(
                        com.android.volley.Request.Method.GET,
                        url,
                        null,
                        null,
                        WEATHER_DATA_RECEIVER);
            }else{
                updateCount++;
                if(updateCount<devicesList.size()) {
                    getWeatherData();
                }else{
                    broadcastFinish(200);
                }
            }
        }else{
            Log.d("DeviceInit","Weather Device List Size 0");
            broadcastFinish(200);
        }
    }

    /**
     * Turns a weather reply into a new Weather for the device at updateCount, stores it and moves
     * to the next device. Any error, including a reply with err_msg or a missing field, ends the
     * chain with 404.
     */
    class WeatherDataReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction()==WEATHER_DATA_RECEIVER){
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    // An err_msg field marks a failed request; throwing sends it to the same catch
                    // as a parse failure.
                    if(jsonObject.has("err_msg"))
                        throw new Exception("Network Error");
                    Weather w = new Weather();
                    w.setCity(jsonObject.getString("cityname"));
                    w.setTemperature((float)jsonObject.getDouble("temperature"));
                    w.setHumidity((float)jsonObject.getDouble("humidity"));
                    w.setWind_speed((float)jsonObject.getDouble("windspeed"));
                    w.setCityId(jsonObject.getLong("cityid"));
                    w.setIcon(jsonObject.getString("weathergroupicon"));
                    w.setDescription(jsonObject.getString("weatherdescription"));
                    Device d = devicesList.get(updateCount);
                    d.setWeather(w);
                    UserPrefsHandler.getInstance().updateDevice(d);
                    updateCount++;
                    if (updateCount < devicesList.size()) {
                        getWeatherData();
                    } else {
                        broadcastFinish(200);
                    }
                }catch (Exception e){
                    broadcastFinish(404);
                }
            }
        }

        public IntentFilter getIntentFilter(){
            return new IntentFilter(WEATHER_DATA_RECEIVER);
        }
    }

    /**
     * Merges the cloud device list into storage, using the chip id as the key. An unknown chip id
     * creates a new device. A known device with its delete flag set is removed here and its cloud
     * key deleted. Any other known device has its cloud fields refreshed. The AC status step
     * follows; a JSON error shows a toast, and any error ends the chain with 404.
     */
    class DevicesReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction()==CLOUD_DEVICES_RECEIVER_KEY){
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    if(jsonObject.has("err_msg"))
                        throw new Exception("Network Error");
                    JSONArray jsonArray = jsonObject.getJSONArray("devices");
                    for(int i = 0; i<jsonArray.length(); i++){
                        final JSONObject j = (JSONObject)jsonArray.get(i);
                        Device device;
                        final String devicekey;
                        // The chip id is the upper-cased last three octets of the BSSID
                        String[] bssidArray = j.getString("bssid").split(":");
                        String chip_id = (bssidArray[3]+bssidArray[4]+bssidArray[5]).toUpperCase();
                        if(!UserPrefsHandler.getInstance().isDevicePresent(chip_id)){
                            device = new Device();
                            device.setSystem_chip_id(chip_id);
                            device.setDeviceSerial(j.getString("serial"));
                            device.setDeviceId(j.getInt("id"));
                            device.setProductId(j.getInt("product_id"));
                            device.setProduct_type(j.getInt("ptype"));
                            device.setRom_version(j.getString("rom_version"));
                            device.setLatest_rom_version(j.getString("latest_rom_version"));
                            device.setName(j.getString("description"));
                            try{
                                // A location that is missing or not a whole number sets city id 0,
                                // so the weather step falls back to coordinates.
                                device.getWeather().setCityId(Long.parseLong(j.getString("location")));
                            }catch (Exception e){
                                device.getWeather().setCityId(0);
                            }
                            device.setDeviceKey(j.getJSONObject("key").getString("token"));
                            // Only the first character of metadata decides cloud mode: "1" enables
                            // it and anything else disables it; an empty string throws.
                            if(j.getString("metadata").charAt(0)=='1'){
                                device.setIsCloudEnabled(true);
                            }else{
                                device.setIsCloudEnabled(false);
                            }
                            device.setActive_status(j.getJSONObject("key").getInt("activate_status"));
                            device.setDeviceKey_id(j.getJSONObject("key").getInt("id"));
                            // Any device the cloud lists for this user counts as authorized and
                            // starts in cloud mode.
                            device.setAuthorize_status(1);
                            device.setCommMethods(CommMethods.CLOUD);
                            UserPrefsHandler.getInstance().updateDevice(device);
                        }else{
                            device = UserPrefsHandler.getInstance().getDevice(chip_id);
                            if(device.isDeletFlag()==true){
                                // The key is read before the device is deleted from storage,
                                // because the request below still needs it.
                                devicekey=device.getDeviceKey();
                                UserPrefsHandler.getInstance().deleteDevice(chip_id);
                                // The key delete is sent with no receiver key, so its reply is not
                                // handled and the merge does not wait for it.
                                Thread deleteKeyThread=new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VolleyApplication.getInstance().makeJsonObjectRequest(
                                                com.android.volley.Request.Method.POST,
                                                "http://iot.espressif.com/v1/key/?method=DELETE",
                                                devicekey,
                                                null,
                                                null);

                                    }
                                });
                                deleteKeyThread.start();
                            }
                            else {
                                device.setDeviceSerial(j.getString("serial"));
                                device.setDeviceId(j.getInt("id"));
                                device.setProductId(j.getInt("product_id"));
                                device.setProduct_type(j.getInt("ptype"));
                                device.setRom_version(j.getString("rom_version"));
                                device.setLatest_rom_version(j.getString("latest_rom_version"));
                                device.setName(j.getString("description"));
                                try {
                                    device.getWeather().setCityId(Long.parseLong(j.getString("location")));
                                } catch (Exception e) {
                                    device.getWeather().setCityId(0);
                                }
                                device.setDeviceKey(j.getJSONObject("key").getString("token"));
                                if (j.getString("metadata").charAt(0) == '1') {
                                    device.setIsCloudEnabled(true);
                                } else {
                                    device.setIsCloudEnabled(false);
                                }
                                device.setActive_status(j.getJSONObject("key").getInt("activate_status"));
                                device.setDeviceKey_id(j.getJSONObject("key").getInt("id"));
                                device.setAuthorize_status(1);
                                device.setCommMethods(CommMethods.CLOUD);
                                UserPrefsHandler.getInstance().updateDevice(device);
                            }
                        }
                    }
                    // Runs only after every entry has been merged, so the status step sees the
                    // whole list.
                    refreshDevicesData();
                } catch (JSONException e) {
                    // Uses the context handed to onReceive.
                    Toast.makeText(context,"Device Retrieving Error. Check Internet Connection",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    broadcastFinish(404);
                }catch (Exception e){
                    e.printStackTrace();
                    broadcastFinish(404);
                }
            }
        }

        public IntentFilter getIntentFilter(){
            return new IntentFilter(CLOUD_DEVICES_RECEIVER_KEY);
        }
    }

    /**
     * Handles the datapoint reply for the device at updateCount. A 403 status deletes the device
     * from storage. Otherwise the byte array "x" becomes a Remote, with "y" as its smart mode, and
     * the device is stored. JSON errors skip to the next device; other errors, including err_msg,
     * end the chain with 404.
     */
    class ACStatusUpdateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction()==AC_STATUS_UPDATE_RECEIVER_KEY){
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    if(jsonObject.has("err_msg"))
                        throw new Exception("Network Error");
                    if(jsonObject.has("status") && jsonObject.getInt("status")==403){
                        // Removes the device from storage only; devicesList keeps its entry until
                        // the reload at the end of this step, so the cursor positions stay valid.
                        UserPrefsHandler.getInstance().deleteDevice(devicesList.get(updateCount).getSystem_chip_id());
                    }else{
                        if(jsonObject.getJSONObject("datapoint").has("x")){
                            Date updated= null;
                            int time_diff=0;
                            try {
                                updated = SmartACApplication.getUTCDateFormat().parse(jsonObject.getJSONObject("datapoint").getString("updated"));
                                 // Age of the reading in whole seconds: a datapoint updated 2
                                 // minutes ago gives 120. A date that fails to parse leaves 0.
                                 time_diff=(int)((new Date().getTime() - updated.getTime())/1000);
                            } catch (ParseException e) {

                            }
                            Log.i("ACStatusReceived",jsonObject.toString());
                            Remote remote = ByteCode.parseByteCode(jsonObject.getJSONObject("datapoint").getJSONArray("x"),time_diff);
                            // "y" is read as a double and cut to an int before Toggle.toToggle
                            // maps it.
                            int y  = (int) jsonObject.getJSONObject("datapoint").getDouble("y");
                            // The index check keeps the cursor inside devicesList before it is
                            // used.
                            if(remote!=null && updateCount<devicesList.size()) {
                                Device device = devicesList.get(updateCount);
                                remote.setSmart_mode(Toggle.toToggle(y));
                                device.setRemote(remote);
                                UserPrefsHandler.getInstance().updateDevice(device);
                                devicesList.get(updateCount).setRemote(remote);
                            }
                        }
                    }

                    updateCount++;
                    if (updateCount < devicesList.size()) {
                        updateDeviceRemoteStatus();
                    } else {
                        updateCount=0;
                        devicesList = UserPrefsHandler.getInstance().getDevicesList();
                        checkDeviceRomVersions();
                    }
                }catch (JSONException e){
                    // A malformed reply skips this device instead of stopping the run.
                    updateCount++;
                    if (updateCount < devicesList.size()) {
                        updateDeviceRemoteStatus();
                    } else {
                        updateCount=0;
                        devicesList = UserPrefsHandler.getInstance().getDevicesList();
                        checkDeviceRomVersions();
                    }
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                    broadcastFinish(404);
                }
            }
        }

        public IntentFilter getIntentFilter(){
            return new IntentFilter(AC_STATUS_UPDATE_RECEIVER_KEY);
        }
    }

    /**
     * Moves the detail-update walk on after a 200 status; any other status or error ends the chain
     * with 404. After the last device the cloud device list is requested.
     */
    class DeviceDetailsUpdateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction()==DEVICE_CLOUD_DETAILS_UPDATE_RECEIVER_KEY){
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    if(jsonObject.has("err_msg"))
                        throw new Exception("Network Error");
                    if(jsonObject.getInt("status")==200){
                        updateCount++;
                        if(updateCount<unAuthDevices.size()){
                            performUpdateDeviceDetails();
                        }else {
                            updateCount=0;
                            requestCloudDevices();
                        }
                    }else{
                        broadcastFinish(404);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    broadcastFinish(404);
                }catch (Exception e){
                    e.printStackTrace();
                    broadcastFinish(404);
                }
            }
        }

        public IntentFilter getIntentFilter(){
            return new IntentFilter(DEVICE_CLOUD_DETAILS_UPDATE_RECEIVER_KEY);
        }
    }

    /**
     * Handles the authorization reply for the unauthorized device at updateCount. With status 200,
     * the chip id taken from the returned bssid is compared with the device's own chip id: a match
     * makes the device authorized and cloud-enabled, and a mismatch makes it local and
     * unauthorized. Any other status leaves the device unchanged, but the walk still moves on.
     */
    class DeviceAuthorizationReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction()==DEVICE_CLOUD_AUTH_RECEIVER_KEY){
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    if(jsonObject.has("err_msg"))
                        throw new Exception("Network Error");
                    if(jsonObject.getInt("status")==200){
                        final Device d = unAuthDevices.get(updateCount);
                        String[] bssidArray = jsonObject.getJSONObject("device").getString("bssid").split(":");
                        String chip_id = (bssidArray[3]+bssidArray[4]+bssidArray[5]).toUpperCase();
                        // The chip id is derived the same way as in DevicesReceiver, from the last
                        // three octets upper-cased.
                        if( d.getSystem_chip_id().equals(chip_id)){
                            d.setDeviceSerial(jsonObject.getJSONObject("device").getString("serial"));
                            d.setDeviceId(jsonObject.getJSONObject("device").getInt("id"));
                            d.setProductId(jsonObject.getJSONObject("device").getInt("product_id"));
                            d.setAuthorize_status(1);
                            // Sets the same object as d, since both come from the same index.
                            unAuthDevices.get(updateCount).setActive_status(1);
                            d.setDeviceKey(jsonObject.getJSONObject("key").getString("token"));
                            d.setDeviceKey_id(jsonObject.getJSONObject("key").getInt("id"));
                            d.setIsCloudEnabled(true);
                            d.setCommMethods(CommMethods.CLOUD);
                        }else{
                            d.setCommMethods(CommMethods.LOCAL);
                            d.setIsCloudEnabled(false);
                            d.setAuthorize_status(0);
                        }
                        UserPrefsHandler.getInstance().updateDevice(d);
                    }
                    updateCount++;
                    if(updateCount<unAuthDevices.size()){
                        checkDeviceAuth();
                    }else{
                        updateCount = 0;
                        // The cursor is reset so the detail update starts at the first device of
                        // the same list.
                        performUpdateDeviceDetails();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    broadcastFinish(404);
                }catch (Exception e){

                    // A network error goes back through the timer. A new run starts again at
                    // filterDeviceAuth, which rebuilds the list, so devices already authorized
                    // drop out of it.
                    retryCount++;
                    if(retryCount<StaticTempStorage.deviceInitCheckTimeout){
                        stopTimer();
                        startTimer();
                    }else{
                        e.printStackTrace();
                        broadcastFinish(404);
                    }
                }
            }
        }

        public IntentFilter getIntentFilter(){
            return new IntentFilter(DEVICE_CLOUD_AUTH_RECEIVER_KEY);
        }

    }

    /**
     * Handles the ping reply sent for a device whose firmware is out of date. When the ping
     * reached the device, it is marked reachable and an upgrade to the latest version is requested
     * with no receiver key, so that reply is not handled. The walk then goes to the next device,
     * and any error jumps to the weather step.
     */
    class LatestFirmwarePushReceiver extends BroadcastReceiver{


        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction()==DEVICE_REACHABILITY_UPDATE_RECEIVER_KEY){
                try {
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("return"));
                    if(jsonObject.has("err_msg"))
                        throw new Exception("Network Error");
                    if(jsonObject.getInt("status")==200 && jsonObject.getBoolean("deliver_to_device")){
                        // Reachability is set on the list object only and is not passed to
                        // updateDevice here.
                        devicesList.get(updateCount).setIsReachable(true);
                        String url = "http://iot.espressif.com/v1/device/rpc/?deliver_to_device=true&action=sys_upgrade&version="+devicesList.get(updateCount).getLatest_rom_version();
                        String key = devicesList.get(updateCount).getDeviceKey();
                        Log.d("LatesFirmwarePush",url);
                        VolleyApplication.getInstance().makeJsonObjectRequest(
                                com.android.volley.Request.Method.GET,
                                url,
                                key,
                                null,
                                null);
                    }
                    updateCount++;
                    if(updateCount<devicesList.size()){
                        checkDeviceRomVersions();
                    }else{
                        updateCount=0;
                        devicesList = UserPrefsHandler.getInstance().getDevicesList();
                        getWeatherData();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // An error skips the remaining firmware checks but does not end the run; the
                    // weather step still starts from the first device.
                    updateCount=0;
                    devicesList = UserPrefsHandler.getInstance().getDevicesList();
                    getWeatherData();
                }
            }
        }

        public IntentFilter getIntentFilter(){
            return new IntentFilter(DEVICE_REACHABILITY_UPDATE_RECEIVER_KEY);
        }
    }

}
