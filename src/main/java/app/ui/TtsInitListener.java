/*
 * Sets the helper's ready flag when the speech engine reports init status 0, TextToSpeech.SUCCESS;
 * other statuses leave it unchanged.
 */
package app.ui;

import android.speech.tts.TextToSpeech;


public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final SpeechHelper ready;

    public TtsInitListener(SpeechHelper ready) {
        this.ready = ready;
    }

    @Override
    public final void onInit(int status) {
        if (status == 0) {
            ready.ready = true;
        }
    }
}
