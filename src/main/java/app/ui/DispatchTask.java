/*
 * Runs deferred UI and background steps for the app, each chosen by an integer kind code. A
 * DispatchTask carries three values: a kind, an owner and a payload. run() switches on the kind,
 * casts owner and payload to the types that case expects, and then builds dialogs, updates
 * activity fields, writes tile or mbtiles data, or finishes activities. The tasks are built
 * elsewhere and handed to a thread or UI queue to run. Some cases do blocking work and then post a
 * follow-up task with runOnUiThread. Three helper methods hold the longer cases: the record detail
 * dialog, the comment list dialog and the track registration action.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.SearchResultClickListener;
import androidx.appcompat.widget.CommentLoadOrTrackSave;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.GpxManageSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.Storage;
import com.selrovio.chizroid.TorvetroAct;
import com.selrovio.chizroid.TorvetroListAct;

import mbtiles.MbtilesMeta;
import util.Note;
import torvetro.Comment;
import torvetro.CommentList;
import torvetro.RecordSummary;
import torvetro.SplineBatchMover;
import torvetro.TorvetroItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one deferred action: run() reads kind to choose the handler, and each handler fixes what
 * owner and payload must be, so a wrong pairing fails with a ClassCastException.
 */
public final class DispatchTask implements Runnable {
  /**
   * Selects the case in run(); values 0 to 28 have their own branches and any other value falls to
   * the default search-restart branch.
   */
  public final int kind;
  /**
   * The object that scheduled the task; each case casts it to a different type, such as an
   * activity, a listener or a worker.
   */
  public final Object owner;
  /**
   * Case-specific data such as a record, a list, an Intent or a view; several cases read it
   * without a null check.
   */
  public final Object payload;

  /**
   * Stores the KeyEvent.Callback as the payload, so cases built this way read the callback back
   * through payload.
   */
  public DispatchTask(int kind, KeyEvent.Callback callback, Object owner) {
    this.kind = kind;
    this.payload = callback;
    this.owner = owner;
  }

  /**
   * General form: owner comes first here, while the other constructor takes the kind first.
   */
  public DispatchTask(Object owner, int kind, Object payload) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
  }

/**
 * Builds and shows the detail dialog for one record on the list screen. It fills the text fields,
 * starts the GPX/route map loader, wires the buttons and adds one row per photo.
 */
