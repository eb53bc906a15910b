package app.ui;

import android.speech.tts.TextToSpeech;

import app.base.BookmarkAction;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final BookmarkAction ready;

    public TtsInitListener(BookmarkAction ready) {
        this.ready = ready;
    }

    @Override
    public final void onInit(int status) {
        if (status == 0) {
            ready.ready = true;
        }
    }
}
