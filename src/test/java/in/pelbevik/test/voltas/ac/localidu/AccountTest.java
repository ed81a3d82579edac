/*
 * Drives the app's sign-up, login, logout and user-settings screens under Robolectric against the
 * cloud and ACs held by standIns. It checks field errors, toasts, alerts, stored preferences and
 * what standIns.cloud records. Helpers fill forms and read results. next hands control from one
 * screen to the activity it started, while dialog and toast read the latest popup. home and
 * userSettings return a screen only after the device sync flag is set.
 * StaticTempStorage.deviceRefreshed and the UserPrefsHandler singleton are static state shared by
 * every screen, so home resets the flag before waiting and restart clears the singleton's static
 * field.
 */
package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.pelbevik.test.voltas.ac.localidu.Activity.LoginActivity;
import in.pelbevik.test.voltas.ac.localidu.Activity.RegisterActivity;
import in.pelbevik.test.voltas.ac.localidu.Activity.SplashActivity;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPreferences;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.Ac;

public class AccountTest extends AppTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity a, int id) {
        // getError is null when the screen's checks accepted the field, and otherwise holds the
        // message the screen set on it.
        return ((EditText) a.findViewById(id)).getError();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so a second call
        // sees the following start or null; with nothing started, intent is null and the next line
        // throws instead of failing an assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the recorded intent so any extras the screen put on it reach
        // the new activity, and setup runs it through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Login -> "Register" link (Login stopped behind it) -> the sign-up form filled in (terms box ticked). */
    private RegisterActivity registerForm(ActivityController<LoginActivity> login, String email) {
        login.get().findViewById(R.id.textViewRegister).performClick();
        // Login is paused and stopped after the click, as it would be behind Register; the first
        // test later checks it started nothing more.
        login.pause().stop();
        return fill(next(login.get(), RegisterActivity.class), email);
    }

    private static RegisterActivity fill(RegisterActivity r, String email) {
        type(r, R.id.editTextName, "Asha Rao");
        type(r, R.id.editTextEmail, email);
        type(r, R.id.editTextMobile, "9876543210");
        type(r, R.id.editTextPassword, "secret1");
        type(r, R.id.editTextRePassword, "secret1");
        // One click ticks the terms box, and a second click would clear it again, as the first
        // test does on purpose.
        r.findViewById(R.id.checkboxtc).performClick();
        return r;
    }

    /** Title and message of the latest alert dialog (the app's progress dialog has none). */
    private static String dialog() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no alert exists lets the polling conditions call startsWith before
        // any alert has appeared.
        return d == null ? "" : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so equals checks simply fail instead
        // of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerChecksTheFormThenSignsUpAndGoesToLogin() {
        // The controller is kept so the stopped first Login can be inspected once the second Login
        // has logged in.
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        RegisterActivity r = registerForm(first, "asha@example.com");
        // Unticking the terms box disables sign-up; the click two lines down ticks it again for
        // the rest of the test.
        r.findViewById(R.id.checkboxtc).performClick();
        assertFalse("sign up needs the terms box", r.findViewById(R.id.buttonSignup).isEnabled());
        r.findViewById(R.id.checkboxtc).performClick();

        // First round: an empty name, an email without a domain, a five-digit mobile and a
        // three-character password each get their own field error.
        type(r, R.id.editTextName, "");
        type(r, R.id.editTextEmail, "asha@");
        type(r, R.id.editTextMobile, "98765");
        type(r, R.id.editTextPassword, "abc");
        r.findViewById(R.id.buttonSignup).performClick();
        assertEquals("Invalid Name", error(r, R.id.editTextName));
        assertEquals("Invalid Email", error(r, R.id.editTextEmail));
        assertEquals("Invalid Mobile No", error(r, R.id.editTextMobile));
        assertEquals("Length should be between 5 to 16 characters", error(r, R.id.editTextPassword));

        // Second round: a name containing a digit and a 16-digit mobile still fail, the email now
        // passes, and "secret2" against the re-password "secret1" puts the mismatch error on the
        // re-password field.
        type(r, R.id.editTextName, "Asha 7");
        type(r, R.id.editTextEmail, "asha@example.com");
        type(r, R.id.editTextMobile, "9876543210123456");
        type(r, R.id.editTextPassword, "secret2");
        r.findViewById(R.id.buttonSignup).performClick();
        assertEquals("Invalid Name", error(r, R.id.editTextName));
        assertEquals("Invalid Mobile No", error(r, R.id.editTextMobile));
        assertEquals("Passwords do not match", error(r, R.id.editTextRePassword));
        // No cloud user may exist while any field check fails.
        assertNull(standIns.cloud.user("asha@example.com"));

