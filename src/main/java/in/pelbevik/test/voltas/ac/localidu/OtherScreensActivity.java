/*
 * Hosts the app's screens as fragments swapped into R.id.fragment_screens. The home fragment is
 * the base state, and each menu choice or remote request is pushed above it as a named back stack
 * entry. A static instance lets fragments reach the live activity to change screens, set the
 * action bar title, show the progress bar and control the realtime client. Logout closes that
 * client, removes the user key and returns to login. Permission results are passed on to fragments
 * by a local broadcast.
 */
package in.pelbevik.test.voltas.ac.localidu;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import in.pelbevik.test.voltas.ac.localidu.Activity.LoginActivity;
import in.pelbevik.test.voltas.ac.localidu.Fragment.AnalyticsFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.CustomerCareFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.DeviceSettings1Fragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.ErrorFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.FAQFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.FullRemoteFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.GettingStartedFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.HomeFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.QuickRemoteFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.UserSettings3Fragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.VoiceCommandsFragment;
import in.pelbevik.test.voltas.ac.localidu.Network.RealtimeClient;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;

public class OtherScreensActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the activity being
     * destroyed, so a newer activity created before an older one is destroyed keeps its reference.
     * getInstance() returns null when no activity is alive.
     */
    private static OtherScreensActivity instance = null;

    private SmoothProgressBar smoothProgressBar;

    /**
     * One client per activity. It is resumed at the end of onCreate.
     */
    private final RealtimeClient realtimeClient = new RealtimeClient();

    public static OtherScreensActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the home fragment is committed below, so that fragment can reach this
        // activity through getInstance().
        instance = this;
        setContentView(R.layout.activity_other_screens);

        final ActionBar actionBar = getSupportActionBar();
        // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone, so the
        // title stays hidden until showActionbarShowTitle turns it on.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.custom_actionbar);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#004465")));
        // The progress bar is part of the custom action bar view. It stays invisible until
        // setContentLoadingBar(true) is called.
        smoothProgressBar = (SmoothProgressBar) actionBar.getCustomView().findViewById(R.id.content_loading);
        smoothProgressBar.setVisibility(View.INVISIBLE);

        // When the activity is re-created, the fragment manager restores its own fragments and
        // back stack, so adding Home again would stack a second copy.
        if (savedInstanceState == null) {
            // HomeFragment stays at the bottom of the back stack; every other screen is added above it.
            String screenName = getIntent().getStringExtra("FRAGMENT_SCREEN_NAME");
            // A missing extra or "HOME" adds the home fragment. Any other value adds nothing here.
            if (screenName == null || "HOME".equals(screenName)) {
                // Committed without addToBackStack, so it is the state that switchToHomeFragment's
                // inclusive pop returns to.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_screens, new HomeFragment()).commit();
            }
        }
        // The realtime channel runs while this activity lives; Home closes it for a sync and resumes it after.
        resumeTCPClient();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_other_screens, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every screen choice builds a new fragment, while Home pops the stack instead of pushing.
        // Ids not handled here fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_home:
                switchToHomeFragment();
                return true;
            case R.id.action_analytics:
                showScreen(new AnalyticsFragment(), "Analytics", item);
                return true;
            case R.id.action_device_settings:
                showScreen(new DeviceSettings1Fragment(), "DeviceSettings1", item);
                return true;
            case R.id.action_user_settings:
                showScreen(new UserSettings3Fragment(), "UserSettings3", item);
                return true;
            case R.id.action_errors:
                showScreen(new ErrorFragment(), "Errors", item);
                return true;
            case R.id.action_voice_commands:
                showScreen(new VoiceCommandsFragment(), "VoiceCommands", item);
                return true;
            case R.id.action_customer_care:
                showScreen(new CustomerCareFragment(), "CustomerCare", item);
                return true;
            case R.id.action_faq:
                showScreen(new FAQFragment(), "FAQ", item);
                return true;
            case R.id.action_getting_started:
                showScreen(new GettingStartedFragment(), "GettingStarted", item);
                return true;
            case R.id.action_logout:
                logout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call pushes a new entry, so choosing an item twice stacks two copies. For example,
     * Home, then Analytics, then FAQ leaves two entries, and Back returns to Analytics and then to
     * Home.
     */
    private void showScreen(Fragment fragment, String name, MenuItem item) {
        showActionbarShowTitle(item.getTitle().toString());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_screens, fragment)
                .addToBackStack(name).commit();
    }

    /**
     * The client is shut down before the user key is deleted. finish() removes this activity, so
     * Back from the login screen does not come back here.
     */
    private void logout() {
        shutdownTCPClient();
        UserPrefsHandler.getInstance().deleteUserKey();
        Intent intent = new Intent(OtherScreensActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    public void switchToHomeFragment() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry and leaves only the home
        // fragment. The pop runs asynchronously, after this call returns.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void switchToQuickRemote(String chipid) {
        // The chosen device is stored in shared static storage before the remote fragment for the
        // same chip id is pushed.
        StaticTempStorage.selectedDevice = UserPrefsHandler.getInstance().getDevice(chipid);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_screens, QuickRemoteFragment.newInstance(chipid))
                .addToBackStack("QuickRemote").commit();
    }

    public void switchToFullRemote(String chipid) {
        StaticTempStorage.selectedDevice = UserPrefsHandler.getInstance().getDevice(chipid);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_screens, FullRemoteFragment.newInstance(chipid))
                .addToBackStack("FullRemote").commit();
    }

    public void hideActionbarHideTitle() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    public void showActionbarShowTitle(String title) {
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Posted to the UI thread so that worker threads can call this, because views may only be
     * changed on the main thread. INVISIBLE keeps the bar's space, so the action bar layout does
     * not shift.
     */
    public void setContentLoadingBar(final boolean isVisible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                smoothProgressBar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /** Cancels the realtime client's pending reconnect. */
    public void stopTimer() {
        realtimeClient.stopTimer();
    }

    /** Closes the realtime channel until resumeTCPClient(). */
    public void stopTCPClient() {
        realtimeClient.stop();
    }

    /**
     * Called from onCreate and again by other code after stopTCPClient.
     */
    public void resumeTCPClient() {
        realtimeClient.resume();
    }

    /** Closes the realtime channel with nothing left to open it again (logout, the AC's hotspot). */
    public void shutdownTCPClient() {
        // Cancels the pending reconnect before closing the channel, unlike stopTCPClient, which
        // only closes it.
        realtimeClient.stopTimer();
        realtimeClient.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. An empty array, as for a cancelled request, sends
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String code = null;
            // Only the two request codes defined by CustomerCareFragment map to a code. Any other
            // granted request is ignored.
            if (requestCode == CustomerCareFragment.CALL_PERMISSION_REQUEST_CODE) {
                code = "CALL";
            } else if (requestCode == CustomerCareFragment.SMS_PERMISSION_REQUEST_CODE) {
                code = "SMS";
            }
            if (code != null) {
                final Intent intent = new Intent(CustomerCareFragment.PERMISSION_REQUEST_RECEIVER);
                intent.putExtra("CODE", code);
                // The result arrives before the fragments resume and register their receivers.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(OtherScreensActivity.this).sendBroadcast(intent);
                    }
                });
            }
        }
    }
}
