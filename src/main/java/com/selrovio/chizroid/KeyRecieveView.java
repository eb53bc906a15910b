/*
 * Catches the back key for several list and management screens. It takes focus once attached so
 * that key events reach onKeyDown, which branches on the type of the activity it was created in.
 * Three list screens get a shutdown flag set and are finished. Three others decide through their
 * own method whether the key is consumed.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class KeyRecieveView extends View {

    private Context context;

    public KeyRecieveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        debugLog("KeyRecieveView created");
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        debugLog("onAttachedToWindow");
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {

        debugLog("onKeyDown");

        // Only the back key is examined; any other key, or back in any other activity, returns
        // false so normal handling continues.
        if(KeyEvent.KEYCODE_BACK == keyCode){

            if (context instanceof TorvetroListAct) {
                TorvetroListAct act = (TorvetroListAct) context;
                // The three list screens are always finished here, and the key is consumed.
                act.shutdownProcess = true;
                act.finish();
                return true;
            }
            else if (context instanceof RoutelabListAct) {
                RoutelabListAct act = (RoutelabListAct) context;
                act.shutdownProcess = true;
                act.finish();
                return true;
            }
            else if (context instanceof WadachiListAct) {
                if (WadachiListAct.debug) {
                    Log.d("**chiz KeyRecieveView", "BACKKEY Wadachi");
                }

                WadachiListAct act = (WadachiListAct) context;
                act.shuttingDown = true;
                act.finish();
                return true;
            }
            else if (context instanceof BookmarkAct) {
                if (BookmarkAct.debugMode) {
                    Log.d("**chiz KeyRecieveView", "BACKKEY");
                }

                BookmarkAct act = (BookmarkAct) context;
                // For these three screens the screen's own answer is returned; false lets back
                // fall through to the default handling.
                return act.closeDrawerIfOpen();
            }
            else if (context instanceof GpxManageAct) {
                if (GpxManageAct.debugEnabled) {
                    Log.d("**chiz KeyRecieveView", "BACKKEY");
                }

                GpxManageAct act = (GpxManageAct) context;
                return act.handleBack();
            }
            else if (context instanceof ArrivalAlarmList2Act) {
                if (ArrivalAlarmList2Act.debug) {
                    Log.d("**chiz KeyRecieveView", "BACKKEY");
                }

                ArrivalAlarmList2Act act = (ArrivalAlarmList2Act) context;
                return act.exitBatchIfActive();
            }
        }

        return false;
    }

    private static void debugLog(String s) {
        // Logging follows TorvetroListAct.debug, whichever activity hosts the view.
        if (TorvetroListAct.debug) {
            Log.d("**chiz KeyRecieveView", s);
        }
    }
}
