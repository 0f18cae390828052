package com.eltarel.hnSdk.io;

public class Cons {
    /**
     * Download type codes. MainServerRunnable reads one of these as the first byte of every
     * accepted connection.
     */
    public static final int META = 1;
    public static final int REGULAR = 2;
    public static final int STREAMING = 3;

    public static final String EMPTY_FOLDER = "empty folder";
    public static final String NOT_EMPTY_FOLDER = "not empty folder";

    public static final String IS_NOT_AT_ROOT = "IS NOT AT ROOT";
    public static final String IS_AT_ROOT = "IS AT ROOT";

    public static final int SDK_VERSION = 0;

    public static final int PORT = 8898;
    /**
     * The group owner's address. The setting hnsdk.server.ip replaces it, e.g. with 127.0.0.1 for
     * runs on loopback.
     */
    public static final String SERVER_IP = System.getProperty("hnsdk.server.ip", "192.168.49.1");
}
