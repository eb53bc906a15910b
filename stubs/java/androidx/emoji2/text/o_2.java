package androidx.emoji2.text;

import android.content.Context;

/**
 * Stand-in for the app's OAuth client of the Torvetro sign-in service (a sign-in service is not
 * rebuilt). The real class holds the encrypted authorize URL and client keys; neither is
 * reproduced here. b() names a placeholder sign-in page, and c() hands back a token for any
 * authorization code, without asking a server.
 */
public final class o_2 {

    public o_2(Context context, int kind) {
    }

    /** The sign-in page that the login screens open; it redirects to com.selrovio.chizroid://yrauth?code=... */
    public static String b() {
        return "https://signin.example/authorize?redirect_uri=com.selrovio.chizroid%3A%2F%2Fyrauth";
    }

    /** Exchanges an authorization code for an access token; null for no code. */
    public String c(String code) {
        return code == null || code.isEmpty() ? null : "stand-in-token-" + code;
    }
}
