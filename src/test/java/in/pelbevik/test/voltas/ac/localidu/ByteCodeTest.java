/*
 * Round-trips Remote settings through ByteCode.generateByteCode, which builds a JSONArray of
 * status bytes, and ByteCode.parseByteCode, which rebuilds a Remote from that array given the
 * status's age in seconds. One test pins a few bytes of a fresh powered-on Remote and then encodes
 * and decodes every mode and fan pair. The others do the same for timers, where decoded times only
 * have to land within two minutes of the set ones (assertNear), and for the ionizer.
 */
package in.pelbevik.test.voltas.ac.localidu;

import static org.junit.Assert.*;

import in.pelbevik.test.voltas.ac.localidu.Model.FanSpeeds;
import in.pelbevik.test.voltas.ac.localidu.Model.Modes;
import in.pelbevik.test.voltas.ac.localidu.Model.Remote;
import in.pelbevik.test.voltas.ac.localidu.Model.Swing;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;
import in.pelbevik.test.voltas.ac.localidu.Util.ByteCode;

import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AC's 8-byte status, as the app writes it (remotes, voice) and reads it (cloud, module, realtime). */
@RunWith(RobolectricTestRunner.class)
public class ByteCodeTest {
    /**
     * One hour in milliseconds; 3,600,000 fits in an int before it is widened to long.
     */
    private static final long HOUR = 3600 * 1000;

    @Test
    public void writesTheAcLayoutAndReadsEveryModeFanAndToggleBack() throws Exception {
        Remote r = new Remote();
        r.setPower(Toggle.ON);
        // Only bytes 0, 1, 2, 5 and 7 are pinned here; byte 2 carries the temperature, 24 for a
        // fresh Remote.
        JSONArray x = ByteCode.generateByteCode(r);  // COOL, LOW fan, swing on, 24 degrees
        assertEquals(0x88, x.getInt(0));
        assertEquals(0x87, x.getInt(1));
        assertEquals(24, x.getInt(2));
        assertEquals(59, x.getInt(5));
        assertEquals(0, x.getInt(7));

        // The counter i sets the temperature and flips the toggles. Pairs a and b swap each pass,
        // so every field is seen both ON and OFF across the loop.
        int i = 0;
        for (Modes mode : Modes.values()) {
            for (FanSpeeds fan : FanSpeeds.values()) {
                Toggle a = i % 2 == 0 ? Toggle.ON : Toggle.OFF, b = i % 2 == 0 ? Toggle.OFF : Toggle.ON;
                r.setMode(mode);
                r.setFanSpeeds(fan);
                // The post-increment uses i before raising it, and i % 15 ranges 0..14, so
                // temperatures run 16 to 30. Trace: the first pass sets 16, the fifteenth 30, the
                // sixteenth 16 again.
                r.setTemperature(16 + i++ % 15);
                r.setPower(a);
                r.setSleep(b);
                r.setTurbo(a);
                r.setE_saver(b);
                r.setLight(a);
                r.setSwing(a == Toggle.ON ? Swing.ON : Swing.OFF);
                // Age 0 means the status is read as just written, so nothing is taken off any
                // timer.
                Remote back = ByteCode.parseByteCode(ByteCode.generateByteCode(r), 0);
                assertEquals(mode, back.getMode());
                assertEquals(fan, back.getFanSpeeds());
                assertEquals(r.getTemperature(), back.getTemperature());
                assertEquals(a, back.getPower());
                assertEquals(b, back.getSleep());
                assertEquals(a, back.getTurbo());
                assertEquals(b, back.getE_saver());
                assertEquals(a, back.getLight());
                assertEquals(r.getSwing(), back.getSwing());
            }
        }
    }

    @Test
    public void timersGoToTheAcClockAndComeBackAsTimesFromNow() {
        // Each length is tried for both an on timer and an off timer, including values past 12
        // hours and a full day.
        for (int hours : new int[]{1, 3, 13, 24}) {
            Remote on = new Remote();
            on.setTimerOnSet(Toggle.ON);
            // set on the dial, sent 700 ms later (RemoteDataAPICall)
            on.setDatetimeOn(new Date(System.currentTimeMillis() + hours * HOUR - 700));
            Remote back = ByteCode.parseByteCode(ByteCode.generateByteCode(on), 0);
            assertEquals(Toggle.ON, back.getTimerOnSet());
            assertEquals(Toggle.OFF, back.getTimerOffSet());
            assertNear(hours + " h on", on.getDatetimeOn(), back.getDatetimeOn());

            Remote off = new Remote();
            off.setPower(Toggle.ON);
            off.setTimerOffSet(Toggle.ON);
            off.setDatetimeOff(new Date(System.currentTimeMillis() + hours * HOUR - 700));
            back = ByteCode.parseByteCode(ByteCode.generateByteCode(off), 0);
            assertEquals(Toggle.ON, back.getTimerOffSet());
            assertNear(hours + " h off", off.getDatetimeOff(), back.getDatetimeOff());
            // a status the cloud stored 10 minutes ago: its timer is 10 minutes nearer now
            back = ByteCode.parseByteCode(ByteCode.generateByteCode(off), 600);
            assertNear(hours + " h off, 10 min old", new Date(off.getDatetimeOff().getTime() - 600000), back.getDatetimeOff());
        }
    }

    @Test
    public void bothTimersComeBackEachAsItsOwnTimeFromNow() {
        // Both timers are set at once, 3 h on and 5 h off; each must decode to its own time rather
        // than one shared value.
        Remote r = new Remote();
        r.setTimerOnSet(Toggle.ON);
        r.setTimerOffSet(Toggle.ON);
        r.setDatetimeOn(new Date(System.currentTimeMillis() + 3 * HOUR));
        r.setDatetimeOff(new Date(System.currentTimeMillis() + 5 * HOUR));
        Remote back = ByteCode.parseByteCode(ByteCode.generateByteCode(r), 0);
        assertNear("on", r.getDatetimeOn(), back.getDatetimeOn());
        assertNear("off", r.getDatetimeOff(), back.getDatetimeOff());
    }

    @Test
    public void ionizerComesBack() {
        Remote r = new Remote();
        r.setPower(Toggle.ON);
        r.setIonizer(Toggle.ON);
        assertEquals(Toggle.ON, ByteCode.parseByteCode(ByteCode.generateByteCode(r), 0).getIonizer());
    }

    /**
     * Accepts up to 120000 ms (2 * 60 * 1000) between expected and decoded times; the message
     * shows both dates when it fails.
     */
    private static void assertNear(String what, Date expected, Date actual) {
        long diff = Math.abs(expected.getTime() - actual.getTime());
        assertTrue(what + ": expected " + expected + " got " + actual, diff <= 2 * 60 * 1000);
    }
}
