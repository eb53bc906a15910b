/*
 * Hands a local image file to a Google Play services API through a GoogleApiClient, and lives only
 * as long as that hand-off. onCreate checks the path and connects. onConnected builds a file Uri
 * and passes it with the client to the API, handing the result to ViewerIntentHandler. onPause
 * disconnects and finishes.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

import app.ui.ViewerIntentHandler;

public class PanoramaViewAct extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    public static boolean debug;

    private GoogleApiClient apiClient;

    public String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debug = AppInstallChecker.isDebuggable(this);
        debugLog("onCreate");
        // The path comes from the "p" extra; a missing or nonexistent file ends the activity
        // before any client is built.
        imagePath = getIntent().getExtras().getString("p");

        if (imagePath == null || !new File(imagePath).exists()) {
            finish();
            return;
        }

        apiClient = new GoogleApiClient.Builder(this, this, this)
                .addApi(com.google.android.gms.b.a_2.b)
                .build();
        apiClient.connect();
    }

    @Override
    public final void onConnected(Bundle bundle) {
        Uri mUri = Uri.fromFile(new File( imagePath ));
        com.google.android.gms.b.a_2.c.a(apiClient, mUri).a(new ViewerIntentHandler(this));
    }

    @Override
    public final void onConnectionSuspended(int i) {
        debugLog("connection suspended: " + i);
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        debugLog("connection failed: " + connectionResult);
    }

    public static void debugLog(String s) {
        if (debug) {
            Log.d("**chiz PanoramaViewAct", s);
        }
    }

    @Override
    protected void onPause() {
        debugLog("onPause");
        apiClient.disconnect();
        super.onPause();
        finish();
    }
}
