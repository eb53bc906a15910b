/*
 * Builds one row per Waypoint for the arrival alarm list, combining each waypoint with the alarm
 * settings, sort and selection state held by ArrivalAlarmList2Act. getView binds the row's name,
 * icon, range, sound and speech controls and hands each control a listener kind plus a tag holding
 * the waypoint, its original index or its position. Observers are kept in the adapter's own set
 * instead of the superclass, and refresh clears the per-position icon cache, stops any playing
 * alarm sound and calls onChanged on each of them.
 */
package app.ui;

import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class ArrivalAlarmAdapter extends ArrayAdapter<Waypoint> {
    public final ArrivalAlarmList2Act activity;
    /**
     * refresh calls onChanged on every observer registered here.
     */
    public final HashSet<DataSetObserver> observers = new HashSet<>();
    public final ArrivalAlarmList2Act context;
    /**
     * Maps row position to the drawable id chosen for that row; filled lazily in getView and
     * emptied in refresh, since a position can point to a different waypoint after a change.
     */
    public final HashMap<Integer, Integer> iconCache = new HashMap<>();
    public ArrayList items;
    public final LayoutInflater inflater;
    public final MultiCallback hintCallback;

    /**
     * act becomes the activity field used for alarm state, while the second activity supplies the
     * superclass context, the inflater and the context field.
     */
    public ArrivalAlarmAdapter(ArrivalAlarmList2Act act, ArrivalAlarmList2Act activity, ArrayList objects) {
        super(activity, R.layout.bookmark_row, objects);
        this.activity = act;
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.hintCallback = new MultiCallback(1, this);
        this.context = activity;
        this.items = objects;
        this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
    }

    public final void refresh() {
        this.iconCache.clear();
        boolean w = ArrivalAlarmList2Act.debug;
        this.activity.stopAlarmSound();
        Iterator<DataSetObserver> it = this.observers.iterator();
        while (it.hasNext()) {
            it.next().onChanged();
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row;
        // Recycled rows are used as they are, so every view below is reset on each call, including
        // text color, tags and listeners.
        if (convertView == null) {
            row = this.inflater.inflate(R.layout.arrival_alarm_row2, parent, false);
        } else {
            row = convertView;
        }

        Waypoint wp = (Waypoint) this.items.get(position);

        TextView tvName = row.findViewById(R.id.ltext1);
        EditText edtAlarmRange = row.findViewById(R.id.edtAlarmRange);
        TextView txtAlarmSpeak = row.findViewById(R.id.txtAlarmSpeak);
        CheckBox chkSound = row.findViewById(R.id.chkAlarmSound);
        CheckBox chkSpeak = row.findViewById(R.id.chkAlarmSpeak);
        ImageButton btnPlaySound = row.findViewById(R.id.btnAlarmSoundPlay);
        ImageButton btnChoiceSound = row.findViewById(R.id.btnAlarmSoundChoice);
        ImageButton btnPlaySpeak = row.findViewById(R.id.btnAlarmSpeakPlay);
        ImageButton btnJump = row.findViewById(R.id.ibtnAlarmJump);

        ArrivalAlarmList2Act es = this.activity;
        Waypoint wpAlarm = ArrivalAlarmList2Act.lookupAlarm(es.sortedAlarms, wp);
        // The original index comes from positionIndex via alarmKey and is compared with
        // playingIndex to pick the playing icon.
        Integer orgIndex = (Integer) es.positionIndex.get(ArrivalAlarmList2Act.alarmKey(wp));
        boolean isPlaying = orgIndex == this.activity.playingIndex;

        ArrivalAlarmList2Act geojsonAct = this.activity;
        // Green (0xFF00FF00) marks the row whose "lat lon" string equals lastKey, and only while
        // currentSort equals currentGroup; every other row is white (-1).
        boolean highlight = geojsonAct.lastKey != null && geojsonAct.currentSort == geojsonAct.currentGroup
                && geojsonAct.lastKey.equals(wp.lat + " " + wp.lon);
        if (highlight) {
            tvName.setTextColor(-16711936);
        } else {
            tvName.setTextColor(-1);
        }

        Integer cached = (Integer) this.iconCache.get(position);
        if (cached == null) {
            Integer pinRes;
            // An alarm with an iconId other than -1 uses that pin; otherwise the third entry of
            // its group's name array is parsed, with pin 0 when the group is missing; a waypoint
            // without an alarm gets ball_y_s.
            if (wpAlarm != null) {
                if (wpAlarm.iconId != -1) {
                    int parsedPin = wpAlarm.iconId;
                    pinRes = CommonGraphics.pinDrawableIds[parsedPin];
                } else {
                    String[] groupArr = (String[]) this.activity.groupNames.get(wpAlarm.sortKey);
                    int parsedPin = groupArr != null ? CommonGraphics.parsePinIndex(groupArr[2]) : 0;
                    pinRes = CommonGraphics.pinDrawableIds[parsedPin];
                }
            } else {
                pinRes = R.drawable.ball_y_s;
            }
            cached = pinRes;
            this.iconCache.put(position, cached);
        }

        tvName.setText(wp.name);
        tvName.setCompoundDrawablesWithIntrinsicBounds(cached.intValue(), 0, 0, 0);

        if (TextUtils.isEmpty(wp.note)) {
            txtAlarmSpeak.setText("");
        } else {
            txtAlarmSpeak.setTag(wp);
            ViewUtil.bindHint(txtAlarmSpeak, wp.note, this.hintCallback);
        }

        View customView = row.findViewById(R.id.llAlarmCustom);
        boolean useAlt = this.activity.useAltSetting;
        // 0 and 8 are View.VISIBLE and View.GONE.
        int vis = useAlt ? 0 : 8;
        customView.setVisibility(vis);

        edtAlarmRange.setTag(wp);
        // A mode of 0 shows an empty range field rather than "0".
        edtAlarmRange.setText(wp.mode == 0 ? "" : String.valueOf(wp.mode));
        edtAlarmRange.setOnFocusChangeListener(new AlarmEditFocusListener(this));

        // Sound controls carry a Pair of waypoint and original index, while speech controls carry
        // only the waypoint.
        chkSound.setTag(new Pair(wp, orgIndex));
        // The sound box is checked when the waypoint has a photo value and the speech box when it
        // has a note; the play and choice buttons are enabled to match.
        chkSound.setChecked(!TextUtils.isEmpty(wp.photo));
        chkSound.setOnCheckedChangeListener(new AlarmCheckedListener(this, 0));

        chkSpeak.setTag(wp);
        chkSpeak.setChecked(!TextUtils.isEmpty(wp.note));
        chkSpeak.setOnCheckedChangeListener(new AlarmCheckedListener(this, 1));

        btnPlaySound.setTag(new Pair(wp, orgIndex));
        btnPlaySound.setEnabled(chkSound.isChecked());
        btnPlaySound.setOnClickListener(new AlarmListClickHandler(this, 1));
        btnPlaySound.setImageResource(isPlaying ? R.drawable.soundplay_r : R.drawable.soundplay);

        btnChoiceSound.setTag(new Pair(wp, orgIndex));
        btnChoiceSound.setEnabled(chkSound.isChecked());
        btnChoiceSound.setOnClickListener(new AlarmListClickHandler(this, 2));

        btnPlaySpeak.setTag(wp);
        btnPlaySpeak.setEnabled(chkSpeak.isChecked());
        btnPlaySpeak.setOnClickListener(new AlarmListClickHandler(this, 3));

        View btnDelete = row.findViewById(R.id.btnAlarmDelete);
        btnDelete.setTag(Integer.valueOf(position));
        row.findViewById(R.id.btnAlarmDelete).setOnClickListener(new AlarmListClickHandler(this, 4));

        btnJump.setTag(wp);
        btnJump.setVisibility(this.activity.fromBookmark ? 0 : 8);
        btnJump.setOnClickListener(new AlarmListClickHandler(this, 5));

        CheckBox chkBatch = row.findViewById(R.id.chkBatch);
        // The listener is attached before setChecked, so restoring the selectedSet state fires
        // listener kind 2 whenever a recycled box changes state.
        chkBatch.setTag(Integer.valueOf(position));
        chkBatch.setOnCheckedChangeListener(new AlarmCheckedListener(this, 2));
        chkBatch.setChecked(this.activity.selectedSet.contains(position));

        // The name's tag is the batch check box, which gives the kind 0 click handler access to
        // it.
        tvName.setTag(chkBatch);
        tvName.setOnClickListener(new AlarmListClickHandler(this, 0));

        this.activity.setRowBatchState(row);
        return row;
    }

    /**
     * A null item is enabled only outside batch mode; a waypoint is enabled unless its name is the
     * empty string.
     */
    @Override
    public final boolean isEnabled(int position) {
        Waypoint layer = (Waypoint) this.items.get(position);
        if (layer == null) {
            return !this.activity.batchMode;
        }
        return !"".equals(layer.name);
    }

    @Override
    public final void registerDataSetObserver(DataSetObserver observer) {
        this.observers.add(observer);
    }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer) {
        this.observers.remove(observer);
    }
}
