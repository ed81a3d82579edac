package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import in.pelbevik.test.voltas.ac.localidu.Model.User;
import in.pelbevik.test.voltas.ac.localidu.Network.DeviceInitializeHandler;
import in.pelbevik.test.voltas.ac.localidu.Network.RemoteDataAPICall;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import standins.StandIns;

/**
 * The tests' one shared helper: stand-ins up for each test, the app's process-wide state as on a
 * fresh start (Robolectric keeps static fields between tests), and waiting on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandIns standIns;

    @Before
    public void freshProcess() throws Exception {
        // Nulls each singleton's "instance" field so the next getInstance builds it anew for this
        // test. A rename of that field makes getDeclaredField throw NoSuchFieldException here.
        for (Class<?> c : new Class<?>[]{UserPrefsHandler.class, RemoteDataAPICall.class, DeviceInitializeHandler.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Must come after the loop above; in the other order, the loop would null the handler
        // field this call just set.
        DeviceInitializeHandler.initialize(RuntimeEnvironment.getApplication());
        // The location library's singleton also survives from test to test, so it is cleared the
        // same way.
        java.lang.reflect.Field location = io.nlopez.smartlocation.location.utils.LocationState.class.getDeclaredField("instance");
        location.setAccessible(true);
        location.set(null, null);
        StaticTempStorage.deviceInitCheckTimeout = 1;
        StaticTempStorage.user = null;
        StaticTempStorage.deviceRefreshed = false;
        StaticTempStorage.deviceRemoteDataRefreshed = false;
        StaticTempStorage.redirectFromLogin = false;
        StaticTempStorage.selectedDevice = null;
        StaticTempStorage.isSendingRemoteCode = false;
        StaticTempStorage.currentLocationWeatherDetails = null;
        StaticTempStorage.isDeviceAdded = false;
        StaticTempStorage.weatherRefreshDate = null;
        standIns = new StandIns();
        standIns.start();
    }

    @After
    public void stopStandIns() {
        standIns.stop();
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    protected static void idleUntil(BooleanSupplier condition) {
        idleUntil(10, condition);
    }

    protected static void idleUntil(int seconds, BooleanSupplier condition) {
        // Long arithmetic so a large count of seconds cannot overflow int; 10 s gives an end
        // 10,000 ms away.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // Checked before each idle, so a condition that already holds never fails, even with 0
            // seconds. idleUntil(0, () -> true) therefore just idles the main looper once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs whatever was posted while the condition turned true, so callers see a settled main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OtherScreensActivity as the app opens it after login or the splash: on Home. */
    protected static OtherScreensActivity openHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherScreensActivity.class).putExtra("FRAGMENT_SCREEN_NAME", "HOME");
        return Robolectric.buildActivity(OtherScreensActivity.class, intent).setup().get();
    }

    /** Taps an item of the activity's own options menu. */
    protected static void tapMenu(OtherScreensActivity activity, int id) {
        // A fresh menu filled by the activity's own onCreateOptionsMenu, so the ids resolve as the
        // app builds them.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    /** The shown alert dialog with this title, or null. */
    protected static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs already dismissed, hence the isShowing check. A
            // title of null compares as "null".
            if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        return null;
    }

    protected static View v(Fragment f, int id) {
        // getView() is null until the fragment's view exists, so calling this too early throws
        // NullPointerException.
        return f.getView().findViewById(id);
    }

    protected static void type(Fragment f, int id, String text) {
        ((EditText) v(f, id)).setText(text);
    }

    /** The app's discovery search is waiting for answers on UDP 1025. */
    protected static boolean searchOpen() {
        // Looks for both frames in one thread's stack; renaming LocalDeviceSearch.searchDevice
        // makes this always false.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String frames = java.util.Arrays.toString(stack);
            if (frames.contains("LocalDeviceSearch.searchDevice") && frames.contains("DatagramSocket.receive")) return true;
        }
        return false;
    }

    /** A user registered in the cloud stand-in and logged in on the phone; returns the user key. */
    protected String loggedInUser(String email) {
        // Only the email varies; the returned key is set on the phone's User so the app's requests
        // carry it.
        String key = standIns.cloud.addUser(email, "secret1", "Asha", "9876543210");
        User user = new User();
        user.setEmail(email);
        user.setUser_key(key);
        UserPrefsHandler.getInstance().setUser(user);
        return key;
    }
}
