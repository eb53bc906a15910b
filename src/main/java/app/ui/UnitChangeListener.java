/*
 * Radio-group listener for MyLocDialog: it saves the checked option's position in start
 * preferences under MLDUT and, for the first two options, fills the text field with a map URL for
 * the waypoint.
 */
package app.ui;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrovio.chizroid.MainAct;

public final class UnitChangeListener implements RadioGroup.OnCheckedChangeListener
{
    public final MyLocDialog owner;
    public final EditText text;
    public final Waypoint info;

    public UnitChangeListener(MyLocDialog dialog, EditText editText, Waypoint waypoint)
    {
        this.owner = dialog;
        this.text = editText;
        this.info = waypoint;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId)
    {
        MyLocDialog dialog = this.owner;
        int idx = GeoUtil.indexOfInt(MyLocDialog.urlRadioIds, checkedId);
        // The dialog's urlGroupIds field is cast to MainAct to reach the start preferences.
        MainAct act = (MainAct) dialog.urlGroupIds;
        SharedPreferences.Editor editor = SettingsStore.getStartPrefs(act).edit();
        editor.putInt("MLDUT", idx);
        editor.apply();

        Waypoint info = this.info;
        TextView textView = this.text;
        // Position 0 builds the URL with type 2 and position 1 with type 1; any other position
        // leaves the text as it was.
        if (idx == 0)
        {
            String url2 = GeoUtil.buildMapUrl(info.lat, info.lon, 2);
            textView.setText(url2);
        }
        else if (idx == 1)
        {
            String url1 = GeoUtil.buildMapUrl(info.lat, info.lon, 1);
            textView.setText(url1);
        }
    }
}
