// The README's start command (mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false): runs the app
// from its launcher under Robolectric with the stand-ins up, one registered user and one AC it sets up, and prints
// what each screen shows as it goes Splash -> Login -> Home. Not a test: the normal run skips it (no *Test name).
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.pelbevik.test.voltas.ac.localidu.R;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIns standIns = new StandIns();
        standIns.start();
        String key = standIns.cloud.addUser("asha@example.com", "secret1", "Asha", "9876543210");
        Ac ac = standIns.addAc("A1B2C3", "127.0.0.2");
        ac.addRouter("HomeNet", "router-pw");
        ac.connect("HomeNet", "router-pw", null);
        standIns.cloud.addDevice(key, ac, "Bedroom", 1, true);
        ac.setState(true, 1, 2, 24);
        System.out.println("Stand-ins up: user asha@example.com, AC A1B2C3 \"Bedroom\" (Mumbai, on, 24 degrees)");

        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Splash: dialog \"" + text(warning, android.support.v7.appcompat.R.id.alertTitle) + "\": "
                + text(warning, android.R.id.message));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(splash::isFinishing);

        Activity login = start(shadowOf(splash).getNextStartedActivity());
        System.out.println("Login: " + ((EditText) login.findViewById(R.id.editTextEmail)).getHint() + ", "
                + ((EditText) login.findViewById(R.id.editTextPassword)).getHint() + ", button \""
                + ((TextView) login.findViewById(R.id.buttonLogin)).getText() + "\"; typing asha@example.com / secret1");
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("asha@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret1");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);

        Activity home = start(shadowOf(login).getNextStartedActivity());
        waitFor(() -> StaticTempStorage.deviceRefreshed);
        ListView list = (ListView) home.findViewById(R.id.listViewDevices);
        ListAdapter devices = list.getAdapter();
        for (int i = 0; i < devices.getCount(); i++) {
            android.view.View row = devices.getView(i, null, list);
            System.out.println("Home: device \"" + ((TextView) row.findViewById(R.id.textViewDeviceName)).getText()
                    + "\" " + ((TextView) row.findViewById(R.id.textViewDeviceStatus)).getText());
        }
        System.out.println("Home: weather " + ((TextView) home.findViewById(R.id.textViewCity)).getText() + " "
                + ((TextView) home.findViewById(R.id.textViewTemperature)).getText() + ", humidity "
                + ((TextView) home.findViewById(R.id.textViewHumidity)).getText());
        standIns.stop();
    }

    private static Activity start(Intent intent) throws Exception {
        System.out.println("-> " + intent.getComponent().getShortClassName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    /** Runs the main looper (Volley answers, timers) until the condition holds, at most 20 seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in 20 s");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
