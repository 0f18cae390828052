package com.eltarel.hnSdk.p2p;

public class Globals {
	/* Information of current device */
	public static String thisDeviceName = "";
	public static String thisDeviceAddress;
    public static String thisDeviceIP;
}
