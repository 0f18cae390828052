/*
 * Static flags the server listener reads to tell an intentional stop from a failure.
 */
package com.eltarel.hnSdk.io;

public class GlobalVars {
    public static boolean isMetaThreadRunning = false;
    public static boolean serverSocketRunning = false;
    public static volatile boolean serverSocketClosedIntentionally = false;
}
