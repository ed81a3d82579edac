/*
 * Each text of an accessibility event is lowercased, trimmed and tested against the commands in
 * array order. The first enabled command with a matching phrase runs, and handling of that event
 * ends there. The "VoiceControl" setting is set true when the service connects and false when it
 * is destroyed.
 */
package in.pelbevik.test.voltas.ac.localidu.VoiceControl;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import in.pelbevik.test.voltas.ac.localidu.Storage.UserPrefsHandler;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands.SmartACFanSpeedCommand;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands.SmartACOffCommand;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands.SmartACOnCommand;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands.SmartACSwingCommand;
import in.pelbevik.test.voltas.ac.localidu.VoiceControl.built_in_commands.SmartACTemperatureCommand;

/**
 * Reads the sentence the speech recogniser shows and hands it to the enabled command one of whose
 * phrases it starts with; the text after the phrase is the command's predicate. While the user has
 * the service switched on in the accessibility settings, the "VoiceControl" setting is on.
 */
public class VoiceAccessibilityService extends AccessibilityService {

    private static final String TAG = "VoiceAccessibility";

    private MostWantedCommand[] commands;

    @Override
    public void onCreate() {
        super.onCreate();
        // The order matters: when phrases of two commands could both match a sentence, the command
        // listed earlier wins.
        commands = new MostWantedCommand[]{
                new SmartACOnCommand(this),
                new SmartACOffCommand(this),
                new SmartACFanSpeedCommand(this),
                new SmartACSwingCommand(this),
                new SmartACTemperatureCommand(this)};
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        UserPrefsHandler.getInstance().setAccessibilitySetting(true);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        for (CharSequence text : event.getText()) {
            if (text == null) {
                continue;
            }
            String sentence = text.toString().toLowerCase().trim();
            for (MostWantedCommand command : commands) {
                // Disabled commands are skipped even when their phrase matches, so a later command
                // may still take the sentence.
                if (!command.isEnabled(this)) {
                    continue;
                }
                // Phrases are compared exactly as split on commas, without trimming or
                // lowercasing. Only the sentence is normalised.
                for (String phrase : command.getDefaultPhrase().split(",")) {
                    if (sentence.startsWith(phrase)) {
                        Log.d(TAG, command.getTitle() + ": " + sentence);
                        // For a phrase "set temperature", the text "Set Temperature 24 " becomes
                        // "set temperature 24", and the command receives the predicate "24".
                        command.execute(this, sentence.substring(phrase.length()).trim());
                        // Later texts of the same event and later commands are not tried.
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        UserPrefsHandler.getInstance().setAccessibilitySetting(false);
        super.onDestroy();
    }
}
