/*
 * Handles clicks for several MainAct controls through one OnClickListener class. The actionId
 * fixed at construction picks the behaviour: starting or ending a measurement, the jump-history
 * and track-description menus, drawer menu commands, resetting hidden menus, and toggling the
 * track player. Each branch reads and updates state held on the owning MainAct.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;

public final class MainActClickListener implements View.OnClickListener {
  /**
   * Ids 0 to 8 have their own case; any other id runs the player-reset default.
   */
  public final int actionId;
  public final MainAct owner;

  public MainActClickListener(MainAct act, int i) {
    this.actionId = i;
    this.owner = act;
  }

  @Override
  public final void onClick(View v) {
    switch (this.actionId) {
      // With no measurement yet, this starts mode 4 from the current point and lights the button.
      // An existing measurement ends only when it is in mode 5; otherwise the click does nothing.
      case 0: {
        MainAct act = this.owner;
        GeoMeasure provider = act.geoMeasure;
        if (provider != null) {
          if (provider.mode == 5) {
            GeoMeasure.endMeasure(act);
            return;
          }
        } else {
          GeoMeasure gm = new GeoMeasure(act, act.infoTextView);
          act.geoMeasure = gm;
          gm.startMode(4);
          Waypoint wp = act.getCurrentPoint();
          gm.onTap(new double[]{wp.lon, wp.lat});
          act.kukanSlopeModeBtn.setBackgroundResource(R.drawable.mmbtn_subtrack_on);
          return;
        }
        return;
      }

      case 1: {
        MainAct act = this.owner;
        MainAct.logDebug("registerJumpHistDesc.onClick");
        try {
          // Each view's background is reset from its LabelIndex tag. Any exception is swallowed,
          // so the loop stops at the failing view and the click goes on.
          for (int j = 0; j < act.jumpHistViews.length; j++) {
            View view = act.jumpHistViews[j];
            view.setBackgroundColor(((LabelIndex) view.getTag()).index);
          }
        } catch (Exception e) {
        }
        // When locked, this offers the route picker; otherwise it opens a bookmark dialog for the
        // first view's label, if there is one.
        if (act.autoTrackLocked) {
          MainActTask task = new MainActTask(this, 0);
          int[] powers = GeoUtil.powersOfTwo;
          // The route picker appears only with more than one route. Entries beyond bkPointList's
          // size are left out, and labels count from 1.
          if (act.routeCount > 1) {
            ArrayList<String> labels = new ArrayList<String>();
            for (int i = 0; i < act.routeCount; i++) {
              ArrayList pointList = act.bkPointList;
              if (pointList != null && pointList.size() > i) {
                int num = ((Integer) ((Pair) act.bkPointList.get(i)).first).intValue();
                labels.add("(" + (i + 1) + ") " + GeoUtil.formatDistance(num));
              }
            }
            String[] labelArray = new String[labels.size()];
            labels.toArray(labelArray);
            new AlertDialog.Builder(act).setTitle(R.string.gu_selectroute_dt).setItems(labelArray, new DialogClickListener3(act, task, 21, false)).show();
            return;
          }
          return;
        }
        String label = ((LabelIndex) act.jumpHistViews[0].getTag()).label;
        if (!TextUtils.isEmpty(label)) {
          BookmarkEntry.showDialog(act, label, new MainActTask(this, 1));
          return;
        }
        return;
      }

      case 2: {
        MainAct.logDebug("registerTrackDesc.onClick");
        MainAct act = this.owner;
        // -1 as an ARGB colour int is opaque white.
        act.trackDescViews[0].setBackgroundColor(-1);
        act.trackDescViews[1].setBackgroundColor(-1);
        if (act.pendingEmid) {
          act.trackTitleView.setBackgroundColor(MainAct.colorGoldTranslucent);
        } else {
          act.trackTitleView.setBackgroundColor(MainAct.colorGold);
        }
        if (act.layerStack == null) {
          return;
        }
        MainAct.logDebug("gpxName=" + act.layerStack.data.note);
        boolean isGoogleEarthCompatible = AppUtil.isGoogleEarthCompatible(act);
        String firstText = act.trackDescViews[0].getText().toString();
        boolean isDash = "-".equals(firstText);
        // For example, "12 km\n3 h" and "5 km/h" give "12 km 3 h 5 km/h"; a "-" first text gives
        // just the second.
        String desc = isDash ? act.trackDescViews[1].getText().toString() : firstText.replace("\n", " ") + " " + act.trackDescViews[1].getText().toString();
        String filePath = act.layerStack.data.name;
        // The array position is the menu id; the empty entries are never shown because only ids in
        // menuIds are picked.
        String[] menuItems = {act.getString(R.string.dialog_cancel),
                            "", act.getString(R.string.ma_trackdesc_menu2), "", "", "", "",
                            act.getString(R.string.ma_trackdesc_elapsebase), act.getString(R.string.ma_trackdesc_regbookmark) + "(" + desc + ")", "", "", act.getString(R.string.ma_trackdesc_skipcenterupdate),
                            act.getString(act.activeTrackPoint != null && !act.activeTrackPoint.running ? R.string.ma_trackdesc_player2 : R.string.ma_trackdesc_player),
                            act.getString(R.string.ma_trackdesc_playgearth),
                            act.getString(R.string.ma_trackdesc_player_su),
                            act.getString(R.string.ma_trackdesc_player_sd)
                           };
        // With no tag, speed is -1, which turns off the elapse-base item.
        int speed = act.trackDescViews[0].getTag() != null ? (Integer) act.trackDescViews[0].getTag() : -1;
        TrackChart chart = act.layerStack;
        boolean canUseElapseBase = (chart.showSpeed && speed >= 0 && !isDash);
        int last = chart.dataSetIndex;
        // lastSet is the index before dataSetIndex and is meaningful only when hasDataSet.
        boolean hasDataSet = last > 0;
        int lastSet = last - 1;
        int trackNo = chart.data.selectedIndex;
        ArrayList<Integer> menuIds = new ArrayList<Integer>();
        String title;
        // For example, with a note, a dash, no elapse base and a non-null name, the ids are [12,
        // 14, 15, 8, 2, 0], with cancel always last.
        if (TrackChart.isNotEmpty(act.layerStack.data.note)) {
          title = act.layerStack.data.note;
          menuIds.add(12);
          menuIds.add(14);
          menuIds.add(15);
          if (!isDash && isGoogleEarthCompatible) {
            menuIds.add(13);
          }
        } else {
          title = act.getString(R.string.ma_trackdesc_na);
          if (act.fixedZoom) {
            if (!MapOverlay.showDirection) {
              menuIds.add(11);
            }
          } else {
            menuIds.add(12);
            menuIds.add(14);
            menuIds.add(15);
            if (isGoogleEarthCompatible) {
              menuIds.add(13);
            }
          }
        }
        menuIds.add(8);
        if (canUseElapseBase) {
          menuIds.add(7);
        }
        if (act.layerStack.data.name != null) {
          menuIds.add(2);
        }
        menuIds.add(0);
        int[] menuIndexes = ArrayUtil.toIntArray(menuIds);
        // menuIndexes is passed on so MenuItemListener can map the chosen position back to its id.
        new AlertDialog.Builder(act).setTitle(title).setItems(ArrayUtil.selectStrings(menuItems, menuIndexes), new MenuItemListener(this, menuIndexes, trackNo, filePath, speed, hasDataSet, lastSet, desc, title)).show();
        return;
      }

      case 3: {
        this.owner.resumeTrack(true, true);
        return;
      }

      case 4: {
        // The tag holds the menu command id.
        int i = (Integer) v.getTag();
        // While activeFlag is set, a confirmation dialog replaces running the command.
        if (AppUtil.activeFlag) {
          new AlertDialog.Builder(this.owner)
            .setTitle(R.string.ma_ndcust_dt)
            .setMessage(R.string.ma_ndcust_dm)
            .setPositiveButton(R.string.dialog_ok, new OptionClickListener2(i, 7, this))
            .setNegativeButton(R.string.dialog_cancel, new ChoiceClickListener(13))
            .show();
          return;
        }
        // Command 29 leaves the drawer open.
        if (i != 29) {
          MainAct act = this.owner;
          act.drawerLayout.closeDrawer(act.drawerContent);
        }
        this.owner.handleMenuCommand(i);
        return;
      }

      case 5: {
        MainAct act = this.owner;
        act.drawerLayout.closeDrawer(act.drawerContent);
        return;
      }

      case 6: {
        MainAct act = this.owner;
        Toast.makeText(act, R.string.ma_ndcust_dt2, Toast.LENGTH_SHORT).show();
        // Saving an empty list un-hides every menu, and the buttons are then rebuilt.
        AppUtil.saveHiddenMenuIds(act, new ArrayList());
        AppUtil.setupMenuButtons(act);
        return;
      }

      case 7: {
        MainAct act = this.owner;
        AppUtil.checkVbdi4App(act);
        act.handleMenuCommand((Integer) v.getTag());
        return;
      }

      case 8: {
        MainAct act = this.owner;
        // With no player, or a running one, a new player is created from the saved "s2" index when
        // it is 0 or more. Otherwise the player is stopped and its controls are reset; 0 is
        // View.VISIBLE.
        if (act.activeTrackPoint == null || act.activeTrackPoint.running) {
          int index = act.getSharedPreferences("TPR", 0).getInt("s2", -1);
          if (index >= 0) {
            this.owner.activeTrackPoint = TrackPlayer.create(this.owner, index);
            this.owner.activeTrackPoint.start();
          }
        } else {
          this.owner.activeTrackPoint.stopped = true;
          this.owner.activeTrackPoint = null;
          this.owner.findViewById(R.id.btnCommon_playerStartPause).setBackgroundResource(R.drawable.play_start);
          this.owner.findViewById(R.id.txtCommonLinkPlaySpeed).setVisibility(0);
          this.owner.findViewById(R.id.txtCommonLinkPlayPref).setVisibility(0);
        }
        return;
      }

      default:
        TrackPlayer tp = this.owner.activeTrackPoint;
        // Only a non-running player is stopped and cleared before settings are restored.
        if (tp != null && !tp.running) {
          tp.stopped = true;
          this.owner.activeTrackPoint = null;
        }
        TrackPlayer.restoreSettings(this.owner);
        return;
    }
  }
}
