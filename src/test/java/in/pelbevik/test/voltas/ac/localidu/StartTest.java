/*
 * Checks the first start: the splash screen shows a warning dialog, and accepting it opens the
 * login screen. The main looper is idled after the click so the queued start of LoginActivity is
 * recorded before it is read.
 */
package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import in.pelbevik.test.voltas.ac.localidu.Activity.LoginActivity;
import in.pelbevik.test.voltas.ac.localidu.Activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsWarningThenLogin() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
