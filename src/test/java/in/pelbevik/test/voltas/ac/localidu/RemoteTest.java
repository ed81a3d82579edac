/*
 * Drives the quick and full remote screens with taps and dial gestures against the Ac objects from
 * standIns, then checks the AC's status bytes, the stored device and what the screens show. Each
 * test first builds its AC with ac(), which also logs the user in and fills userKey. It then
 * reaches the remote through openRemote or openFullRemote, which set activity. tap and turn both
 * wait until the action bar's loading view is hidden, so an assertion after them sees the AC's
 * answer. searchable and answersSearch prepare the LAN search for tests where the AC leaves the
 * cloud.
 */
package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.pelbevik.test.voltas.ac.localidu.Fragment.FullRemoteFragment;
import in.pelbevik.test.voltas.ac.localidu.Model.CommMethods;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.View.KnobView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standins.Ac;

public class RemoteTest extends AppTest {
    /**
     * Values that ac.mode() and ac.fanSpeed() report; LOW and COOL share the value 8, so a name
     * only tells which field is meant.
     */
    private static final int COOL = 8, DRY = 4, FLOW = 1, HEAT = 2, LOW = 8, MED = 4, HIGH = 2;
    private OtherScreensActivity activity;
    /**
     * Key of the logged-in user, set by ac() and used to register further devices on the cloud.
     */
    private String userKey;

    /** The user's one AC, on, COOL, LOW, 24; cloudEnabled: on its router and so on the cloud. */
    private Ac ac(boolean cloudEnabled) {
        userKey = loggedInUser("asha@example.com");
        Ac ac = standIns.addAc("A1B2C3", "127.0.0.2");
        ac.addRouter("Home", "pw");
        // Only a cloud-enabled AC joins the router.
        if (cloudEnabled) ac.connect("Home", "pw", null);
        standIns.cloud.addDevice(userKey, ac, "Bedroom", 1, cloudEnabled);
        // Set after registration, so a test starts from on, COOL, LOW and 24 unless it sets its
        // own state.
        ac.setState(true, COOL, LOW, 24);
        return ac;
    }

    /** Home, then a tap on its one AC: the quick remote. */
    private void openRemote() {
        activity = openHome();
        // The device list is filled by Home's sync, so the row click waits for this flag.
        idleUntil(() -> StaticTempStorage.deviceRefreshed);
        ListView list = (ListView) activity.findViewById(R.id.listViewDevices);
        // Builds row 0's view to click it, so the list must hold at least one device.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idleUntil(() -> activity.findViewById(R.id.imageViewPower) != null);
    }

    private void openFullRemote() {
        openRemote();
        tap(R.id.imageViewRightArrow);
        // The arrow swaps the fragment, so the wait is on the fragment's type rather than on the
        // loading view.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_screens) instanceof FullRemoteFragment);
    }

