/*
 * Holds only shared state and does no work. Code that creates the engine, marks it ready or speaks
 * must synchronize on lock itself.
 */
package app.ui;

import android.app.Activity;

/**
 * The arrival alarm list's text-to-speech engine: tts is the TextToSpeech (null once shut down),
 * ready is set when it has initialised, and lock guards starting and stopping speech.
 */
public final class SpeechHelper {
    public final Activity activity;
    public final Object lock = new Object();
    public Object tts;
    /**
     * volatile, so a write on one thread is seen by reads on another without holding lock.
     */
    public volatile boolean ready;

    public SpeechHelper(Activity activity) {
        this.activity = activity;
    }
}
