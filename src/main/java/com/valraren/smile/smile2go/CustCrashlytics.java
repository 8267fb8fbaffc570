/*
 * Crash-reporting hooks with empty bodies, so every call does nothing.
 */
package com.valraren.smile.smile2go;

public class CustCrashlytics {

    public static void logException(Throwable throwable) {
    }

    public static void log(String msg) {
    }
}
