/*
 * Holds one chat message: its text, whether this device sent it, the peer's address and name,
 * transfer progress, and a creation timestamp. The four-argument constructor makes a finished
 * message with no transfer running and progress 100, while the six-argument one takes both values
 * from the caller. Both constructors stamp the time once, as text in the default locale and time
 * zone on a 24-hour clock, and every field can be changed afterwards through its setter.
 */
package com.zalrelia.chatapp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Msg {
	boolean amISender, isOnProgress;
	String msg, peerAddress, peerDeviceName,dateAndTime;
	int progress;
	public Msg(boolean amISender, String msg, String targetMacAddress,
			String targetDeviceName) {
		this.amISender = amISender;
		this.msg = msg;
		this.peerAddress = targetMacAddress;
		this.peerDeviceName = targetDeviceName;
		this.isOnProgress=false;
		this.progress=100;
		SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
		dateAndTime=dateFormat.format(new Date());
	}

	public Msg(boolean amISender, String msg, String targetMacAddress,
			String targetDeviceName, boolean isOnProgress, int progress) {
		this.amISender = amISender;
		this.msg = msg;
		this.peerAddress = targetMacAddress;
		this.peerDeviceName = targetDeviceName;
		this.isOnProgress = isOnProgress;
		this.progress = progress;
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		dateAndTime = dateFormat.format(new Date());
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public boolean isAmISender() {
		return amISender;
	}

	public void setAmISender(boolean amISender) {
		this.amISender = amISender;
	}

	public String getPeerAddress() {
		return peerAddress;
	}

	public void setPeerAddress(String peerAddress) {
		this.peerAddress = peerAddress;
	}

	public String getPeerDeviceName() {
		return peerDeviceName;
	}

	public void setPeerDeviceName(String peerDeviceName) {
		this.peerDeviceName = peerDeviceName;
	}

	public boolean isOnProgress() {
		return isOnProgress;
	}

	public void setOnProgress(boolean isOnProgress) {
		this.isOnProgress = isOnProgress;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getDateAndTime() {
		return dateAndTime;
	}

	public void setDateAndTime(String dateAndTime) {
		this.dateAndTime = dateAndTime;
	}
	
}
