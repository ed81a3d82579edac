/*
 * Switches the first stored device on by setting power to ON on a clone. For a cloud-enabled
 * device, the byte code is sent on a new thread and the clone is saved only if the reply status is
 * 200. Unlike the fan-speed and swing commands, there is no power precheck, and the predicate is
 * never read. Messages are spoken by starting TTSService.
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

public class SmartACOnCommand extends MostWantedCommand {

    private static String TITLE = "Voltas Smart AC ON";
    private static String DEFAULT_PHRASE = "voltas smart ac switch on,switch on my ac,switch on my voltas ac";

    private Context context;

    public SmartACOnCommand(Context context) {
        this.context = context;
    }

    @Override
    public void execute(Context context, String predicate) {
        try {
            // Only index 0 is used; with no devices the user is told so and nothing is sent.
            List<Device> devices = UserPrefsHandler.getInstance().getDevicesList();
            if (devices.size() > 0) {
                final Device device = (Device) devices.get(0).clone();
                // Set before the cloud check, but saved only after a successful send.
                device.getRemote().setPower(Toggle.ON);
                if (device.isCloudEnabled()) {
                    // Runs the request off the caller's thread; execute does not wait for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String result = sendCommandToAC(ByteCode.generateByteCode(device.getRemote()), device.getRemote().getSmart_mode().getByteValue(), device.getDeviceKey());
                                JSONObject jsonObject = new JSONObject(result);
                                // Any status other than 200, like any exception below, is reported
                                // as unreachable, and the stored power stays as it was.
                                if (jsonObject.getInt("status") == 200) {
                                    UserPrefsHandler.getInstance().updateDevice(device);
                                    speak("Your " + device.getName() + " A C is switched on");
                                }else{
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
     * Each call starts TTSService with the message in the toSpeak extra.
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
     * Static, so callers can list this command's title and phrases without an instance.
     */
    public static String getCommandDetails(){
        return TITLE + ":" + DEFAULT_PHRASE;
    }
}