    private boolean loading() {
        // True while the action bar's loading view is visible, which tap and turn treat as a
        // request still waiting for its answer.
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.content_loading).getVisibility() == View.VISIBLE;
    }

    /** Taps the view and waits until what it sent is answered. */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        idleUntil(() -> !loading());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // Resource id the view's drawable was built from, comparable with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Turns the dial by touch from its top, clockwise for positive degrees, in 2 degree moves. */
    private void turn(float degrees) {
        KnobView knob = (KnobView) activity.findViewById(R.id.knobViewRotaryDial);
        // Touches lie on a circle of radius 80 pixels around the knob's centre.
        float cx = knob.getWidth() / 2f, cy = knob.getHeight() / 2f, r = 80;
        long t = SystemClock.uptimeMillis();
        // Whole 2 degree moves: turn(30) gives 15, and turn(-21.29) gives 10.
        int n = (int) Math.abs(degrees / 2);
        // Sends n + 2 events: DOWN at the top, n MOVEs, and UP at the full angle.
        for (int i = 0; i <= n + 1; i++) {
            // The angle grows 2 degrees per event, capped at the full turn. For turn(30) the
            // events are at 0, 2, ..., 30, and the UP is again at 30. For turn(-21.29) the last
            // move is at -20 and the UP is at -21.29.
            double a = Math.toRadians(Math.signum(degrees) * Math.min(i * 2, Math.abs(degrees)));
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n + 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x = cx + r sin a and y = cy - r cos a start at the top; with screen y pointing down,
            // a positive a moves clockwise. Event times are 1 ms apart.
            MotionEvent e = MotionEvent.obtain(t, t + i, action, cx + r * (float) Math.sin(a), cy - r * (float) Math.cos(a), 0);
            knob.dispatchTouchEvent(e);
            // Returns the event to the pool once the knob has handled it.
            e.recycle();
        }
        idleUntil(() -> !loading());
    }

    @Test
    public void quickRemoteDrivesCloudAc() {
        Ac ac = ac(true);
        // Off at 29, so the first Temp Up checks the refusal while the AC is off.
        ac.setState(false, COOL, LOW, 29);
        openRemote();
        assertEquals("29\u00B0c", text(R.id.textViewRotaryText));
        tap(R.id.imageViewTempUp);
        assertEquals("AC is switched off", ShadowToast.getTextOfLatestToast());
        tap(R.id.imageViewPower);
        assertTrue(ac.power());
        assertEquals(R.drawable.powerenabled, image(R.id.imageViewPower));
        tap(R.id.imageViewFan);
        tap(R.id.imageViewFanHigh);
        tap(R.id.imageViewSwingOff);
        assertEquals(HIGH, ac.fanSpeed());
        // Swing off clears the low three bits of the second status byte.
        assertEquals(0, ac.status[1] & 0x07);
        assertEquals(R.drawable.fanstatushigh, image(R.id.imageViewStatusFan));
        tap(R.id.imageViewTempUp);
        // Two taps from 29 end at 30, so 30 is the upper limit.
        tap(R.id.imageViewTempUp);
        assertEquals(30, ac.temperature());
        // A counterclockwise turn of 21.29 degrees lowers 30 to 29.
        turn(-3 * 6.43f - 2);
        assertEquals(29, ac.temperature());
        // A turn far past the end stops at 16, and Temp Down there leaves 16.
        turn(-300);
        assertEquals(16, ac.temperature());
        tap(R.id.imageViewTempDown);
        assertEquals(16, ac.temperature());
        assertEquals("16\u00B0c", text(R.id.textViewRotaryText));
        tap(R.id.imageViewPower);
        assertFalse(ac.power());
    }

    @Test
    public void modesChangeWhatElseCanBeSet() {
        Ac ac = ac(true);
        // First byte holds LOW in the high four bits and COOL in the low four; second byte has
        // 0x80, 0x40 and swing bits 0x07 set; temperature 27.
        ac.setStatus(LOW << 4 | COOL, 0x80 | 0x40 | 0x07, 27, 0, 0, 59, 0, 0);
        openRemote();
        tap(R.id.imageViewMode);
        tap(R.id.imageViewModeHeat);
        assertEquals(HEAT, ac.mode());
        // HEAT clears 0x40 and keeps 0x80 and the swing bits.
        assertEquals(0x80 | 0x07, ac.status[1]);
        tap(R.id.imageViewFanAuto);
        // Auto fan reads back as 14.
        assertEquals(14, ac.fanSpeed());
        tap(R.id.imageViewModeFlow);
        assertEquals(FLOW, ac.mode());
        // In FLOW the auto fan is disabled, and the dial refuses with a toast, so the temperature
        // stays 27.
        assertFalse(activity.findViewById(R.id.imageViewFanAuto).isEnabled());
        turn(30);
        assertEquals("Temperature Cannot be changed", ShadowToast.getTextOfLatestToast());
        assertEquals(27, ac.temperature());
        tap(R.id.imageViewModeDry);
        assertEquals(DRY, ac.mode());
        // DRY forces 24 and LOW fan, and the dial's step follows the shown temperature.
        assertEquals(24, ac.temperature());
        assertEquals(LOW, ac.fanSpeed());
        assertEquals("24\u00B0c", text(R.id.textViewRotaryText));
        assertEquals(24, ((KnobView) activity.findViewById(R.id.knobViewRotaryDial)).getCur_step());
        assertFalse(activity.findViewById(R.id.imageViewFan).isEnabled());
        assertFalse(activity.findViewById(R.id.imageViewTempUp).isEnabled());
        tap(R.id.imageViewModeCool);
        assertEquals(COOL, ac.mode());
        assertTrue(activity.findViewById(R.id.imageViewTempUp).isEnabled());
    }

    @Test
    public void acOffTheCloudIsFoundOnTheLanAndBackOnTheCloud() throws Exception {
        Ac ac = ac(true);
        openRemote();
        // After STATION_IDLE the next command goes over the LAN, as the stored CommMethods.LOCAL
        // then shows.
        ac.connStatus = Ac.STATION_IDLE;
        searchable();
        // The answering thread must run before the tap starts the search.
        answersSearch(ac);
        tap(R.id.imageViewPower);
        assertFalse(ac.power());
        in.pelbevik.test.voltas.ac.localidu.Model.Device stored = UserPrefsHandler.getInstance().getDevice("A1B2C3");
        assertEquals(CommMethods.LOCAL, stored.getCommMethods());
        // The stored device keeps the address the AC was added with.
        assertEquals("127.0.0.2", stored.getLocalIpAddress());

        ac.connStatus = Ac.STATION_GOT_IP;
        // Back on its router but gone from standIns.acs, the AC is reachable only through the
        // cloud, so power-on proves the app went back to it.
        standIns.acs.remove(ac);
        tap(R.id.imageViewPower);
        assertTrue(ac.power());
    }

    @Test
    public void unpluggedAcIsUnreachable() throws Exception {
        Ac ac = ac(true);
        openRemote();
        // An unpowered AC answers neither the cloud nor the search; searchable lets the search run
        // and fail.
        ac.powered = false;
        searchable();
        tap(R.id.imageViewPower);
        assertEquals(activity.getString(R.string.device_unreachabel), ShadowToast.getTextOfLatestToast());
        // The icon and the AC keep their on state when the command fails.
        assertEquals(R.drawable.powerenabled, image(R.id.imageViewPower));
        assertTrue(ac.power());
    }

    @Test
    public void acDeletedElsewhereIsRemoved() throws Exception {
        Ac ac = ac(true);
        // Registers the AC for the user again to get a device key for the delete request.
        String deviceKey = standIns.cloud.addDevice(userKey, ac, "Bedroom", 1, true);
        openRemote();
        // Deletes the device on the cloud with POST plus a method=DELETE query and the device key
        // as token; 200 confirms it.
        HttpURLConnection c = (HttpURLConnection) new URL("http://iot.espressif.com/v1/key/?method=DELETE").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "token " + deviceKey);
        assertEquals(200, c.getResponseCode());
        // Clicked directly rather than through tap, because the outcome is a dialog: the wait ends
        // when a shown dialog is not the progress one.
        activity.findViewById(R.id.imageViewPower).performClick();
        idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        // The device is already gone from the store before the user confirms.
        assertFalse(UserPrefsHandler.getInstance().isDevicePresent("A1B2C3"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> activity.findViewById(R.id.listViewDevices) != null);
        // Confirming returns to Home with an empty list.
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewDevices)).getAdapter().getCount());
    }

    @Test
    public void smartSenseOnlyForCloudEnabledAc() {
        Ac ac = ac(true);
        openRemote();
        tap(R.id.imageViewSmartSense);
        // Smart sense shows as flag 1 on the AC and blocks temperature changes with a toast until
        // it is turned off.
        assertEquals(1, ac.smartSenseFlag);
        assertEquals(R.drawable.smartsenseenabled, image(R.id.imageViewSmartSense));
        tap(R.id.imageViewTempDown);
        assertEquals(activity.getString(R.string.smartsense_active_msg), ShadowToast.getTextOfLatestToast());
        tap(R.id.imageViewSmartSense);
        assertEquals(0, ac.smartSenseFlag);
        assertEquals(R.drawable.smartsensedisabled, image(R.id.imageViewSmartSense));
    }

    @Test
    public void directModeAcThroughItsModule() {
        Ac ac = ac(false);
        // Off, with a room temperature of 31 that the Feeling button later reports.
        ac.setState(false, COOL, LOW, 24);
        ac.ambientTemp = 31;
        standIns.directAc = ac;
        openRemote();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("VSACA1B2C3");
        // The SSID ending in the AC's id is set after the remote opens and before the power tap,
        // which then reaches the AC held in standIns.directAc.
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        tap(R.id.imageViewPower);
        assertTrue(ac.power());
        tap(R.id.imageViewSmartSense);
        // Refused for an AC that is not cloud enabled; the flag stays 0.
        assertEquals("AC is not cloud enabled.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ac.smartSenseFlag);
        tap(R.id.imageViewRightArrow);
        idleUntil(() -> activity.findViewById(R.id.imageViewFeeling) != null);
        tap(R.id.imageViewFeeling);
        assertEquals("Room Temperature 31\u00B0C", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullRemoteTimersByDialHours() {
        Ac ac = ac(true);
        openFullRemote();
        // While the AC is on, the On timer starts disabled.
        assertFalse(activity.findViewById(R.id.imageViewOn).isEnabled());
        // Three times 13.13 degrees plus 5 shows 3hr.
        turn(3 * 13.13f + 5);
        assertEquals("3hr", text(R.id.textViewRotaryText));
        tap(R.id.imageViewOff);
        // The Off timer puts 0x40 in the top two bits of byte 7 and the hours in the high nibble
        // of byte 6.
        assertEquals(0x40, ac.status[7] & 0xC0);
        assertEquals(3, ac.status[6] >> 4);
        assertEquals("3hr", text(R.id.textViewRotaryText));
        tap(R.id.imageViewPower);
        assertFalse(ac.power());
        // Power-off clears the timer bits.
        assertEquals(0, ac.status[7] & 0xC0);
        tap(R.id.imageViewOn);
        // The first On tap after power-off sets no timer; it takes a fresh 2-hour turn.
        assertEquals(0, ac.status[7] & 0xC0);
        turn(2 * 13.13f + 5);
        tap(R.id.imageViewOn);
        // The On timer puts 0x80 in those bits and the hours in the low nibble of byte 6.
        assertEquals(0x80, ac.status[7] & 0xC0);
        assertEquals(2, ac.status[6] & 0x0F);
        tap(R.id.imageViewLeftArrow);
        idleUntil(() -> activity.findViewById(R.id.imageViewModeCool) != null);
        assertEquals(R.drawable.timerstatuson, image(R.id.imageViewStatusTimer));
    }

    @Test
    public void fullRemoteExclusionsLampAndFeeling() {
        Ac ac = ac(true);
        openFullRemote();
        tap(R.id.imageViewTurbo);
        tap(R.id.imageViewSleep);
        // Turbo (0x20) and sleep (0x40) can be on together, alongside 0x80.
        assertEquals(0x80 | 0x40 | 0x20, ac.status[1]);
        tap(R.id.imageViewESaver);
        // E-saver (0x10) clears both and sets the fan to MED.
        assertEquals(0x80 | 0x10, ac.status[1]);
        assertEquals(MED, ac.fanSpeed());
        tap(R.id.imageViewTurbo);
        // Turbo again clears e-saver.
        assertEquals(0x80 | 0x20, ac.status[1]);
        tap(R.id.imageViewLamp);
        assertEquals(0x20, ac.status[7] & 0x20);
        tap(R.id.imageViewFeeling);
        assertEquals("Room Temperature 28\u00B0C", ShadowToast.getTextOfLatestToast());
        ac.ambientTemp = 25;
        ShadowToast.reset();
        tap(R.id.imageViewFeeling);
        // After ambientTemp becomes 25, the second tap still reports 28; the reset ensures this is
        // a new toast.
        assertEquals("Room Temperature 28\u00B0C", ShadowToast.getTextOfLatestToast());
    }

    private void searchable() {
        DhcpInfo dhcp = new DhcpInfo();
        // DHCP info with an all-ones netmask for the Wi-Fi manager, set before a tap that makes
        // the app search the LAN.
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Plays the AC's part: while the app's search waits for answers on UDP 1025, the AC answers it (three times at most). */
    private void answersSearch(Ac ac) {
        new Thread(() -> {
            try {
                // Polls searchOpen every 20 ms for at most 500 rounds, about 10 seconds, and stops
                // after 3 answers; the sleep in the update clause runs after every round.
                for (int i = 0, sent = 0; i < 500 && sent < 3; i++, Thread.sleep(20)) {
                    if (searchOpen()) {
                        ac.answerDiscovery();
                        sent++;
                        // Waits 300 ms after each answer before polling again.
                        Thread.sleep(300);
                    }
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

}
