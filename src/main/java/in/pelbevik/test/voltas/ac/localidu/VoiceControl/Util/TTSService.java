/*
 * Queues text on a TextToSpeech engine that is created when the service is created. Requests that
 * arrive before onInit reports success wait in pending and are spoken in arrival order once the
 * engine is ready. Each utterance gets the id "toSpeak" plus a counter, and lastUtteranceId holds
 * the newest one. The service stops itself only when that utterance finishes or fails. If
 * initialisation fails, the service stops and the pending texts are never spoken.
 */
package in.pelbevik.test.voltas.ac.localidu.VoiceControl.Util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Speaks the text given in the "toSpeak" extra, in the order the requests come, and stops itself
 * after the last one is spoken.
 */
public class TTSService extends Service implements TextToSpeech.OnInitListener {

    private static final String TAG = "TTSService";

    private TextToSpeech textToSpeech;
    private boolean ready = false;
    private final List<String> pending = new ArrayList<String>();
    private int utteranceCount = 0;
    /**
     * Volatile because the progress listener reads it from its callbacks, which the platform may
     * run on another thread.
     */
    private volatile String lastUtteranceId = null;

    @Override
    public void onCreate() {
        super.onCreate();
        textToSpeech = new TextToSpeech(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String toSpeak = (intent != null) ? intent.getStringExtra("toSpeak") : null;
        if (toSpeak != null) {
            if (ready) {
                speak(toSpeak);
            } else {
                // Spoken once the engine is ready.
                pending.add(toSpeak);
            }
        }
        // Not sticky: if the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Log.e(TAG, "TextToSpeech initialisation failed");
            stopSelf();
            return;
        }
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // For example, three requests get the ids toSpeak1, toSpeak2 and toSpeak3. Ending
                // toSpeak1 or toSpeak2 does nothing, and ending toSpeak3 stops the service. A
                // newer request moves the target, so the stop waits for it.
                if (utteranceId.equals(lastUtteranceId)) {
                    stopSelf();
                }
            }

            @Override
            public void onError(String utteranceId) {
                if (utteranceId.equals(lastUtteranceId)) {
                    stopSelf();
                }
            }
        });
        ready = true;
        for (String toSpeak : pending) {
            speak(toSpeak);
        }
        pending.clear();
    }

    @SuppressWarnings("deprecation")
    private void speak(String toSpeak) {
        utteranceCount++;
        lastUtteranceId = "toSpeak" + utteranceCount;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, lastUtteranceId);
        // QUEUE_ADD appends the text after anything still being spoken instead of cutting it off.
        textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_ADD, params);
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
