/*
 * Switches the first stored device off by setting power OFF on a clone of it. When that device is
 * cloud enabled, the resulting byte code is sent on a background thread. The predicate is ignored
 * and the current power is not checked, so an AC that is already off is sent the command again.
 * Storage is updated only on a status 200 reply, and the result is spoken through TTSService.
 */
package in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands;

import android.content.Context;
import android.content.Intent;

import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.ByteCode;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.MostWantedCommand;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.Util.TTSService;

import java.util.List;

import org.json.JSONObject;

public class SmartACOffCommand extends MostWantedCommand {

    private static String TITLE = "Voltas Smart AC Off";
    private static String DEFAULT_PHRASE = "voltas smart ac switch off,switch off my ac,switch off my voltas ac";

    private Context context;

    public SmartACOffCommand(Context context) {
        this.context = context;
    }

    @Override
    public void execute(Context context, String predicate) {
        try {
            List<Device> devices = UserPrefsHandler.getInstance().getDevicesList();
            if (devices.size() > 0) {
                final Device device = (Device) devices.get(0).clone();
                // Power is set before the cloud check; on the non-cloud path the change is dropped
                // because the clone is never saved.
                device.getRemote().setPower(Toggle.OFF);
                if (device.isCloudEnabled()) {
                    // execute returns at once; the outcome is announced later from this thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String result = sendCommandToAC(ByteCode.generateByteCode(device.getRemote()), device.getRemote().getSmart_mode().getByteValue(), device.getDeviceKey());
                                JSONObject jsonObject = new JSONObject(result);
                                // Saving only here keeps the stored power state unchanged when the
                                // AC could not be reached.
                                if (jsonObject.getInt("status") == 200) {
                                    UserPrefsHandler.getInstance().updateDevice(device);
                                    speak("Your " + device.getName() + " A C is switched off");
                                }else{
                                    // Any status other than 200 is treated like a failed
                                    // connection.
                                    speak("Your " + device.getName() + " A C is unreachable");

                                }
                            } catch (Exception e) {
                                speak("Your " + device.getName() + " A C is unreachable");
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    speak("Your " + device.getName() + " is not cloud enabled");
                }
            } else {
                speak("You do not have any Voltas Smart AC in your account");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts TTSService once per message, passing the text in the toSpeak extra.
     */
    private void speak(String toSpeak) {
        Intent i = new Intent(context, TTSService.class);
        i.putExtra("toSpeak", toSpeak);
        context.startService(i);
    }

    @Override
    public boolean isAvailable(Context context) {
        return true;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDefaultPhrase() {
        return DEFAULT_PHRASE;
    }

    /**
     * The trigger phrases stay comma-separated after the colon.
     */
    public static String getCommandDetails(){
        return TITLE + ":" + DEFAULT_PHRASE;
    }
}
