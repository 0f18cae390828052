/*
 * Plain data holder for one shared item: an id, a name, the peer's address and name, a date and a
 * shareInputoutput string, each with a getter and setter. Every field starts null, including the
 * boxed Integer id, and nothing here checks or converts values. The date is kept as free text, so
 * its format is set by whoever fills it.
 */
package com.zalrelia.chatapp;

public class ShareItem {
	private Integer shareId;
	private String shareName;
	private String sharePeerAddress;
	private String sharePeerName;
	private String shareDate;
	private String shareInputoutput;
	
	public String getShareInputoutput() {
		return shareInputoutput;
	}
	public void setShareInputoutput(String shareInputoutput) {
		this.shareInputoutput = shareInputoutput;
	}
	public Integer getShareId() {
		return shareId;
	}
	public void setShareId(Integer shareId) {
		this.shareId = shareId;
	}
	public String getShareName() {
		return shareName;
	}
	public void setShareName(String shareName) {
		this.shareName = shareName;
	}
	public String getSharePeerAddress() {
		return sharePeerAddress;
	}
	public void setSharePeerAddress(String sharePeerAddress) {
		this.sharePeerAddress = sharePeerAddress;
	}
	public String getSharePeerName() {
		return sharePeerName;
	}
	public void setSharePeerName(String sharePeerName) {
		this.sharePeerName = sharePeerName;
	}
	public String getShareDate() {
		return shareDate;
	}
	public void setShareDate(String shareDate) {
		this.shareDate = shareDate;
	}
	
	
}
