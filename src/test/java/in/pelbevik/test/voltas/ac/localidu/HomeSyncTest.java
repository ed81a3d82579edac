/*
 * Tests Home's sync of stored ACs with the cloud, the local UDP search and the weather service.
 * Each test seeds storage and the Ac objects, opens Home or the splash, and idles until
 * StaticTempStorage.deviceRefreshed marks the sync as done. The cases are an AC added locally that
 * must be authorized, a cloud AC whose firmware is upgraded and whose state is read back, and a
 * search that switches a known AC to local and adds only the user's ACs. Others cover a weather
 * reread after the refresh interval, removal of an AC whose key the cloud lost, and a failed
 * network or a refused user key, which must still end the sync. texts and collect gather shown
 * strings from the whole view tree, so list rows and pager pages count alike.
 */
package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.pelbevik.test.voltas.ac.localidu.Activity.SplashActivity;
import in.pelbevik.test.voltas.ac.localidu.Model.CommMethods;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.Modes;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPreferences;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.Ac;

public class HomeSyncTest extends AppTest {
    private static final String EMAIL = "asha@example.com";
    /**
     * A 40-character value, used both as the token an AC was added with and as keys the cloud does
     * not know.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef01234567";

    @Test
    public void syncAuthorizesNewAcUpgradesOldOneAndHomeListsThemWithWeather() {
        String userKey = loggedInUser(EMAIL);
        // online adds a router and connects the AC to it with TOKEN; lan names the user as owner,
        // sets a name and sets the sharing flag to 1.
        Ac bedroom = online(lan(standIns.addAc("A1B2C3", "127.0.0.2"), EMAIL, "Bedroom"), TOKEN);  // added with this token
        bedroom.stationModeFlag = 1;
        Device added = device("A1B2C3", "Bedroom");
        added.setDeviceToken(TOKEN);
        // Stored with the AC's own token but not cloud-enabled, so the sync has to authorize it;
        // afterwards it is cloud-enabled and the cloud's description is Bedroom.
        added.setIsCloudEnabled(false);
        added.getWeather().setLocation(at(28.6, 77.2));  // the phone's fix, near Delhi
        UserPrefsHandler.getInstance().updateDevice(added);
        Ac hall = online(standIns.addAc("D4E5F6", "127.0.0.3"), null);  // added earlier from another phone
        standIns.cloud.addDevice(userKey, hall, "Hall", 1, true);
        // An old ROM version: the wait below ends only after the sync has moved this AC to v1.0.0.
        hall.romVersion = "v0.9.0";
        // The sync must read this state back: power on, HEAT and 27.
        hall.setState(true, Modes.HEAT.getByteValue(), 2, 27);

        OtherScreensActivity activity = openHome();
        idleUntil(() -> StaticTempStorage.deviceRefreshed && hall.romVersion.equals("v1.0.0"));

        assertEquals("Bedroom", standIns.cloud.device(bedroom).description);
        assertEquals("2", standIns.cloud.device(bedroom).location);
        assertTrue(UserPrefsHandler.getInstance().getDevice("A1B2C3").isCloudEnabled());
        Device h = UserPrefsHandler.getInstance().getDevice("D4E5F6");
        assertEquals(Toggle.ON, h.getRemote().getPower());
        assertEquals(Modes.HEAT, h.getRemote().getMode());
        assertEquals(27, h.getRemote().getTemperature());
        List<String> shown = texts(activity, R.id.textViewDeviceName);
        assertTrue(shown.toString(), shown.contains("Bedroom") && shown.contains("Hall"));
        assertTrue(texts(activity, R.id.textViewDeviceStatus).contains("On - Cloud"));
        List<String> cities = texts(activity, R.id.textViewCity);
        // Delhi comes from the Bedroom device's location fix and Mumbai from the Hall AC the cloud
        // lists.
        assertTrue(cities.toString(), cities.contains("Delhi") && cities.contains("Mumbai"));
    }

    @Test
    public void localSearchSwitchesKnownAcToLocalAndAddsOnlyTheAccountsAc() throws Exception {
        loggedInUser(EMAIL);
        // Stored as Bedroom but named Hall on its module; after the search the stored name follows
        // the module, and the stored mode and temperature follow its DRY and 26.
        Ac known = lan(standIns.addAc("A1B2C3", "127.0.0.2"), EMAIL, "Hall");  // renamed on its module
        known.setState(true, Modes.DRY.getByteValue(), 8, 26);
        Device stored = device("A1B2C3", "Bedroom");
        stored.setIsCloudEnabled(false);
        UserPrefsHandler.getInstance().updateDevice(stored);
        lan(standIns.addAc("D4E5F6", "127.0.0.3"), EMAIL, "Kitchen");
        // An AC owned by another account also answers, but it must not be added.
        lan(standIns.addAc("0A0B0C", "127.0.0.4"), "ravi@example.com", "Ravi's AC");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;  // 127.0.0.1
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        // Waits until no earlier search is still receiving, so searchOpen below sees this test's
        // search and not a leftover one.
        idleUntil(() -> !searchOpen());
        long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms (parkNanos 10000000) for up to 10 s until the search socket is
        // receiving, then lets every AC answer once. An IOException is wrapped so that the get()
        // below fails the test.
        CompletableFuture<Void> answered = CompletableFuture.runAsync(() -> {  // the ACs answer the app's search
            while (!searchOpen() && System.currentTimeMillis() < end) LockSupport.parkNanos(10000000);
            for (Ac ac : standIns.acs) {
                try {
                    ac.answerDiscovery();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        OtherScreensActivity activity = openHome();
        idleUntil(() -> StaticTempStorage.deviceRefreshed);
        // Rethrows any failure from the answering task after the sync has finished.
        answered.get();

        Device d = UserPrefsHandler.getInstance().getDevice("A1B2C3");
        assertEquals(CommMethods.LOCAL, d.getCommMethods());
        assertEquals("127.0.0.2", d.getLocalIpAddress());
        assertEquals("Hall", d.getName());
        assertEquals(Modes.DRY, d.getRemote().getMode());
        assertEquals(26, d.getRemote().getTemperature());
        assertEquals("127.0.0.3", UserPrefsHandler.getInstance().getDevice("D4E5F6").getLocalIpAddress());
        assertFalse(UserPrefsHandler.getInstance().isDevicePresent("0A0B0C"));
        List<String> shown = texts(activity, R.id.textViewDeviceName);
        assertTrue(shown.toString(), shown.contains("Hall") && shown.contains("Kitchen"));
        assertTrue(texts(activity, R.id.textViewDeviceStatus).contains("On - Local"));
    }

    @Test
    public void homeRereadsWeatherAfterRefreshIntervalByCityAndByPlace() {
        loggedInUser(EMAIL);
        Device byCity = device("A1B2C3", "Bedroom");
        byCity.getWeather().setCityId(3);
        UserPrefsHandler.getInstance().updateDevice(byCity);
        Device byPlace = device("D4E5F6", "Office");
        byPlace.getWeather().setLocation(at(13.1, 80.3));  // near Chennai
        UserPrefsHandler.getInstance().updateDevice(byPlace);
        // With deviceRefreshed already true, no device sync is waited on. The refresh date is 2 h
        // old, so only the weather is due to be read again.
        StaticTempStorage.deviceRefreshed = true;
        StaticTempStorage.weatherRefreshDate = new Date(System.currentTimeMillis() - 2 * 3600 * 1000);

        OtherScreensActivity activity = openHome();
        // The location device shows Chennai; the city-id device then shows Bengaluru at 33
        // degrees.
        idleUntil(() -> texts(activity, R.id.textViewCity).contains("Chennai"));

        assertTrue(texts(activity, R.id.textViewCity).contains("Bengaluru"));
        assertTrue(texts(activity, R.id.textViewTemperature).contains("33\u00B0c"));
        // back on Home within the interval: the weather just read stays
        standIns.weather.city(4).temperature = 35;
        tapMenu(activity, R.id.action_faq);
        idleUntil(() -> true);
        tapMenu(activity, R.id.action_home);
        long end = System.currentTimeMillis() + 1000;
        // Idles for a full second so that any weather request would have time to complete.
        idleUntil(() -> System.currentTimeMillis() > end);  // time for a weather request, if any
        assertTrue(texts(activity, R.id.textViewTemperature).contains("33\u00B0c"));
    }

    @Test
    public void deletedKeyRemovesAc() {
        loggedInUser(EMAIL);
        Device gone = device("A1B2C3", "Bedroom");
        // Marked as authorized, with a key the cloud lacks; the sync removes the device and Home
        // shows its empty text.
        gone.setAuthorize_status(1);
        gone.setDeviceKey(TOKEN);  // a key the cloud no longer has
        UserPrefsHandler.getInstance().updateDevice(gone);

        OtherScreensActivity activity = openHome();
        idleUntil(() -> StaticTempStorage.deviceRefreshed);

        assertFalse(UserPrefsHandler.getInstance().isDevicePresent("A1B2C3"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewHomeEmptyText).getVisibility());
    }

    @Test
    public void networkFailureStillEndsSyncAndOpensHome() {
        loggedInUser(EMAIL);
        UserPrefsHandler.getInstance().updateDevice(device("A1B2C3", "Bedroom"));
        UserPreferences.getInstance().savePreference(UserPreferences.WARNING_MSG_SHOW_KEY, true);
        // With the services stopped, every network call the app makes fails.
        standIns.stop();

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash starts the next activity only after the sync; that intent then builds Home
        // the way the app would.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        OtherScreensActivity activity = Robolectric.buildActivity(OtherScreensActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(activity, R.id.textViewDeviceName).contains("Bedroom"));
        // The stored AC stays listed, shown as Unreachable - Cloud.
        assertTrue(texts(activity, R.id.textViewDeviceStatus).contains("Unreachable - Cloud"));
    }

    @Test
    public void refusedUserKeyStillEndsSync() {
        loggedInUser(EMAIL);
        // Replaces the logged-in user's key with one the cloud refuses.
        UserPrefsHandler.getInstance().getUser().setUser_key(TOKEN);  // a key the cloud no longer takes

        openHome();
        idleUntil(() -> StaticTempStorage.deviceRefreshed);

        assertEquals("Device Retrieving Error. Check Internet Connection", ShadowToast.getTextOfLatestToast());
        // Retrieval failed, yet the wait dialog is closed and the error toast is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A null token is passed through to connect as it is, which is how online is called for the
     * Hall AC.
     */
    private static Ac online(Ac ac, String token) {
        ac.addRouter("HomeNet", "router-pass");
        ac.connect("HomeNet", "router-pass", token);
        return ac;
    }

    private static Ac lan(Ac ac, String owner, String name) {
        ac.userId = owner;
        ac.deviceName = name;
        ac.sharingFlag = 1;
        return ac;
    }

    private static Device device(String chipId, String name) {
        Device d = new Device();
        d.setSystem_chip_id(chipId);
        d.setName(name);
        return d;
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** Texts of the shown views with this id (list rows, pager pages). */
    private static List<String> texts(OtherScreensActivity activity, int id) {
        // Idles the main looper for 100 ms so that list rows and pages exist before the tree is
        // walked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // lets the views lay out
        List<String> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        return found;
    }

    /**
     * A depth-first walk that collects text views in tree order, from any depth of nested groups.
     */
    private static void collect(View v, int id, List<String> found) {
        if (v.getId() == id && v instanceof TextView) found.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }
}
