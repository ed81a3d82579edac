/*
 * Owns one Volley request queue tied to an application Context and turns HTTP outcomes into
 * Android broadcasts. initialize must run before getInstance returns an instance.
 * makeJsonObjectRequest sends a JSON body with either an Authorization token or a JSON content
 * type and clears StaticTempStorage.isSendingRemoteCode on success or failure. It then broadcasts
 * the reply text or an error JSON under the caller's action. makeWifiScanRequest does the same for
 * a GET with a string reply, without touching that flag.
 */
package in.pelbevik.test.voltas.ac.localidu.Network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VolleyApplication {
    private final String TAG = "NetworkHandler";

    private static VolleyApplication sInstance = null;

    private RequestQueue requestQueue;
    private Context context;

    private VolleyApplication(Context applicationContext) {
        this.context = applicationContext;
        this.requestQueue = Volley.newRequestQueue(applicationContext);
    }

    public static void initialize(Context applicationContext) {
        // Every call builds a new instance with its own queue and replaces the shared one; the old
        // queue and its requests are not cancelled here.
        sInstance = new VolleyApplication(applicationContext);
    }

    public static synchronized VolleyApplication getInstance() {
        return sInstance;
    }

    private RequestQueue getRequestQueue() {
        return requestQueue;
    }

    private <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to "NetworkHandler", the tag the one-argument overload
        // also uses, so cancelPendingRequests("NetworkHandler") reaches those requests while
        // "SCAN_WIFI" scans can be cancelled apart.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    private <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public void addRequest(JsonObjectRequest jsonObjectRequest) {
        if (sInstance != null) {
            sInstance.addToRequestQueue(jsonObjectRequest);
        }
    }

    public void makeJsonObjectRequest(int requestMethod, String url, final String token, JSONObject jsonparams, final String intentAction) {
        if (jsonparams != null)
            Log.e("Volley JSON: ", jsonparams.toString());
        Log.e("Volley URL: ", url);

        /*
         * Json object request; authorized with the token when one is given
         */
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(requestMethod, url, jsonparams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // This runs for every JSON request made here, including ones unrelated to
                // remote-code sends.
                StaticTempStorage.isSendingRemoteCode = false;

                Log.d(TAG, response.toString());

                // Replies of three characters or fewer, such as "{}", are not broadcast, although
                // the sending flag has already been cleared.
                if ((intentAction != null) && (response.toString().length() > 3)) {
                    Intent intent = new Intent();
                    intent.putExtra("return", response.toString().trim());
                    intent.setAction(intentAction);
                    context.sendBroadcast(intent);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /**
                 * Callback method that an error has been occurred with the
                 * provided error code and optional user-readable message.
                 */
                StaticTempStorage.isSendingRemoteCode = false;
                try {
                    Log.e(TAG, "Volley Network Error Occured");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (intentAction != null) {
                    Intent intent = new Intent();
                    // Listeners get {"err_msg":"network error","status":440}; the 440 is fixed
                    // here and does not come from the VolleyError.
                    intent.putExtra("return", "{\"err_msg\":\"network error\""  + ",\"status\":" + "440}");
                    intent.setAction(intentAction);
                    context.sendBroadcast(intent);
                }
            }

        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // A token request carries only "Authorization: token <key>", while a tokenless one
                // carries only the JSON content type.
                if(token == null)
                    headers.put("Content-Type", "application/json");
                else
                    headers.put("Authorization", "token " + token);

                return headers;
            }
        };
        // Cloud requests use a 5000 ms timeout, two retries and a backoff multiplier of 2.0, so
        // the three attempts time out after 5, 15 and 45 seconds; the check is a substring match
        // on the URL.
        if (url.contains("https://iot.espressif.com")) {
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    2, 2.0f));
        } else {
            // Any other URL, such as a device's local address, gets one attempt with a 5000 ms
            // timeout and is never resent.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    0, 0.0f));
        }

        // The request goes to the current shared instance's queue, which after a second initialize
        // may differ from the instance whose context sends the broadcasts.
        if (VolleyApplication.getInstance() != null) {
            VolleyApplication.getInstance().addToRequestQueue(jsonObjReq);
        }
    }

    public void makeWifiScanRequest(String url, final String intentAction){
        StringRequest stringReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The same length filter as for JSON replies applies here.
                if ((intentAction != null) && (response.length() > 3)) {
                    Intent intent = new Intent();
                    intent.putExtra("return", response.trim());
                    intent.setAction(intentAction);
                    context.sendBroadcast(intent);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                /**
                 * Callback method that an error has been occurred with the
                 * provided error code and optional user-readable message.
                 */

                if (intentAction != null) {
                    Intent intent = new Intent();
                    // Unlike the JSON error, this one carries no status field.
                    intent.putExtra("return", "{\"err_msg\":\"network error\"}");
                    intent.setAction(intentAction);
                    context.sendBroadcast(intent);
                }
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/json");

                return headers;
            }
        };

        // Uses the same retry timing as cloud JSON requests, applied to every scan whatever its
        // URL.
        stringReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2, 2.0f));

        if (VolleyApplication.getInstance() != null) {
            VolleyApplication.getInstance().addToRequestQueue(stringReq, "SCAN_WIFI");
        }
    }

}
