package in.pelbevik.test.voltas.ac.localidu;

import android.app.Application;
import android.content.Context;

import in.pelbevik.test.voltas.ac.localidu.Network.DeviceInitializeHandler;
import in.pelbevik.test.voltas.ac.localidu.Network.VolleyApplication;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPreferences;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Application class; sets up the singletons before any screen starts and gives the
 * application context to classes that have none.
 */
public class SmartACApplication extends Application {

    /**
     * Holds the application context rather than an activity, so keeping it static holds no screen;
     * null until onCreate runs.
     */
    private static Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // UserPreferences first: UserPrefsHandler reads the stored user from it.
        UserPreferences.initialize(context);
        VolleyApplication.initialize(context);
        DeviceInitializeHandler.initialize(context);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Format of the cloud's datapoint "updated" time, which is in UTC. A new instance is returned
     * on each call because SimpleDateFormat is not thread safe.
     */
    public static SimpleDateFormat getUTCDateFormat() {
        // Locale.US keeps the digits and layout fixed whatever the device locale, so the cloud's
        // times parse the same on every phone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }
}
