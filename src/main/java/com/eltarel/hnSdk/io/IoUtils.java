package com.eltarel.hnSdk.io;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
	public static int SIZE = 1024 * 512;
	private static String LOG_TAG = "IoUtils";
	
	/**
	 * Formats seconds and drops zero parts, keeping a trailing space. For example, 3725 gives "1
	 * hr 2 min 5 sec ", and 0 gives an empty string.
	 */
	public static String getTime(long totalRemaining){
		String time = "";
		long hr = totalRemaining / 3600;
		long min = (totalRemaining % 3600) / 60;
		long sec = (totalRemaining % 3600) % 60;
		
		if(hr != 0)
			time = time + hr + " hr ";
		if(min != 0)
			time = time + min + " min ";
		if(sec != 0)
			time = time + sec + " sec ";
		return time;
	}
	
	/**
	 * calculate the percentage from totalTransferred and fileSize
	 * <ul><li>Example: percentage = 100 * totalTransferred / fileSize</ul>
	 * @param totalTransferred
	 * @param fileSize
	 * @return the percentage transferred
	 */
	public static float getPercent(long totalTransferred, long fileSize){
		// A fileSize of zero gives NaN or Infinity, not an exception.
		double percent = 100 * ((double) totalTransferred / fileSize);
		return (float) percent;
	}
	
	 /**
	  * Reads the length prefix that writeMetaInfo writes. Bytes are summed while each is 254 or
	  * more, so 254 then 46 gives 300. A byte of 255 also continues the prefix.
	  */
	 static String readMetaInfo(InputStream is) throws IOException {
		int size = 0;

		int bytesRead;
		do {

			bytesRead = is.read();
			Log.v("tag", bytesRead+ " read");
			if (bytesRead < 0)
				throw new EOFException("stream ended while reading meta size");
			if (size > Integer.MAX_VALUE - bytesRead)
				throw new IOException("meta size too large");
			size = size + bytesRead;

		
		} while (bytesRead >= 254);

		Log.v("tag", "size = " + size);
		// the buffer grows with the bytes actually received
		ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(size, SIZE));
		// When size is 0 the chunk is empty and the loop is skipped, which returns an empty
		// string. If the stream ends early, the bytes received so far are returned.
		byte[] chunk = new byte[Math.min(size, SIZE)];

		// a single read may return fewer bytes than requested
		int offset = 0;
		while (offset < size) {
			int count = is.read(chunk, 0, Math.min(chunk.length, size - offset));
			if (count < 0)
				break;
			received.write(chunk, 0, count);
			offset += count;
		}

		byte[] buffer = received.toByteArray();
		// Decodes with the platform default charset, the same one getBytes uses in writeMetaInfo.
		return new String(buffer);

	}
	public static void writeMetaInfo(OutputStream os, String json)
			throws IOException {

		// The prefix counts encoded bytes, not characters.
		byte[] buffer = json.getBytes();
		int size = buffer.length;
		Log.v("tag", "size of meta = " + size);

		// the size is sent as a sequence of 254s followed by a remainder below 254
		while (size >= 254) {
			size = size - 254;
			os.write(254);
			Log.v("tag", "254 written");
		}

		// The remainder is 0 to 253, so a length of exactly 254 is sent as 254 then 0.
		os.write(size);
		Log.v("tag", size + "written");
		
		os.write(buffer);
		os.flush();

	}
	
	
}
