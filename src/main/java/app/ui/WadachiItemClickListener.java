/*
 * Click handler for a list screen of track entries, where action picks the behaviour. 0 finishes
 * the activity, 1 opens the entry's URL, 2 shares its name and URL through a chooser, and any
 * other value opens a track settings dialog for loading the entry. Every action except 0 reads the
 * entry from the clicked view's tag, which must be a WadachiEntry.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.WadachiListAct;

import java.io.File;

import com.selrovio.chizroid.wadachi.WadachiEntry;

public final class WadachiItemClickListener implements View.OnClickListener {

  public final int action;
  public final WadachiListAct activity;

  public WadachiItemClickListener(WadachiListAct act, int variant){
    action = variant;
    activity = act;
  }

  @Override
  public final void onClick(View view){
    WadachiListAct act = this.activity;

    switch(this.action){

      case 0:
        act.shuttingDown = true;
        act.finish();
        break;
      default: {
        // The view is disabled so that a repeated tap cannot open a second settings dialog.
        view.setEnabled(false);
        WadachiEntry wadachi = (WadachiEntry)view.getTag();

        File gpxx = WadachiListAct.gpxCacheFile(act, wadachi);

        String name = wadachi.name;
        String url = wadachi.url;
        int oLevel = wadachi.pointCount;
        int maxPt = SettingsStore.getMabiDefault(act);
        // With a default maximum of 500, a track of 320 points gives level 0 and one of 800 points
        // gives 500.
        int level = wadachi.pointCount <= maxPt ? 0 : maxPt;
        int movType = SettingsStore.getStartPrefs(act).getInt("LCYRLS", 0);


        // Positional parameters passed unchanged to showTrackSettingDialog, which defines what
        // each slot means.
        String[] param = {
          name,
          url,
          null,
          String.valueOf(oLevel),
          "1",
          String.valueOf(level),
          null,
          "0",
          String.valueOf(0),
          null,
          String.valueOf(0),
          String.valueOf(0),
          String.valueOf(-1)

        };

        // The RouteApi receives this listener and the cached GPX file for the entry.
        RouteApi api = new RouteApi(this, gpxx, 12, false);
        GpxManageAct.showTrackSettingDialog(act, null, param, false, false, movType, true, null, api);

      }
      break;

      case 1: {
        WadachiEntry wadachi = (WadachiEntry) view.getTag();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uri.parse does no validation. If no installed app can view the URL, startActivity throws
        // ActivityNotFoundException.
        intent.setData(Uri.parse(wadachi.url));
        act.startActivity(intent);
      }
      break;

      case 2: {
        WadachiEntry wadachi = (WadachiEntry)view.getTag();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.wla_share, wadachi.name) + " " + wadachi.url);
        try {
          // The chooser has a null title. If no app can receive the share, the exception is caught
          // and the tap does nothing.
          act.startActivity(Intent.createChooser(intent, null));
        }catch(ActivityNotFoundException anfex){
          // ignored
        }
      }
      break;

    }
  }
}
