package in.pelbevik.test.voltas.ac.localidu.Network;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.Remote;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;
import in.pelbevik.test.voltas.ac.localidu.SmartACApplication;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.ByteCode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud's realtime channel: one plain socket to iot.espressif.com on PORT, read on its own thread.
 * Each line is JSON: the client sends {"method":"subscribe","key":DEVICE_KEY} for each cloud-enabled device,
 * the cloud pushes {"key":DEVICE_KEY,"x":[8 status bytes],"y":smart mode,"errors":["E1",..]} whenever that
 * AC's state or errors change. A push is stored on the device and broadcast as STATUS_RECEIVER_KEY.
 * A connection the cloud drops is opened again by a timer after RECONNECT_DELAY.
 */
public class RealtimeClient {
    public static final String STATUS_RECEIVER_KEY = "Iota.IoT.Service.Receive.MBox.Publish.Status";
    private static final String TAG = "RealtimeClient";
    private static final String HOST = "iot.espressif.com";
    private static final int PORT = 8000;
    private static final long RECONNECT_DELAY = 10000;

    /**
     * Created on the thread that builds the client, which must have a Looper. publish, stop and
     * reconnects all run there, so socket and device state are touched by that thread only.
     */
    private final Handler handler = new Handler();
    private Socket socket = null;
    private Timer timer = null;

    /** Opens the channel, when it is not open, and subscribes every cloud-enabled device on it. */
    public void resume() {
        // A non-null socket, whether connected or still connecting, means the channel is in use,
        // so a second resume does nothing.
        if (socket != null) {
            return;
        }
        final List<String> keys = new ArrayList<>();
        for (Device d : UserPrefsHandler.getInstance().getDevicesList()) {
            // The flags match the keys sent on this connection. A device added later is subscribed
            // only after the next stop and resume.
            d.setIsAC_StatusSubscribed(d.isCloudEnabled() && d.getDeviceKey() != null);
            if (d.isAC_StatusSubscribed()) {
                keys.add(d.getDeviceKey());
            }
        }

        final Socket s = new Socket(Proxy.NO_PROXY);
        // Assigned before the thread starts, so a resume that follows at once sees the channel as
        // in use.
        socket = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The connect times out after 10000 ms. readLine has no timeout, so the thread
                    // blocks until the cloud closes or stop() closes the socket.
                    s.connect(new InetSocketAddress(HOST, PORT), 10000);
                    Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
                    for (String key : keys) {
                        // One subscribe per line, each ended by a newline, as the line protocol
                        // needs.
                        out.write(new JSONObject().put("method", "subscribe").put("key", key) + "\n");
                    }
                    out.flush();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // A line that is not JSON throws and ends this connection, which then
                        // leads to a reconnect.
                        final JSONObject status = new JSONObject(line);
                        // Parsing runs on the reader thread, while device updates run on the
                        // handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                publish(status);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Channel closed: " + e);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Closed by the cloud or the network, not by stop(): try again later.
                        if (socket == s) {
                            // stop() clears the subscription flags. The timer's resume then builds
                            // the key list afresh.
                            stop();
                            startTimer();
                        }
                    }
                });
            }
        }).start();
    }

    /** Closes the channel; resume() opens it again. */
    public void stop() {
        // Does nothing when no channel is open. Closing makes the reader's readLine fail, and its
        // end handler then sees socket != s and does not reconnect.
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
            for (Device d : UserPrefsHandler.getInstance().getDevicesList()) {
                d.setIsAC_StatusSubscribed(false);
            }
        }
    }

    private void startTimer() {
        // Keeps at most one reconnect pending.
        stopTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's thread, so the work is posted to the handler's
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopTimer();
                        resume();
                    }
                });
            }
        }, RECONNECT_DELAY);
    }

    /** Cancels a pending reconnect. */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Updates every device with the pushed key. A push without key, x or errors, or a y value when
     * x parses, throws; the loop then stops and later devices are not updated.
     */
    private void publish(JSONObject status) {
        try {
            for (Device d : UserPrefsHandler.getInstance().getDevicesList()) {
                if (status.getString("key").equals(d.getDeviceKey())) {
                    Remote remote = ByteCode.parseByteCode(status.getJSONArray("x"), 0);
                    // An x that does not parse keeps the previous remote, but reachability and
                    // errors are still updated.
                    if (remote != null) {
                        remote.setSmart_mode(Toggle.toToggle(status.getInt("y")));
                        d.setRemote(remote);
                    }
                    // the cloud pushes what the AC reported just now: it is online
                    d.setIsReachable(true);
                    // Errors are replaced, not merged, so an empty array clears them all.
                    d.clearError();
                    JSONArray errors = status.getJSONArray("errors");
                    for (int i = 0; i < errors.length(); i++) {
                        d.addError(errors.getString(i));
                    }
                    // Saved before the broadcast, so receivers read the updated device.
                    UserPrefsHandler.getInstance().updateDevice(d);

                    Intent intent = new Intent(STATUS_RECEIVER_KEY);
                    intent.putExtra("system_chip_id", d.getSystem_chip_id());
                    SmartACApplication.getContext().sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
