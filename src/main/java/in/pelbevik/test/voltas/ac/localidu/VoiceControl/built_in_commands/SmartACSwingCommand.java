/*
 * Turns swing on or off for the first stored device according to the predicate. A clone of that
 * device is checked for cloud support and power, and its swing is set from whole-word matches. The
 * byte code is then sent on a background thread. On status 200 the clone is saved, and its swing
 * state is read back to choose the spoken reply. Messages go out by starting TTSService.
 */
package in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands;

import android.content.Context;
import android.content.Intent;

import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.Swing;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.ByteCode;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.MostWantedCommand;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.Util.TTSService;

import java.util.List;

import org.json.JSONObject;

public class SmartACSwingCommand extends MostWantedCommand {

    private static String TITLE = "Voltas Smart AC Swing Control";
    private static String DEFAULT_PHRASE = "voltas smart ac swing,set my ac swing,set voltas ac swing,set ac swing";

    /**
     * Context from the constructor, used by speak instead of execute's own context argument.
     */
    private Context context;

    public SmartACSwingCommand(Context context) {
        this.context = context;
    }

    @Override
    public void execute(Context context, String predicate) {
        try {
            List<Device> devices = UserPrefsHandler.getInstance().getDevicesList();
            if (devices.size() > 0) {
                final Device device = (Device) devices.get(0).clone();
                if (device.isCloudEnabled()) {
                    // A powered-off AC is refused before the predicate is read, so no command is
                    // sent.
                    if(device.getRemote().getPower() == Toggle.OFF){
                        speak("Your " + device.getName() + " A C is switched off. Please switch on the A C first.");
                        return;
                    }
                    // "on" and "off" count as whole words only, so words such as "conditioner"
                    // do not turn swing on; "on" is tested first.
                    if(predicate.matches(".*\\bon\\b.*")){
                        device.getRemote().setSwing(Swing.ON);
                    }else if(predicate.matches(".*\\boff\\b.*")){
                        device.getRemote().setSwing(Swing.OFF);
                    }
                    // The send runs off the caller's thread, so execute returns before the outcome
                    // is known.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Built from the clone's remote, which carries the swing value set
                                // above.
                                String result = sendCommandToAC(ByteCode.generateByteCode(device.getRemote()), device.getRemote().getSmart_mode().getByteValue(), device.getDeviceKey());
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.getInt("status") == 200) {
                                    UserPrefsHandler.getInstance().updateDevice(device);
                                    // The reply reads swing from the clone rather than from the
                                    // predicate, so it reports the value actually sent.
                                    if (device.getRemote().getSwing() == Swing.ON) {
                                        speak("Your " + device.getName() + " A C swing is on");
                                    } else {
                                        speak("Your " + device.getName() + " A C swing is off");
                                    }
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
     * Fixed hint string; execute does not consult it.
     */
    @Override
    public String getPredicateHint() {
        return "x";
    }

    /**
     * Static access to the title and comma-separated phrases, joined by a colon.
     */
    public static String getCommandDetails(){
        return TITLE + ":" + DEFAULT_PHRASE;
    }
}
