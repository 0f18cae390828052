/*
 * Keeps a process-wide summary of transfer progress, grouping each file's record under its
 * transfer id and root file or folder, with one aggregate bundle per root. addTransferInfo
 * registers a file and creates its bundle when needed. updateTransferInfo only replaces records
 * whose root is already registered, so it must follow addTransferInfo for that pair. Both then
 * pass the file's last chunk size to a per-bundle Info, which folds it into the bundle's bytes,
 * percent, speed and time remaining. The two mutating methods are synchronized on the single
 * instance.
 */
package com.eltarel.hnSdk.io.transferInfo;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class FileTransferSummary {
/**
 * Three levels: transfer id, then root file or folder, then the file's own path.
 */
private  ConcurrentHashMap<String, ConcurrentHashMap<String , ConcurrentHashMap<String,FileTransferInfo>>> fileTransferMap = new ConcurrentHashMap<String, ConcurrentHashMap<String , ConcurrentHashMap<String,FileTransferInfo>>>();
/**
 * Maps transfer id to root to aggregate record. It is public because Info reads and writes the
 * records through it.
 */
public   ConcurrentHashMap<String,ConcurrentHashMap<String, BundleTransferInfo>> bundleHashMap = new  ConcurrentHashMap<String,ConcurrentHashMap<String, BundleTransferInfo>>();
/**
 * Keyed by transfer id and root joined into one string. It is a plain HashMap, touched only from
 * updateBundleInfo, which runs only inside the synchronized methods.
 */
private HashMap<String, Info> infoMap = new HashMap<String, Info>();
static FileTransferSummary instance;
	
	private FileTransferSummary() {
		
	}
	
	/**
	 * Creates the single instance on first use. It is synchronized so that concurrent first calls
	 * share one object.
	 */
	synchronized public static FileTransferSummary getInstance() {
		if(instance==null) {
			instance = new FileTransferSummary();
		}
		return instance;
	}

	/**
	 * Finds or creates the Info for this pair and passes it the bundle's stored total plus the
	 * chunk size narrowed to int. Info ignores a chunk of -1. Example: with a bundle total of 0, a
	 * chunk of 4096 and a refresh due, the bundle total becomes 4096.
	 */
	private void updateBundleInfo(String transferId, String rootFileOrFolder, BundleTransferInfo bundleTransferInfo, long lastTransferredBytes) {
		Info info;
		if(infoMap.containsKey(transferId+rootFileOrFolder)) {
			info = infoMap.get(transferId+rootFileOrFolder);
		} else {
			info = new Info(this);
			infoMap.put(transferId+rootFileOrFolder, info);
		}
 		info.updateFromBundle(bundleHashMap.get(transferId).get(rootFileOrFolder).totalTransferredBytes, (int) lastTransferredBytes, transferId, rootFileOrFolder);
	}

	synchronized public void updateTransferInfo(String transferId, String rootFileOrFolder, String thisFileOrFolderPath, FileTransferInfo info) {

		// If addTransferInfo was never called for this pair, the record is not stored and only a
		// log line is written.
		if(fileTransferMap.containsKey(transferId) && fileTransferMap.get(transferId).containsKey(rootFileOrFolder)) {
			Log.v("tag","lets update it");
			fileTransferMap.get(transferId).get(rootFileOrFolder).put(thisFileOrFolderPath, info);
		} else {
			Log.v("tag","couldn't retrieve object(is null)");
		}

		if(bundleHashMap.containsKey(transferId) && bundleHashMap.get(transferId).containsKey(rootFileOrFolder)) {
			Log.v("tag","bundle is present");
			updateBundleInfo(transferId, rootFileOrFolder, bundleHashMap.get(transferId).get(rootFileOrFolder), info.lastTransferredBytes);
		} else {
			Log.v("tag","bundle is not present");
		}
	}

	// Returns true when no bundle existed yet for this transfer id
	synchronized public boolean addTransferInfo(String transferId, String rootFileOrFolder, String thisFileOrFolderPath, FileTransferInfo info, long bundleSizeInBytes) {
		
		boolean firstFile = false;
		ConcurrentHashMap<String, FileTransferInfo> fileTransferInfos;
		ConcurrentHashMap<String, ConcurrentHashMap<String, FileTransferInfo>> bundleInfos;
		// Added beside the roots and files already known for this transfer id.
		fileTransferMap.putIfAbsent(transferId, new ConcurrentHashMap<String, ConcurrentHashMap<String, FileTransferInfo>>());
		bundleInfos = fileTransferMap.get(transferId);
		bundleInfos.putIfAbsent(rootFileOrFolder, new ConcurrentHashMap<String, FileTransferInfo>());
		fileTransferInfos = bundleInfos.get(rootFileOrFolder);
		// A repeated path replaces the earlier record for that path.
		fileTransferInfos.put(thisFileOrFolderPath, info);
		ConcurrentHashMap<String,BundleTransferInfo> bundleMap;
		
		if (bundleHashMap.containsKey(transferId) && bundleHashMap.get(transferId).containsKey(rootFileOrFolder)) {
			updateBundleInfo(transferId,rootFileOrFolder, bundleHashMap.get(transferId).get(rootFileOrFolder), info.lastTransferredBytes);
		} else {
			if(bundleHashMap.containsKey(transferId)) {
				// if we have a bundle object,
				Log.v("tag","has transfer id");
				if(bundleHashMap.get(transferId).containsKey(rootFileOrFolder)) {
					Log.v("tag","has bundle too");
					updateBundleInfo(transferId,rootFileOrFolder, bundleHashMap.get(transferId).get(rootFileOrFolder),info.lastTransferredBytes);
				} else {
					Log.v("tag","doesn't have bundle");
					// The transfer id is known but this root is new, so a bundle sized by
					// bundleSizeInBytes joins the existing map.
					bundleMap = bundleHashMap.get(transferId);
					BundleTransferInfo b = new BundleTransferInfo();
					b.parentFileOrFolder = rootFileOrFolder;
					
					b.totalSizeInBytes = bundleSizeInBytes;
					b.transferId = transferId;
					bundleMap.put(rootFileOrFolder, b);
					bundleHashMap.put(transferId, bundleMap);
					updateBundleInfo(transferId,rootFileOrFolder, bundleHashMap.get(transferId).get(rootFileOrFolder),info.lastTransferredBytes);
				}
				

			} else {
				Log.v("tag", "no transfer id ");
				// This is the first root for this transfer id. bundleSizeInBytes is read only when
				// a bundle is created and is ignored on later calls.
				bundleMap = new ConcurrentHashMap<String, BundleTransferInfo>();
				BundleTransferInfo b = new BundleTransferInfo();
				b.parentFileOrFolder = rootFileOrFolder;
				
				b.totalSizeInBytes = bundleSizeInBytes;
				b.transferId = transferId;
				bundleMap.put(rootFileOrFolder, b);
				bundleHashMap.put(transferId, bundleMap);
				// This runs after the bundle is stored, because the Info's first update reads the
				// bundle's size from bundleHashMap.
				updateBundleInfo(transferId, rootFileOrFolder, bundleHashMap.get(transferId).get(rootFileOrFolder), info.lastTransferredBytes);
				firstFile = true;
			}
		}
		
		return firstFile;
	}
	
	/**
	 * Not synchronized. Returns null when the transfer id or root is unknown; otherwise it returns
	 * the stored record itself, so the caller sees later updates to it.
	 */
	public BundleTransferInfo getTotalBundleTransferInfo(String transferId, String rootFileOrFolderName) {

		BundleTransferInfo b;
		if(bundleHashMap.containsKey(transferId)) {
			if(bundleHashMap.get(transferId).containsKey(rootFileOrFolderName)) {
				b = bundleHashMap.get(transferId).get(rootFileOrFolderName);
			} else {
				b = null;
			}
		} else {
			b= null;
		}
		return b;
	}
}
