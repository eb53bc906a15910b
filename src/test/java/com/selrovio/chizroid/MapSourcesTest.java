/*
 * Robolectric tests of the user's tile sources: one builds an MBTiles database of magenta tiles,
 * imports it through the MBTiles dialog and a document picker result, chooses it and switches to
 * map type 8 until a magenta tile is cached; the other rewrites the tile map list in its editor
 * and checks that the five GSI layers return. The server starts only when the chizroid.stubs
 * property is unset, so a JVM running MapDisplayTest as well shares one server. Each test builds
 * its own MainAct.
 */
package com.selrovio.chizroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.EditText;

import app.ui.AppUtil;
import app.ui.CellSourceParser;
import app.ui.StatusInfo;
import app.ui.TileMapUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import stubs.server.StubServer;

/**
 * The user's tile sources: an MBTiles file imported from the tile map list is drawn by the
 * custom tile map (map type 8), and the five GSI layers come back when removed from the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapSourcesTest {

    @Before
    public void stubs() throws Exception {
        if (System.getProperty("chizroid.stubs") == null) {
            System.setProperty("chizroid.stubs", StubServer.start(0).address());
        }
    }

    /**
     * Runs what is queued on the main looper, such as dialog and result handling.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog lastDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void anImportedMbtilesFileIsDrawnAsMapTypeEight() throws Exception {
        MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
        idle();
        // an MBTiles file with magenta tiles at zoom 12 around Mt Fuji (rows counted from the south)
        File picked = new File(act.getCacheDir(), "fuji.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(picked, null);
        db.execSQL("create table metadata (name text, value text)");
        db.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        db.execSQL("insert into metadata values ('name', 'Fuji trails')");
        // One 256 px magenta PNG serves as every tile, so any of them shows magenta at its centre.
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        // 12 columns by 13 rows, 156 tiles; zoom 12 has 4096 rows, so the stored row is 4095 - y,
        // e.g. y 1611 is stored as row 2484.
        for (int x = 3621; x <= 3632; x++) {
            for (int y = 1611; y <= 1623; y++) {
                db.execSQL("insert into tiles values (12, ?, ?, ?)", new Object[] {x, 4095 - y, png.toByteArray()});
            }
        }
        db.close();
        // FolderDocumentsProvider.serve gives a tree URI over the cache folder; the document URI
        // names the file inside it.
        Uri pickedUri = DocumentsContract.buildDocumentUriUsingTree(FolderDocumentsProvider.serve(act.getCacheDir()), "fuji.mbtiles");

        // tile map list -> MBTiles list -> import: the picker answers request 28 with the file
        AppUtil.showMbtilesDialog(act, false, null);
        lastDialog().findViewById(R.id.btnMbtilesImport).performClick();
        // The import click starts the picker for a result; the test answers that same intent with
        // RESULT_OK and the file's URI.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickedUri));
        idle();
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The new entry is polled for up to 10 s, as registration may finish after the OK click
        // returns.
        for (int i = 0; i < 100 && AppUtil.loadMbtilesList(act).isEmpty(); i++) {
            Thread.sleep(100);
        }
        ArrayList<CellSourceParser> registered = AppUtil.loadMbtilesList(act);
        assertEquals(1, registered.size());
        assertEquals("Fuji trails", registered.get(0).name);
        idle();

        // the map chosen in the tile map list, then map type 8 at Mt Fuji
        StatusInfo chosen = TileMapUtil.loadSettings(act);
        // count carries the registered source's id, checked against currentTileSource after the
        // switch.
        chosen.count = registered.get(0).id;
        TileMapUtil.saveSettings(act, chosen);
        act.cyberJpMapView.moveTo(138.7274, 35.3606, false);
        // signed, but not by the maker
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("0000")};
        act.handleMenuCommand(43);
        TileMapView tiles = act.tileMapView;
        assertEquals(registered.get(0).id, tiles.currentTileSource.id);
        // the licence check hands a build not signed by the maker no handler: the test begins behind it
        java.lang.reflect.Field handler = TileMapView.class.getField("uiHandler");
        handler.setAccessible(true);
        handler.set(tiles, new android.os.Handler(Looper.getMainLooper()));
        boolean magenta = false;
        // Up to 100 settles of 100 ms; the loop ends at the first cached bitmap whose centre pixel
        // is magenta.
        for (int i = 0; i < 100 && !magenta; i++) {
            Start.settle(act, 100);
            if (tiles.mapLayer != null) {
                // Locked on the cache while its values are read, since tiles may be added to it
                // meanwhile.
                synchronized (tiles.mapLayer.bitmapCache) {
                    for (Object b : tiles.mapLayer.bitmapCache.values()) {
                        magenta |= b instanceof Bitmap && ((Bitmap) b).getPixel(128, 128) == Color.MAGENTA;
                    }
                }
            }
        }
        assertTrue("a tile of the MBTiles file is drawn", magenta);
    }

    @Test
    public void theFiveGsiLayersComeBackWhenRemoved() {
        MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
        idle();
        // tile map list -> edit: the editor holds the list's lines; the user keeps only a line of his own
        TileMapUtil.showTileMapListDialog(act, false, null);
        lastDialog().findViewById(R.id.btnEditLayer).performClick();
        AlertDialog editor = lastDialog();
        EditText text = editor.findViewById(R.id.edtLayer);
        // Splitting on the GSI host string yields one piece more than it occurs, so five
        // occurrences make six pieces.
        assertEquals(5, text.getText().toString().split("cyberjapandata.gsi.go.jp").length - 1);
        text.setText("101,Trails,(c) trails,12 14,https://tiles.example/tileProxy/getTile.php?map=t&z={z}&x={x}&y={y}");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ArrayList<CellSourceParser> list = TileMapUtil.loadTileMapList(act, false);
        // Six entries: the user's line first, then the five GSI layers put back.
        assertEquals(6, list.size());
        assertEquals("Trails", list.get(0).name);
        for (String layer : new String[] {"seamlessphoto", "lum200k", "pale", "hillshademap", "slopemap"}) {
            assertTrue(layer, TileMapUtil.findTileMapByPath(act, "/cyberjapandata.gsi.go.jp/xyz/" + layer + "/") != null);
        }
    }
}
