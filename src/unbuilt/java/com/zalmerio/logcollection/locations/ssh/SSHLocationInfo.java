/*
 * File location backed by a TelnetAccount. getFile builds the remote target directory from the
 * request's parent, or from the location's path, with a chId/caId subdirectory appended. Only in
 * gzip mode with an account present does it connect through the media manager, check the directory
 * for write permission or create it, and record failures on the request's packet writer status.
 * When the status stays OK, it copies command templates from the connection's SSH utility into the
 * returned response. The account accessors accept and return only TelnetAccount instances.
 */
package com.zalmerio.logcollection.locations.ssh;

import com.zalmerio.logcollection.data.writers.PacketWriterStatus;
import com.zalmerio.logcollection.locations.files.FileLocationFileRequest;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationResponse;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;

public class SSHLocationInfo extends FileLocationInfo {
	
	private static final long serialVersionUID = 2395384683111751101L;
	
	public static final String SSH_TYPE = "SSH";
	
	
	public String getType() {
		return SSH_TYPE;
	}
	
	public FileLocationResponse getFile(FileLocationFileRequest fileRequest) {
		
		String sshFilePath = fileRequest.getParent() != null ? fileRequest.getParent() : getPath();
		String sshTmpFilePath = sshFilePath;
		
		// caDir always contains at least the slash, so the join runs whenever sshFilePath is
		// non-null. For example, parent /var/logs with chId 3 and caId 7 gives /var/logs/3/7, and
		// null ids give /var/logs/null/null.
		String caDir = fileRequest.getChId()+"/"+fileRequest.getCaId();
		if(caDir != null && caDir.length() > 0 && sshFilePath != null) {
			sshFilePath = sshFilePath + (sshFilePath.endsWith("/") ? "" : "/") + caDir;		
			sshTmpFilePath = sshTmpFilePath + (sshTmpFilePath.endsWith("/") ? "" : "/") +caDir;		
		}

		PacketWriterStatus pwStatus = fileRequest.getStatus();
		
		TelnetAccount acc = getTelnetAccount();
		// A response is always returned. It is left empty when there is no account, gzip mode is
		// off or no media is found for the account.
		SSHFileLocationResponse response = new SSHFileLocationResponse();
		if(acc != null) {
			if(fileRequest.isGzipMode()){
				TelShManager sshMedia = (TelShManager) MediaManager.newInstance().getMediaByAccount(acc);
				if(sshMedia != null) {
					sshMedia.setAccount(acc);
					sshMedia.connect();
					
					if(sshMedia.isConnected()) {
						SSHFilePermissionsRequest existsRequest = new SSHFilePermissionsRequest(sshFilePath);
						existsRequest.setCheckWritePermissions(true);
						SSHFilePermissionsResult existsResult = sshMedia.checkDirectoryPermissions(existsRequest);
						// A null check result is treated like a missing directory and leads to
						// creating it.
						if(existsResult != null && existsResult.exists()) {
							if(!existsResult.canWrite()) {
								// Every failure path here sets status 2 and adds messages,
								// including the connection's last error when one exists.
								pwStatus.setStatus(2);
								pwStatus.addMessage("Missing write permissions for "+sshFilePath);
							}
						} else {
							SSHFilePermissionsResult mkdirsResult = sshMedia.mkDirs(sshFilePath);
							if(mkdirsResult == null || mkdirsResult.isError()) {
								pwStatus.setStatus(2);
								pwStatus.addMessage("Failed to create directory "+sshFilePath);
								if(sshMedia.getLastErrorMessage() != null) 
									pwStatus.addMessage(sshMedia.getLastErrorMessage());
								
								if(mkdirsResult != null && mkdirsResult.getMessage() != null) {
									pwStatus.addMessage(mkdirsResult.getMessage());
								}
							} 
						}
					} else {
						pwStatus.setStatus(2);
						pwStatus.addMessage("Failed to connect to "+sshMedia.getAccount().getAccountName());
						if(sshMedia.getLastErrorMessage() != null) 
							pwStatus.addMessage(sshMedia.getLastErrorMessage());
					}
					
					// Runs whether or not the connection succeeded, so any failure recorded on the
					// status suppresses all five templates.
					if(pwStatus.isOk()) {
						// Each template falls back to the shown default when the property is
						// unset. The bracketed placeholders are left unreplaced.
						response.setGzipCmd(sshMedia.getSshUtil().getProperty("gzipCommand", "gzip [PATH]"));
						response.setGunzipCmd(sshMedia.getSshUtil().getProperty("gunzipCommand", "gunzip [PATH]"));
						response.setGunzipToFileCmd(sshMedia.getSshUtil().getProperty("logCollection.sshPacketWriter.gunzipToFileCmd", "gunzip -c [SOURCE_FILE] >> [TARGET_FILE]"));
						response.setEchoCmd(sshMedia.getSshUtil().getProperty("logCollection.sshPacketWriter.echoCmd", "echo [TEXT] >> [TARGET_FILE]"));
						response.setCatCmd(sshMedia.getSshUtil().getProperty("logCollection.sshPacketWriter.catCmd", "cat [SOURCE_FILE] >> [TARGET_FILE]"));
					}
					
				}
			}
		}
		return response;
		
	}
	
	public TelnetAccount getTelnetAccount() {
		Account acc = super.getAccount();
		if(acc instanceof TelnetAccount) {
			return (TelnetAccount) acc;
		}
		return null;
	}

	/**
	 * Returns null whenever the stored account is not a TelnetAccount.
	 */
	public Account getAccount() {
		return getTelnetAccount();
	}
	
	public void setAccount(Account account) {
		// Accounts of any other type are ignored without notice, leaving the previously stored
		// account in place.
		if(account instanceof TelnetAccount) {
			super.setAccount(account);
		}
	}
}
