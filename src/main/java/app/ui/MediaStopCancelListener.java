/*
 * Cancel listener that silences an alarm sound kept in static fields: type 0 acts on
 * ArrivalAlarmList2Act, and any other type acts on YtlogObserver.
 */
package app.ui;

import android.content.DialogInterface;
import android.media.MediaPlayer;

import com.selrovio.chizroid.ArrivalAlarmList2Act;

public final class MediaStopCancelListener implements DialogInterface.OnCancelListener {
    public final int type;

    public MediaStopCancelListener(int type) {
        this.type = type;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (type) {
            case 0: {
                MediaPlayer player = ArrivalAlarmList2Act.alarmPlayer;
                // The player is stopped, released and set to null, so the static field no longer
                // points at a released player.
                if (player != null) {
                    player.stop();
                    ArrivalAlarmList2Act.alarmPlayer.release();
                    ArrivalAlarmList2Act.alarmPlayer = null;
                }
                // soundPlaying is read before it is cleared below; when it is already false, the
                // pending alarm options are reset to 0 and the spoken word is cleared.
                if (!ArrivalAlarmList2Act.soundPlaying) {
                    ArrivalAlarmList2Act.radiusOption = 0;
                    ArrivalAlarmList2Act.soundOption = 0;
                    ArrivalAlarmList2Act.speakOption = 0;
                    ArrivalAlarmList2Act.batchRange = 0;
                    ArrivalAlarmList2Act.speakWord = null;
                }
                ArrivalAlarmList2Act.soundPlaying = false;
                break;
            }
            default: {
                MediaPlayer player = YtlogObserver.alarmPlayer;
                if (player != null) {
                    player.stop();
                    YtlogObserver.alarmPlayer.release();
                    YtlogObserver.alarmPlayer = null;
                }
                // Same order as above; the reset here also sets useBookmarkAttrib back to true.
                if (!YtlogObserver.soundPlaying) {
                    YtlogObserver.alarmSpeakWord = null;
                    YtlogObserver.alarmRange = 0;
                    YtlogObserver.useBookmarkAttrib = true;
                }
                YtlogObserver.soundPlaying = false;
                break;
            }
        }
    }
}
