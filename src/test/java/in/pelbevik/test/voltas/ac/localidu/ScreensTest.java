/*
 * Checks the side menu of the logged-in Home screen and the customer care screen. loggedInHome
 * logs a user in and waits for Home's device sync. open taps a menu item and returns the fragment
 * then shown in fragment_screens. The customer care test walks the runtime permission flow by
 * hand: it grants the permissions on the shadow activity, then feeds the results to
 * onRequestPermissionsResult, checking the call intent and the sent SMS.
 */
package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import in.pelbevik.test.voltas.ac.localidu.Fragment.CustomerCareFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.FAQFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.GettingStartedFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.HomeFragment;
import in.pelbevik.test.voltas.ac.localidu.Fragment.VoiceCommandsFragment;
import in.pelbevik.test.voltas.ac.localidu.Storage.StaticTempStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppTest {

    private OtherScreensActivity loggedInHome() {
        loggedInUser("asha@example.com");
        OtherScreensActivity activity = openHome();
        // Home's device sync shows a modal loading dialog; the menu is reached once it ends.
        idleUntil(() -> StaticTempStorage.deviceRefreshed);
        return activity;
    }

    /**
     * Returns whatever fragment fills fragment_screens after the menu tap; callers check its type.
     */
    private Fragment open(OtherScreensActivity activity, int menuId) {
        tapMenu(activity, menuId);
        // The condition is always true, so the wait ends at its first check.
        idleUntil(() -> true);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_screens);
    }

    @Test
    public void menuReachesTheScreens() {
        OtherScreensActivity activity = loggedInHome();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_screens) instanceof HomeFragment);
        assertTrue(open(activity, R.id.action_faq) instanceof FAQFragment);
        assertTrue(open(activity, R.id.action_getting_started) instanceof GettingStartedFragment);
        assertTrue(open(activity, R.id.action_customer_care) instanceof CustomerCareFragment);

        Fragment voice = open(activity, R.id.action_voice_commands);
        assertTrue(voice instanceof VoiceCommandsFragment);
        ExpandableListAdapter commands = ((ExpandableListView) voice.getView().findViewById(R.id.expListViewCommands)).getExpandableListAdapter();
        // Five command groups, none empty; the second command of the first group is the power-on
        // phrase.
        assertEquals(5, commands.getGroupCount());
        for (int group = 0; group < 5; group++) {
            assertTrue(commands.getChildrenCount(group) > 0);
        }
        assertEquals("switch on my ac", commands.getChild(0, 1));
        assertTrue(open(activity, R.id.action_home) instanceof HomeFragment);
    }

    @Test
    public void customerCareCallsAndTextsOnceAllowed() {
        OtherScreensActivity activity = loggedInHome();
        Fragment care = open(activity, R.id.action_customer_care);

        care.getView().findViewById(R.id.buttonCall).performClick();
        // The first call tap only asks for permission, under the fragment's call request code.
        assertEquals(CustomerCareFragment.CALL_PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Both permissions are granted on the shadow before the results are delivered by hand.
        shadowOf(activity).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        // the same action sent by another app places no call
        shadowOf(activity).clearNextStartedActivities();
        activity.sendBroadcast(new Intent(CustomerCareFragment.PERMISSION_REQUEST_RECEIVER).putExtra("CODE", "CALL"));
        idleUntil(() -> true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A result of 0 is PERMISSION_GRANTED, so the call goes ahead as an ACTION_CALL to the
        // care number.
        activity.onRequestPermissionsResult(CustomerCareFragment.CALL_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        idleUntil(() -> true);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + activity.getString(R.string.customer_care_call_no), call.getDataString());

        // The SMS grant first shows a confirmation dialog; its positive button sends the text.
        activity.onRequestPermissionsResult(CustomerCareFragment.SMS_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.SEND_SMS}, new int[]{0});
        idleUntil(() -> true);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        // The SMS shadow records the last message, whose destination must be the care SMS number.
        assertEquals(activity.getString(R.string.customer_care_sms_no),
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }
}
