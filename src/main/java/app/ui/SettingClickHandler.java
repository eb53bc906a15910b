/*
 * Dispatches clicks in the settings screen to the action chosen by a fixed index, and applies
 * edits to a numeric preference. onPreferenceClick switches on actionIndex to do one of three
 * things: start an activity (SettingAct with an integer "p0" extra, a system settings screen, a
 * browser page or an SD card screen), build and show a dialog whose buttons get listeners from
 * this package, or show a progress dialog and start a background DispatchTask. onPreferenceChange
 * parses the new value, updates the shared MapOverlay.headingSpeed, and refreshes the cached
 * graphics in CommonGraphics.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.Preference;

import app.dispatch.DispatchTask;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.SdCopyKitkatAct;
import com.selrovio.chizroid.SettingAct;

import java.io.File;
import java.io.Serializable;

/**
 * One listener instance per preference: actionIndex, fixed at construction, selects what a click
 * does, and onPreferenceChange handles value changes for the preference this is attached to.
 */
public final class SettingClickHandler implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
   /**
    * Owning fragment; every branch reaches the SettingAct activity through host.activity, so the
    * fragment must already be attached to it when a click arrives.
    */
   public final SettingFragment host;
   /**
    * Selects the branch in onPreferenceClick; values with no case, including 13, fall to the
    * default branch.
    */
   public final int actionIndex;

   public SettingClickHandler(SettingFragment host, int actionIndex) {
      this.actionIndex = actionIndex;
      this.host = host;
   }

   /**
    * Each SettingAct-opening case differs only in the p0 value, for example 0→16, 1→13, 10→1, 17→2
    * and default→6. Returns true for every case except 18, which returns false so the click is not
    * reported as consumed.
    */
   @Override
   public boolean onPreferenceClick(Preference preference) {
      // 4 is View.INVISIBLE; in case 24 it hides the option row while keeping its space in the
      // layout.
      int hiddenVisibility = 4;
      Intent intent;
      SettingFragment fragment;
      switch(this.actionIndex) {
      case 0:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 16));
         break;
      case 1:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 13));
         break;
      case 2:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 14));
         break;
      case 3:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 8));
         break;
      case 4:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 9));
         break;
      case 5:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 10));
         break;
      case 6:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 11));
         break;
      case 7:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 12));
         break;
      case 8:
         intent = new Intent("android.intent.action.VIEW", Uri.parse("http://appsite.example/cgi/cb/c-board.cgi"));
         fragment = this.host;
         fragment.activity.startActivity(intent);
         break;
      case 9:
         (new AlertDialog.Builder(this.host.activity)).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.sa_credit_t).setMessage(R.string.sa_credit_m).setPositiveButton(R.string.dialog_ok, new SettingDialogClickListener(15)).show();
         break;
      case 10:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 1));
         break;
      case 11:
         SettingAct.showMapZoomLevelDialog(this.host.activity);
         break;
      case 12:
         final SettingAct zoomActivity = this.host.activity;
         View zoomView = zoomActivity.getLayoutInflater().inflate(R.layout.childzoom, (ViewGroup)null);
         // The five zoom buttons each get a SettingButtonListener on the same activity,
         // distinguished only by indexes 0 to 4.
         zoomView.findViewById(R.id.childzoom_c).setOnClickListener(new SettingButtonListener(zoomActivity, 2));
         zoomView.findViewById(R.id.childzoom_y).setOnClickListener(new SettingButtonListener(zoomActivity, 3));
         zoomView.findViewById(R.id.childzoom_w).setOnClickListener(new SettingButtonListener(zoomActivity, 4));
         zoomView.findViewById(R.id.childzoom_e).setOnClickListener(new SettingButtonListener(zoomActivity, 0));
         zoomView.findViewById(R.id.childzoom_o).setOnClickListener(new SettingButtonListener(zoomActivity, 1));
         (new android.app.AlertDialog.Builder(zoomActivity)).setIcon(android.R.drawable.ic_dialog_map).setTitle(R.string.sa_childscale_t).setView(zoomView).setPositiveButton(R.string.dialog_close, new SettingDialogClickListener(6)).setNegativeButton(R.string.dialog_set_default, new MultiActionClickListener(12, zoomActivity)).show();
         break;
      case 14:
         intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
         fragment = this.host;
         fragment.activity.startActivity(intent);
         break;
      case 15:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 18));
         break;
      case 16:
         AlertDialog.Builder builder = new AlertDialog.Builder(this.host.activity);
         builder = builder.setIcon(android.R.drawable.ic_dialog_info);
         builder = builder.setTitle(R.string.sa_topo_kiyaku_dt);
         byte termsOkAction = 16;
         builder = builder.setMessage(R.string.sa_topo_kiyaku_dm).setPositiveButton(R.string.dialog_ok, new SettingDialogClickListener(termsOkAction));
         builder.show();
         break;
      case 17:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 2));
         break;
      case 18:
         SettingAct photoActivity = this.host.activity;
         // The progress dialog is shown before the background task starts and is handed to the
         // DispatchTask with index 23.
         Dialog progressDialog = BookmarkStorage.createProgressDialog(photoActivity, photoActivity.getString(R.string.mld_prog_photosave));
         progressDialog.show();
         BookmarkStorage.runInBackground(new DispatchTask(photoActivity, 23, progressDialog));
         // Returning false, unlike every other case, leaves the click unconsumed by this listener.
         return false;
      case 19:
         SettingAct cacheActivity = this.host.activity;
         View cacheView = cacheActivity.getLayoutInflater().inflate(R.layout.cachemanage, (ViewGroup)null);
         RadioGroup gccGroup = (RadioGroup)cacheView.findViewById(R.id.cachem_gcc);
         RadioGroup gcyGroup = (RadioGroup)cacheView.findViewById(R.id.cachem_gcy);
         EditText sizeLimitText = (EditText)cacheView.findViewById(R.id.cachem_sizelimit);
         TextView curSizeText = (TextView)cacheView.findViewById(R.id.cachem_cursize);
         Button clearButton = (Button)cacheView.findViewById(R.id.cachem_btn_clear);
         LinearLayout internalLayout = (LinearLayout)cacheView.findViewById(R.id.cachem_linternal);
         // Clear gets its own listener with the current-size label so that label can be updated
         // after clearing.
         clearButton.setOnClickListener(new CacheDialogListener(cacheActivity, clearButton, curSizeText));
         View clearButtonView = (Button)cacheView.findViewById(R.id.cachem_btn_clear);
         // When the map view is offline, Clear is disabled, row l1 is shown and row l2 is removed
         // (0 is VISIBLE, 8 is GONE); when online it is the reverse.
         boolean clearDisabled = SettingsStore.isMapViewOffline(cacheActivity);
         clearButtonView.setEnabled(!clearDisabled);
         ((LinearLayout)cacheView.findViewById(R.id.cachem_l1)).setVisibility(clearDisabled ? 0 : 8);
         ((LinearLayout)cacheView.findViewById(R.id.cachem_l2)).setVisibility(!clearDisabled ? 0 : 8);
         boolean gcyEnabled = SettingsStore.isYahooCacheOnSd(cacheActivity);
         boolean gccEnabled = SettingsStore.isCyberJpCacheOnSd(cacheActivity);
         sizeLimitText.setText(String.valueOf(SettingsStore.getCacheSizeLimit(cacheActivity)));
         // The displayed size is the file count in the cache directory times 45, divided by 1024;
         // for example, 512 files show 22.5. listFilesSafe is expected to return an array even
         // when the directory cannot be listed, since length is read directly.
         curSizeText.setText(cacheActivity.getString(R.string.cmx_l2_3, Float.valueOf(BookmarkStorage.listFilesSafe(cacheActivity.getCacheDir(), null).length * 45.0F / 1024.0F)));
         String cacheRoot = SdCardManageAct.getSdCachePath(cacheActivity);
         // The two SAF description views appear only when the root carries the "[SAF]" prefix and
         // a tree Uri can be resolved for it; otherwise they keep their inflated visibility.
         if (cacheRoot.startsWith("[SAF]")) {
            Uri treeUri = GeoJsonUtil.getSafUri(cacheActivity, GeoJsonUtil.getSafRoot(cacheRoot));
            if (treeUri != null) {
               String safDescription = app.archive.SafHelper.describeUri(treeUri);
               TextView safDescView = (TextView)cacheView.findViewById(R.id.cachem_saf_desc);
               safDescView.setText(safDescription);
               safDescView.setVisibility(0);
               TextView safTitleView = (TextView)cacheView.findViewById(R.id.cachem_saf_desc_t);
               safTitleView.setText("[SAF]" + cacheActivity.getString(R.string.scma_saf_t));
               safTitleView.setVisibility(0);
            }
         }
         StringBuilder pathBuilder = StringUtil.builderOf(cacheRoot);
         String separator = File.separator;
         // Each cache folder path is the root plus the platform separator plus the folder name,
         // for example "/x" gives "/x/Dxx", "/x/Yxx" and "/x/WDEF1".
         String dxxPath = StringUtil.appendAndBuild(pathBuilder, separator, "Dxx");
         String yxxPath = StringUtil.concat(cacheRoot, separator, "Yxx");
         String wdefPath = StringUtil.concat(cacheRoot, separator, "WDEF1");
         String gcLabel = cacheActivity.getString(R.string.cmx_gc_1);
         int showMapSetting;
         // showMapSetting is 0 only when both the gcc and gcy flags are on; any other combination
         // gives 1.
         if (gccEnabled && gcyEnabled) {
            showMapSetting = 0;
         } else {
            showMapSetting = 1;
         }
         if (showMapSetting != 0) {
            cacheView.findViewById(R.id.llmapCacheSetting1).setVisibility(0);
         }
         // A single updater serves both radio groups, so a change in either recomputes the same
         // set of paths and views.
         CacheSavingPathUpdater dirChangeListener = new CacheSavingPathUpdater(cacheView, cacheActivity, gccGroup, dxxPath, gcLabel, gcyGroup, yxxPath, wdefPath, internalLayout);
         gcyGroup.setOnCheckedChangeListener(dirChangeListener);
         gccGroup.setOnCheckedChangeListener(dirChangeListener);
         // The listeners are attached before these check calls, so the initial selection already
         // fires the updater and fills in the path views.
         gccGroup.check(gccEnabled ? R.id.cachem_gcc2 : R.id.cachem_gcc1);
         gcyGroup.check(gcyEnabled ? R.id.cachem_gcy2 : R.id.cachem_gcy1);
         AlertDialog.Builder cacheDialog = new AlertDialog.Builder(cacheActivity);
         cacheDialog.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.sa_cacheman_t).setView(cacheView);
         // the OK button is only offered while the map cache settings are shown
         if (showMapSetting != 0) {
            // The OK listener receives the original gcy and gcc flags, so it can compare them with
            // the final radio selections.
            cacheDialog.setPositiveButton(R.string.dialog_ok, new CacheSettingsClickListener(sizeLimitText, cacheActivity, gcyGroup, gcyEnabled, gccGroup, gccEnabled));
         }
         cacheDialog.setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(9));
         // Mode 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, which keeps the keyboard closed when the
         // dialog opens even though it contains the size-limit field.
         cacheDialog.show().getWindow().setSoftInputMode(3);
         break;
      case 20:
         fragment = this.host;
         intent = new Intent(fragment.activity, SdCardManageAct.class);
         fragment.activity.startActivity(intent);
         break;
      case 21:
         fragment = this.host;
         intent = new Intent(fragment.activity, SdCopyKitkatAct.class);
         fragment.activity.startActivity(intent);
         break;
      case 22:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 3));
         break;
      case 23:
         builder = (new AlertDialog.Builder(this.host.activity)).setIcon(android.R.drawable.ic_dialog_info);
         builder = builder.setTitle(R.string.sa_keyshortcut_t);
         byte shortcutOkAction = 18;
         // The neutral button gets this handler itself through MultiActionClickListener 15.
         builder.setMessage(R.string.sa_keyshortcut_m).setPositiveButton(R.string.dialog_ok, new SettingDialogClickListener(shortcutOkAction)).setNeutralButton(R.string.sa_keyshortcut_btn2, new MultiActionClickListener(15, this)).show();
         break;
      case 24:
         Activity skipActivity = this.host.activity;
         View skipView = skipActivity.getLayoutInflater().inflate(R.layout.tuibi_setting, (ViewGroup)null);
         RadioGroup modeGroup = (RadioGroup)skipView.findViewById(R.id.tuibi_rg);
         CheckBox skipCheck = (CheckBox)skipView.findViewById(R.id.tuibi_c1);
         LinearLayout optionLayout = (LinearLayout)skipView.findViewById(R.id.tuibi_ll1);
         EditText valueEdit = (EditText)skipView.findViewById(R.id.tuibi_edt);
         int listenerIndex;
         boolean skipEnabled;
         // The stored mode must be 0, 1 or 2; it indexes the three radio buttons on the next line,
         // and any other value throws ArrayIndexOutOfBoundsException.
         int skipMode = SettingsStore.getSkipCe1(skipActivity);
         modeGroup.check((new int[]{R.id.tuibi_r1, R.id.tuibi_r2, R.id.tuibi_r3})[skipMode]);

         // the flag is read from preferences once and cached afterwards
         cached: {
            Boolean cachedFlag = SettingsStore.cachedSkipCe3;
            if (cachedFlag != null) {
               skipEnabled = cachedFlag.booleanValue();
            } else {
               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(skipActivity);
               // The flag defaults to true when PK_SKIPCE3 has never been stored, and the value
               // read is written back into SettingsStore.cachedSkipCe3.
               skipEnabled = prefs.getBoolean("PK_SKIPCE3", true);
               SettingsStore.cachedSkipCe3 = skipEnabled;
               break cached;
            }

            // This is reached only on the cached path, so skipEnabled ends up holding the cached
            // Boolean's value.
            skipEnabled = cachedFlag;
         }

         skipCheck.setChecked(skipEnabled);
         // Toggling the checkbox shows or hides the option row through VisibilityToggleListener4
         // with mode 1.
         skipCheck.setOnCheckedChangeListener(new VisibilityToggleListener4(optionLayout, 1));
         ((View)optionLayout).setVisibility(skipEnabled ? 0 : hiddenVisibility);
         final String skipValue = String.valueOf(SettingsStore.getSkipCe2(skipActivity));
         valueEdit.setText(skipValue);
         android.app.AlertDialog.Builder skipDialog = new android.app.AlertDialog.Builder(skipActivity);
         skipDialog = skipDialog.setTitle(R.string.sa_skipupdate_set_dt);
         listenerIndex = 9;
         // DialogClickHandler3 index 9 receives the activity, radio group, edit field and checkbox
         // so it can read the final values when OK is pressed; Cancel only uses
         // SettingDialogClickListener 11.
         skipDialog.setView(skipView).setPositiveButton(R.string.dialog_ok, new DialogClickHandler3((Object)skipActivity, (Object)modeGroup, (Object)valueEdit, (Object)skipCheck, listenerIndex)).setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(11));
         skipDialog.show();
         break;
      case 25:
         fragment = this.host;
         intent = new Intent(fragment.activity, SettingAct.class);
         fragment.activity.startActivity(intent.putExtra("p0", 4));
         break;
      case 26:
         // The help click is logged before the browser intent is sent.
         SettingAct.logSetting("clicked help");
         intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.apphelp.example/manual"));
         fragment = this.host;
         fragment.activity.startActivity(intent);
         break;
      case 27:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 5));
         break;
      default:
         fragment = this.host;
         fragment.activity.startActivity(new Intent(fragment.activity, SettingAct.class).putExtra("p0", 6));
      }

      return true;
   }

   /**
    * The new value is cast to String, so a preference that supplies another type throws
    * ClassCastException. Returns true so the preference stores the value.
    */
   @Override
   public boolean onPreferenceChange(Preference preference, Object value) {
      String text = (String)value;
      int scale = 5;
      try {
         // A null, empty or non-numeric value throws NumberFormatException here, and the default
         // of 5 remains.
         scale = Integer.parseInt(text);
      } catch (NumberFormatException e) {
         // keeps the default of 5
      }

      // the preference stores the value in tenths
      MapOverlay.headingSpeed = (float)scale / 10.0F;
      // The cached selected-pin graphics are dropped, and the label text size is reread from the
      // display settings, so later drawing does not reuse the old cached results.
      CommonGraphics.clearSelectedPinCache();
      CommonGraphics.setLabelTextSize(DispSettingAct.getIntSetting(this.host.activity, 48, 18));
      return true;
   }
}
