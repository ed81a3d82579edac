package in.pelbevik.test.voltas.ac.localidu.VoiceControl;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the built-in Smart AC commands: each is known by a title and comma separated trigger
 * phrases, and sends the AC's new state to the cloud.
 */
public abstract class MostWantedCommand extends Command {

    private static final String TAG = "MostWantedCommand";
    private static final String AC_STATUS_URL = "https://iot.espressif.com/v1/datastreams/ac-status/datapoint/?deliver_to_device=true";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client is shared by every command, so they share its connection pool.
     */
    private static OkHttpClient client = new OkHttpClient();

    public abstract boolean isAvailable(Context context);

    public abstract String getTitle();

    /**
     * Comma separated phrases that trigger the command.
     */
    protected abstract String getDefaultPhrase();

    /**
     * Commands that take no spoken value after the phrase (on, off) have no predicate hint.
     */
    @Override
    public String getPredicateHint() {
        return null;
    }

    @Override
    public boolean isEnabled(Context context) {
        // A command is enabled exactly when it is available; there is no separate switch.
        return isAvailable(context);
    }

    /**
     * Posts the AC status datapoint {x, y} to the cloud with the device key, as the remote's cloud
     * mode does. Blocking, so it is called from a worker thread. Returns the cloud's JSON answer,
     * or on a network failure an error JSON whose status is not 200.
     */
    protected String sendCommandToAC(JSONArray x, int y, String deviceKey) {
        try {
            // The body is {"datapoint": {"x": x, "y": y}}; with y 1 it reads
            // {"datapoint":{"x":[...],"y":1}}.
            JSONObject command_data = new JSONObject();
            command_data.put("x", x);
            command_data.put("y", y);

            JSONObject datapoint_data = new JSONObject();
            datapoint_data.put("datapoint", command_data);

            Request request = new Request.Builder()
                    .url(AC_STATUS_URL)
                    .header("Authorization", "token " + deviceKey)
                    .post(RequestBody.create(JSON, datapoint_data.toString()))
                    .build();
            Response response = client.newCall(request).execute();
            // OkHttp throws for no HTTP status, so an error answer from the cloud is returned as
            // is, like any other body.
            return response.body().string();
        } catch (Exception e) {
            Log.e(TAG, "Sending command to AC failed", e);
            // Any exception, from building the JSON to reading the body, ends here, so callers
            // always get a JSON string.
            return "{\"err_msg\":\"network error\",\"status\":440}";
        }
    }
}
