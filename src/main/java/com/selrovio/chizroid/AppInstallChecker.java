/*
 * Gives callers outside app.ui the debug-build check, which it forwards unchanged to
 * AppUtil.isDebuggable with the same context.
 */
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
     * The AES decrypt of a hidden API key (WebApiView's route page). It decodes nothing and returns
     * "", as a decrypt that fails does, so the key stays encrypted.
     */
    public static String decryptAes(Context context, String salt, String hex) {
        return "";
    }
}
