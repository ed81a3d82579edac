/*
 * Checks Home's analytics screen against meter readings placed on fixture ACs. appStarted builds
 * the user, ACs and dated readings, starts from the splash screen and follows its intent to Home.
 * openAnalytics taps the menu, and bars, text and shown read the graph and labels. enter mimics a
 * user edit, after which the tests check both the labels and the limit and rate stored on the
 * Device in UserPrefsHandler. Expected bars are the rise in reading within each of the last four
 * months, oldest first, and costs are this month's kWh times the unit rate.
 */
package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;

import in.pelbevik.test.voltas.ac.localidu.Activity.SplashActivity;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPreferences;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standins.Ac;

/** Analytics: monthly kWh bars from the cloud's meter readings, and this month's cost against the limit. */
public class AnalyticsTest extends AppTest {

    private Ac ac;
    private OtherScreensActivity home;

    /** Day 1, 00:00:00 of the month `back` months before this one. */
    private static Date monthStart(int back) {
        Calendar c = Calendar.getInstance();
        // Calendar is lenient by default, so a month below zero rolls into the year before; in
        // February, back 2 gives 1 December of the previous year.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) - back, 1, 0, 0, 0);
        // set leaves the milliseconds of the current time, so they are cleared to land exactly on
        // midnight.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** A logged-in user with up to two cloud ACs, the app started from the splash screen. */
    private void appStarted(int acs) {
        String userKey = loggedInUser("asha@example.com");
        if (acs > 0) {
            ac = standIns.addAc("A1B2C3", "127.0.0.2");
            ac.addRouter("HomeNet", "wifipass1");
            ac.connect("HomeNet", "wifipass1", null);
            standIns.cloud.addDevice(userKey, ac, "Bedroom", 1, true);
            // three months back: no reading; two back: one reading; last month: 50 .. 95 up to its last second;
            // this month: 100 from its first second, 140 now
            ac.addReading(new Date(monthStart(2).getTime() + 86400000L), 10);
            ac.addReading(monthStart(1), 50);
            // One second before this month starts, so 95 is last month's closing reading.
            ac.addReading(new Date(monthStart(0).getTime() - 1000), 95);
            ac.addReading(monthStart(0), 100);
            ac.addReading(new Date(), 140);
        }
        if (acs > 1) {
            Ac office = standIns.addAc("D4E5F6", "127.0.0.3");
            standIns.cloud.addDevice(userKey, office, "Office", 1, true);
            // two months back: 30 .. 68; this month: 200 .. 272
            office.addReading(new Date(monthStart(2).getTime() + 86400000L), 30);
            // Office's two readings fall on days two and three of the month two back.
            office.addReading(new Date(monthStart(2).getTime() + 2 * 86400000L), 68);
            office.addReading(monthStart(0), 200);
            office.addReading(new Date(), 272);
        }
        // The warning-message preference is saved as true before the splash screen starts.
        UserPreferences.getInstance().savePreference("Iota.Android.App.Voltas.SmartAC.ShowWarningMsg", true);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // peek leaves the intent queued, so the next line can still take it and build Home from
        // it.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        home = Robolectric.buildActivity(OtherScreensActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        idleUntil(() -> home.findViewById(R.id.listViewDevices) != null);
    }

    private void openAnalytics() {
        tapMenu(home, R.id.action_analytics);
        idleUntil(() -> home.findViewById(R.id.graphBarMonthly) != null);
    }

    private Device stored() {
        return UserPrefsHandler.getInstance().getDevice("A1B2C3");
    }

    private List<Double> bars() {
        GraphView graph = (GraphView) home.findViewById(R.id.graphBarMonthly);
        List<Double> bars = new ArrayList<>();
        // Points with x from 0 to 3 are the four months, oldest first.
        Iterator<DataPoint> values = ((BarGraphSeries<DataPoint>) graph.getSeries().get(0)).getValues(0, 3);
        while (values.hasNext()) bars.add(values.next().getY());
        return bars;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return home.findViewById(id).isShown();
    }

    private void select(String name) {
        Spinner devices = (Spinner) home.findViewById(R.id.spinnerDevices);
        for (int i = 0; i < devices.getCount(); i++) if (name.equals(devices.getItemAtPosition(i))) devices.setSelection(i);
        idleUntil(() -> true);
    }

    /** Touches the field, types the value and presses Enter, as the user edits it. */
    private void enter(int id, String value) {
        EditText field = (EditText) home.findViewById(id);
        // The touch comes before the text and Enter follows it, in the order a user's edit
        // produces them.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.setText(value);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idleUntil(() -> true);
    }

    @Test
    public void monthlyBarsAndThisMonthsCostAgainstTheLimit() {
        appStarted(1);
        openAnalytics();
        idleUntil(() -> bars().size() == 4);
        // Worked: two months back 10 to 10 gives 0, last month 50 to 95 gives 45, this month 100
        // to 140 gives 40; three months back has no reading.
        assertEquals(List.of(0.0, 0.0, 45.0, 40.0), bars());
        // With no monthly limit set, the cost label stays hidden.
        assertFalse(shown(R.id.textViewCurrentReading));

        enter(R.id.edittextMonthlyLimit, "400");
        assertEquals("Rs 400", text(R.id.edittextMonthlyLimit));
        // 40 kWh at the rate of 5 in use before any is typed gives Rs 200.00.
        assertEquals("Rs 200.00", text(R.id.textViewCurrentReading));
        assertEquals("40 kWh", text(R.id.textViewCurrentkWh));
        // 40 kWh at 7.5 gives Rs 300.00, and both the limit and the rate are saved on the device.
        enter(R.id.edittextPerUnitCost, "7.5");
        assertEquals("Rs 300.00", text(R.id.textViewCurrentReading));
        assertEquals(400f, stored().getMonthlyLimit(), 0);
        assertEquals(7.5f, stored().getUnitRate(), 0);
    }

    @Test
    public void limitAndRateAreCappedAndBadInputFallsBack() {
        appStarted(1);
        openAnalytics();
        idleUntil(() -> bars().size() == 4);
        enter(R.id.edittextMonthlyLimit, "250000");
        enter(R.id.edittextPerUnitCost, "20000");
        // The limit is held at 100000, and a cost of 400000.00 for 40 kWh means the rate is held
        // at 10000.
        assertEquals("Rs 100000", text(R.id.edittextMonthlyLimit));
        assertEquals("Rs 400000.00", text(R.id.textViewCurrentReading));

        // A rate that is not a number falls back to 5, bringing the cost back to 40 × 5 = 200.
        enter(R.id.edittextPerUnitCost, "abc");
        assertEquals(5f, stored().getUnitRate(), 0);
        assertEquals("Rs 200.00", text(R.id.textViewCurrentReading));
        // An empty limit is stored as 0, which hides the cost label again.
        enter(R.id.edittextMonthlyLimit, "");
        assertEquals(0f, stored().getMonthlyLimit(), 0);
        assertFalse(shown(R.id.textViewCurrentReading));
    }

    @Test
    public void readingsAreFetchedAgainOnlyAfterAnHour() {
        appStarted(1);
        openAnalytics();
        idleUntil(() -> bars().size() == 4);
        enter(R.id.edittextMonthlyLimit, "400");
        // A new reading after the first fetch would raise this month to 60 kWh if fetched.
        ac.addReading(new Date(), 160);

        // Reopened within the hour, the screen shows the cached 40 kWh and Rs 200.00.
        openAnalytics();
        idleUntil(() -> bars().size() == 4);
        assertEquals(40.0, bars().get(3), 0);
        assertEquals("Rs 200.00", text(R.id.textViewCurrentReading));

        // 3601000 ms is one hour and one second back, so the next open fetches again: 160 − 100 =
        // 60 kWh, and 60 × 5 = Rs 300.00.
        stored().setAnalyticsFetchDatetime(new Date(System.currentTimeMillis() - 3601000L));
        openAnalytics();
        idleUntil(() -> bars().size() == 4 && bars().get(3) == 60.0);
        assertEquals("Rs 300.00", text(R.id.textViewCurrentReading));
    }

    @Test
    public void eachAcKeepsItsOwnCachedFigures() {
        appStarted(2);
        openAnalytics();
        select("Bedroom");
        idleUntil(() -> bars().equals(List.of(0.0, 0.0, 45.0, 40.0)));
        enter(R.id.edittextMonthlyLimit, "400");
        select("Office");
        // Office worked: 68 − 30 = 38 two months back, nothing last month, 272 − 200 = 72 this
        // month.
        idleUntil(() -> bars().equals(List.of(0.0, 38.0, 0.0, 72.0)));

        select("Bedroom");
        idleUntil(() -> bars().equals(List.of(0.0, 0.0, 45.0, 40.0)));
        // Going back to Bedroom shows its own cached kWh and cost, with the limit it was given
        // before Office was chosen.
        assertEquals("Rs 200.00", text(R.id.textViewCurrentReading));
        assertEquals("40 kWh", text(R.id.textViewCurrentkWh));
    }

    /** A fetch worker of this screen is running. */
    private static boolean fetching() {
        // Matches any thread whose stack holds a frame of a nested or anonymous class of
        // AnalyticsFragment, which the test takes as a running fetch.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> java.util.Arrays.toString(stack).contains("AnalyticsFragment$"));
    }

    @Test
    public void aFetchOutrunByAnotherChoiceLeavesThatAcsFigures() {
        appStarted(2);
        idleUntil(() -> StaticTempStorage.deviceRefreshed);
        Device office = UserPrefsHandler.getInstance().getDevice("D4E5F6");
        // Office is marked as fetched just now with cached bars, so choosing it uses the cache
        // without a fetch.
        office.setAnalyticsFetchDatetime(new Date());
        office.setAnalyticsDataArray(new int[]{1, 2, 3, 4});
        UserPrefsHandler.getInstance().updateDevice(office);
        // The test holds the lock of standIns.cloud for the whole block, relying on it to keep
        // Bedroom's fetch from finishing until Office is already shown.
        synchronized (standIns.cloud) {
            openAnalytics();
            select("Bedroom");
            idleUntil(AnalyticsTest::fetching);
            // Bedroom's fetch waits on the cloud while Office, read within the hour, is chosen
            select("Office");
            idleUntil(() -> bars().equals(List.of(1.0, 2.0, 3.0, 4.0)));
        }
        // Once Bedroom's fetch has ended, it must not have replaced Office's bars on screen or in
        // storage.
        idleUntil(() -> !fetching());
        assertEquals(List.of(1.0, 2.0, 3.0, 4.0), bars());
        assertArrayEquals(new int[]{1, 2, 3, 4}, UserPrefsHandler.getInstance().getDevice("D4E5F6").getAnalyticsDataArray());
    }

    @Test
    public void failedFetchShowsTheToast() {
        appStarted(1);
        standIns.stop();
        openAnalytics();
        idleUntil(() -> "Unable to retrieve data due to network issue.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the fetch time stays unset.
        assertNull(stored().getAnalyticsFetchDatetime());
    }

    @Test
    public void noAcShowsNoDeviceFound() {
        // With no AC, the device spinner shows its placeholder, and the limit and rate fields are
        // disabled.
        appStarted(0);
        openAnalytics();
        Spinner devices = (Spinner) home.findViewById(R.id.spinnerDevices);
        assertEquals("No Device Found", devices.getSelectedItem());
        assertFalse(home.findViewById(R.id.edittextMonthlyLimit).isEnabled());
        assertFalse(home.findViewById(R.id.edittextPerUnitCost).isEnabled());
    }
}
