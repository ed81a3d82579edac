/*
 * Sends the current remote settings to one device, either through the cloud datastream service or
 * straight to the device's local HTTP endpoint. One shared instance, created lazily by
 * getInstance, holds the target device and Remote. startTimer swaps them in, cancels any send
 * still pending and schedules a single send 700 ms later, so quick successive changes end in one
 * request with the latest settings. The timer task moves onto the Handler's thread and sets
 * StaticTempStorage.isSendingRemoteCode; VolleyApplication clears that flag when a reply or error
 * comes back. Results reach listeners as broadcasts under REMOTE_ACK_RECEIVER_KEY.
 */
package in.pelbevik.test.voltas.ac.localidu.Network;

import android.content.Intent;
import android.os.Handler;

import com.android.volley.Request;

import in.pelbevik.test.voltas.ac.localidu.Model.CommMethods;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.Remote;
import in.pelbevik.test.voltas.ac.localidu.SmartACApplication;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Util.ByteCode;
import in.pelbevik.test.voltas.ac.localidu.Util.Utilities;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDataAPICall {
    public static final String REMOTE_ACK_RECEIVER_KEY = "Iota.IoT.Service.Receive.Remote.ACK";
    public static final String SMARTSENSE_ACK_RECEIVER_KEY = "Iota.IoT.Service.Receive.SmartSense.ACK";
    private static RemoteDataAPICall instance = null;
    private Remote remote = null;
    private Timer timer = null;
    private TimerTask timerTask;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * that thread must have a Looper, and every send runs on it.
     */
    private final Handler handler = new Handler();
    private Device device;

    public static RemoteDataAPICall getInstance() {
        if(instance == null)
            instance = new RemoteDataAPICall();

        return instance;
    }

    public void startTimer(Device device, Remote remote){
        stopTimer();
        this.device = device;
        this.remote = remote;
        timer = new Timer();
        // A fresh Timer and TimerTask are built on every call because neither can be reused once
        // cancelled or scheduled.
        initializeDeviceTimerTask();

        // send the remote data once, 700ms from now
        timer.schedule(timerTask, 700);
    }

    public void stopTimer(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void initializeDeviceTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        StaticTempStorage.isSendingRemoteCode = true;
                        sendRemoteData();
                    }
                });
            }
        };
    }

    public void sendRemoteData(){
        // When the phone is joined to the device's own access point, the route is forced to local
        // at 192.168.4.1. For chip id "ab12" the expected SSID is "VSACAB12", compared after
        // stripping the quotes Android puts around SSIDs.
        String directmodessid = "VSAC"+device.getSystem_chip_id().toUpperCase();
        if(directmodessid.equals(Utilities.getWifiSSID().replace("\"", ""))){
            device.setLocalIpAddress("192.168.4.1");
            device.setCommMethods(CommMethods.LOCAL);
        }
        // A cloud device without a key falls through to the local branch, which also needs a known
        // IP.
        if(device.getCommMethods() == CommMethods.CLOUD && device.getDeviceKey() != null) {
            try {
                JSONObject command_data = new JSONObject();
                command_data.put("x", ByteCode.generateByteCode(this.remote));
                command_data.put("y", this.remote.getSmart_mode().getByteValue());

                JSONObject datapoint_data = new JSONObject();
                datapoint_data.put("datapoint", command_data);

                String url = "https://iot.espressif.com/v1/datastreams/ac-status/datapoint/?deliver_to_device=true";
                VolleyApplication.getInstance().
                        makeJsonObjectRequest(Request.Method.POST, url, this.device.getDeviceKey(), datapoint_data, REMOTE_ACK_RECEIVER_KEY);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(device.getLocalIpAddress() != null ){
            try{
                JSONObject command_data = new JSONObject();
                command_data.put("x", ByteCode.generateByteCode(this.remote));

                JSONObject datapoint_data = new JSONObject();
                datapoint_data.put("datapoint", command_data);

                JSONObject local_data = new JSONObject();
                // The local endpoint takes the datapoint wrapped in a "body" object, and the null
                // token gives it no Authorization header and, per VolleyApplication, no retries.
                local_data.put("body", datapoint_data);

                String url = "http://" + this.device.getLocalIpAddress() + "/config?command=UART_Code";
                VolleyApplication.getInstance().
                        makeJsonObjectRequest(Request.Method.POST, url, null, local_data, REMOTE_ACK_RECEIVER_KEY);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            Intent intent = new Intent();
            intent.setAction(REMOTE_ACK_RECEIVER_KEY);
            intent.putExtra("return", "{\"err_msg\":\"device is not reachable\"}");
            SmartACApplication.getContext().sendBroadcast(intent);
        }
    }
}
