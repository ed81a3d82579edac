/*
 * Sets the fan speed of the first stored device from words in the spoken predicate. execute works
 * on a clone of that device and refuses when it is not cloud enabled or is powered off. It then
 * picks a speed and sends the byte code from ByteCode.generateByteCode on a new thread via
 * sendCommandToAC. The stored device is replaced through updateDevice only when the JSON reply has
 * status 200, and results are announced by starting TTSService with the message.
 */
package in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands;

import android.content.Context;
import android.content.Intent;

import in.pelbevik.test.voltas.ac.localidu.Model.Device;
import in.pelbevik.test.voltas.ac.localidu.Model.FanSpeeds;
import in.pelbevik.test.voltas.ac.localidu.Model.Toggle;
import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.Util.ByteCode;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.MostWantedCommand;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.Util.TTSService;

import java.util.List;

import org.json.JSONObject;

public class SmartACFanSpeedCommand extends MostWantedCommand {

    private static String TITLE = "Voltas Smart AC Fan Speed Control";
    /**
     * Comma-separated trigger phrases; getCommandDetails returns them after TITLE and a colon.
     */
    private static String DEFAULT_PHRASE = "voltas smart ac set fan speed,set my ac fan speed,set my voltas ac fan speed,set ac fan speed";

    /**
     * Context from the constructor; speak uses it rather than the context passed to execute.
     */
    private Context context;

    public SmartACFanSpeedCommand(Context context) {
        this.context = context;
    }

    @Override
    public void execute(Context context, String predicate) {
        try {
            // Only the first device in the list is ever controlled; an empty list gets a spoken
            // notice and nothing is sent.
            List<Device> devices = UserPrefsHandler.getInstance().getDevicesList();
            if (devices.size() > 0) {
                final Device device = (Device) devices.get(0).clone();
                if (device.isCloudEnabled()) {
                    // Final so the background thread can read the spoken speed name after the
                    // branch below assigns it.
                    final String s;
                    // Power is checked before the predicate, so a switched-off AC gets the
                    // switch-on prompt and no command is sent, whatever speed was asked for.
                    if(device.getRemote().getPower() == Toggle.OFF){
                        speak("Your " + device.getName() + " A C is switched off. Please switch on the A C first.");
                        return;
                    }
                    // Plain substring tests in fixed order, and the first match wins: for "set fan
                    // high not low" the low branch is taken. Text with none of the four words is
                    // refused, and a null predicate throws here and ends in the outer catch
                    // without speech.
                    if(predicate.contains("low")){
                        device.getRemote().setFanSpeeds(FanSpeeds.LOW);
                        s = "low";
                    }else if(predicate.contains("medium")){
                        device.getRemote().setFanSpeeds(FanSpeeds.MED);
                        s = "medium";
                    }else if(predicate.contains("high")){
                        device.getRemote().setFanSpeeds(FanSpeeds.HIGH);
                        s = "high";
                    }else if(predicate.contains("auto")){
                        device.getRemote().setFanSpeeds(FanSpeeds.AUTO);
                        s = "auto";
                    }else{
                        speak("Sorry, incorrect fan speed. Please retry.");
                        return;
                    }
                    // The network call runs off the caller's thread, so execute returns before any
                    // reply is spoken.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Sends the byte code built from the clone's remote, the
                                // smart-mode byte value and the device key; the reply is parsed as
                                // JSON.
                                String result = sendCommandToAC(ByteCode.generateByteCode(device.getRemote()), device.getRemote().getSmart_mode().getByteValue(), device.getDeviceKey());
                                JSONObject jsonObject = new JSONObject(result);
                                // Only status 200 saves the changed clone; any other status leaves
                                // storage untouched and is reported as unreachable.
                                if (jsonObject.getInt("status") == 200) {
                                    UserPrefsHandler.getInstance().updateDevice(device);
                                    speak("Your " + device.getName() + " A C fan speed is set to " + s);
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
     * Each message starts TTSService with the text in the toSpeak extra; the caller does not wait
     * for it to be spoken.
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

    @Override
    public String getPredicateHint() {
        return "x";
    }

    /**
     * Static, so the title and phrases can be read without creating the command.
     */
    public static String getCommandDetails(){
        return TITLE + ":" + DEFAULT_PHRASE;
    }
}
