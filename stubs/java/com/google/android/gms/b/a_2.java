// Stand-in for Play services' panorama API (play-services-panorama, not served; the code names it by
// its shrunk name a_2): b is the Api that GoogleApiClient connects, c loads a photo's panorama info.
// The viewer itself is a device service: here a photo whose XMP names the GPano namespace gets a
// VIEW intent for image/jpeg, any other readable photo a null viewer intent, an unreadable one an
// error status (8, internal error).
package com.google.android.gms.b;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import panorama.ViewerResult;

public final class a_2 {
    static final String GPANO_NAMESPACE = "http://ns.google.com/photos/1.0/panorama/";

    public static final Api<Api.ApiOptions.NoOptions> b =
            new Api<>("Panorama.API", new ClientBuilder(), new Api.ClientKey<PanoramaClient>());

    public static final Loader c = new Loader();

    public static final class Loader {
        /** Loads the panorama info of the photo at uri (a file Uri). */
        public Pending a(GoogleApiClient client, Uri uri) {
            // Ignores the client, so this runs even before it connects; the library's call goes
            // through the client.
            return new Pending(uri);
        }
    }

    public static final class Pending {
        private final Uri uri;

        Pending(Uri uri) {
            this.uri = uri;
        }

        /** setResultCallback: hands the result to the callback on the main thread, as Play services does. */
        public void a(ResultCallback<Result> callback) {
            // Reads the whole photo on the calling thread before posting, where the library loads
            // the info in the Play services process and only the delivery is posted.
            ViewerResult result = load(uri);
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }
    }

    static ViewerResult load(Uri uri) {
        byte[] data;
        try (InputStream in = new FileInputStream(new File(uri.getPath()))) {
            data = in.readAllBytes();
        } catch (IOException e) {
            return new ViewerResult(8, null);
        }
        if (!new String(data, StandardCharsets.ISO_8859_1).contains(GPANO_NAMESPACE)) {
            return new ViewerResult(0, null);
        }
        Intent viewer = new Intent(Intent.ACTION_VIEW);
        viewer.setDataAndType(uri, "image/jpeg");
        return new ViewerResult(0, viewer);
    }

    static final class ClientBuilder extends Api.AbstractClientBuilder<PanoramaClient, Api.ApiOptions.NoOptions> {
        @Override
        public PanoramaClient buildClient(Context context, Looper looper, ClientSettings settings,
                Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                GoogleApiClient.OnConnectionFailedListener failed) {
            return new PanoramaClient(looper, callbacks);
        }
    }

    /** Connects at once on the client's looper: no Play services process is bound. */
    static final class PanoramaClient implements Api.Client {
        private final Looper looper;
        private final GoogleApiClient.ConnectionCallbacks connection;
        private boolean connected;

        PanoramaClient(Looper looper, GoogleApiClient.ConnectionCallbacks connection) {
            this.looper = looper;
            this.connection = connection;
        }

        /** Reports the binding, then the connection, as a bound service would. */
        @Override public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            new Handler(looper).post(() -> {
                callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                connected = true;
                connection.onConnected(null);
            });
        }
        @Override public void disconnect() { connected = false; }
        @Override public void disconnect(String reason) { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public String getLastDisconnectMessage() { return null; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        @Override public boolean providesSignIn() { return false; }
        @Override public boolean requiresAccount() { return false; }
        /**
         * False in this stub, where the library's clients require Play services by default.
         */
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean requiresSignIn() { return false; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
    }
}
