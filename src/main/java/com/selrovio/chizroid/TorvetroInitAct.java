/*
 * Handles sign-in. On the first resume without a client it opens a chooser for a VIEW intent on
 * the URL from o_2.b(). A later VIEW intent with a code query parameter, from onCreate or
 * onNewIntent, passes the code to a LoginTask. Static helpers save, read and remove the token in
 * private preferences YRST under key PT. It is encrypted with a key of "yr" plus
 * SettingsStore.getCyberJpCryptKey.
 */
package com.selrovio.chizroid;

import torvetro.TorvetroApi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.emoji2.text.o_2;

import app.ui.AppUtil;
import app.ui.InitActClickListener;
import app.ui.LoginTask;
import app.ui.SettingsStore;

/**
 * ヤマレコ認証画面
 */
public class TorvetroInitAct extends Activity {

    public static boolean debug;
    public TorvetroApi apiClient;
    /**
     * Set before the browser is launched, so later resumes, such as returning from the browser, do
     * not open it again.
     */
    public boolean signInStarted;

    public static void log(final String s) {
        if (!debug) {
            return;
        }
        Log.d("**chiz TorvetroInitAct", s);
    }

    @Override
    public final void onResume() {
        super.onResume();

        log("onResume");
        
        if (signInStarted == false && this.apiClient == null) {
        	
        	log("sign_in");
            signInStarted = true;
            
        	// >>torvetro
    	    {
    	    	String url = o_2.b();
    	    	if (GpxManageAct.debugEnabled) Log.d("**chiz TorvetroAuth", url);
    	        Uri iocu = Uri.parse( url );
    	        Intent it = new Intent(Intent.ACTION_VIEW,iocu);
    			try {
    				// A chooser is shown; when no activity can handle the intent the exception is
    				// swallowed and the screen stays open.
    				startActivity(Intent.createChooser(it, null));
    			} catch (ActivityNotFoundException e) {
    			}
    	    }
    	    // <<torvetro
        	
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        debug = AppUtil.isDebuggable(this);
        log("onCreate");

        this.handleAuthIntent(this.getIntent());
    }

    @Override
    public final void onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }

    @Override
    public final void onStop() {
        log("onStop");
        super.onStop();
    }

    public final void handleAuthIntent(final Intent intent) {
        final String action = intent.getAction();
        // Any other intent, or a VIEW intent without data, is ignored.
        if (action == null || !action.equals("android.intent.action.VIEW")) {
            return;
        }
        final Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        final String c = uri.getQueryParameter("code");
        log("c=" + (c != null));

        if (c != null) {

            final LoginTask t = new LoginTask(this, this);
            t.execute(c);

            return;
        }

        // A VIEW URI that has no code parameter is treated as a failed login.
        Toast.makeText(this, R.string.yra_t_loginfailed, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        log("onNewIntent called: " + intent);
        // Intents delivered to an existing instance get the same handling as the launching intent.
        this.handleAuthIntent(intent);
    }

    /**
     * 保存済みのトークンを復号して返す。未保存の場合はnull
     */
    public static String getSavedToken(final Context ctx) {
        // Decrypts with the same key that saveToken uses. An empty decrypted string is reported as
        // null, so callers see only null or a non-empty token.
        SharedPreferences mPrefs = ctx.getSharedPreferences("YRST", Context.MODE_PRIVATE);
        String token = mPrefs.getString("PT", null);
        log("get." +token);
        if (token != null) {
            token = AppUtil.decryptString(ctx, "yr" + SettingsStore.getCyberJpCryptKey(ctx), token);
            return ("".equals(token)) ? null : token;
        } else {
            return null;
        }
    }

    public static void showLoginDialog(final Activity ctxAct) {
        new AlertDialog.Builder(ctxAct)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.gma_yreco_login)
            .setMessage(R.string.ya_login_dm)
            .setPositiveButton(R.string.ya_login_m1,
                new InitActClickListener(ctxAct, 2))
            .setNegativeButton(R.string.ya_login_m2,
                new InitActClickListener(ctxAct, 1))
            .show();
    }

    /**
     * Removes the local token first, then opens the sign-out page in a browser.
     */
    public static void signOut(final Activity ctxAct) {
        clearSavedToken(ctxAct);
        Uri iocu = Uri.parse( "https://api.torvetro.com/api/v1/oauth/sign_out" );
        Intent it = new Intent(Intent.ACTION_VIEW,iocu);
        ctxAct.startActivity(it);
    }

    public static void clearSavedToken(final Context ctx) {
        final SharedPreferences mPrefs = ctx.getSharedPreferences("YRST", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove("PT");
        // commit writes synchronously, so a getSavedToken call right after sees the removal.
        editor.commit();
        
        log("removed");
    }

    public static void saveToken(final Context ctx, final String token) {
        final SharedPreferences mPrefs = ctx.getSharedPreferences("YRST", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = mPrefs.edit();
        // token.getBytes uses the platform default charset; what is stored is the hex text
        // returned by encryptToHex.
        editor.putString(
            "PT",
            AppUtil.encryptToHex(ctx, "yr" + SettingsStore.getCyberJpCryptKey(ctx), token.getBytes()));
        editor.commit();
        
        log("saved.");
    }
    
}
