/*
 * Drives the device settings screens for a logged-in user whose cloud AC is on a router and is
 * found by the app's local UDP search. The tests cover changing that AC's router and direct-mode
 * password, rejecting a bad password length, refusing changes when the AC doesn't answer, and
 * deleting a cloud AC or a local-only AC. Each test reaches Home through homeFindsTheAc, which
 * sends the AC's discovery answers from a background thread while the main looper idles. It then
 * walks menu, list row and button through deviceSettings, and checks results on the Ac object, the
 * stored Device and the cloud.
 */
package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import in.pelbevik.test.voltas.ac.localidu.Fragment.DeviceSettings1Fragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.HomeFragment;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.Ac;

/** Device settings: an AC's Wi-Fi and direct password (DeviceSettings2), deleting an AC (DeviceSettings3). */
public class DeviceSettingsTest extends AppTest {

    private static final String EMAIL = "asha@example.com";
    /**
     * The application context, used to reach the WifiManager shadow that feeds DHCP details to the
     * search.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private OtherScreensActivity activity;
    private Ac ac;

    /**
     * JUnit runs AppTest's freshProcess first, so this setup starts from cleared state. The AC
     * knows two routers and is connected to HomeNet with a direct password of olddirect1, and the
     * cloud lists it as Bedroom under the user's key.
     */
    @Before
    public void cloudAcOnRouter() {
        String userKey = loggedInUser(EMAIL);
        ac = standIns.addAc("A1B2C3", "127.0.0.2");
        ac.addRouter("HomeNet", "homepass1");
        ac.addRouter("Office", "officepass1");
        ac.connect("HomeNet", "homepass1", null);
        ac.softapPassword = "olddirect1";
        standIns.cloud.addDevice(userKey, ac, "Bedroom", 3, true);
        DhcpInfo dhcp = new DhcpInfo();   // LocalDeviceSearch then broadcasts to 127.0.0.1
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = -1;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Home from the app's start; a powered AC answers its local search. */
    private void homeFindsTheAc() {
        // Answers up to ten times, one every 150 ms, and checks ac.powered before each one, so an
        // AC unpowered from the start sends nothing. Exceptions from a send are ignored and the
        // loop goes on.
        Thread answers = new Thread(() -> {
            for (int i = 0; i < 10 && ac.powered; i++) {
                try {
                    Thread.sleep(150);
                    ac.answerDiscovery();
                } catch (Exception ignored) {
                }
            }
        });
        // Home is opened before the thread starts, so the answers begin after the search it
        // starts.
        activity = openHome();
        answers.start();   // the search started as Home resumed
        // Waits up to 15 s until the sync flag is set and the answer thread has ended, so no late
        // answer overlaps the next step.
        idleUntil(15, () -> StaticTempStorage.deviceRefreshed && !answers.isAlive());
    }

    /**
     * Whatever fragment currently fills the activity's screen container.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_screens);
    }

    /** Menu -> Device settings, the AC with that name selected, then Settings or Delete. */
    private Fragment deviceSettings(String name, int button) {
        tapMenu(activity, R.id.action_device_settings);
        // With a condition that already holds, idleUntil skips its loop and idles the main looper
        // once, letting the fragment transaction run.
        idleUntil(0, () -> true);
        ListView list = (ListView) v(screen(), R.id.listViewDevices);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every row whose Device name matches, using a row view built by the adapter
            // rather than a laid-out child.
            if (name.equals(((Device) list.getItemAtPosition(i)).getName())) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        v(screen(), button).performClick();
        idleUntil(0, () -> true);
        return screen();
    }

    @Test
    public void changesWifiAndDirectPasswordOfAcOnLocalNetwork() {
        homeFindsTheAc();
        // The search stored the address the AC answered from.
        assertEquals("127.0.0.2", UserPrefsHandler.getInstance().getDevice("A1B2C3").getLocalIpAddress());
        Fragment settings = deviceSettings("Bedroom", R.id.buttonSettings);
        // Set stays disabled until the screen has the AC's current settings; the SSID field then
        // shows HomeNet.
        idleUntil(5, () -> v(settings, R.id.buttonSet).isEnabled());
        assertEquals("HomeNet", ((EditText) v(settings, R.id.editTextWifiSSID)).getText().toString());
        type(settings, R.id.editTextWifiSSID, "Office");
        type(settings, R.id.editTextWifiPassword, "officepass1");
        type(settings, R.id.editTextSoftAPPassword, "newdirect1");
        v(settings, R.id.buttonSet).performClick();
        // Returning to DeviceSettings1Fragment ends the save. The AC then reports the new router,
        // the new direct password and a got-IP status, and the stored Device holds the same
        // values.
        idleUntil(5, () -> screen() instanceof DeviceSettings1Fragment);
        assertEquals("Office newdirect1", ac.stationSsid + " " + ac.softapPassword);
        assertEquals(Ac.STATION_GOT_IP, ac.connStatus);
        Device stored = UserPrefsHandler.getInstance().getDevice("A1B2C3");
        assertEquals("Office newdirect1", stored.getWifiSSID() + " " + stored.getSoftAPPassword());
    }

    @Test
    public void directPasswordMustBe8To16AndLeavesWifiAsItIs() {
        homeFindsTheAc();
        Fragment settings = deviceSettings("Bedroom", R.id.buttonSettings);
        idleUntil(5, () -> v(settings, R.id.buttonSet).isEnabled());
        // short12 has 7 characters, one below the minimum of 8, so the field gets an error and the
        // wait dialog is closed.
        type(settings, R.id.editTextSoftAPPassword, "short12");
        v(settings, R.id.buttonSet).performClick();
        idleUntil(1, () -> true);
        assertEquals("Length should be between 8-16 characters", String.valueOf(((EditText) v(settings, R.id.editTextSoftAPPassword)).getError()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // nothing was sent: the wait dialog goes
        assertEquals("olddirect1", ac.softapPassword);

        // newdirect1234567 has 16 characters, the upper limit, and is accepted. The router
        // password stays homepass1 and the AC stays connected.
        type(settings, R.id.editTextSoftAPPassword, "newdirect1234567");
        v(settings, R.id.buttonSet).performClick();
        idleUntil(5, () -> screen() instanceof DeviceSettings1Fragment);
        assertEquals("newdirect1234567", ac.softapPassword);
        assertEquals("homepass1", ac.stationPassword);
        assertEquals(Ac.STATION_GOT_IP, ac.connStatus);
    }

    @Test
    public void unreachableAcCannotBeChanged() {
        // Powered off before Home opens, so the answer thread sends nothing; settings then shows
        // the toast and keeps Set disabled.
        ac.powered = false;
        homeFindsTheAc();
        Fragment settings = deviceSettings("Bedroom", R.id.buttonSettings);
        idleUntil(10, () -> "Connect your mobile to home wifi or Smart AC in direct mode to make the changes."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(v(settings, R.id.buttonSet).isEnabled());
    }

    @Test
    public void deletesCloudAcAfterFactoryReset() {
        homeFindsTheAc();
        // The screen that opens has its own Delete button with the same id, which is clicked to
        // confirm.
        v(deviceSettings("Bedroom", R.id.buttonDelete), R.id.buttonDelete).performClick();
        // First the AC is reset, within 2 s: its station goes idle and its owner is cleared.
        idleUntil(2, () -> ac.connStatus == Ac.STATION_IDLE && ac.userId.isEmpty());
        // At that point the cloud still lists one key for the user.
        assertEquals(1, standIns.cloud.user(EMAIL).keys.size());   // the key goes after the delay
        // Up to 10 s for Home and a finished sync; by then the cloud has no key for the user and
        // the list is empty.
        idleUntil(10, () -> screen() instanceof HomeFragment && StaticTempStorage.deviceRefreshed);
        assertTrue(standIns.cloud.user(EMAIL).keys.isEmpty());
        assertEquals(0, ((ListView) v(screen(), R.id.listViewDevices)).getCount());
    }

    @Test
    public void deletesLocalOnlyAcAtOnce() {
        // A second AC that only the phone knows about: its module names the user as owner, and the
        // stored Device is not cloud-enabled.
        Ac study = standIns.addAc("D4E5F6", "127.0.0.3");
        study.deviceName = "Study";
        study.userId = EMAIL;
        Device local = new Device();   // as Add AC without a router stored it
        local.setSystem_chip_id("D4E5F6");
        local.setName("Study");
        local.setIsCloudEnabled(false);
        UserPrefsHandler.getInstance().updateDevice(local);
        standIns.directAc = study;   // the phone is on the Study AC's hotspot
        homeFindsTheAc();

        v(deviceSettings("Study", R.id.buttonDelete), R.id.buttonDelete).performClick();
        idleUntil(0, () -> true);
        // The local-only Device leaves storage right after the confirm, before the module has
        // cleared its name.
        assertFalse(UserPrefsHandler.getInstance().isDevicePresent("D4E5F6"));
        idleUntil(5, () -> study.deviceName.isEmpty());
        idleUntil(10, () -> screen() instanceof HomeFragment && StaticTempStorage.deviceRefreshed);
        ListView list = (ListView) v(screen(), R.id.listViewDevices);
        // Only the cloud AC, Bedroom, remains on Home.
        assertEquals(1, list.getCount());
        assertEquals("Bedroom", ((Device) list.getItemAtPosition(0)).getName());
    }
}
