/*
 * Prepares and draws print jobs for a separate PDF app. createPrintIntent writes the map's lines,
 * waypoints, pin icons, selected GeoJSON layers and vector-tile settings into a fresh work
 * directory. When the PDF app is new enough and the build is debuggable or on API 29+, it zips
 * that directory in the cache and passes relative paths plus a content URI. loadRange asks the PDF
 * app's provider for the print area's size and label. drawPrintArea draws that box around the
 * position given to setPosition, reloading the range when it is missing.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// PDF印刷用
public final class PdfPrintUtil {

    public static void log(String s) {
        if( MainAct.debugMode ) Log.d("**chiz PdfPrintUtil", s);
    }

    /**
     * Builds the intent that starts the PDF app. It first writes track, waypoint, icon, GeoJSON
     * and vector-tile files into a fresh work directory. p2 carries wldLng and p3 wldLat, the
     * fields longitude and latitude, which hold the print area's y and x.
     */
    public static Intent createPrintIntent(MainAct aContext, float wldLat, float wldLng ){
        Intent intent = new Intent(Intent.ACTION_MAIN );
        intent.setClassName("com.selrovio.chizpdf", "com.selrovio.chizpdf.MainAct");

        intent.putExtra("p2", wldLng);
        intent.putExtra("p3", wldLat);

        //印刷用のファイルをSDカードかcacheに出力する

        File dTempBase = new File(SdCardManageAct.getSdTrackPath(aContext), "pdfprint");
        // The cache is used only for PDF app version 3010 or later on a debuggable build or API
        // 29+. The same test is repeated before zipping, so both checks must stay identical.
        // Otherwise the files stay under the SD track path.
        if((AppUtil.isDebuggable(aContext) || Build.VERSION.SDK_INT >= 29) //対応版のPDFアプリならcacheを使う
            && AppUtil.isPackageAtLeast( 3010, aContext, "com.selrovio.chizpdf") ){
            try{
                if( dTempBase.exists() ) BookmarkStorage.deleteRecursively(dTempBase);
            }catch(Exception e){
                //古いディレクトリが削除できなくても続行する
            }
            dTempBase = new File(aContext.getCacheDir(), "pdfprint");
        }

        if(dTempBase.exists()) BookmarkStorage.deleteRecursively(dTempBase); //前回分を削除する
        dTempBase.mkdirs();

        File fMainTrk = new File( dTempBase,"trk" );
        // Line files are named trk1, trk2 and so on by appending the counter to this root; p4
        // carries the root and p5 the count.
        String sLogFileRoot = fMainTrk.getAbsolutePath();
        int iLogCnt = 1;
        List<String> userLines = new ArrayList<String>(); //ユーザーが描画したライン群のレイヤー名たち
        {
            if( aContext.baseLats != null ) {

                StringBuilder sbLog = new StringBuilder();
                // Points are thinned: one is written only when its lat or lng differs by 20 or
                // more from the last written point, starting from 0,0. For example, with
                // (100,100), (110,115), (130,100), only the first and third are written, because
                // the second differs by just 10 and 15.
                int preLat = 0, preLng = 0;
                int[] aLats = aContext.baseLats;
                int[] aLngs = aContext.baseLons;

                for( int i=0; i<aLats.length; i++ ){
                    int thisLat = aLats[i];
                    int thisLng = aLngs[i];

                    int latDif = Math.abs(thisLat - preLat);
                    int lngDif = Math.abs(thisLng - preLng);
                    if ( latDif >= 20 || lngDif >= 20) {
                        sbLog.append(thisLat).append("\t").append(thisLng).append("\n");
                        preLat = thisLat;
                        preLng = thisLng;
                    }
                }

                if( sbLog.length() > 0 ) {
                    File fLine = new File( sLogFileRoot + iLogCnt );
                    BookmarkStorage.writeStringToFile(fLine, sbLog.toString(), false, false);
                    iLogCnt++;
                    // userLines gets one name per written file in file order: the base line takes
                    // segment 0, and layer i takes segment i+1.
                    userLines.add(aContext.layerStack.segments[0].name);
                }
            }
            // Layers 0 to 28 are scanned. An empty array, or a line thinned to nothing, writes no
            // file and does not advance the counter.
            for( int iLayer=0; iLayer<29; iLayer++ ) {
                if( ((int[]) aContext.cachedPageLists.get(iLayer)).length == 0 ) continue;

                StringBuilder sbLog = new StringBuilder();
                int preLat = 0, preLng = 0;
                int[] aLats = (int[]) aContext.cachedPageLists.get(iLayer);
                int[] aLngs = (int[]) aContext.cachedIndexLists.get(iLayer);

                for( int i=0; i<aLats.length; i++ ){
                    int thisLat = aLats[i];
                    int thisLng = aLngs[i];

                    int latDif = Math.abs(thisLat - preLat);
                    int lngDif = Math.abs(thisLng - preLng);
                    if ( latDif >= 20 || lngDif >= 20) {
                        sbLog.append(thisLat).append("\t").append(thisLng).append("\n");
                        preLat = thisLat;
                        preLng = thisLng;
                    }
                }

                if( sbLog.length() == 0 ) continue;

                File fLine = new File( sLogFileRoot + iLogCnt);
                BookmarkStorage.writeStringToFile(fLine, sbLog.toString(), false, false);
                iLogCnt++;
                userLines.add(aContext.layerStack.segments[iLayer+1].name);
            }
        }
        intent.putExtra("p4", sLogFileRoot);
        // iLogCnt starts at 1 and grows after each file, so this is the number of line files
        // written.
        intent.putExtra("p5", iLogCnt-1);
        if(userLines.size()>0) intent.putExtra("p8", TextUtils.join("\t", userLines));

        File fWpt = new File(dTempBase, "wpt");
        if( aContext.bookmarkList != null && !aContext.bookmarkList.isEmpty() ) {
            HashSet<Short> aResId = new HashSet<Short>();
            StringBuilder sbWpt = new StringBuilder();
            for( int i=0; i<aContext.bookmarkList.size(); i++ ) {
                // These activity arrays are indexed in parallel with bookmarkList, so each must
                // have at least as many entries.
                int x = aContext.colorIndexes[i];
                int y = aContext.colorIndexes2[i];
                short labelAlign = aContext.shortValues[i]; //アイコン
                String name = aContext.menuLabels[i];

                String description = "";
                // Any failure finding the photo's position id or paths leaves the description
                // empty instead of stopping the print.
                if(aContext.rawBuffer[i] == 2 ) { //写真
                    try {
                        long lPosId = (Long) ((Pair) aContext.hashB.get(Integer.valueOf(i))).first;
                        description = TextUtils.join(",", MyLocDialog.listPhotoPaths(aContext, lPosId)); //複数のときは「,」で連結
                    }catch (Exception e){
                        description = "";
                    }
                }

                // Each waypoint line holds x, y, name, icon id and description, separated by tabs.
                sbWpt.append(x).append("\t").append(y).append("\t")
                    .append(name).append("\t").append(labelAlign).append("\t")
                    .append(description).append("\n");

                // Icon ids go into a set so each icon image is written once, however many
                // waypoints share it.
                if(!aResId.contains(labelAlign)) aResId.add(labelAlign);
            }

            if( sbWpt.length() > 0 ) {
                BookmarkStorage.writeStringToFile(fWpt, sbWpt.toString(), false, false);
                intent.putExtra("p6", fWpt.getAbsolutePath());
            }

            File fBmpRoot = new File(dTempBase, "bmp");
            if (!fBmpRoot.exists()) fBmpRoot.mkdirs();

            //アイコン画像は480dpiで書き出す
            Configuration replacedConfig = aContext.getBaseContext().getResources().getConfiguration();
            int orgDensity = replacedConfig.densityDpi;
            replacedConfig.densityDpi = 480;
            Context localizedContext = aContext.createConfigurationContext(replacedConfig);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = MainAct.useRgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;

            for (short resId : aResId) {
                Bitmap bmp = BitmapFactory.decodeResource(localizedContext.getResources(), CommonGraphics.pinDrawableIds[resId], opt);
                File fBmp = new File(fBmpRoot, resId + ".png");
                BookmarkStorage.saveBitmapPng(bmp, fBmp);
                log("saved:" + fBmp.getAbsolutePath());

                File fAnc = new File(fBmpRoot, resId + ".txt");

                byte[] anchors = CommonGraphics.pinAnchors;
                // Anchors hold two bytes per icon, x then y, so icon 5 reads bytes 10 and 11. The
                // text file holds 3 followed by those two values.
                int iAnc = resId * 2;
                String sTarr = "3," + (int) anchors[iAnc] + "," + (int) anchors[iAnc + 1];
                BookmarkStorage.writeStringToFile(fAnc, sTarr, false, false);
                log("buf:" + sTarr);
            }

            replacedConfig.densityDpi = orgDensity;
        }

        //geojson
        File dGeo = new File( dTempBase, "geojson" );
        dGeo.mkdirs();

        // For each selected layer, both its data file and its settings file are copied into
        // geojson. An IOException aborts building the intent.
        List<PaintConfig> ctList = GeoJsonUtil.getSelectedGeoJsons(aContext);

        try{
            for (PaintConfig ct : ctList){
                File fSrc;
                File fDist;

                fSrc = GeoJsonUtil.getGeoJsonFile(aContext, ct.id);
                fDist = new File( dGeo, fSrc.getName() );
                BookmarkStorage.copyFile( fSrc, fDist );
                log( "copied:"+fSrc.getAbsolutePath() + "->" + dGeo.getAbsolutePath() );

                fSrc = GeoJsonUtil.getSettingsFile(aContext, ct.id);
                fDist = new File( dGeo, fSrc.getName() );
                BookmarkStorage.copyFile( fSrc, fDist );
                log( "copied:" + fSrc.getAbsolutePath() + "->" + dGeo.getAbsolutePath() );
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        //今のマップのタイプ
        intent.putExtra("p7", aContext.mapType);

        //vtile
        File dVtile = new File(dTempBase, "vtile");
        File fVtile = TileMapUtil.vectorSettingFile(aContext);
        // When the settings file is missing, saving the loaded settings creates it so the copy
        // below has a source.
        if(!fVtile.exists()){
            TileMapUtil.saveReliefSettings(aContext, TileMapUtil.loadReliefSettings(aContext)); //ファイル作成のため
            log("create:"+fVtile.getAbsolutePath());
        }
        try{
            BookmarkStorage.copyFile( fVtile, dVtile );
            log( "copied:" + fVtile.getAbsolutePath() + "->" + dVtile.getAbsolutePath() );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        //cacheに出力した場合はzipにまとめてプロバイダ経由で渡す
        if((AppUtil.isDebuggable(aContext) || Build.VERSION.SDK_INT >= 29)
            && AppUtil.isPackageAtLeast( 3010, aContext, "com.selrovio.chizpdf") ) {

            File zipFile = new File(aContext.getCacheDir(), "chizPdf.zip");
            List<File> files = new ArrayList<File>();
            BookmarkStorage.collectFilesRecursive(dTempBase, files);
            if (MainAct.debugMode) {
                log("zipTarget:");
                for (File f : files) log(f.getAbsolutePath());
            }
            File[] aFiles = new File[files.size()];
            files.toArray(aFiles);
            AppUtils.zipFiles(zipFile, dTempBase.getAbsolutePath(), aFiles, false, null);
            // The PDF app reads the zip through this app's own provider URI, and p4 and p6 are
            // then made relative to the work directory.
            intent.putExtra("pz", "content://com.selrovio.chizroid.ytlog/chizPdfZip");

            //zip内の相対パスにする
            if(intent.getStringExtra("p4")!=null) intent.putExtra("p4", intent.getStringExtra("p4").replace(dTempBase.getAbsolutePath(), ""));
            if(intent.getStringExtra("p6")!=null) intent.putExtra("p6", intent.getStringExtra("p6").replace(dTempBase.getAbsolutePath(), ""));
        }

        return intent;
    }

    public final void drawPrintArea(MainAct c, CommonGraphics h, int p1, int p2, int iSX, int iSY, int iEX, int iEY, int iSCWidth, int iSCHeight, int iMoveX, int iMoveY){
        // With no range, it tries loading once and posts DispatchTask code 11 a second later. If
        // loading still fails, nothing is drawn and the buttons are left as they are.
        if( rangeSize == null ){
            log("reload range");
            loadRange(c);
            MainAct.mainHandler.postDelayed( new DispatchTask(this, 11, c), 1000 );
        }
        if( rangeSize == null ) return;
        // Stored degrees are scaled by 1E6 into the integer world units used by iSX to iEY and by
        // the move offsets. For example, 139.5 becomes 139500000.
        int iWldX = (int) (latitude*1E6f);
        int iWldY = (int) (longitude*1E6f);
        ScaleBar scaleBar = c.mapScale;
        int iCalcWldX = iWldX + iMoveX;
        int iCalcWldY = iWldY + iMoveY;
        String sLabel = rangeText;

        if(scaleBar.zoomScale != 0 ) {
            //目印の中心
            int iCenterX = (int) (((long) (iCalcWldX - iSX) * iSCWidth) / iEX);
            int iCenterY = (int) (((long) (iSY - iCalcWldY) * iSCHeight) / iEY);

            //四角
            int xHalf = (int) ((scaleBar.pixelsPerMeter * (float) rangeSize[0] / scaleBar.zoomScale)/2);
            int yHalf = (int) ((scaleBar.pixelsPerMeter * (float) rangeSize[1] / scaleBar.zoomScale)/2);
            int iMapCenterX = iCenterX;
            int iMapCenterY = iCenterY;
            int left = iMapCenterX - xHalf;
            int top = iMapCenterY - yHalf;
            int right = iMapCenterX + xHalf;
            int bottom = iMapCenterY + yHalf;

            // The swaps keep left not above right and top not above bottom, whatever the signs of
            // the factors.
            if (left > right) {
                int tmp = right;
                right = left;
                left = tmp;
            }
            if (top > bottom) {
                int tmp = top;
                top = bottom;
                bottom = tmp;
            }

            h.drawRect(left, top, right, bottom, MapState.deepSkyPaint);
            h.drawRect(left, top, right, bottom, MapState.lightBluePaint);
            h.drawLine(left, top, right, bottom, MapState.strokePaint);
            h.drawLine(right, top, left, bottom, MapState.strokePaint);

            if (!TextUtils.isEmpty(sLabel)) {
                int labelX = (left + right) / 2;
                // x is scaled by h.zoom in the draw call, while y is scaled here and pushed one
                // label text size below the top edge.
                int labelY = (int) (top * (float) h.zoom + CommonGraphics.labelTextSize);
                h.canvas.drawText(sLabel, (int) (labelX * h.zoom), labelY, CommonGraphics.boxLabelPaint);
            }

            //指定位置にクロスを描き、四角の中心と結ぶ
            iCenterX = (int) (((long) (p1 - iSX) * iSCWidth) / iEX);
            iCenterY = (int) (((long) (iSY - p2) * iSCHeight) / iEY);
            int xHalf2 = iSCWidth/2;
            int yHalf2 = iSCHeight/2;
            Paint tmpPaint = MapState.cyanStrokePaint;
            h.drawLine( iCenterX-xHalf2, iCenterY, iCenterX+xHalf2, iCenterY, tmpPaint);
            h.drawLine( iCenterX, iCenterY-yHalf2, iCenterX, iCenterY+yHalf2, tmpPaint);
            h.drawLine(iMapCenterX, iMapCenterY, iCenterX, iCenterY, MapState.orangePaint);

            h.drawBallOrange( iMapCenterX, iMapCenterY );
        }

        // The buttons appear only after bindButtons has set them, and cancelButton is bound
        // together with finishButton.
        if( finishButton != null){
            finishButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    public float latitude,longitude;
    /**
     * Stays null until loadRange succeeds, and null makes drawPrintArea retry the load and skip
     * drawing.
     */
    public int[] rangeSize;
    public String rangeText;

    /**
     * aTarr[0] (the longitude, x, as getCenter gives it) goes to latitude and aTarr[1] to longitude,
     * the order drawPrintArea reads them in; both narrowed to float.
     */
    public final void setPosition(double[] aTarr){
        latitude  = (float)aTarr[0];
        longitude = (float)aTarr[1];
    }

    public Button finishButton;
    public Button cancelButton;

    //印刷範囲の確定・取消ボタン
    public final void bindButtons(final MainAct aContext){
        // Both buttons get a TrackDialogClickListener on this object, with code 0 for finish and 1
        // for cancel.
        finishButton = aContext.findViewById(R.id.btnPrintAreaFinish);
        finishButton.setOnClickListener(new TrackDialogClickListener(this, aContext, 0));
        cancelButton = aContext.findViewById(R.id.btnPrintAreaCancel);
        cancelButton.setOnClickListener(new TrackDialogClickListener(this, aContext, 1));
    }

    //PDFアプリから印刷範囲のサイズとラベルを取得
    public final void loadRange(MainAct c){
        StringBuilder sbAPI = new StringBuilder();

        final String PRINTALL_AUTHORITY = "com.selrovio.chizpdf.pp";

        sbAPI.append("content://").append(PRINTALL_AUTHORITY).append("/wh?")
            .append(TrackStore.queryToken());

        String sRet = null;
        try {
            // Any exception while opening or reading, or a null byte array, leaves sRet null,
            // which clears both range fields.
            byte[] arr = BookmarkStorage.readStreamBytes(c.getContentResolver().openInputStream(Uri.parse(sbAPI.toString())));
            if(arr!=null) {
                sRet = new String( arr );
                log(sRet);
            }
        } catch (Exception e){
        }

        if( sRet == null ) {
            rangeSize=null;
            rangeText=null;
            return;
        }
        // The reply is read as width,height,label, decoded with the platform charset. For example,
        // "300,200,A4" gives rangeSize {300,200} and the label A4.
        String[] aRet = sRet.split(",");

        rangeSize = new int[]{Integer.parseInt(aRet[0]), Integer.parseInt(aRet[1])};
        rangeText = aRet[2];
    }
}
