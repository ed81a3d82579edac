/*
 * Handles a spoken "set temperature" command for the first saved device. It checks that the device
 * is cloud enabled and powered on, pulls the number out of the spoken predicate and checks it
 * against the 16–30 range. It then sends the encoded remote state on a background thread and saves
 * the updated device only when the reply has status 200. Every outcome is reported to the user by
 * starting the speech service with a sentence.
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

public class SmartACTemperatureCommand extends MostWantedCommand {


    private static String TITLE = "Voltas Smart AC Temperature Control";

    /**
     * Comma-separated trigger phrases; getCommandDetails joins them to the title with a colon.
     */
    private static String DEFAULT_PHRASE = "voltas smart ac set temperature,set my ac temperature,set my voltas ac temperature,set ac temperature";

    /**
     * speak uses this constructor context, not the context passed to execute.
     */
    private Context context;

    public SmartACTemperatureCommand(Context context) {
        this.context = context;
    }

    @Override
    public void execute(Context context, String predicate) {

        try
        {
            List<Device> deviceList = UserPrefsHandler.getInstance().getDevicesList();

            if(deviceList.size() > 0) {
                // Only the first device in the list is acted on. A clone is edited and written
                // back through updateDevice only after a 200 reply.
                Device device = (Device) deviceList.get(0).clone();
                if(device.isCloudEnabled()) {
                    if(device.getRemote().getPower() == Toggle.OFF) {
                        speak("Your " + device.getName() + " A C is switched off. Please switch on the A C first.");
                    } else {
                        // Every character except digits and dots is stripped, so "set 24 degrees"
                        // becomes "24". Input with no digits, or a decimal such as "24.5", makes
                        // parseInt throw NumberFormatException, which the handler below speaks as
                        // an invalid temperature.
                        final int temperature = Integer.parseInt(predicate.replaceAll("[^\\.0123456789]","")) ;
                        // Accepted values run from 16 to 30 inclusive; anything outside is spoken
                        // back without sending.
                        if(temperature < 16) {
                            speak("Temperature is too low. Please retry.");
                        } else if(temperature > 30) {
                            speak("Temperature is too high. Please retry.");
                        } else {
                            device.getRemote().setTemperature(temperature);
                            // The network call runs off the calling thread, so its failures are
                            // caught inside run and spoken as unreachable, not by the outer catch
                            // blocks.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String response = sendCommandToAC(ByteCode.generateByteCode(device.getRemote()), device.getRemote().getSmart_mode().getByteValue(), device.getDeviceKey());
                                        // Any status other than 200 leaves the stored device
                                        // unchanged.
                                        if (new JSONObject(response).getInt("status") == 200) {
                                            UserPrefsHandler.getInstance().updateDevice(device);
                                            speak("Your "+device.getName()+" A C temperature is set to "+temperature+" degree");
                                        } else {
                                            speak("Your " + device.getName() + " A C is unreachable");
                                        }
                                    } catch (Exception e) {
                                        speak("Your " + device.getName() + " A C is unreachable");
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                } else {
                    speak("Your " + device.getName() + " is not cloud enabled");
                }
            } else {
                speak("You do not have any Voltas Smart AC in your account");
            }
        }
        catch (NumberFormatException e) {
            speak("Invalid temperature. Please retry.");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts TTSService with the sentence in the "toSpeak" extra.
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
     * Returns the title and trigger phrases in the form "title:phrase1,phrase2,...".
     */
    public static String getCommandDetails() {
        return TITLE + ":" + DEFAULT_PHRASE;
    }
}
