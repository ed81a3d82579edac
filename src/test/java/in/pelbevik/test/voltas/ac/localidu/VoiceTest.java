/*
 * Checks spoken commands end to end. A sentence reaches VoiceAccessibilityService as a
 * text-changed accessibility event, and the reply is handed on as a start of TTSService, which the
 * test runs to read what it spoke. storedAc puts one AC state in three places: standIns' Ac, the
 * cloud registration and the phone's UserPrefsHandler store. A command can then be checked on both
 * the AC's status bytes and the stored remote. Refusal tests clone ac.status beforehand, so no
 * byte may change.
 */
package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.FanSpeeds;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.ByteCode;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.VoiceAccessibilityService;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.Util.TTSService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;

import standins.Ac;

public class VoiceTest extends AppTest {

    private Ac ac;
    private VoiceAccessibilityService service;

    /** A logged-in user whose AC "Bedroom" is online in the cloud and stored on the phone as the AC is. */
    private void storedAc(boolean power, boolean cloudEnabled) {
        String userKey = loggedInUser("asha@example.com");
        ac = standIns.addAc("A1B2C3", "127.0.0.2");
        ac.addRouter("home", "wifi-pass");
        // Always on the router; cloudEnabled only changes the cloud registration and the stored
        // flag.
        ac.connect("home", "wifi-pass", null);
        Device device = new Device();
        device.setName("Bedroom");
        device.setSystem_chip_id(ac.chipId);
        device.setDeviceKey(standIns.cloud.addDevice(userKey, ac, "Bedroom", 1, cloudEnabled));
        device.setIsCloudEnabled(cloudEnabled);
        device.getRemote().setPower(power ? Toggle.ON : Toggle.OFF);
        UserPrefsHandler.getInstance().updateDevice(device);
        ac.setStatus(acStatusOf(device));
    }

    private static int[] acStatusOf(Device device) {
        // ByteCode turns the remote into a JSON array; optInt gives 0 for any of the 8 places it
        // lacks.
        JSONArray x = ByteCode.generateByteCode(device.getRemote());
        int[] status = new int[8];
        for (int i = 0; i < 8; i++) status[i] = x.optInt(i);
        return status;
    }

    /** The recogniser's sentence as Android delivers it to the app's accessibility service. */
    private void say(String sentence) {
        // Created once per test and reused, so the service keeps its state across sentences.
        if (service == null) service = Robolectric.setupService(VoiceAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.getText().add(sentence);
        service.onAccessibilityEvent(event);
    }

    /** Waits for the reply to be handed to TTSService, runs the service and returns what it spoke. */
    private String spoken() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The reply comes later, so the wait polls until a service start is queued.
        idleUntil(() -> app.peekNextStartedService() != null);
        Intent intent = app.getNextStartedService();
        assertEquals(TTSService.class.getName(), intent.getComponent().getClassName());
        // Creating and starting the service hands it the intent that carries the reply.
        Robolectric.buildService(TTSService.class, intent).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is fired by hand with SUCCESS before the spoken text is read.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    private Device phoneAc() {
        // The first stored device; storedAc stores exactly one.
        return UserPrefsHandler.getInstance().getDevicesList().get(0);
    }

    @Test
    public void switchesTheAcOnAndOff() {
        storedAc(false, true);
        say("Switch on my AC");
        assertEquals("Your Bedroom A C is switched on", spoken());
        assertTrue(ac.power());
        assertEquals(Toggle.ON, phoneAc().getRemote().getPower());

        say("switch off my voltas ac");
        assertEquals("Your Bedroom A C is switched off", spoken());
        assertFalse(ac.power());
    }

    @Test
    public void setsFanSpeed() {
        storedAc(true, true);
        say("set my ac fan speed high");
        assertEquals("Your Bedroom A C fan speed is set to high", spoken());
        // The AC's fan value must equal the byte value of FanSpeeds.HIGH.
        assertEquals(FanSpeeds.HIGH.getByteValue(), ac.fanSpeed());
        assertEquals(FanSpeeds.HIGH, phoneAc().getRemote().getFanSpeeds());
    }

    @Test
    public void setsSwing() {
        storedAc(true, true);
        say("set ac swing off");
        assertEquals("Your Bedroom A C swing is off", spoken());
        assertEquals(0, ac.status[1] & 0x07);
        assertTrue(ac.power());
    }

    @Test
    public void setsTemperature() {
        storedAc(true, true);
        say("set my ac temperature 22");
        assertEquals("Your Bedroom A C temperature is set to 22 degree", spoken());
        assertEquals(22, ac.temperature());
        assertEquals(22, phoneAc().getRemote().getTemperature());
    }

    @Test
    public void refusesWithoutACloudAc() {
        loggedInUser("asha@example.com");
        say("switch on my ac");
        // With no devices stored, the reply is the no-AC message; a stored AC that is not cloud
        // enabled gets its own refusal and stays off.
        assertEquals("You do not have any Voltas Smart AC in your account", spoken());

        storedAc(false, false);
        say("switch on my ac");
        assertEquals("Your Bedroom is not cloud enabled", spoken());
        assertFalse(ac.power());
    }

    @Test
    public void refusesSettingsWhileTheAcIsOff() {
        storedAc(false, true);
        int[] before = ac.status.clone();
        for (String s : new String[]{"set my ac fan speed high", "set ac swing off", "set my ac temperature 22"}) {
            say(s);
            // All three setting commands are refused with the same message while the AC is off.
            assertEquals("Your Bedroom A C is switched off. Please switch on the A C first.", spoken());
        }
        assertArrayEquals(before, ac.status);
    }

    @Test
    public void refusesWrongValues() {
        storedAc(true, true);
        int[] before = ac.status.clone();
        // 31 and 15 fall outside the accepted range, a word is not a number, and turbo is not a
        // fan speed; none of them changes a byte.
        say("set my ac temperature 31");
        assertEquals("Temperature is too high. Please retry.", spoken());
        say("set my ac temperature 15");
        assertEquals("Temperature is too low. Please retry.", spoken());
        say("set my ac temperature twenty");
        assertEquals("Invalid temperature. Please retry.", spoken());
        say("set my ac fan speed turbo");
        assertEquals("Sorry, incorrect fan speed. Please retry.", spoken());
        assertArrayEquals(before, ac.status);
    }

    @Test
    public void reportsAnUnreachableAc() {
        storedAc(false, true);
        // First the AC is unpowered, then standIns is stopped; both give unreachable, and the
        // stored power stays OFF.
        ac.powered = false;
        say("switch on my ac");
        assertEquals("Your Bedroom A C is unreachable", spoken());

        standIns.stop();
        say("switch on my ac");
        assertEquals("Your Bedroom A C is unreachable", spoken());
        assertEquals(Toggle.OFF, phoneAc().getRemote().getPower());
    }

    @Test
    public void ignoresOtherSentences() {
        storedAc(false, true);
        int[] before = ac.status.clone();
        // with the AC off, a setting command that ran would refuse at once, before any thread
        say("please set my ac temperature 22");
        say("turn on the lights");
        // No reply service starts for either sentence, so neither matched a command.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertArrayEquals(before, ac.status);
    }
}
