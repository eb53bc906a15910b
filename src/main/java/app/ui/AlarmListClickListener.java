/*
 * Dialog button handler that imports the captured alarm list into ArrivalAlarmList2Act, choosing
 * the follow-up task by kind; the clicked button index is never consulted.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.ArrivalAlarmList2Act;

import java.util.List;

// 도착 알람 목록 다이얼로그의 버튼 처리입니다.
public final class AlarmListClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ArrivalAlarmList2Act activity;
    public final List items;

    public AlarmListClickListener(ArrivalAlarmList2Act activity, List items, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        List items = this.items;
        ArrivalAlarmList2Act act = this.activity;
        // The follow-up passed to importAlarms is the activity's reloadTask for kind 0, and for
        // any other kind a new DispatchTask2 built with code 2 and this listener.
        switch (kind) {
            case 0:
                act.importAlarms(items, act.reloadTask);
                return;
            default:
                DispatchTask2 showAds = new DispatchTask2(2, this);
                boolean _ddebug = ArrivalAlarmList2Act.debug;
                act.importAlarms(items, showAds);
                return;
        }
    }
}
