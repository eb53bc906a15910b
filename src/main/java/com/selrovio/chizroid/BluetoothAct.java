/*
 * Runs a Bluetooth file exchange screen with two modes. When no save path is given, it sends a
 * prepared file to a device the user picks from a list; when a save path is given, it waits as a
 * discoverable server to receive a file. onCreate reads the launch extras, and onResume and
 * onActivityResult walk through the enable and discoverable requests. showDeviceList then opens
 * the wait dialog and starts a BluetoothTransfer, giving it this activity and the shared
 * ProgressHandler. finish reports the outcome to the caller and deletes the send file, onDestroy
 * dismisses dialogs and stops the transfer, and static helpers build the confirm and share dialogs
 * and zip files for sending.
 */
package com.selrovio.chizroid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.BluetoothDiscoveryReceiver;
import androidx.appcompat.app.ProgressHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import app.ui.BookmarkDialogClick;
import app.ui.BookmarkStorage;
import app.ui.BookmarkTaskRunnable;
import app.ui.BluetoothDismissListener;
import app.ui.BluetoothStateRunnable;
import app.ui.BluetoothTransfer;
import app.ui.CancelHandler;
import app.ui.ClickHandler;
import app.ui.CommonGraphics;
import app.ui.DetachSafeProgressDialog;
import app.ui.DialogClickListener;
import app.ui.DialogClickListener8;
import app.ui.DismissAndRunListener;
import app.ui.DismissHandler3;
import app.ui.DispatchTask2;
import app.ui.GeoJsonUtil;
import app.ui.AppUtil;
import app.ui.AppUtils;
import app.ui.ItemClickHandler;
import app.ui.BookmarkDeleteRequest;

@TargetApi(5)
public class BluetoothAct extends Activity {
    /**
     * Set from AppUtil.isDebuggable in onCreate and checked by log, so debug output appears only
     * for debuggable builds.
     */
    public static boolean debugMode = false;
    public static final byte[] header = {-1, -1, 0, 2};
    public AlertDialog deviceDialog;
    /**
     * Decides whether finish returns RESULT_OK or RESULT_CANCELED and, when saveFile is set,
     * whether the save path and resultIndex go back to the caller.
     */
    public boolean sendSuccess;
    public int titleRes;
    public boolean busy;
    /**
     * True while a discoverable request (request code 3) is outstanding, so onResume does not
     * start a second session; cleared when that request's result arrives.
     */
    private boolean discoverablePending;
    /**
     * sendFile comes from extra p0 only in send mode 0 and is deleted in finish; a non-null
     * saveFile (extra p1) switches the activity to receive mode.
     */
    public File sendFile, saveFile;
    public int sendMode;
    public String statusText;
    public String pendingPath;
    /**
     * Non-null once showDeviceList has started a session; onResume checks this to avoid starting
     * another, and onDestroy stops and clears it.
     */
    public BluetoothTransfer sender;
    public BluetoothAdapter adapter = null;
    public AlertDialog waitDialog;
    public int resultIndex;
    public ArrayAdapter deviceAdapter;
    public BluetoothAdapter discoveryAdapter;
    public final ItemClickHandler deviceClickListener = new ItemClickHandler(0, this);
    public final BluetoothDiscoveryReceiver discoveryReceiver = new BluetoothDiscoveryReceiver(2, this); // BroadcastReceiver
    public final ProgressHandler callback = new ProgressHandler(this);

    /**
     * Shows the formatted size of f and asks for confirmation; OK hands f and res to
     * DialogClickListener8, while both the cancel button and cancelling the dialog give f to their
     * handlers.
     */
    public static void showSendConfirm(Activity act, String title, File f, int res) {
        String s = BookmarkStorage.formatSize(f.length());
        AlertDialog.Builder b = new AlertDialog.Builder(act);
        b.setTitle(title);
        b.setMessage(act.getString(R.string.bta_send_dm,s));
        b.setPositiveButton(R.string.dialog_ok, new DialogClickListener8(act, f, res));
        b.setNegativeButton(R.string.dialog_cancel, new DialogClickListener(4, f));
        (b.show()).setOnCancelListener(new CancelHandler(1, f));
    }

