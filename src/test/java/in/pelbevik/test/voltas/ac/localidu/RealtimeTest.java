/*
 * Checks that changes the cloud pushes for an AC over its realtime channel reach the running app.
 * Pushed power and temperature reach storage and Home, error codes reach the stored device and the
 * Errors list, a new temperature reaches the quick remote's dial, and the subscription count
 * follows a resync and a logout. Every test first calls appStartedWithCloudAc, which starts the
 * app from the splash and waits until the cloud counts one subscription for the device key. Each
 * test then changes the Ac object and idles until the stored Device or a view reflects the change.
 */
package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import in.pelbevik.test.voltas.ac.localidu.Activity.SplashActivity;
import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPreferences;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

import standins.Ac;

/** The cloud's realtime channel: states and error codes the AC reports outside the app reach the screens. */
public class RealtimeTest extends AppTest {

    private Ac ac;
    /**
     * The key the cloud returned for the AC; subscriptions are counted under it.
     */
    private String deviceKey;
    private OtherScreensActivity home;

    /** A logged-in user with one cloud AC (cool, 24, off) and the app started from the splash screen. */
    private void appStartedWithCloudAc() {
        String userKey = loggedInUser("asha@example.com");
        ac = standIns.addAc("A1B2C3", "127.0.0.2");
        ac.addRouter("HomeNet", "wifipass1");
        ac.connect("HomeNet", "wifipass1", null);
        deviceKey = standIns.cloud.addDevice(userKey, ac, "Bedroom", 1, true);
        // The AC starts powered off at temperature 24.
        ac.setState(false, 8, 8, 24);
        UserPreferences.getInstance().savePreference("Iota.Android.App.Voltas.SmartAC.ShowWarningMsg", true);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        home = Robolectric.buildActivity(OtherScreensActivity.class, next).setup().get();
        // Setup ends only once the cloud counts exactly one subscription for the device key, so
        // pushes made after this reach the app.
        idleUntil(() -> standIns.cloud.subscriptions(deviceKey) == 1);
    }

    private Device stored() {
        return UserPrefsHandler.getInstance().getDevice("A1B2C3");
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void openErrors() {
        tapMenu(home, R.id.action_errors);
        idleUntil(() -> home.findViewById(R.id.listViewErrors) != null);
    }

    @Test
    public void acChangedByItsOwnRemoteAndItsErrorShowOnHomeAndErrors() {
        appStartedWithCloudAc();

        ac.setState(true, 8, 2, 19);
        // Waits for temperature 19, then checks that power is on too and that the first row reads
        // On - Cloud.
        idleUntil(() -> stored().getRemote().getTemperature() == 19);
        assertEquals(Toggle.ON, stored().getRemote().getPower());
        ListView devices = (ListView) home.findViewById(R.id.listViewDevices);
        assertEquals("On - Cloud", text(devices.getAdapter().getView(0, null, devices), R.id.textViewDeviceStatus));

        // The reported code reaches the stored error list and becomes the single row on Errors,
        // with the device name, code, description and suggested action.
        ac.reportError("E2");
        idleUntil(() -> stored().getErrorList().contains("E2"));
        openErrors();
        ListView errors = (ListView) home.findViewById(R.id.listViewErrors);
        assertEquals(1, errors.getAdapter().getCount());
        View row = errors.getAdapter().getView(0, null, errors);
        assertEquals("Bedroom", text(row, R.id.textViewErrorDeviceName));
        assertEquals("Error Code: E2", text(row, R.id.textViewErrorCode));
        assertEquals("Coil Temperature Sensor Error", text(row, R.id.textViewErrorDesc));
        assertEquals("Please Call Customer support for assistance", text(row, R.id.textViewSuggestedAction));
        assertEquals(View.GONE, home.findViewById(R.id.textViewNoErrorFound).getVisibility());
    }

    @Test
    public void errorsLastOnlyWhileTheAcReportsThem() {
        appStartedWithCloudAc();
        ac.reportError("E1");
        ac.reportError("E6");
        idleUntil(() -> stored().getErrorList().size() == 2);

        // Clearing the AC's errors and then pushing a state empties the stored list, so earlier
        // codes do not stay; Errors then shows its empty text.
        ac.errors.clear();
        ac.setState(true, 8, 8, 24);
        idleUntil(() -> stored().getErrorList().isEmpty());
        openErrors();
        assertEquals(0, ((ListView) home.findViewById(R.id.listViewErrors)).getAdapter().getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.textViewNoErrorFound).getVisibility());
    }

    @Test
    public void quickRemoteFollowsTheAc() {
        appStartedWithCloudAc();
        ListView devices = (ListView) home.findViewById(R.id.listViewDevices);
        // Tapping the first row opens the quick remote, whose dial text must then start with a
        // pushed temperature of 27.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        idleUntil(() -> home.findViewById(R.id.textViewRotaryText) != null);

        ac.setState(true, 8, 8, 27);
        idleUntil(() -> ((TextView) home.findViewById(R.id.textViewRotaryText)).getText().toString().startsWith("27"));
    }

    @Test
    public void syncReopensTheChannelOnceAndLogoutClosesIt() {
        appStartedWithCloudAc();
        // after a change that needs a sync, Home closes the channel for it and opens it again when done
        StaticTempStorage.deviceRefreshed = false;
        openErrors();
        tapMenu(home, R.id.action_home);
        idleUntil(() -> StaticTempStorage.deviceRefreshed && standIns.cloud.subscriptions(deviceKey) == 1);
        ac.setState(true, 2, 8, 30);
        idleUntil(() -> stored().getRemote().getTemperature() == 30);

        // Logging out brings the cloud's subscription count for the key down to zero.
        tapMenu(home, R.id.action_logout);
        idleUntil(() -> standIns.cloud.subscriptions(deviceKey) == 0);
    }
}