private void showRecordDetail() {
   // The owner here is a BackgroundTask3 whose own owner is the list activity, so this case works
   // only for tasks made by that worker.
   TorvetroListAct act = (TorvetroListAct) ((BackgroundTask3) owner).owner;

  // The progress dialog from the fetch is closed first, so it never stays under the detail dialog.
  if (act.progressDialog != null && act.progressDialog.isShowing()) {
     act.progressDialog.dismiss();
     act.progressDialog = null;
  }
  // Without routeMapKeeper there is no blank bitmap for the map view, so the dialog is not built
  // at all.
  if (act.routeMapKeeper==null) return;


  // Kept on the activity so that later listeners and background tasks can find views in the same
  // dialog.
  act.headerView = act.getLayoutInflater().inflate(R.layout.yr_recdata, null);
  AlertDialog.Builder bldAlert = new AlertDialog.Builder(act)
  .setTitle("")
  .setView(act.headerView)
  .setNegativeButton(R.string.dialog_close, new DialogChoiceListener(4));

   // The payload must be a TorvetroItem holding the record fields.
   TorvetroItem data = (TorvetroItem) payload;

  TextView tv;
  ((TextView) act.headerView.findViewById(R.id.yrd_place)).setText(data.title);
  ((TextView) act.headerView.findViewById(R.id.yrd_genre)).setText(data.genre.name);
  ((TextView) act.headerView.findViewById(R.id.yrd_daytime)).setText(
      TorvetroListAct.formatPeriod(act, data));
  ((TextView) act.headerView.findViewById(R.id.yrd_member)).setText(
      TorvetroListAct.formatMembers(act, data));
  ((TextView) act.headerView.findViewById(R.id.yrd_weather)).setText(data.weather);

  // Each access flag equal to 1 appends its label and a "|" separator. For example, train and bus
  // give "train|bus|" here, and the trailing bar is cut off below.
  tv = (TextView) act.headerView.findViewById(R.id.yrd_access0);
  StringBuilder sbAccess = new StringBuilder();
  if (data.accessPlane==1) {
    sbAccess.append(act.getString(R.string.yrrx_access_a));
    sbAccess.append("|");
  }
  if (data.accessShip==1) {
    sbAccess.append(act.getString(R.string.yrrx_access_s));
    sbAccess.append("|");
  }
  if (data.accessTrain==1) {
    sbAccess.append(act.getString(R.string.yrrx_access_tr));
    sbAccess.append("|");
  }
  if (data.accessCar==1) {
    sbAccess.append(act.getString(R.string.yrrx_access_c));
    sbAccess.append("|");
  }
  if (data.accessTaxi==1) {
    sbAccess.append(act.getString(R.string.yrrx_access_ta));
    sbAccess.append("|");
  }
  if (data.accessBus==1) {
    sbAccess.append(act.getString(R.string.yrrx_access_b));
    sbAccess.append("|");
  }
  if (data.accessCable==1) {
    sbAccess.append(act.getString(R.string.yrrx_access_cb));
    sbAccess.append("|");
  }
  if (data.accessBicycle==1) {
    sbAccess.append(act.getString(R.string.yrrx_access_cy));
    sbAccess.append("|");
  }
  // An empty builder means no flags were set; the check stops substring from running with an end
  // index of -1.
  String sbStr = sbAccess.toString();
  tv.setText(sbStr.equals("")?"":sbStr.substring(0,sbStr.length()-1));
  ((TextView) act.headerView.findViewById(R.id.yrd_access)).setText(data.accessText);
  ((TextView) act.headerView.findViewById(R.id.yrd_time)).setText(data.timeText);
  ((TextView) act.headerView.findViewById(R.id.yrd_other_info)).setText(data.otherInfo);
  ((TextView) act.headerView.findViewById(R.id.yrd_other_info2)).setText(data.otherInfo2);

  // Only notes of kind 0 are shown, each as "[title]" followed by its body and a blank line; a
  // null or empty array leaves the field empty.
  tv = ((TextView) act.headerView.findViewById(R.id.yrd_notedata));
  Note[] notes = data.notes;
  String t="";
  if (notes!=null && notes.length!=0) {
    StringBuilder sbBld = new StringBuilder();
    for(Note note : notes) {
      if (note.kind==0) {
        sbBld.append("["); sbBld.append((String) note.title);
        sbBld.append("]\n"); sbBld.append((String) note.body);
        sbBld.append("\n\n");
      }
    }
    t = sbBld.toString();
  }
  tv.setText(t);

  // The same URL goes into the editable field and to the browser and share listeners below.
  final String urlStr = TorvetroListAct.getRecordUrl(data.id, true);
  ((EditText) act.headerView.findViewById(R.id.yrd_url)).setText(urlStr);

  // The GPX button stays disabled with a progress label until BackgroundTask4 finishes loading the
  // track into outFile.
  final Button btnGpx;
  btnGpx = (Button) act.headerView.findViewById(R.id.btnYrd_savegpx);
  btnGpx.setText(R.string.yra_prg1);
  btnGpx.setEnabled(false);
  ((TextView) act.headerView.findViewById(R.id.yrd_disttime)).setText("");
  ((TextView) act.headerView.findViewById(R.id.yrd_gpxcreator)).setText("");
  ((TextView) act.headerView.findViewById(R.id.yrd_gpxcreator)).setVisibility(View.GONE);

  // Starts hidden with the blank bitmap; the loader replaces it once a route map is ready.
  final ImageView imgMap = (ImageView) act.headerView.findViewById(R.id.imgYrd_routemap);
  imgMap.setImageBitmap(act.routeMapKeeper.blankBitmap);
  imgMap.setVisibility(View.INVISIBLE);

  // One font size preference drives every field: the title uses size + 5, the URL uses size - 3,
  // and the rest use the base size.
  int fs2 = SettingsStore.getFsYr(act);
  ((TextView) act.headerView.findViewById(R.id.yrd_place)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2 + 5);
  ((TextView) act.headerView.findViewById(R.id.yrd_daytime)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);

  ((TextView) act.headerView.findViewById(R.id.yrrx_member)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);
  ((TextView) act.headerView.findViewById(R.id.yrd_member)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);

  ((TextView) act.headerView.findViewById(R.id.yrrx_weather)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);
  ((TextView) act.headerView.findViewById(R.id.yrd_weather)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);

  ((TextView) act.headerView.findViewById(R.id.yrrx_routemap)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);
  ((TextView) act.headerView.findViewById(R.id.yrd_disttime)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);
  ((TextView) act.headerView.findViewById(R.id.yrd_gpxcreator)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);

  ((TextView) act.headerView.findViewById(R.id.yrrx_time)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);
  ((TextView) act.headerView.findViewById(R.id.yrd_time)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);


  ((TextView) act.headerView.findViewById(R.id.yrrx_other)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);
  ((TextView) act.headerView.findViewById(R.id.yrd_other_info)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);
  ((TextView) act.headerView.findViewById(R.id.yrrx_other2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);
  ((TextView) act.headerView.findViewById(R.id.yrd_other_info2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);
  ((TextView) act.headerView.findViewById(R.id.yrd_photot)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);

  ((TextView) act.headerView.findViewById(R.id.yrrx_note)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);
  ((TextView) act.headerView.findViewById(R.id.yrd_notedata)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);

  ((TextView) act.headerView.findViewById(R.id.yrd_url)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2 - 3);
  ((TextView) act.headerView.findViewById(R.id.yrd_cheer)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs2);

  // The dialog must be shown before the loader starts and before the photo loop, because both
  // check act.alertDialog.
  act.alertDialog = bldAlert.show();
  act.alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

  // The track file name is "gx_" plus the record id in the track directory, so reopening the same
  // record reuses the same path.
  final File outFile = new File(TrackStore.getTrackDir(act), "gx_" + data.id);

  new BackgroundTask4(act, outFile ,data,btnGpx,imgMap,3).start();

  btnGpx.setOnClickListener(new ButtonClickListener(act,btnGpx,data,
                                                    outFile,9));

  // Mode 0 of ShareOrViewListener serves both browser buttons and mode 1 serves the share button,
  // all with the same URL.
  ShareOrViewListener clickHandler = new ShareOrViewListener(act, urlStr, 0);
  act.headerView.findViewById(R.id.btnYrd_browser).setOnClickListener(clickHandler);
  act.headerView.findViewById(R.id.btnYrd_browser2).setOnClickListener(clickHandler);
  act.headerView.findViewById(R.id.btnYrd_share).setOnClickListener(new ShareOrViewListener(act, urlStr, 1));

  final ScrollView svTemp = (ScrollView) act.headerView.findViewById(R.id.yrd_scroll);
  ((Button) act.headerView.findViewById(R.id.btnYrd_ToBotoom)).setOnClickListener
     (new ClickHandler(act,svTemp,15,false));

  ((Button) act.headerView.findViewById(R.id.btnYrd_ToTop)).setOnClickListener
    (new ViewClickHandler(13,svTemp));

  // The favourite button is disabled when the record id is already in the favourites list, so the
  // same record is not added twice.
  final Button btnFav = (Button) act.headerView.findViewById(R.id.btnYrd_fav);
  btnFav.setOnClickListener(new AutoHideCloseListener(act,data,btnFav,16));
  if (TorvetroListAct.indexOfFavorite(act, data.id) >= 0) {
    btnFav.setEnabled(false);
  }
  tv = ((TextView) act.headerView.findViewById(R.id.yrd_cheer));
  tv.setText(act.getString(R.string.yrrx_btn_cheer,data.cheerCount));
  Button btnCmt = (Button) act.headerView.findViewById(R.id.btnYrd_comment);
  // The comment button appears only when commentCount is positive; otherwise it is removed from
  // the layout.
  if (data.commentCount>0) {
    btnCmt.setVisibility(View.VISIBLE);
    btnCmt.setText(act.getString(R.string.yrrx_btn_comment, data.commentCount));
    btnCmt.setOnClickListener(new AutoHideCloseListener(act,act,data));
  } else {
    btnCmt.setVisibility(View.GONE);
  }



  // Cleanup on dismiss is handed to DismissHandler3 with code 19.
  act.alertDialog.setOnDismissListener(new DismissHandler3(19,act));


  View head = act.headerView;

  // A fresh image-view list and a synchronized cache are made for each dialog, so thumbnails from
  // a previous record are not reused; the cache is synchronized because background loaders write
  // into it.
  act.list = new ArrayList<>();
  act.cache=Collections.synchronizedMap(new HashMap<>());
  LinearLayout ll = (LinearLayout) head.findViewById(R.id.llYrrd_photo);

  // A null photo array skips the whole block, including the load-all button setup.
  SplineBatchMover[] photos = data.photos;
  // Leaving this block early still runs the auto-load check below
  photoBlock:
  if (photos!=null) {
  // The photo heading shows the total count, including entries skipped in the loop below.
  if (photos.length>0) {
    ((TextView) head.findViewById(R.id.yrd_photot)).setText
        (act.getString(R.string.yrrx_photot, photos.length));
  }

  // Photo captions use the same font size preference as the text fields.
  int fs = (int) SettingsStore.getFsYr(act);

  // The auto-load preference defaults to true. When it is on, no per-photo buttons are made and a
  // sequential loader starts at the end.
  boolean autoload = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("PK_YRCP_AL",true);

  // Each photo with count 0 gets a horizontal row: a hidden ImageView, an optional load button,
  // and a white caption.
  for(int i=0; i<photos.length; i++) {
      // Stops adding rows once the dialog is gone; breaking out of the labelled block still
      // reaches the auto-load check.
      if (act.alertDialog==null || ! act.alertDialog.isShowing() ) break photoBlock;
      SplineBatchMover photo = photos[i];
  // Photos whose count is not zero get no row, so button numbers (i+1) still follow the original
  // array index.
  if (photo.count!=0) continue;

  LinearLayout llh = new LinearLayout(act);
  llh.setOrientation(LinearLayout.HORIZONTAL);
  LinearLayout.LayoutParams lpM = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
  lpM.gravity = Gravity.TOP;
  llh.setLayoutParams(lpM);
  LinearLayout.LayoutParams lpO = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
  // An 8 dp top margin in pixels; at density 2.0 it is 16 px.
  int plp8 = (int)(8.0f * act.density);
  lpO.topMargin = plp8;

  ImageView iv = new ImageView(act);
  iv.setVisibility(View.GONE);
  iv.setOnClickListener(new TorvetroClickListener(act,0));
  llh.addView(iv,lpO);
  act.list.add(iv);

  // The ButtonItem set as the ImageView tag carries the optional button and the two image keys
  // that click listeners read back.
  ButtonItem bi = new ButtonItem();

  // In manual mode each button is numbered from 1 and tagged with its ImageView, so the click
  // handler knows which image to fill.
  if (!autoload) {
    Button btn = new Button(act);
    btn.setText(act.getString(R.string.yra_photo) +(i+1));
    btn.setTag(iv);
    btn.setOnClickListener(new TorvetroClickListener(act,1));
    llh.addView(btn,lpO);
    bi.button = btn;
  } else {
    bi.button = null;
  }

  // Screens with densityDpi above 160 use the photo's owner string as the key; others use its
  // listener string.
  bi.key = (String) (act.thumbKeeper.densityDpi > 160 ? photo.owner : photo.listener);
  bi.value = (String) photo.activity;
  iv.setTag(bi);

  TextView tv2=new TextView(act);
  // Captions are trimmed before display.
  tv2.setText(((String) photo.items).trim());
  tv2.setPadding((int)(3.0f * act.density),(int)(1.0f * act.density),
                 (int)(7.0f * act.density),(int)(10.0f * act.density));
  tv2.setTextColor(0xffffffff);
  tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
  LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
  llh.addView(tv2,lpC);

  // Rows are appended in array order under the photo container of the layout.
  ll.addView(llh);
  }

  // The load-all button is shown only in manual mode; in auto-load mode it is hidden.
  Button btnLoadAll= (Button) head.findViewById(R.id.btnYrd_loadlAllPhoto);
  btnLoadAll.setOnClickListener(new TorvetroClickListener(act,2));
  btnLoadAll.setVisibility(autoload ? View.GONE : View.VISIBLE);
  }

  // The preference is read again here, outside the labelled block, so auto-load also starts when
  // photos is null or the loop broke early.
  if (PreferenceManager.getDefaultSharedPreferences(act).getBoolean("PK_YRCP_AL",true)) {
  act.seqImageLoad=true;
  new BackgroundWorker(4,act).start(); }
}

/**
 * Shows a dialog listing the comments of a record. Each comment is a green header bar, a line with
 * author and posted time, and the body text.
 */
private void showCommentList() {
  // The owner is a BackgroundWorker whose payload is the request that holds both the progress
  // dialog and the activity.
  CommentLoadOrTrackSave request = (CommentLoadOrTrackSave) ((BackgroundWorker) owner).payload;
  Dialog waitDialog = request.progressDialog;
  // The wait dialog is dismissed and cleared first, so it does not stay open behind the comment
  // list.
  if (waitDialog != null && waitDialog.isShowing()) {
    request.progressDialog.dismiss();
    request.progressDialog = null;
  }
  Activity act = request.activity;

  // The payload is the CommentList; its comments field is cast to Comment[] each time it is used,
  // and an empty array gives an empty dialog.
  CommentList data = (CommentList) this.payload;
  int fs = SettingsStore.getFsYr(act);
  int plp20 = (int)(20.0f * MainAct.density);
  int plp5  = (int)(MainAct.density * 5.0f);

  // Times are shown as year/month/day plus 24-hour time in the device's default locale and time
  // zone.
  SimpleDateFormat dfmt = new SimpleDateFormat("yyyy/M/d HH:mm");

  View view2 = act.getLayoutInflater().inflate(R.layout.yr_comment, null);
  LinearLayout ll = ((LinearLayout) view2.findViewById(R.id.yrd_llcomment));
  TextView tv;
  // Every comment adds three children to the container in order: a header row, an author/time row
  // and a body text.
  for(int i=0; i<((Comment[]) data.comments).length; i++) {
    Comment cmt = ((Comment[]) data.comments)[i];
    LinearLayout ll2= new LinearLayout(act);
    ll2.setOrientation(LinearLayout.HORIZONTAL);
    ll2.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    // Only the header row gets a background colour; the author row and the body stay transparent.
    ll2.setBackgroundColor(0xff556B2F);
    tv=new TextView(act);
    tv.setText(cmt.header);
    tv.setPadding(plp20,0,plp20,0);
    tv.setTextColor(0xffffffff);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
    ll2.addView(tv,new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    ll.addView(ll2);

    LinearLayout ll3= new LinearLayout(act);
    ll3.setOrientation(LinearLayout.HORIZONTAL);
    ll3.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    tv=new TextView(act);
    tv.setText(cmt.author);
    tv.setPadding(plp5,0,plp20,0);
    tv.setTextColor(0xffADD8E6);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
    tv.setTypeface(Typeface.DEFAULT_BOLD);
    ll3.addView(tv,new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    tv=new TextView(act);
    // postedAt is in seconds and is scaled to milliseconds for Date; for example, 1000 becomes
    // 1,000,000 ms.
    tv.setText(act.getString(R.string.yrrx_comment_pd,
                             dfmt.format(new Date(cmt.postedAt*1000L)) ));
    tv.setPadding(plp5,0,0,0);
    tv.setTextColor(0xffD8BFD8);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
    ll3.addView(tv,new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    ll.addView(ll3);

    tv=new TextView(act);
    tv.setText(cmt.body);
    tv.setPadding(plp5,plp5,0,plp20);
    tv.setTextColor(0xffffffff);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
    ll.addView(tv,new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  // The title reuses the comment-count string with the number of comments actually received.
  AlertDialog.Builder alert = new AlertDialog.Builder(act)
    .setTitle(act.getString(R.string.yrrx_btn_comment,((Comment[]) data.comments).length))
    .setView(view2)
    .setNegativeButton(R.string.dialog_close, new DialogChoiceListener(5));
  alert.show();
}

/**
 * Registers the latest track using parts stored in a BookmarkConfirmTask reached through the
 * dialog's callback, passing the route title from the payload.
 */
private void handleAction() {
  // The owner must be a YtQueryDialog and the payload a RouteInfo.
  MultiCallback cb = ((YtQueryDialog) owner).callback;
  RouteInfo data = (RouteInfo) payload;
  // Both branches pass the same arguments, but kind 19 casts items to Runnable and all other kinds
  // cast it to MainActAction, which selects different registerLatestTrack overloads.
  switch(cb.kind){ 
    case 19: {
      BookmarkConfirmTask tr3 = ((BookmarkConfirmTask)cb.target);
      TrackStore.registerLatestTrack((MainAct) tr3.target, data.title, (View) tr3.payload, (Runnable) tr3.items, (AlertDialog) tr3.owner); 
      break;
    }
    default: {
      BookmarkConfirmTask tr3 = ((BookmarkConfirmTask)cb.target);
      TrackStore.registerLatestTrack((MainAct) tr3.target, data.title, (View) tr3.payload, (MainActAction) tr3.items, (AlertDialog) tr3.owner);
      break; 
    }
  }
}

/**
 * Dispatches on kind. Cases 2, 6, 8 and 13 do blocking work such as file, cache or network access;
 * the rest touch views and so must run on the UI thread.
 */
@Override
public final void run() {
  switch(kind){
    // Records an auto-loaded track by its file name, replacing any earlier entry with the same
    // name, and then refreshes the management screen.
    case ((byte) 0): {

      GpxManageAct.logDebug("sendTrackAndfinish");

      GpxManageAct act = (GpxManageAct) owner;
      act.autoLoaded.put(((Storage.AutoLoadTrackInfo)payload).fileName, (Storage.AutoLoadTrackInfo)payload);
      act.refreshSafe();
      break;
    }
    // Passes the payload string to the fetch task's text callback.
    case ((byte) 1):
      ((TileFetchTask) owner).callback.onText((String)payload);
      break;
    // Deletes tile cache for the selected areas and then drops those areas from the list; b
    // records whether deletion failed with FormatException.
    case ((byte) 2): {
      boolean b=false;
      // The outer try's finally always posts UiTask code 5 with the failure flag, even when
      // deletion or filtering throws, so the UI side is always told.
      try{
        try{
          DialogClickListener3 task = (DialogClickListener3) owner;
          // A FormatException does not stop the step; the selected areas are still removed from
          // the list below.
          CacheCapacityHelper.deleteCacheByCapacity((CacheCapacityHelper) task.owner, (MainAct) task.extra);
        }catch(FormatException e){
          b=true;
        }
        // The array is rebuilt while holding manager.lock, so readers using the same lock never
        // see a half-built list; for example, 5 areas with 2 selected leave 3.
        ArrayList<AreaItem> kept = new ArrayList<AreaItem>();
        CacheCapacityHelper manager = (CacheCapacityHelper) ((DialogClickListener3) owner).owner;
        synchronized (manager.lock) {
          for (AreaItem entry : manager.areas) {
            if (!entry.selected) {
              kept.add(entry);
            }
          }
          manager.areas = new AreaItem[kept.size()];
          kept.toArray(manager.areas);
        }
      }finally{
        ((MainAct)((DialogClickListener3)owner).extra).runOnUiThread(new UiTask(this,b,5));
      }
      break;
    }
    // Centres the map on a search result rectangle, keeps it as the highlight and stores the query
    // as the current name.
    case ((byte) 3): {
      LocationSearcher frun = (LocationSearcher) owner;
      frun.callback.dismiss();
      Rect range = (Rect)payload;
      MainAct host = frun.activity;
      host.highlightRect=range;
      host.currentName=frun.query;
      // The centre is the midpoint of each pair of edges scaled down by 1E6; left 139000000 and
      // right 139200000 give 139.1.
      host.postTrackPosition((range.left+range.right)/2f/1E6f, (range.top+range.bottom)/2f/1E6f, true);
      break;
    }
    // Handles search results: several links open a chooser, exactly one is saved and shown, and
    // none shows a not-found message.
    case ((byte) 4): {
      LocationSearcher frun = (LocationSearcher) owner;
      frun.callback.dismiss();
      String urlStr = frun.placeHistory;
      MainAct host = frun.activity;

      @SuppressWarnings("unchecked")
      ArrayList<YamareLink> links=(ArrayList<YamareLink>) payload;
      final String addrStr1 = frun.query;
      // More than one result: the static result caches are reset, then a list dialog is shown with
      // a SearchResultAdapter over the links.
      if (links.size()>1) {
        androidx.appcompat.app.PickListener cbk=new androidx.appcompat.app.PickListener(host, addrStr1, urlStr, 15, false);
        boolean trackMode = host.trackMode;
        LayoutInflater factory = (LayoutInflater)host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = factory.inflate(R.layout.locationsearch, null);

        // Each multi-result search starts with new shared result and key sets, so entries from an
        // earlier search are not counted as seen.
        LocationSearcher.cachedResults = new ArrayList<>();
        LocationSearcher.seenKeys = new HashSet<>();

        final SearchResultAdapter srchAdpt=new SearchResultAdapter(host,links);

        AlertDialog.Builder ab=new AlertDialog.Builder(host)
          .setIcon(android.R.drawable.ic_dialog_map)
          .setTitle(R.string.ls_choice_dt)
          .setView(layout)
          .setNegativeButton(R.string.dialog_close,new ChoiceClickListener(6));
        // The extra positive button is added at most once, and only if at least one link has a
        // null layer.
        for(YamareLink lnk : links) {
          if (lnk.layer==null) {
            ab.setPositiveButton(R.string.tc_disptrack_6,
                new DialogClickListener3(srchAdpt,cbk,26,false));


            break; 
          }
        }
        // The adapter and item listener are attached after show() because the click listener needs
        // the dialog in order to close it.
        AlertDialog dlg=ab.show();
        ListView lvRslt=((ListView)layout.findViewById(R.id.lvSearchResult));
        lvRslt.setAdapter(srchAdpt);
        lvRslt.setOnItemClickListener
        (new SearchResultClickListener(srchAdpt,cbk,dlg));

      } else if (links.size()>0) {
        // A single link with no layer is saved as a bookmark at its position; a link with a layer
        // goes through reverse geocoding instead. In both cases the map then moves to the point.
        YamareLink lnk = (YamareLink) links.get(0);
        double mapx = lnk.lon;
        double mapy = lnk.lat;
        if (lnk.layer==null) {
          String bname = TextUtils.isEmpty(lnk.name) ? addrStr1 : lnk.name;
          bname=BookmarkStorage.uniqueDefaultName(host,bname);
          String qurl = TextUtils.isEmpty(urlStr) ? lnk.buildUrl() : urlStr;
          long ctime=System.currentTimeMillis();
          BookmarkStorage.saveBookmarkPref(host,bname,mapx,mapy,qurl,ctime);
          BookmarkStorage.runWithProgress(host, host.getString(R.string.mld_prog_photosave), new BookmarkSaveTask(host,mapx,mapy,bname,ctime,1));
        } else {
          BookmarkStorage.runWithProgress
          (host,host.getString(R.string.mld_prog_photosave), new ReverseGeocodeRunnable(host,mapx,mapy,lnk,1));
        }
        host.postTrackPosition(mapx, mapy, true);
      } else {
        // No results: a simple message dialog whose OK button is handled by InitActClickListener
        // mode 0.
        String msg=host.getString(R.string.dialog_chimei_notfound);

        AlertDialog.Builder ab = new AlertDialog.Builder(host);
        ab.setTitle("");
        ab.setMessage(msg);
        ab.setPositiveButton("OK",new InitActClickListener(host,0));
        ab.show();
      }
      break;
    }
    // Stores the record summaries for the map and redraws the overlay.
    case ((byte) 5): {
      MainAct host = ((ActionClickListener3)owner).activity;
      host.pointsY =(RecordSummary[])payload;
      host.refreshOverlay();
      break;
    }
    // Fills altitudes for the given layers on the calling thread, passing a callback that wraps
    // this task.
    case ((byte) 6): {
      ArrayList layers1=(ArrayList)payload;
      MainAct host = (MainAct) owner;
      // hasLocation is true only while fillAltitudes runs; the finally block resets it even if the
      // fill throws.
      host.hasLocation=true;
      try {
        MainAct.logDebug("altLoadWorker start:"+layers1.size());
        AltitudeWorker
          .fillAltitudes(host,layers1,new MultiCallback2(8, this));
      } finally {
        host.hasLocation = false;
        MainAct.logDebug("altLoadWorker finish");
      }
      break;
    }
    // Opens the mbtiles dialog; note that the payload is the activity and the owner is the
    // follow-up action.
    case ((byte) 7):
      AppUtil.showMbtilesDialog((MainAct) payload, false, (MainActAction) owner);
      break;
    // Imports picked files as mbtiles sources: each URI is copied into the directory, validated,
    // registered with a new negative id, and a count is posted back to the UI.
    case ((byte) 8): {

      DialogClickHandler3 dch3=(DialogClickHandler3) owner;
      Activity act2 = ((MainAct)dch3.second);
      ArrayList<File> alMbf = new ArrayList<File>();
      ArrayList<File> errFiles = new ArrayList<File>();
      try {
        try {
          Intent data = (Intent) dch3.third;
          final File dir = (File) dch3.first;
          ArrayList<File> ntsFiles = new ArrayList<File>();
          // A null Intent imports nothing, and the UI still gets a count of 0.
          if (data!=null) {
            // A single pick comes as getData() with no clip data; multiple picks come as clip
            // items and are handled one by one.
            if (data.getClipData()==null) {
              File mbf2=
                BookmarkStorage.saveUriToFile(act2,dir,data.getData(), true);
              if (mbf2!=null) ntsFiles.add(mbf2);

            } else {

              for(int i1 = 0; i1<data.getClipData().getItemCount(); i1++) {
                Uri uri2 =data.getClipData().getItemAt(i1).getUri();
                File mbf2 = BookmarkStorage.saveUriToFile(act2,dir,uri2, true);
                if (mbf2!=null) ntsFiles.add(mbf2);

              }
            }
          }

          // Only copies that succeeded are imported; a null result from saveUriToFile is never
          // added.
          alMbf.addAll(ntsFiles);


          // Files whose metadata cannot be read are counted in errFiles and deleted from the
          // directory.
          for(File mbf : alMbf) {
            AppUtil.logMbtiles("mbFile:" + mbf.getAbsolutePath());

            MbtilesMeta meta = AppUtil.readMbtilesInfo(mbf);
            if (meta==null) {
              errFiles.add(mbf);
              AppUtil.logMbtiles(" ->ERR del:" + mbf.delete());
            } else {
              CellSourceParser msrc =new CellSourceParser();
              // Ids are searched downward from -2100000001; if that value and -2100000002 are
              // taken, the new source gets -2100000003.
              ArrayList<CellSourceParser> existing = AppUtil.loadMbtilesList(act2);

              // pick the first negative id not taken by a registered source
              for(int mId = -2100000001; true; mId--) {
                boolean collagde=false;
                for(CellSourceParser msrc2 : existing) {
                  if (msrc2.id==mId) { collagde=true; break; }
                }
                if (!collagde) { msrc.id=mId; break; }
              }
              msrc.name=(String) meta.name;
              msrc.copyright="";
              msrc.zoomLevels=(int[]) meta.zoomLevels;
              msrc.urlTemplate=mbf.getName();
              msrc.flippedOrigin=true;
              AppUtil.logMbtiles("TMI=" + msrc.toConfigString());

              ArrayList<CellSourceParser> lst = AppUtil.loadMbtilesList(act2);
              lst.add(msrc);
              AppUtil.saveMbtilesList(act2, lst);
            }
          }
        } catch(Exception ex) {
          if (MainAct.debugMode) { throw new RuntimeException(ex); }
        }
      } finally {
        // The success count is computed in finally from the files seen so far, so an exception
        // partway still reports the ones processed before it.
        final int cnt1=alMbf.size()-errFiles.size();
        act2.runOnUiThread(new androidx.emoji2.text.JobUiRunnable(cnt1, 11, this));
      }
      break;
    }

    // Puts the reverse-geocoded address into the target EditText, but only while the location
    // dialog is still showing.
    case ((byte) 9): {
      RouteApi rgf=(RouteApi) ((ReverseGeocodeRunnable) owner).target;

      Dialog dlg=((AlertDialog)((MyLocDialog) rgf.payload).dialog);
      if (dlg!=null && dlg.isShowing()) {
        String addr=(String)payload;
        ((EditText)rgf.context).setText(addr);
      }
      break;
    }
    
    // Shows a looked-up value and the derived magnetic declination in the location dialog, or a
    // load-error text if the payload is null.
    case ((byte) 10): {
      
      BackgroundTask task = (BackgroundTask) owner;
      PoiData pd=((PoiData)payload);
      // pd.kind is the number of decimals; with kind 0 the value is rounded by adding 0.5, so
      // 123.6 shows as "124", and with kind 2 it uses "%.2f".
      if (pd!=null) {
        ((EditText)task.argument).setText(pd.kind>0
          ? String.format("%."+pd.kind+"f", pd.amount)
            : ""+(int)(pd.amount+0.5));
        // A non-empty label is shown under the data source heading on a second line.
        if (!TextUtils.isEmpty(pd.label)) {
          ((TextView)
            ((View)((ButtonClickListener) task.target).
             host).findViewById(R.id.myloc_altsrc))
            .setText((((MainAct)((MyLocDialog)
                                 ((ButtonClickListener) task.target).target).urlGroupIds)
                      .getString
                      (R.string.mld_datasrc))
                     +"\n"+pd.label);
        }
        Waypoint pl=(Waypoint)((ButtonClickListener) task.target).payload;
        // Declination is computed from the waypoint and the looked-up amount, then shown negated
        // with two decimals.
        float md=CompassController.computeMagneticDeclination(pl.lat,pl.lon,(float)pd.amount);
        ((EditText)((ButtonClickListener) task.target).extra).setText(String.format("%.2f",-md));

      } else {
        ((EditText)task.argument).setText
          (((MainAct)((MyLocDialog)((ButtonClickListener) task.target)
                      .target).urlGroupIds).getString
           (R.string.gu_imgshere_loaderror));
      }
      break;
    }
      
    // Loads the range for the PDF helper and redraws the overlay only if a range size was set.
    case ((byte) 11): {
      PdfPrintUtil pdf=(PdfPrintUtil) owner;
      MainAct host = (MainAct) payload;
      pdf.loadRange(host);
      if (pdf.rangeSize!=null) {
        host.refreshOverlay();
      }
      break;
    }
    // Starts the activity in the payload Intent; if no app can handle it, nothing happens.
    case ((byte) 12):
      try{
      RouteThread rth = (RouteThread) owner;
      Intent intent=(Intent)payload;
      rth.act.startActivity(intent);
      }catch(ActivityNotFoundException e){
      }
      break;
    // Expires cached tiles: cache times are set to the given time for each affected key, then
    // every cached bitmap whose key starts with one of those keys is recycled and removed.
    case (byte)13: {
      ArrayList<String> al = new ArrayList<String>();
      TileLoadRunnable task = (TileLoadRunnable) owner;
      boolean offline = task.tileMap.vectorMode;
      Date cmpTime = (Date) payload;
      // The default split of 2 is used only in split mode with variant 1; any other nonzero
      // variant uses 4.
      int split = 2;
      int mode;
      // a split tile expires all of its sub-tile keys
      if (!offline && task.zoomLevel > 0 && (mode = task.variant) != 0) {
        // Split mode runs only online, at zoom above 0, with a nonzero variant.
        if (mode != 1) {
          split = 4;
        }
        // Rounds down to the first tile of the block; with yTile 5 and split 2, baseX is 2 and the
        // keys cover 4 and 5.
        int baseX = task.yTile / split;
        int baseY = task.mapType / split;
        for (int i = 0; i < split; i++) {
          for (int j = 0; j < split; j++) {
            // Keys are built the same way as in the else branch, so prefix matching below finds
            // every entry derived from them.
            String ki = TileImageLoader.joinKey(baseX * split + i, baseY * split + j, task.xTile, task.zoomLevel);
            al.add(ki);
            task.tileMap.cacheTimes.put(ki, cmpTime.getTime());
          }
        }
      } else {
        String ki = TileImageLoader.joinKey(task.yTile, task.mapType, task.xTile, task.zoomLevel);
        al.add(ki);
        task.tileMap.cacheTimes.put(ki, cmpTime.getTime());
      }
      // Errors while recycling are only logged, so onDone still runs.
      try {
        Iterator iterator = task.tileMap.bitmapCache.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry entry = (Map.Entry) iterator.next();
          String key = (String) entry.getKey();
          for (String k : al) {
            if (key.startsWith(k)) {
              ((Bitmap) entry.getValue()).recycle();
              TileImageLoader.log("expire:" + key);
              iterator.remove();
            }
          }
        }
      } catch (Exception e) {
        TileImageLoader.log(e.toString());
      }
      
      // onDone is run after expiry whether or not the loop failed.
      task.onDone.run();
      
      break;
    }
    // Stores the tag of the clicked view under "s1" in the "tmutil" preferences, then opens the
    // system document picker for one JPEG or PNG.
    case 14: {
      // The view's tag must be an Integer; a missing tag throws on unboxing.
      int delta = (Integer) ((TextView) payload).getTag();
      Activity activity = (Activity) owner;
      activity.getSharedPreferences("tmutil", 0).edit().putInt("s1", delta).apply();

      Toast.makeText(activity, "" + activity.getString(R.string.bcpd_title) + "(#" + delta + ")", Toast.LENGTH_SHORT).show();
      TileMapUtil.logDebug("select:" + delta);
      String[] mime = new String[] { "image/jpeg", "image/png"};
      File tmpOpenDir = new File(activity.getCacheDir(), "SafV19ChoiceFile");
      // The temporary choice directory is removed and recreated empty before each pick.
      BookmarkStorage.deleteRecursively(tmpOpenDir);
      tmpOpenDir.mkdirs();

      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_MIME_TYPES, mime);
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

      // The result arrives in the activity's onActivityResult with request code 30.
      activity.startActivityForResult(intent, 30);
      break;
    }

    // Shows the play-speed title and the owner string as a short toast.
    case (byte) 15: {
      Context trkact = (Activity) payload;
      Toast.makeText(trkact,trkact.getString(R.string.gmsa_playspeed_t)+":"+((String)owner),Toast.LENGTH_SHORT).show();
      break;
    }
    // Stops track playback: settings are restored when the player is still running, otherwise the
    // position is saved if "s2" is non-negative; in both cases keep-screen-on is cleared and the
    // overlay is redrawn.
    case 16: {
      TrackPlayer x = (TrackPlayer) owner;
      if (x.activity!=null) {
        if (x.stopped==false) {
          TrackPlayer.restoreSettings(((TrackPlayer) owner).activity);
        } else if (((SharedPreferences) payload).getInt("s2",-1)>=0) {
          // Only a stopped player reaches this branch.
          x=((TrackPlayer) owner);
          TrackPlayer.savePosition(x.activity, x.trackIndex, x.lastIndex);
        }
        ((TrackPlayer) owner).activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((TrackPlayer) owner).activity.refreshOverlay();
      }
      ((TrackPlayer) owner).activity=null;
      // activity is set to null even when it was already null, so a second run does nothing except
      // clear it.
      break;
    }
    // Opens the play-speed picker with the current speed preselected; OK goes through
    // DialogClickDispatcher 8 with the owner TextView.
    case (byte) 17: {
      MainAct activity = (MainAct) payload;
      int position = SettingsStore.getPlaySpeed(activity);
      int idx=0;
      String[] sta_speedList=GpxManageSettingAct.playSpeeds;
      // The stored speed is looked up as a string in the speed list, and its index is used for
      // both the selection and baseDelay.
      TrackPlayer.baseDelay = idx
      = ArrayUtil.indexOfString(String.valueOf(position), sta_speedList);

      new AlertDialog.Builder(activity).setTitle(R.string.gmsa_playspeed_t)
        .setSingleChoiceItems(sta_speedList, idx,
                              new SettingDialogClickListener(28))
        .setPositiveButton(R.string.dialog_ok, 
                           new DialogClickDispatcher(
                             8, (TextView)owner, activity))
        .setNegativeButton(R.string.dialog_cancel, 
                           new SettingDialogClickListener(29))
        .show();
      break;
    }
    // Applies the touch handler's colour to the payload TextView; any exception is ignored.
    case (byte)18 :
      try {
        TouchHandler touchHandler = (TouchHandler) owner;
        ((TextView) payload).setTextColor(touchHandler.color);
      } catch (Exception e) {
      }
      break;
      
    // Dismisses the dialog first, then runs the owner Runnable.
    case 19:
        ((AlertDialog) payload).dismiss(); ((Runnable)owner).run(); break;
    // Appends fetched items to the activity's list and then runs the callback, in that order.
    case (byte)20: {
      WadachiFetchThread task9 = (WadachiFetchThread)owner;
      task9.activity.items.addAll((ArrayList) payload);
      task9.callback.run();
      break;
    }
    // Search timeout: unless the activity is already finishing, it closes the progress dialog,
    // shows a toast, and finishes with RESULT_CANCELED.
    case 21: {
      Activity tmpAct = (TorvetroAct) payload;

      // The payload activity is the one checked for finishing, while the progress dialog is read
      // from the owner.
      if (!tmpAct.isFinishing()) {
        TorvetroAct act = (TorvetroAct) (owner);
        if (act.progressDialog != null && act.progressDialog.isShowing()) {
          act.progressDialog.dismiss();
          act.progressDialog = null;
        }

        Toast.makeText(tmpAct, R.string.yra_t_timeout,
                       Toast.LENGTH_LONG).show();
        TorvetroAct.log("Search timeout");
        tmpAct.setResult(Activity.RESULT_CANCELED);
        tmpAct.finish();
      }
      break;
    }
    // Shows the filter dialog and starts BackgroundTask4 to fill it; the OK listener and the task
    // share searchResultItems and the child checkbox.
    case 22: {
      BackgroundTask task9 = (BackgroundTask) owner;
      // The same list object is given to both the OK listener and the loader, so items the loader
      // adds are seen when OK is pressed.
      final ArrayList searchResultItems = new ArrayList<>();
      final Activity act4 = (Activity)task9.argument;
      final View fview = act4.getLayoutInflater().inflate(R.layout.yr_filter, null);
    final CheckBox cbkChild = (CheckBox) fview.findViewById(R.id.yrf_chkChild);

    new AlertDialog.Builder(act4)
      .setTitle(R.string.yrf_dt)
      .setView(fview)
      .setPositiveButton(R.string.dialog_ok,new MultiActionClickListener2(searchResultItems
                                                                                   ,cbkChild,act4,16,false))       
      .setNegativeButton(R.string.dialog_cancel, new DialogChoiceListener(2))
      .show();

    new BackgroundTask4(act4,fview,(List) payload,searchResultItems,cbkChild).start();
    break;
    }
    // Builds the record detail dialog; the payload must be a TorvetroItem.
    case 23:
      showRecordDetail(); break;
    // Loads a thumbnail for the file name in the payload and stores it in the list activity's
    // cache; if there is no thumbnail keeper, nothing is loaded.
    case (byte)24: {
      BackgroundWorker frun9= (BackgroundWorker) owner;
      ThumbnailKeeper loader = ((TorvetroListAct)frun9.payload).thumbKeeper;
      if (loader!=null) { 
      String fname=(String)payload;
      Bitmap bm=loader.getThumbnail(fname);
      ((TorvetroListAct)frun9.payload).cache.put(fname, bm);
      }
      break;
    }
    // Opens the image viewer for the payload file only while the detail dialog is still showing,
    // so a late result after closing is ignored.
    case (byte)25: {
      BackgroundTask2 frun3 = (BackgroundTask2) owner;
    TorvetroListAct act9 = (TorvetroListAct) (frun3.extra);
    if (act9.alertDialog!=null && act9.alertDialog.isShowing()) {
       AppUtil.openImageViewer
      ((Activity)frun3.context,(File)payload, null, null);
    }
      break;
    }
    // Returns the auto-load track under the "rt" extra as a one-element array and finishes the
    // activity.
    case (byte)26: {
      Intent retData = new Intent();
      // The result code is RESULT_CANCELED even though track data is attached.
      retData.putExtra("rt", new Storage.AutoLoadTrackInfo[] {(Storage.AutoLoadTrackInfo)payload});
      TaskRunnable r = ((TaskRunnable)owner);
      ((SaveResultNotifier) r.target).owner.activity.setResult(Activity.RESULT_CANCELED, retData);
      ((SaveResultNotifier) r.target).owner.activity.finish(); break;
    }
      
    // Shows the comment dialog; the payload must be a CommentList.
    case 27:
      showCommentList();
      break;
      
    case 28 :
      handleAction();
      break;
      
    // Restarts the dialog's search: hides the keyboard, clears old results, notifies the adapter's
    // observers, stores the new query and starts stage 1.
    default: {
     YtQueryDialog dlg = (YtQueryDialog) owner;
     // The keyboard is hidden using the EditText's window token, so the EditText must still be
     // attached to a window.
     InputMethodManager imm = (InputMethodManager) dlg.activity.getSystemService (Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(((EditText) payload).getWindowToken(), 0);
    // Observers are told after the items are cleared, so the list shows empty while the new
    // request runs.
    dlg.adapter.items.clear();
    for (DataSetObserver o : (HashSet<DataSetObserver>) dlg.adapter.observers) {
  o.onChanged();
    }

   // The query is read from the EditText before the stage changes, and startRequest uses it.
   dlg.query=((EditText) payload).getText().toString();

   // stage must be set to 1 before startRequest is called.
   dlg.stage=1;
   dlg.startRequest();
    }
  }
 }
}
