/*
 * Frames chat messages as text fields joined by ":::" with this device's stored name and address
 * appended, splits received messages back into sender name, address and text, and turns a stored
 * timestamp into a short relative label. Device identity is read through Preferences on each call.
 */
package com.zalrelia.chatapp;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MyUtils {
	private Preferences prefs;
	private Context context;

	/**
	 * Static visibility flags written from outside this class; isActivityVisible reads only the
	 * two chat flags, so mainDrawerActivity never affects it.
	 */
	public static boolean mainDrawerActivity = false;
	public static boolean mainChatActivity = false;
	public static boolean chatActivityEmotions = false;

	public MyUtils(Context context) {
		this.context = context;
		prefs = new Preferences(context);
	}

	public boolean checkDeviceAddress(String msg, String targetDeviceAddress) {
		return targetDeviceAddress.equalsIgnoreCase(getDeviceAddress(msg));
	}

	/**
	 * The sender address is the last ":::" field and the name is the one before it, so
	 * "hi:::Phone:::aa:bb:cc" gives "aa:bb:cc" and "Phone", since single colons do not split;
	 * getDeviceName needs at least two fields.
	 */
	public String getDeviceAddress(String msg) {
		String[] m = msg.split(":::");
		return m[m.length - 1];
	}

	public String getDeviceName(String msg) {
		String[] m = msg.split(":::");
		return m[m.length - 2];
	}

	public String generateMsgToSend(String msg) {
		return msg + ":::" + prefs.getDeviceName() + ":::"
				+ prefs.getDeviceAddress();
	}

	/**
	 * Joins every field except the trailing name and address with single spaces, so
	 * "a:::b:::Phone:::addr" is saved as "a b", and a message with only those two fields yields an
	 * empty string.
	 */
	public String generateMsgToSave(String msg) {
		String[] m = msg.split(":::");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < m.length - 2; i++) {
			builder.append(m[i]);
			builder.append(" ");
		}
		return builder.toString().trim();
	}

	public static boolean isActivityVisible() {
		return (chatActivityEmotions || mainChatActivity);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and picks the coarsest fitting label:
	 * an earlier year gives month/day/year, more than seven days back by day of year gives short
	 * month and day, more than 24 hours gives a short weekday, then hours, minutes or "Just";
	 * unparsable input leaves the builder empty, so "" is returned.
	 */
	public String getFinalDate(final String rawDate) {
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Calendar date = Calendar.getInstance(Locale.getDefault());
		Calendar today = Calendar.getInstance(Locale.getDefault());
		StringBuilder dateAndTime = new StringBuilder();
		try {
			date.setTime(simpleDateFormat.parse(rawDate));
		} catch (ParseException e) {
			date = null;
			e.printStackTrace();
		}
		if (date != null) {
			if (date.get(Calendar.YEAR) < today.get(Calendar.YEAR)) {
				dateAndTime = new StringBuilder();
				dateAndTime.append(date.get(Calendar.MONTH) + 1).append("/")
						.append(date.get(Calendar.DAY_OF_MONTH)).append("/")
						.append(date.get(Calendar.YEAR));
			} else {
				// same year
				if ((today.get(Calendar.DAY_OF_YEAR) - date
						.get(Calendar.DAY_OF_YEAR)) > 7) {
					dateAndTime = new StringBuilder();
					dateAndTime
							.append(date
									.getDisplayName(Calendar.MONTH,
											Calendar.SHORT, Locale.getDefault()))
							.append(" ").append(date.get(Calendar.DATE));
				} else {
					// within the last seven days
					if ((today.getTimeInMillis() - date.getTimeInMillis()) > 24 * 60 * 60 * 1000) {
						dateAndTime = new StringBuilder();
						dateAndTime.append(date.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.SHORT,Locale.getDefault()));
					} else {
						// within the last day
						if ((today.getTimeInMillis() - date.getTimeInMillis()) >= 60 * 60 * 1000) {
							dateAndTime = new StringBuilder();
							// Whole hours, floored: 5 hours 30 minutes gives "5hrs", and anything
							// under two hours gives "1hr".
							dateAndTime.append((int) ((today.getTimeInMillis() - date
									.getTimeInMillis()) / (60 * 60 * 1000)));
							if ((today.getTimeInMillis() - date
									.getTimeInMillis()) < 2 * 60 * 60 * 1000) {
								dateAndTime.append("hr");
							} else {
								dateAndTime.append("hrs");
							}
						} else {
							if ((today.getTimeInMillis() - date
									.getTimeInMillis()) < 60 * 1000) {
								dateAndTime = new StringBuilder();
								// A timestamp later than now gives a negative difference and also
								// lands here.
								dateAndTime.append("Just");
							} else {
								dateAndTime = new StringBuilder();
								dateAndTime.append((int) ((today
										.getTimeInMillis() - date
										.getTimeInMillis()) / (60 * 1000)));
								if ((today.getTimeInMillis() - date
										.getTimeInMillis()) < 2 * 60 * 1000) {
									dateAndTime.append("min");
								} else {
									dateAndTime.append("mins");
								}
							}
						}
					}
				}
			}
		}
		Log.d("datentime", dateAndTime.toString());
		return dateAndTime.toString();
	}

}