        type(r, R.id.editTextName, "Asha Rao");
        type(r, R.id.editTextMobile, "9876543210");
        type(r, R.id.editTextPassword, "secret1");
        r.findViewById(R.id.buttonSignup).performClick();
        idleUntil(() -> dialog().startsWith("Registration Successful: "));
        assertEquals("Asha Rao", standIns.cloud.user("asha@example.com").nickname);
        assertEquals("9876543210", standIns.cloud.user("asha@example.com").phone);
        // Registering does not log the user in; only the later login does.
        assertFalse(UserPrefsHandler.getInstance().isLoggedin());

        // OK on the success alert closes Register and starts a fresh Login, where the new account
        // logs in and reaches Home.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> r.isFinishing());
        LoginActivity login = next(r, LoginActivity.class);
        type(login, R.id.editTextEmail, "asha@example.com");
        type(login, R.id.editTextPassword, "secret1");
        login.findViewById(R.id.buttonLogin).performClick();
        idleUntil(() -> login.isFinishing());
        next(login, OtherScreensActivity.class);
        // The first Login, stopped behind Register, must not react to the later login on the other
        // screen.
        assertNull("the first Login screen starts nothing", shadowOf(first.get()).getNextStartedActivity());
        assertNull("nor shows a dialog", dialog("Login Failed"));
    }

    @Test
    public void registerAnExistingUserToastsAndANetworkFailureShowsADialog() {
        standIns.cloud.addUser("asha@example.com", "other12", "Asha", "9876543210");
        // The email differs from the stored one only in a capital letter, and the app still treats
        // the user as already registered.
        RegisterActivity r = registerForm(Robolectric.buildActivity(LoginActivity.class).setup(), "Asha@example.com");
        r.findViewById(R.id.buttonSignup).performClick();
        idleUntil(() -> "User already registered".equals(toast()));
        // Register stays open so the user can change the email.
        assertFalse(r.isFinishing());

        standIns.stop();
        // After standIns.stop(), a sign-up with an unused email ends in the Registration Failed
        // alert rather than a toast.
        type(r, R.id.editTextEmail, "ravi@example.com");
        r.findViewById(R.id.buttonSignup).performClick();
        idleUntil(() -> dialog().startsWith("Registration Failed"));
        assertEquals("Registration Failed: Please check internet connection and try again.", dialog());
    }

    @Test
    public void aLoadingDialogLeftOnAClosedScreenDoesNotHideTheNextScreensOwn() {
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        fill(register.get(), "asha@example.com").findViewById(R.id.buttonSignup).performClick();
        // The latest dialog at this point is the one sign-up opened; it is kept so the check below
        // can tell it apart from Login's.
        Dialog signUp = ShadowDialog.getLatestDialog();
        register.get().finish();  // the user leaves while the sign-up dialog is up
        register.pause().stop().destroy();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.editTextEmail, "asha@example.com");
        type(login, R.id.editTextPassword, "secret1");
        login.findViewById(R.id.buttonLogin).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Login's loading dialog must be a new dialog that is showing, not the one left by the
        // destroyed Register.
        assertNotSame(signUp, loading);
        assertTrue(loading.isShowing());
        idleUntil(() -> !loading.isShowing());  // the replies hide it
    }

    /** A registered user with one cloud-enabled AC "Bedroom" (Mumbai), switched on at 24 degrees. */
    private String userWithAc() {
        // addUser returns the user key that a later login must store.
        String key = standIns.cloud.addUser("asha@example.com", "secret1", "Asha", "9876543210");
        Ac ac = standIns.addAc("A1B2C3", "127.0.0.2");
        ac.addRouter("HomeNet", "router-pw");
        ac.connect("HomeNet", "router-pw", null);
        standIns.cloud.addDevice(key, ac, "Bedroom", 1, true);
        ac.setState(true, 1, 2, 24);
        return key;
    }

    /** The names the Home list shows. */
    private static String homeList(Activity home) {
        ListView list = (ListView) home.findViewById(R.id.listViewDevices);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a new row for each position, so every name
            // comes from a freshly bound row.
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewDeviceName);
            // Names are joined with commas and no leading comma, so a single device yields just
            // its name.
            names.append(i == 0 ? "" : ",").append(name.getText());
        }
        return names.toString();
    }

    @Test
    public void logInWithTheRightPasswordLandsOnHomeWithTheCloudsDevices() {
        String key = userWithAc();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.editTextEmail, "asha@example.com");
        // A wrong password gives a toast, starts no screen and leaves the user logged out.
        type(login, R.id.editTextPassword, "wrong1");
        login.findViewById(R.id.buttonLogin).performClick();
        idleUntil(() -> "Invalid email or password".equals(toast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(UserPrefsHandler.getInstance().isLoggedin());

        type(login, R.id.editTextPassword, "secret1");
        login.findViewById(R.id.buttonLogin).performClick();
        idleUntil(() -> login.isFinishing());
        assertEquals(key, UserPrefsHandler.getInstance().getUserKey());
        Activity home = next(login, OtherScreensActivity.class);
        // Home's list is read only after the sync flag is set, since the devices arrive with that
        // sync.
        idleUntil(() -> StaticTempStorage.deviceRefreshed);
        assertEquals("Bedroom", homeList(home));
        assertEquals("Mumbai", ((TextView) home.findViewById(R.id.textViewCity)).getText().toString());
    }

    /** Home as the app opens it for a logged-in user, once its device sync has finished. */
    private static OtherScreensActivity home() {
        // The flag is static and may still be true from an earlier sync, so it is cleared before
        // waiting for this Home's sync.
        StaticTempStorage.deviceRefreshed = false;
        OtherScreensActivity home = openHome();
        idleUntil(() -> StaticTempStorage.deviceRefreshed);
        return home;
    }

    /** A new process: the stored user is read back from the preferences. */
    private static void restart() throws Exception {
        // Reflection sets the private static field named instance to null, so the next getInstance
        // call cannot return the object already held in memory.
        java.lang.reflect.Field f = UserPrefsHandler.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void logOutFromTheMenuGoesToLoginAndSplashSendsTheLoggedOutUserThere() {
        loggedInUser("asha@example.com");
        OtherScreensActivity home = home();
        tapMenu(home, R.id.action_logout);
        idleUntil(() -> home.isFinishing());
        next(home, LoginActivity.class);
        assertFalse(UserPrefsHandler.getInstance().isLoggedin());

        // The splash screen is started with the warning-message preference saved as true, and must
        // send the logged-out user to Login.
        UserPreferences.getInstance().savePreference(UserPreferences.WARNING_MSG_SHOW_KEY, true);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        next(splash, LoginActivity.class);
    }

    private static OtherScreensActivity userSettings() {
        OtherScreensActivity home = home();
        tapMenu(home, R.id.action_user_settings);
        // The settings form replaces Home's content, so its button appearing marks the form as
        // ready.
        idleUntil(() -> home.findViewById(R.id.buttonSet) != null);
        return home;
    }

    @Test
    public void userSettingsReachTheCloudAndStayAfterARestart() throws Exception {
        loggedInUser("asha@example.com");
        OtherScreensActivity s = userSettings();
        type(s, R.id.editTextAddress1, "12 Main Road");
        type(s, R.id.editTextAddress2, "Block B");
        type(s, R.id.editTextCity, "Pune");
        type(s, R.id.editTextState, "MH");
        type(s, R.id.editTextCountry, "India");
        type(s, R.id.editTextPin, "411001");
        type(s, R.id.editTextMobile, "9123456789");
        s.findViewById(R.id.buttonSet).performClick();
        idleUntil(() -> "User Details Updated".equals(toast()));
        assertNull("back on Home", s.findViewById(R.id.buttonSet));
        // The cloud address joins address 1, address 2, state, country and pin with "~" in that
        // order; the city goes to location instead.
        assertEquals("12 Main Road~Block B~MH~India~411001", standIns.cloud.user("asha@example.com").address);
        assertEquals("Pune", standIns.cloud.user("asha@example.com").location);
        assertEquals("9123456789", standIns.cloud.user("asha@example.com").phone);

        // After the singleton is cleared, the settings form must show the values saved above.
        restart();
        OtherScreensActivity again = userSettings();
        assertEquals("12 Main Road", ((EditText) again.findViewById(R.id.editTextAddress1)).getText().toString());
        assertEquals("Pune", ((EditText) again.findViewById(R.id.editTextCity)).getText().toString());
        assertEquals("411001", ((EditText) again.findViewById(R.id.editTextPin)).getText().toString());
        assertEquals("9123456789", ((EditText) again.findViewById(R.id.editTextMobile)).getText().toString());
    }

    @Test
    public void aFailedUserSettingsUpdateToastsAndStaysOnTheScreen() {
        loggedInUser("asha@example.com");
        OtherScreensActivity s = userSettings();
        // The network is stopped only after the form has loaded, so the load succeeds and only the
        // update fails.
        standIns.stop();
        type(s, R.id.editTextMobile, "9123456789");
        s.findViewById(R.id.buttonSet).performClick();
        idleUntil(() -> toast().startsWith("Unable to update User details."));
        assertNotNull("still on User settings", s.findViewById(R.id.buttonSet));
        // The cloud phone keeps the number given at registration.
        assertEquals("9876543210", standIns.cloud.user("asha@example.com").phone);
    }
}
