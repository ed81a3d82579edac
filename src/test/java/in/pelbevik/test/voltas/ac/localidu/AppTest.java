package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import in.pelbevik.test.voltas.ac.localidu.Model.User;
import in.pelbevik.test.voltas.ac.localidu.Network.DeviceInitializeHandler;
import in.pelbevik.test.voltas.ac.localidu.Network.RemoteDataAPICall;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        for (Class<?> c : new Class<?>[]{UserPrefsHandler.class, RemoteDataAPICall.class, DeviceInitializeHandler.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        DeviceInitializeHandler.initialize(RuntimeEnvironment.getApplication());
        java.lang.reflect.Field location = io.nlopez.smartlocation.location.utils.LocationState.class.getDeclaredField("instance");
        location.setAccessible(true);
        location.set(null, null);
        StaticTempStorage.deviceInitiCheckTimeout = 1;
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
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user registered in the cloud stand-in and logged in on the phone; returns the user key. */
    protected String loggedInUser(String email) {
        String key = standIns.cloud.addUser(email, "secret1", "Asha", "9876543210");
        User user = new User();
        user.setEmail(email);
        user.setUser_key(key);
        UserPrefsHandler.getInstance().setUser(user);
        return key;
    }
}
