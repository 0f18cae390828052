/*
 * Scans a text from left to right and, at each position, tries every emoticon code in map order.
 * The first code that matches is covered with an ImageSpan and the scan jumps past it. Because
 * LinkedHashMap keeps insertion order, the order of the puts decides which code wins where codes
 * share a prefix.
 */
package com.zalrelia.chatapp;

import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

/**
 * Turns emoticon codes in a text into their images. Codes are matched exactly as typed, left to
 * right, the longest code at a position winning.
 */
public class EmoIcon {

	/**
	 * Code to drawable, listed longest code first so that ":dvl" is tried before ":d".
	 */
	private static final Map<String, Integer> EMOTICONS = new LinkedHashMap<String, Integer>();

	static {
		// Codes are case-sensitive, so ":D" or ":P" in upper case is not matched.
		EMOTICONS.put("(angel)", R.drawable.angel);
		EMOTICONS.put(":online", R.drawable.online);
		EMOTICONS.put("(hi)", R.drawable.hi);
		EMOTICONS.put(":dvl", R.drawable.devil);
		EMOTICONS.put(":wnm", R.drawable.wasntme);
		EMOTICONS.put(":o(", R.drawable.surprised);
		EMOTICONS.put("|-)", R.drawable.sleepy);
		EMOTICONS.put(":il", R.drawable.inlove);
		EMOTICONS.put(":fc", R.drawable.fingerscrossed);
		EMOTICONS.put(":eg", R.drawable.evilgrin);
		EMOTICONS.put("|(|", R.drawable.dull);
		EMOTICONS.put(":yn", R.drawable.yawn);
		EMOTICONS.put(":)", R.drawable.smile);
		EMOTICONS.put(":(", R.drawable.sad);
		EMOTICONS.put(":*", R.drawable.kiss);
		EMOTICONS.put(":d", R.drawable.laugh);
		EMOTICONS.put(":p", R.drawable.cheeky);
		EMOTICONS.put("8)", R.drawable.cool);
		EMOTICONS.put(":@", R.drawable.angry);
		EMOTICONS.put(";(", R.drawable.crying);
		EMOTICONS.put(":|", R.drawable.speechless);
		EMOTICONS.put(":x", R.drawable.lipssealed);
		EMOTICONS.put(":$", R.drawable.blush);
		EMOTICONS.put(":&", R.drawable.puke);
		EMOTICONS.put(":8", R.drawable.nerd);
		EMOTICONS.put(":s", R.drawable.worried);
	}

	/**
	 * Returns the text with an ImageSpan over each emoticon code. Text without codes comes back
	 * unchanged and without spans.
	 */
	public static CharSequence getSmiledText(Context context, String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int i = 0;
		// For "a:dvl:)", index 0 matches nothing and moves one step. Index 1 matches ":dvl" over 1
		// to 5, ahead of ":d". Index 5 matches ":)" over 5 to 7.
		while (i < text.length()) {
			int matched = 0;
			for (Map.Entry<String, Integer> entry : EMOTICONS.entrySet()) {
				String code = entry.getKey();
				if (text.startsWith(code, i)) {
					builder.setSpan(new ImageSpan(context, entry.getValue()), i,
							i + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					matched = code.length();
					break;
				}
			}
			// Skipping the whole matched code keeps spans from overlapping; each position costs up
			// to one startsWith test per code.
			i += matched > 0 ? matched : 1;
		}
		return builder;
	}
}
