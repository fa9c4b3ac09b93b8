/*
 * Speaks text through one shared TextToSpeech, built on the first getInstance. The engine starts
 * asynchronously, and onInit sets the Chinese locale when start-up succeeds.
 */
package com.syneRio.core.common;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 语音播报
 */
public class SpeechUtils {
    private static SpeechUtils singleton;
    private TextToSpeech textToSpeech;

    /**
     * Only the first caller's context builds the engine; contexts passed later are ignored.
     */
    public static synchronized SpeechUtils getInstance(Context context) {
        if (singleton == null) {
            singleton = new SpeechUtils(context);
        }
        return singleton;
    }

    private SpeechUtils(Context context) {
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(Locale.CHINA);
                }
            }
        });
    }

    public void speakText(String text) {
        // QUEUE_FLUSH cuts off whatever is still being spoken; before the engine has bound, speak
        // returns an error and nothing is heard.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }
}
