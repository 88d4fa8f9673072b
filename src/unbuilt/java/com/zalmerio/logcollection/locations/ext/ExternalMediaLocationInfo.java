/*
 * Stages collected files in a local archive temp directory and then uploads them to an external
 * media account. getFile maps a request to a file under TEMP_DIRECTORY, folding the parent path
 * into one directory name by replacing '/' with '#'. handleFile reverses that mapping, uploads the
 * file under the location path and deletes the local copy. init looks up and connects one
 * AbstractExternalMedia handle, which handleFile needs and finalize closes. Only ExternalAccount
 * instances are accepted or returned as the account.
 */
package com.zalmerio.logcollection.locations.ext;

import com.zalmerio.logcollection.data.writers.CollectionFileWriter;
import com.zalmerio.logcollection.locations.files.FileLocationFileRequest;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationResponse;

import java.io.File;
import java.io.IOException;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.ext.AbstractExternalMedia;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.util.FileUtil;

public class ExternalMediaLocationInfo extends FileLocationInfo {
	private static final long serialVersionUID = -8992520843301970136L;
	public static final String EXTERNAL_MEDIA_TYPE = "EXTERNAL_MEDIA";
	protected String TEMP_DIRECTORY = Configuration.ZALMERIO_TEMP_PATH + "/archive";
	
	protected AbstractExternalMedia media = null;
	
	
	@Override
	public String getType() {
		return EXTERNAL_MEDIA_TYPE;
	}
	
	@Override
	public void init() {
		super.init();
		
		ExternalAccount acc = getExternalAccount();
		
		if (media == null) {
			// The cast throws ClassCastException for another media type, and a null lookup leaves
			// media unset, so handleFile then uploads nothing.
			media = (AbstractExternalMedia) MediaManager.newInstace().getMediaByAccount(account);
		}
			
		if (media != null) {
			media.setAccount(acc);
		    if (!media.isConnected()) {
		    	if (!media.connect()) {
		    		String mediaError = media.getLastErrorMessage();
		    		if (mediaError != null && mediaError.length() > 0) {
		    			setError(mediaError);
		    		}
		    		else {
		    			setError("Failed to connect to external media account " + account.getAccountName() + " on host " + account.getHost());
		    		}
		    	}
		    }
		}
	}
	
	@Override
	public FileLocationResponse getFile(FileLocationFileRequest request) {
		File directory = new File(TEMP_DIRECTORY);
		if (!directory.exists()) {
			// Null is returned if the temp directory cannot be created.
			boolean created = directory.mkdirs();
			if (!created) {
				return null;
			}
		}
		String parent = request.getParent();
		if (parent != null) {
			parent = parent.replace("/", "#");
		}
		String fileName = request.getFileName();
		
		if (parent != null) {
			// Example: parent logs/app and name a.gz give logs#app/a.gz, one subdirectory level
			// under TEMP_DIRECTORY.
			fileName = parent + "/" + fileName;
		}
		
		File file = null;
		
		if (fileName != null) {
			if (parent != null) {
				file = new File(directory, fileName);
			}
			else {
				// Without a parent the name is used as given, so a relative name resolves against
				// the process working directory, not the temp directory.
				file = new File(fileName);
			}
			
			return new FileLocationResponse(file);
		}
		
		
		return null;
	}
	
	/**
	 * Upload runs first, then the local copy is deleted; a failed delete is only logged. When path,
	 * name or media is null nothing is uploaded or deleted.
	 */
	@Override
	public void handleFile(File file) {
		String path = getPath();
		String fileName = file.getName();
		File parentDir = file.getParentFile();
		// File.equals compares path strings, so the parent name is restored only when the file
		// sits one level below a directory built from the same TEMP_DIRECTORY string, as getFile
		// builds it.
		if (parentDir != null && new File(TEMP_DIRECTORY).equals(parentDir.getParentFile())) {
			fileName = parentDir.getName() + "/" + fileName;
		}
		
		if (path != null && fileName != null && media != null) {
			// Continuing the example, logs#app/a.gz becomes logs/app/a.gz, and location path /dest
			// yields /dest/logs/app/a.gz.
			fileName = fileName.replace("#", "/");
			if (!path.endsWith("/")) {
				path += "/";
			}
			String filePath = path + fileName;
			media.upload(file, filePath);
			try {
				FileUtil.deleteFile(file);
			} catch (IOException e) {
				log.error("Failed to delete temporary archive file " + file, e);
			}
		}
	}
	
	@Override
	public CollectionFileWriter createCollectionFileWriter(File file) throws Exception {
		return super.createCollectionFileWriter(file);
	}
	
	@Override
	public void cropFile(File file, long size) {
		super.cropFile(file, size);
	}
	
	public void finalize() {
		if (media != null) {
			media.close();
			media = null;
		}
	}
	
	public ExternalAccount getExternalAccount() {
		Account acc = super.getAccount();
		if (acc instanceof ExternalAccount) {
			return (ExternalAccount) acc;
		}
		return null;
	}

	@Override
	public Account getAccount() {
		return getExternalAccount();
	}

	@Override
	public void setAccount(Account account) {
		if (account instanceof ExternalAccount) {
			super.setAccount(account);
		}
	}
	
}
