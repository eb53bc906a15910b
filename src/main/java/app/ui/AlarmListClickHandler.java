/*
 * Handles clicks on the rows of the arrival-alarm list. Each handler instance is tied to one
 * button, and its action code picks what a click does. Handlers reach the list screen through the
 * adapter's activity field. The sound preview relies on two pieces of state there: the static
 * alarmPlayer, and playingIndex, which is the row whose sound is playing. The other actions toggle
 * a row's batch checkbox, open the system ringtone picker, speak a row's note, delete one alarm,
 * or return a waypoint's position to the map screen.
 */
package app.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.HashSet;


public final class AlarmListClickHandler implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; any value other than 0 to 4 returns the tagged waypoint's
     * position.
     */
    public final int action;
    public final ArrivalAlarmAdapter host;

    public AlarmListClickHandler(ArrivalAlarmAdapter adapter, int action) {
        this.action = action;
        this.host = adapter;
    }

    @Override
    public final void onClick(View view) {
        switch( this.action ) {
            case 0:
                if(this.host.activity.batchMode) {
                    CheckBox cb = (CheckBox) view.getTag();
                    cb.setChecked( !cb.isChecked() );
                }
                return;
            case 1: {
                Pair tag = (Pair) view.getTag();
                Waypoint wp = (Waypoint) tag.first;
                int pos = (Integer) tag.second;
                ImageButton btn = (ImageButton) view;
                ArrivalAlarmAdapter arma = this.host;
                ArrivalAlarmList2Act act = arma.activity;
                // Starts or stops the preview only when no row is playing or the clicked row is
                // the one playing, so a second row cannot start while another plays.
                if (act.playingIndex < 0 || pos == act.playingIndex) {
                    MediaPlayer mp = ArrivalAlarmList2Act.alarmPlayer;
                    if (mp == null || !mp.isPlaying()) {
                        Uri uri = Uri.parse(wp.photo);
                        ArrivalAlarmList2Act.alarmPlayer = AppUtil.startLoopingPlayer(arma.context, uri);
                        btn.setImageResource( R.drawable.soundplay_r );
                        act.playingIndex = pos;
                    } else {
                        act.stopAlarmSound();
                        btn.setImageResource( R.drawable.soundplay );
                    }
                }
                return;
            }
            case 2: {
                Pair tag = (Pair) view.getTag();
                int pos = (Integer) tag.second;
                Intent intent = new Intent( "android.intent.action.RINGTONE_PICKER" );
                ArrivalAlarmList2Act act = this.host.activity;
                // The request code carries the row as pos plus 20, so row 3 asks with code 23.
                act.startActivityForResult( intent, pos + 20 );
                return;
            }
            case 3: {
                Waypoint wp = (Waypoint) view.getTag();
                SpeechHelper tts = this.host.activity.tts;
                String word = wp.note;
                tts.getClass();
                new BackgroundTask( tts, 7, word ).start();
                return;
            }
            case 4: {
                Integer pos = (Integer)view.getTag();
                ArrivalAlarmList2Act act = this.host.activity;
                // A playing sound belongs to this row only if its index matches, so it is stopped
                // before the row is deleted.
                if (pos == act.playingIndex) {
                    MediaPlayer mp = ArrivalAlarmList2Act.alarmPlayer;
                    if(mp != null && mp.isPlaying()) act.stopAlarmSound();
                }
                act.getClass();
                HashSet<Integer> sel = new HashSet();
                sel.add( pos );
                act.deleteAlarms( sel );
                return;
            }
            default:
                {
                    Waypoint wp = (Waypoint) view.getTag();
                    ArrivalAlarmAdapter arma = this.host;
                    Intent data = new Intent( arma.activity, MainAct.class );
                    data.putExtra( "R1", wp.lat );
                    data.putExtra( "R2", wp.lon );
                    // Result code -1 is RESULT_OK; extras R1 and R2 carry the latitude and
                    // longitude.
                    arma.activity.setResult( -1, data );
                    arma.activity.finish();
                    return;
                }
        }
    }
}
