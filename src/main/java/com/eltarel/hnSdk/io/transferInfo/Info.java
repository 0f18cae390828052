/*
 * Tracks progress of one transfer stream and derives percent done, speed in KB/s and time
 * remaining from chunk sizes. In one mode it is built with a size and listener, and
 * bytesTransferred reports refreshed figures to the listener. In the other it is built with a
 * FileTransferSummary, and updateFromBundle writes the figures into the matching
 * BundleTransferInfo. Both modes record the start time on the first call, skip chunks of -1, and
 * share doCalculations, which decides whether the figures are refreshed.
 */
package com.eltarel.hnSdk.io.transferInfo;

import android.text.format.Time;

import com.eltarel.hnSdk.io.HnCopyStreamListener;
import com.eltarel.hnSdk.io.HnTask;
import com.eltarel.hnSdk.io.IoUtils;

public
class Info {
	long startTimeMillis;
	long lastTimeMillis;
	/**
	 * Bytes counted since the last refresh. It is reset to zero after each report and drives the
	 * current speed.
	 */
	long pendingBytes = 0;
	float speedSum = 0;
	
	/**
	 * Bytes counted since the first call, which give the run's overall speed.
	 */
	long speedBytes = 0;
	float currentSpeedKBps = 0;
	int speedSamples = 0;
	boolean started = false;
	long totalTransferredBytes = 0;
	long totalSizeInBytes;
	private int lastTransferredBytes = -1;
	HnCopyStreamListener.CountInterface listener;
	private float percentComplete;
	private String timeRemaining = "";
	private float speedKBps;
	private float averageSpeedKBps;
	private FileTransferSummary fileTransferSummary;
	
	public Info(long totalSizeBytes, HnCopyStreamListener.CountInterface listener) {
		this.totalSizeInBytes = totalSizeBytes;
		this.listener = listener;
	}

	public Info(FileTransferSummary fileTransferSummary) {
		this.fileTransferSummary = fileTransferSummary;
	}

	/**
	 * Adds the last chunk to the totals and returns true when the speed and time figures were
	 * refreshed. A refresh happens when a second has passed since the last one, when the total
	 * equals the size, or when the chunk is at most HnTask.SIZE bytes.
	 */
	public boolean doCalculations() {
		this.totalTransferredBytes += this.lastTransferredBytes;
		pendingBytes += lastTransferredBytes;
		speedBytes += lastTransferredBytes;
		this.percentComplete = IoUtils.getPercent(this.totalTransferredBytes,
				totalSizeInBytes);
		boolean increment;
		Time time = new Time();
		time.setToNow();
		long currentTimeMillis = time.toMillis(true);
		long timeDiff = currentTimeMillis - lastTimeMillis;
		
		// Only refresh the speed figures about once a second, unless the transfer is complete
		if (timeDiff < 1000L &&
				totalSizeInBytes
						!= this.totalTransferredBytes
				&& lastTransferredBytes > HnTask.SIZE) {
			increment = false;
		} else {
			long timeTakenMillis = currentTimeMillis
					- lastTimeMillis;
			lastTimeMillis = currentTimeMillis;
			// Example: 2048000 pending bytes over 1000 ms give 2048000*1000/(1000*1024) = 2000
			// KB/s.
			currentSpeedKBps = ((float) pendingBytes)
					* 1000f
					/ (timeTakenMillis * 1024f);

			speedSamples++;
			speedSum += currentSpeedKBps;
			averageSpeedKBps = speedSum
					/ speedSamples;

			// The first second counts as a whole one, so an early refresh gives a finite speed.
			long timeTakenSeconds = Math.max(1, (currentTimeMillis - startTimeMillis) / 1000);
			// Overall speed since the start; for example, 10485760 bytes over 5 s give 2048 KB/s.
			this.speedKBps = ((float) speedBytes)
					/ (timeTakenSeconds * 1024);
			// Remaining bytes are integer-divided down to KB and then divided by the current
			// speed, which gives seconds. For example, 2048000 bytes left at 2000 KB/s gives 1.
			this.timeRemaining = IoUtils
					.getTime((long) (((totalSizeInBytes - totalTransferredBytes) / (1024)
							/ currentSpeedKBps)));
			
			increment = true;
		}
		return increment;
	}
	
	
	public void bytesTransferred(long totalTransferredBytes,
			int lastTransferredBytes, long totalSizeInBytes) {


		if (!started) {
			started = true;
			Time time = new Time();
			time.setToNow();
			lastTimeMillis = time.toMillis(true);
			startTimeMillis = lastTimeMillis;

		}

		if (lastTransferredBytes != -1) {
			
			this.lastTransferredBytes = lastTransferredBytes;
			// The copy's running total already holds this chunk, which doCalculations adds.
			this.totalTransferredBytes = totalTransferredBytes - lastTransferredBytes;
			if(doCalculations()){
				// Reports the caller's running total and the bytes gathered since the previous
				// report.
				listener.onTransferred(totalTransferredBytes, this.totalSizeInBytes, this.percentComplete, this.timeRemaining,this.speedKBps, pendingBytes);
				pendingBytes = 0;
			}
			
		}


	}

	void updateFromBundle(long totalTransferredBytes, int lastTransferredBytes, String transferId, String rootFileOrFolder) {
		if (!started) {
			started = true;
			Time time = new Time();
			time.setToNow();
			lastTimeMillis = time.toMillis(true);
			startTimeMillis = lastTimeMillis;
			// The size is read once from the stored bundle, so the bundle must exist before the
			// first call and later size changes are not seen.
			totalSizeInBytes = fileTransferSummary.bundleHashMap.get(transferId).get(rootFileOrFolder).totalSizeInBytes;
		}

		if (lastTransferredBytes != -1) {
			this.lastTransferredBytes = lastTransferredBytes;
			// Starts from the bundle's stored total, and doCalculations adds this chunk on top.
			this.totalTransferredBytes = totalTransferredBytes;
			if(doCalculations()){
				BundleTransferInfo b = fileTransferSummary.bundleHashMap.get(transferId).get(rootFileOrFolder);
				// The bundle total advances by the bytes gathered since the last refresh, and then
				// pending is cleared.
				b.totalTransferredBytes += pendingBytes;
				b.percent = percentComplete;
				b.timeRemaining = timeRemaining;
				b.speedKBps = speedKBps;
				pendingBytes = 0;
			}

		}
	}
}
