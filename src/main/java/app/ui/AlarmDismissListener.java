/*
 * Dialog dismissal handler that stops and releases an alarm sound player held in static fields of
 * one of two owners, picked by the action code: 0 targets ArrivalAlarmList2Act, and any other
 * value targets YtlogObserver. If the owner's soundPlaying flag is false at dismissal, its pending
 * alarm settings are reset. The flag is then cleared in every case, so the next dismissal resets
 * them.
 */
package app.ui;

import android.content.DialogInterface;
import android.media.MediaPlayer;

import com.selrovio.chizroid.ArrivalAlarmList2Act;

public final class AlarmDismissListener implements DialogInterface.OnDismissListener {
    public final int action;

    public AlarmDismissListener(int codeIdx) {
        action = codeIdx;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (action) {
            case 0:
                MediaPlayer mediaPlayer = ArrivalAlarmList2Act.alarmPlayer;
                // The player is set to null after release, so a second dismissal finds null and
                // does not stop or release it again.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    ArrivalAlarmList2Act.alarmPlayer.release();
                    ArrivalAlarmList2Act.alarmPlayer = null;
                }
                // With soundPlaying true, these options survive this dismissal.
                if (!ArrivalAlarmList2Act.soundPlaying) {
                    ArrivalAlarmList2Act.radiusOption = 0;
                    ArrivalAlarmList2Act.soundOption = 0;
                    ArrivalAlarmList2Act.speakOption = 0;
                    ArrivalAlarmList2Act.batchRange = 0;
                    ArrivalAlarmList2Act.speakWord = null;
                }
                ArrivalAlarmList2Act.soundPlaying = false;
                return;
            default:
                MediaPlayer playerAlt = YtlogObserver.alarmPlayer;
                if (playerAlt != null) {
                    playerAlt.stop();
                    YtlogObserver.alarmPlayer.release();
                    YtlogObserver.alarmPlayer = null;
                }
                if (!YtlogObserver.soundPlaying) {
                    YtlogObserver.alarmRange = 0;
                    YtlogObserver.alarmSpeakWord = null;
                    // This reset sets useBookmarkAttrib to true, while the other fields go to zero
                    // or null.
                    YtlogObserver.useBookmarkAttrib = true;
                }
                YtlogObserver.soundPlaying = false;
        }
    }
}
