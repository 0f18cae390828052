package com.eltarel.hnSdk.io;

import com.eltarel.hnSdk.io.transferInfo.Info;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * Passes Commons Net copy progress to an Info, which reports each step to the given
 * CountInterface.
 */
public class HnCopyStreamListener implements CopyStreamListener
{
	Info transferInfo;
	
	public HnCopyStreamListener(long fileSizeInBytes, CountInterface ci) {
		transferInfo = new Info(fileSizeInBytes, ci);
	}
	
    /**
     * The event form is left empty. Progress is driven only by the three-number callback below.
     */
    @Override
    public void bytesTransferred(CopyStreamEvent e) {
    	
    }
    
    @Override
    public void bytesTransferred(long totalBytesTransferred, int lastBytesTransferred, long streamSize) {
         // Called when a block of data has been transferred or when the whole
        // stream has been transferred
    	transferInfo.bytesTransferred(totalBytesTransferred, lastBytesTransferred, streamSize);
    }
    
    public interface CountInterface{
		/**
		 * called each time a part of file is transferred
		 * @param totalBytesTransferred
		 * @param totalSizeInBytes
		 * @param percentTransferred
		 * @param timeRemaining
		 * @param speedKBps speed in KB per second
		 * @param lastTransferredBytes bytes since the previous call
		 */
		public void onTransferred(long totalBytesTransferred, long totalSizeInBytes, float percentTransferred, String timeRemaining, float speedKBps, long lastTransferredBytes);
	}
}
