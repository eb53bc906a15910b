package com.selrovio.chizroid;

import android.content.Context;

import app.ui.AppUtil;

/**
 * Checks on the installed app that screens and services outside app.ui call.
 */
public final class AppInstallChecker {

    /** True when the installed package is a debug build. */
    public static boolean isDebuggable(Context context) {
        return AppUtil.isDebuggable(context);
    }

    /**
     * The AES decrypt of a hidden API key (WebApiView's route page). The key stays encrypted: no
     * working decoder is written, and the result is "", as a decrypt that fails gives.
     */
    public static String decryptAes(Context context, String salt, String hex) {
        return "";
    }
}
