/*
 * Walks the add-AC flow in Home's fragment area. A fixture AC that knows two routers is put in the
 * Wi-Fi scan, the user is logged in and Home is synced. addAc then passes the first step, and
 * finish fills in the router step. The phone's Wi-Fi and location state are set through
 * Robolectric shadows of WifiManager and LocationManager. onHotspot also points standIns.directAc
 * at the AC, which the tests treat as the phone reaching it. Results are read from the AC's own
 * fields, the Device stored in UserPrefsHandler and standIns.cloud. Every test relies on acInRange
 * having run first.
 */
package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.*;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Spinner;

import in.pelbevik.test.voltas.ac.localidu.Fragment.AddDevice1Fragment;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

import java.net.InetAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import standins.Ac;

/** Add AC through the AC's hotspot (AddDevice1 -> AddDevice3), with and without a router. */
public class AddDeviceTest extends AppTest {

    private static final String EMAIL = "asha@example.com";
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private OtherScreensActivity activity;
    private Ac ac;

    @Before
    public void acInRange() throws Exception {
        // The AC knows two routers, but only HomeNet is in the phone's own scan next to the AC's
        // hotspot.
        ac = standIns.addAc("A1B2C3", "127.0.0.2");
        ac.addRouter("HomeNet", "homepass1");
        ac.addRouter("Neighbour", "theirpass");
        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance(ac.softapSsid(), ac.bssid(), "", -40, 2437),
                ShadowScanResult.newInstance("HomeNet", "18:fe:34:00:00:01", "", -60, 2437)));
        loggedInUser(EMAIL);
        activity = openHome();
        // Home must finish its first device sync before the Add AC button is used.
        idleUntil(10, () -> StaticTempStorage.deviceRefreshed);
    }

    private Fragment screen() {
        // Every step of the flow and Home itself are shown in the same fragment_screens container,
        // so this returns whichever is current.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_screens);
    }

    /** The phone is on the AC's hotspot, as the system reports it; 192.168.4.1 is that AC. */
    private void onHotspot(boolean announce) throws Exception {
        // standIns.directAc is what lets the app reach the AC while the phone is on its hotspot;
        // the first test clears it again once the app leaves the hotspot.
        standIns.directAc = ac;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ac.softapSsid());
        // The phone's own address on the hotspot, next to the AC at 192.168.4.1.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.4.2"));
        shadowOf(wifi).setConnectionInfo(info);
        // Without the broadcast, only the connection info changes, and nothing registered for
        // network-state changes is told.
        if (announce) {
            NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        }
    }

    /** Home's Add AC, then AddDevice1: the AC's hotspot, name and new hotspot password; returns AddDevice3. */
    private Fragment addAc(boolean gpsOn, boolean joinHotspotFirst) throws Exception {
        shadowOf(gps).setLocationEnabled(gpsOn);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        v(screen(), R.id.buttonAddAC).performClick();
        idleUntil(0, () -> true);
        // With location off, the app asks in an "AC Location" alert, and the negative button goes
        // on without it.
        if (!gpsOn) {
            dialog("AC Location").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idleUntil(0, () -> true);
        }
        Fragment add1 = screen();
        assertTrue(add1 instanceof AddDevice1Fragment);
        // The hotspot spinner must already have the AC's hotspot from the scan selected.
        assertEquals(ac.softapSsid(), ((Spinner) v(add1, R.id.spinnerSoftAPSSID)).getSelectedItem());
        type(add1, R.id.editTextDeviceName, "Bedroom");
        type(add1, R.id.editTextHotspotPassword, "newdirect1");
        if (joinHotspotFirst) onHotspot(false);
        v(add1, R.id.buttonNext).performClick();
        idleUntil(0, () -> true);
        Fragment add3 = screen();
        // The router spinner fills in after the step loads, so the test waits until it has at
        // least one entry.
        idleUntil(10, () -> ((Spinner) v(add3, R.id.spinnerWifiSSID)).getCount() > 0);
        return add3;
    }

    private void finish(Fragment add3, String router, String password) {
        Spinner routers = (Spinner) v(add3, R.id.spinnerWifiSSID);
        // Selects the entry shown with that name; with no match the selection stays as it was.
        for (int i = 0; i < routers.getCount(); i++) if (router.equals(routers.getItemAtPosition(i))) routers.setSelection(i);
        idleUntil(0, () -> true);
        type(add3, R.id.editTextWifiPassword, password);
        v(add3, R.id.buttonFinish).performClick();
    }

    @Test
    public void addsAcWithRouterAndHomeSyncsItToCloud() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.95);
        fix.setLongitude(77.6);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Fragment add3 = addAc(true, true);
        // Three entries: the two routers the AC knows plus the no-router entry that the local-only
        // test picks.
        assertEquals(3, ((Spinner) v(add3, R.id.spinnerWifiSSID)).getCount());
        finish(add3, "HomeNet", "wrongpass");
        // A wrong router password ends in the "Failed to Connect!" alert, and OK leaves the router
        // step open for the retry below.
        idleUntil(30, () -> dialog("Failed to Connect!") != null);
        dialog("Failed to Connect!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        finish(add3, "HomeNet", "homepass1");
        idleUntil(45, () -> UserPrefsHandler.getInstance().isDevicePresent("A1B2C3"));
        standIns.directAc = null;   // the app turns Wi-Fi off; the phone goes back to the home router
        assertEquals(Ac.STATION_GOT_IP, ac.connStatus);
        // Joining a router sets the AC's station-mode flag to 1, stores the user's email and
        // replaces its hotspot password with the one typed in the first step.
        assertEquals(EMAIL + " 1 newdirect1", ac.userId + " " + ac.stationModeFlag + " " + ac.softapPassword);

        idleUntil(20, () -> StaticTempStorage.isDeviceAdded && StaticTempStorage.deviceRefreshed);
        Device stored = UserPrefsHandler.getInstance().getDevice("A1B2C3");
        assertEquals(ac.joinToken, stored.getDeviceToken());
        // The stored key is the token of the user's first key in the cloud.
        assertEquals(standIns.cloud.user(EMAIL).keys.get(0).token, stored.getDeviceKey());
        assertEquals("Bedroom", standIns.cloud.device(ac).description);
        assertEquals("3", standIns.cloud.device(ac).location);   // the city nearest the phone's fix
        assertEquals("Bedroom", ((Device) ((ListView) v(screen(), R.id.listViewDevices)).getItemAtPosition(0)).getName());
    }

    @Test
    public void addsAcWithoutRouterAsLocalOnly() throws Exception {
        Fragment add3 = addAc(false, false);
        // Without joining the hotspot first, only the no-router entry is offered.
        assertEquals(1, ((Spinner) v(add3, R.id.spinnerWifiSSID)).getCount());   // off the hotspot the AC's scan fails
        finish(add3, "None - No Wifi Router", "");
        idleUntil(0, () -> true);
        int netId = shadowOf(wifi).getLastEnabledNetwork().first;
        // After Finish, the app enables a network whose SSID is the AC hotspot name in quotes, as
        // Android's WifiConfiguration writes SSIDs.
        assertEquals("\"VSACA1B2C3\"", shadowOf(wifi).getWifiConfiguration(netId).SSID);
        onHotspot(true);

        idleUntil(30, () -> dialog("Device Added") != null);
        assertEquals("Please Reconnect to AC WiFi Hotspot (VSACA1B2C3) with new password to operate your Smart AC.",
                shadowOf(dialog("Device Added")).getMessage().toString());
        // With no router, the station-mode flag is 0, while the email and new hotspot password
        // still reach the AC.
        assertEquals(EMAIL + " 0 newdirect1", ac.userId + " " + ac.stationModeFlag + " " + ac.softapPassword);
        Device stored = UserPrefsHandler.getInstance().getDevice("A1B2C3");
        assertFalse(stored.isCloudEnabled());
        assertNull(stored.getDeviceToken());
        // A local-only AC gets no device token and no cloud record.
        assertNull(standIns.cloud.device(ac));
        dialog("Device Added").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(0, () -> true);
        assertEquals(1, ((ListView) v(screen(), R.id.listViewDevices)).getCount());
    }

    @Test
    public void screenPausedAndResumedAfterAcAddedStillGoesHome() throws Exception {
        Fragment add3 = addAc(false, false);
        finish(add3, "None - No Wifi Router", "");
        idleUntil(0, () -> true);
        onHotspot(true);
        idleUntil(30, () -> dialog("Device Added") != null);
        // The alert must survive a pause and resume and still lead back to Home's list.
        getInstrumentation().callActivityOnPause(activity);   // the user looks at another app and comes back
        getInstrumentation().callActivityOnResume(activity);
        dialog("Device Added").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(0, () -> true);
        assertEquals(1, ((ListView) v(screen(), R.id.listViewDevices)).getCount());
    }

    @Test
    public void leavingWhileAStepWaitsRunsNoFurtherStep() throws Exception {
        Fragment add3 = addAc(false, false);
        finish(add3, "None - No Wifi Router", "");
        idleUntil(0, () -> true);
        onHotspot(true);
        idleUntil(0, () -> true);   // the next step is due 4 seconds later
        // Back is pressed while the step after joining the hotspot is still pending.
        activity.onBackPressed();
        idleUntil(0, () -> true);
        assertTrue(screen() instanceof AddDevice1Fragment);
        long end = System.currentTimeMillis() + 5000;
        // The wait runs past the 4-second delay; an empty userId shows that no further step wrote
        // to the AC.
        idleUntil(6, () -> System.currentTimeMillis() > end);
        assertEquals("", ac.userId);
    }

    @Test
    public void moduleThatStopsAnsweringEndsInFailureDialog() throws Exception {
        Fragment add3 = addAc(true, true);
        // The AC stops answering only after its routers were listed, so the failure comes during
        // the router step.
        ac.powered = false;
        finish(add3, "HomeNet", "homepass1");
        idleUntil(10, () -> dialog("Add AC Failed") != null);
        // A failed add leaves no device in the preferences.
        assertFalse(UserPrefsHandler.getInstance().isDevicePresent("A1B2C3"));
    }
}
