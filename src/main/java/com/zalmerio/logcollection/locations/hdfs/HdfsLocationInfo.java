/*
 * Gives the log collector an HDFS destination by keeping one HDFSMedia handle, found through
 * MediaManager from the stored account and reused until finalize closes it. init and getFile both
 * look up the handle when it is missing, bind it to the account and connect it. init records a
 * connection failure with setError, while getFile reports it on the request's writer status.
 * getFile asks the connected file system to create a file under the request's parent, and cropFile
 * truncates through HdfsUtil. Only HDFSAccount instances are accepted or returned as the account.
 */
package com.zalmerio.logcollection.locations.hdfs;

import com.zalmerio.logcollection.data.writers.CollectionFileWriter;
import com.zalmerio.logcollection.data.writers.PacketWriterStatus;
import com.zalmerio.logcollection.locations.files.FileLocationFileRequest;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationResponse;

import java.io.File;
import java.io.IOException;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.dfs.hdfs.HDFSMedia;
import zalmerio.eye.media.dfs.hdfs.HdfsUtil;
import zalmerio.eye.media.dfs.hdfs.ZalmerioHdfsFileSystem;

public class HdfsLocationInfo extends FileLocationInfo {
	private static final long serialVersionUID = 7946684543926017273L;
	public static final String HDFS_TYPE = "HDFS";
	
	protected HDFSMedia media = null;
	
	@Override
	public String getType() {
		return HDFS_TYPE;
	}
	@Override
	public void init() {
		super.init();
		
		HDFSAccount acc = getHdfsAccount();
		
		if (media == null) {
			// The lookup uses the inherited account field, and the cast throws ClassCastException
			// if MediaManager returns another media type; a null result skips connecting and
			// records no error.
			media = (HDFSMedia) MediaManager.newInstace().getMediaByAccount(account);
		}
			
		if (media != null) {
			media.setAccount(acc);
		    if (!media.isConnected()) {
		    	if (!media.connect()) {
		    		String mediaError = media.getLastErrorMessage();
		    		// The media's own message is preferred, and an empty or missing one falls back
		    		// to a generic text naming the account and host.
		    		if (mediaError != null && mediaError.length() > 0) {
		    			setError(mediaError);
		    		}
		    		else {
		    			setError("Failed to connect to HDFS account " + account.getAccountName() + " on host " + account.getHost());
		    		}
		    	}
		    }
		}
	}
	
	@Override
	public FileLocationResponse getFile(FileLocationFileRequest request) {
		FileLocationResponse response = new FileLocationResponse();
		
		PacketWriterStatus pwStatus = request.getStatus();
		String parent = request.getParent();
		String fileName = request.getFileName();
		
		HDFSAccount acc = getHdfsAccount();
		if (media == null) {
			media = (HDFSMedia) MediaManager.newInstace().getMediaByAccount(account);
		}
		if (media != null) {
			media.setAccount(acc);
		    if (!media.isConnected()) {
		    	if (!media.connect()) {
		    		// With no status object the failure is not reported, and the code goes on to
		    		// ask the media for its file system.
		    		if (pwStatus != null) {
		    			pwStatus.setStatus(2);
		    			pwStatus.addMessage("Failed to connect to " + media.getAccount().getAccountName());
		    			return response;
		    		}
		    	}
		    }
		    
		    ZalmerioHdfsFileSystem fs = media.getFs();
		    File file = null;
		    
		    if (fs != null) {
		    	file = fs.createHdfsFile(parent, fileName);
		    }
		    // The file stays null when the media has no file system, so the caller gets a response
		    // without a file.
		    response.setFile(file);
		}
		return response;
	}
	
	@Override
	public CollectionFileWriter createCollectionFileWriter(File file)
			throws Exception {
		return null;
	}

	@Override
	public void cropFile(File file, long size) {
		try {
			HdfsUtil.cropFile(file, size);
		} catch (IOException e) {
			log.error("Failed to crop file " + file, e);
		}
	}
	public void finalize() {
		if (media != null) {
			media.close();
			media = null;
		}
	}
	
	public HDFSAccount getHdfsAccount() {
		Account acc = super.getAccount();
		if (acc instanceof HDFSAccount) {
			return (HDFSAccount) acc;
		}
		return null;
	}
	
	@Override
	public Account getAccount() {
		return getHdfsAccount();
	}

	@Override
	public void setAccount(Account account) {
		if (account instanceof HDFSAccount) {
			super.setAccount(account);
		}
	}
	
}
