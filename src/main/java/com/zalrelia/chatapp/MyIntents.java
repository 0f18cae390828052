/*
 * Holds the action names for the app's local broadcasts, each equal to its constant's name.
 * MainChatActivity registers for some of them and matches received actions against them ignoring
 * case.
 */
package com.zalrelia.chatapp;

public class MyIntents {	
	public static final String INTENT_ACCEPT_FILE_SHARE = "INTENT_ACCEPT_FILE_SHARE";
	public static final String INTENT_ACCEPT_VIDEO_CHAT = "INTENT_ACCEPT_VIDEO_CHAT";
	public static final String INTENT_REJECT_FILE_SHARE = "INTENT_REJECT_FILE_SHARE";
	public static final String INTENT_REJECT_VIDEO_CHAT = "INTENT_REJECT_VIDEO_CHAT";
	public static final String INTENT_REQUEST_FILE_SHARE = "INTENT_REQUEST_FILE_SHARE";
	public static final String INTENT_VIDEO_CHAT = "INTENT_VIDEO_CHAT";
	public static final String INTENT_DATA_RECEIVED = "INTENT_DATA_RECEIVED";
	public static final String INTENT_DEVICE_OFFLINE = "INTENT_DEVICE_OFFLINE";
	public static final String INTENT_MESSAGE_FROM_ANOTHER_DEVICE = "INTENT_MESSAGE_FROM_ANOTHER_DEVICE";
}