    /**
     * Passes the path as p1 and the title resource as p2, the extras onCreate reads as the receive
     * target and the dialog title.
     */
    public static void launchForResult(Activity act, File f, int titleRes, int requestCode) {
        Intent intent = new Intent(act, BluetoothAct.class);
        intent.putExtra("p1", f.getAbsolutePath());
        intent.putExtra("p2", titleRes);
        act.startActivityForResult(intent, requestCode);
    }

    public static void log(String s) {
        if (debugMode) {
            Log.d("**chiz BluetoothAct", s);
        }
    }

    /**
     * Copies each of _files into zipDir, shrinking .jpg files when ri is positive, and collects
     * the copies in fl. It then zips them into f and posts BookmarkDeleteRequest with subj and f
     * to the UI thread.
     */
    public static void sendFiles(final Activity act, final DetachSafeProgressDialog dlg, final File f, final String subj, final File zipDir, final ArrayList<File> fl, final ArrayList<File> _files, int ri) {
        File tmpFile = new File(zipDir, "zip.tmp");
        try {
            boolean earlyStop = false;
            Iterator<File> it = _files.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                File src = it.next();
                File dst = new File(zipDir, src.getName());
                // A .jpg is decoded through CommonGraphics.decodeScaledBitmap with ri as both
                // bounds, recompressed at JPEG quality 80 into zip.tmp, and passed with the source
                // and new size to GeoJsonUtil.writeGeotaggedJpeg to produce dst; if decoding
                // fails, the file is copied unchanged.
                if (ri > 0 && src.getName().toLowerCase().endsWith(".jpg")) {
                    Bitmap b = CommonGraphics.decodeScaledBitmap(ri, ri, src.getAbsolutePath(), false);
                    if (b == null) {
                        log("resize fail:" + src.getAbsolutePath());
                        BookmarkStorage.copyFile(src, dst);
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        b.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        BookmarkStorage.writeBytesToFile(tmpFile, baos.toByteArray(), false);
                        boolean result = GeoJsonUtil.writeGeotaggedJpeg(src, tmpFile, dst, b.getWidth(), b.getHeight());
                        if (debugMode) {
                            log("CE:" + result);
                        }
                    }
                } else {
                    BookmarkStorage.copyFile(src, dst);
                }
                fl.add(dst);
                // Checked after each file, so dismissing the progress dialog stops the copying and
                // the zip step is then skipped.
                if (BookmarkStorage.isDialogDismissed(dlg)) {
                    earlyStop = true;
                    break;
                }
            }
            // The dialog is checked again because it may have been dismissed after the last file
            // was copied.
            if (!earlyStop && !BookmarkStorage.isDialogDismissed(dlg)) {
                AppUtils.zipFiles(f, zipDir.getAbsolutePath(), fl.toArray(new File[fl.size()]), false, null);
                act.runOnUiThread(new BookmarkDeleteRequest(act, subj, f, 103, 0));
            }
        } catch (IOException e) {
            log(e.toString());
        } finally {
            act.runOnUiThread(new DispatchTask2(10, dlg));
            tmpFile.delete();
            BookmarkStorage.deleteRecursively(zipDir);
        }
    }

    /**
     * Both main buttons dismiss the dialog and run their task; the differences button and its
     * description stay hidden unless diffTask is given.
     */
    public static void showShareMenu(Activity act, int msgRes, Runnable sendTask, Runnable receiveTask, BookmarkTaskRunnable diffTask) {
        View v = act.getLayoutInflater().inflate(R.layout.bt_first, null);
        AlertDialog dlg = new AlertDialog.Builder(act).setTitle(R.string.gma_btshare).setIcon(R.drawable.btooth).setView(v).setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(15)).show();
        ((TextView) v.findViewById(R.id.btfTxt)).setText(msgRes);
        Button sendBtn = v.findViewById(R.id.btfBtn1);
        Button receiveBtn = v.findViewById(R.id.btfBtn2);
        sendBtn.setOnClickListener(new DismissAndRunListener(dlg, sendTask, 0));
        receiveBtn.setOnClickListener(new DismissAndRunListener(dlg, receiveTask, 1));
        if (diffTask != null) {
            // offer sending only the differences
            Button diffBtn = v.findViewById(R.id.btfBtn1diff);
            diffBtn.setVisibility(View.VISIBLE);
            diffBtn.setOnClickListener(new ClickHandler(dlg, 2, diffTask));
            v.findViewById(R.id.btfTxtDiffDesc).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.btfTxtSendTitle)).setText(R.string.btf_txt3diff);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult " + resultCode);
        // Request code 2 is the enable-Bluetooth prompt; RESULT_OK continues into receive or send
        // setup, and anything else leaves the screen with a toast.
        if (requestCode == 2) {
            if (resultCode == -1) {
                if (saveFile != null) {
                    requestDiscoverable();
                } else {
                    showDeviceList();
                }
            } else {
                log("BT not enabled");
                Toast.makeText(this, R.string.bta_bt_not_enabled_leaving, 0).show();
                finish();
            }
        } else if (requestCode != 3) {
        } else {
            discoverablePending = false;
            if (resultCode == 0) {
                finish();
            } else {
                showDeviceList();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debugMode = AppUtil.isDebuggable(this);
        log("onCreate");
        // A null default adapter means the device has no Bluetooth, so the activity ends before
        // reading any extras.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(this, R.string.bta_bt_not_enabled_leaving, 1).show();
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.sendMode = extras.getInt("p4", 0);
            log("sendTransMode=" + this.sendMode);
            // Only send mode 0 reads a send file, and a missing file ends the activity at once; a
            // null p0 leaves sendFile null.
            if (this.sendMode == 0) {
                String hash = extras.getString("p0");
                log("sfp=" + hash);
                if (hash != null) {
                    this.sendFile = new File(hash);
                    if (!this.sendFile.exists()) {
                        finish();
                        return;
                    }
                }
            }
            String hash2 = extras.getString("p1");
            log("sav=" + hash2);
            if (hash2 != null) {
                this.saveFile = new File(hash2);
            }
            this.titleRes = extras.getInt("p2");
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        log("onDestroy");
        Dialog dialog = this.deviceDialog;
        if (dialog != null && dialog.isShowing()) {
            this.deviceDialog.dismiss();
        }
        Dialog dialog2 = this.waitDialog;
        if (dialog2 != null && dialog2.isShowing()) {
            this.waitDialog.dismiss();
        }
        // Clearing running and closing the sockets stops the transfer before the reference is
        // dropped.
        BluetoothTransfer sender2 = this.sender;
        if (sender2 != null) {
            log("setStop");
            sender2.running = false;
            sender2.closeSockets();
            this.sender = null;
        }
    }

    @Override
    public final synchronized void onPause() {
        super.onPause();
        log("onPause");
    }

    @Override
    public final synchronized void onResume() {
        super.onResume();
        log("onResume");
        // Runs on every return to the screen, including right after onActivityResult. If a session
        // was already created there, sender is non-null, or discoverablePending is set, so setup
        // does not run twice.
        if (!this.adapter.isEnabled()) {
            startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 2);
        } else if (this.sender == null && !discoverablePending) {
            if (this.saveFile != null) {
                requestDiscoverable();
            } else {
                showDeviceList();
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        log("onStop");
    }

    @Override
    public final void finish() {
        Intent intent = new Intent();
        // The caller gets the save path as p1 and resultIndex as p3 only after a successful
        // receive; otherwise the result intent carries no extras.
        if (this.sendSuccess && this.saveFile != null) {
            intent.putExtra("p1", this.saveFile.getAbsolutePath());
            intent.putExtra("p3", this.resultIndex);
        }
        setResult(this.sendSuccess ? -1 : 0, intent);
        // The send file is deleted on every finish, whether or not sending worked.
        File f = this.sendFile;
        if (f != null) {
            boolean result = f.delete();
            log("del:" + this.sendFile.getAbsolutePath() + ":" + result);
        }
        super.finish();
    }

    public final void requestDiscoverable() {
        log("Edi");
        // Scan mode 23 is SCAN_MODE_CONNECTABLE_DISCOVERABLE. If the adapter is already in that
        // mode, setup goes straight on; otherwise a 90-second discoverable window is requested
        // under code 3.
        if (this.adapter.getScanMode() != 23) {
            Intent discoverableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
            discoverableIntent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 90);
            discoverablePending = true;
            startActivityForResult(discoverableIntent, 3);
            return;
        }
        showDeviceList();
    }

    public final void showDeviceList() {
        log("setup");
        boolean isForReceive = this.saveFile != null;
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(isForReceive ? this.titleRes : R.string.bta_recv_wait);
        b.setMessage(" ");
        b.setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(13));
        b.setIcon(R.drawable.btooth);
        this.waitDialog = b.show();
        // The transfer gets this activity and the shared ProgressHandler; its success and error
        // callbacks are BluetoothStateRunnable variants 0 and 1.
        this.sender = new BluetoothTransfer(this, this.callback);
        this.sender.successCallback = new BluetoothStateRunnable(this, 0);
        this.sender.errorCallback = new BluetoothStateRunnable(this, 1);
        this.waitDialog.setOnDismissListener(new BluetoothDismissListener(this, isForReceive));
        // In receive mode the transfer listens as a server writing to saveFile.
        // BluetoothStateRunnable variant 2 is posted after 90000 ms, matching the 90 seconds
        // requested as discoverable time.
        if (isForReceive) {
            this.sender.serverMode = true;
            this.sender.receiveFile = this.saveFile;
            this.sender.start();
            new Handler().postDelayed(new BluetoothStateRunnable(this, 2), 90000);
            return;
        }
        LayoutInflater inf = getLayoutInflater();
        View deviceListForm = inf.inflate(R.layout.device_list, null);
        ListView allDevices = deviceListForm.findViewById(R.id.btdl_all_devices);
        TextView ftv = new TextView(this);
        allDevices.addFooterView(ftv, null, false);
        ftv.setText(R.string.bta_device1);
        ftv.setTextColor(-16711681);
        // Converts five density-independent pixels to screen pixels; at density 2.0 this gives 10.
        int px5 = (int) (5.0f * AppUtil.getDisplayMetrics(this).density);
        ftv.setPadding(px5, px5, px5, px5);
        ftv.setTextSize(16.0f);
        TextView htv = new TextView(this);
        allDevices.addHeaderView(htv, null, false);
        htv.setText(R.string.bta_device2);
        htv.setTextColor(-16711681);
        htv.setPadding(px5, px5, px5, px5);
        htv.setTextSize(16.0f);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.device_name);
        this.deviceAdapter = arrayAdapter;
        allDevices.setAdapter(arrayAdapter);
        allDevices.setOnItemClickListener(this.deviceClickListener);
        AlertDialog.Builder db = new AlertDialog.Builder(this).setIcon(R.drawable.btooth).setTitle(R.string.bta_select_device).setView(deviceListForm);
        // The same receiver is registered for both the device-found and discovery-finished
        // broadcasts.
        IntentFilter filter = new IntentFilter("android.bluetooth.device.action.FOUND");
        registerReceiver(this.discoveryReceiver, filter);
        IntentFilter filter2 = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        registerReceiver(this.discoveryReceiver, filter2);
        this.discoveryAdapter = BluetoothAdapter.getDefaultAdapter();
        ArrayList<String> pl = new ArrayList<>();
        Set<BluetoothDevice> pairedDevices = this.discoveryAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Each entry is the device name and address on two lines; duplicates are skipped
                // and the list is then sorted.
                String key = device.getName() + "\n" + device.getAddress();
                if (!pl.contains(key)) {
                    pl.add(key);
                }
            }
        }
        Collections.sort(pl);
        // Tab-separated entries saved under P2 are moved to the front in saved order, so the last
        // saved match ends up first. For example, with paired [A, B, C] and saved [C, A], the list
        // becomes [C, A, B] and then [A, C, B]. Saved entries that are no longer paired are
        // ignored.
        String tmp = getSharedPreferences("bttha", 0).getString("P2", "");
        String[] tmpA = TextUtils.split(tmp, "\t");
        ArrayList<String> tl = new ArrayList<>(Arrays.asList(tmpA));
        for (String s : tl) {
            if (pl.contains(s)) {
                pl.remove(s);
                pl.add(0, s);
            }
        }
        this.deviceAdapter.addAll(pl);
        db.setNegativeButton(R.string.dialog_cancel, new BookmarkDialogClick(14));
        this.deviceDialog = db.show();
        this.deviceDialog.setOnDismissListener(new DismissHandler3(1, this));
        log("doDiscovery()");
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.bta_scanning);
        // Any scan already running is cancelled before a fresh one starts.
        if (this.discoveryAdapter.isDiscovering()) {
            this.discoveryAdapter.cancelDiscovery();
        }
        this.discoveryAdapter.startDiscovery();
    }
}
