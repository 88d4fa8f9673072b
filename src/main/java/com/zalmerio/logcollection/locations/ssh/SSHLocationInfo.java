/*
 * Resolves an SSH target directory for a collection request and, in gzip mode, prepares it on the
 * remote host. The directory is the request parent, or the location path, with chId/caId appended.
 * When a TelnetAccount is set, the TelShManager from MediaManager is connected and the directory
 * is checked for write access or created. Failures go into the request's writer status with code
 * 2. If the status is OK afterwards, the response carries the shell command templates read from
 * the SSH utility properties.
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

public class SSHLocationInfo extends FileLocationInfo{
	private static final long serialVersionUID = 2395384683111751101L;
	public static final String SSH_TYPE = "SSH";
	
	@Override
	public String getType() {
		return SSH_TYPE;
	}
	
	@Override
	public FileLocationResponse getFile(FileLocationFileRequest request) {
		
		String sshFilePath = (request.getParent() != null) ?  request.getParent() : getPath();
		String sshTmpFilePath = sshFilePath;
		String caDir = request.getChId() + "/" +  request.getCaId();
		
		if (caDir != null && caDir.length() > 0) {
			if (sshFilePath != null) {
				// A slash is added only when missing, so parent /var/logs or /var/logs/ with chId
				// 3 and caId 7 both give /var/logs/3/7.
				sshFilePath += (sshFilePath.endsWith("/")) ? "" : "/";
				sshFilePath += caDir;
				
				sshTmpFilePath += (sshTmpFilePath.endsWith("/")) ? "" : "/";
				sshTmpFilePath += caDir;
			}
		}
		
		
		PacketWriterStatus pwStatus = request.getStatus();
		TelnetAccount acc = getTelnetAccount();
		SSHFileLocationResponse response = new SSHFileLocationResponse();
		
		// Outside gzip mode, or without a TelnetAccount, the response is returned with no commands
		// and the remote directory is not touched.
		if (acc != null && request.isGzipMode()) {
			TelShManager sshMedia  = (TelShManager) MediaManager.newInstace().getMediaByAccount(acc);
			if (sshMedia != null) {
				sshMedia.setAccount(acc);
				// The return value of connect is not used; isConnected decides whether the
				// directory work runs.
				sshMedia.connect();
				if (!sshMedia.isConnected()) {
					pwStatus.setStatus(2);
					pwStatus.addMessage("Failed to connect to " + sshMedia.getAccount().getAccountName());
					if (sshMedia.getLastErrorMessage() != null) {
						pwStatus.addMessage(sshMedia.getLastErrorMessage());
					}
				}
				else {
					
					SSHFilePermissionsRequest existsRequest = new SSHFilePermissionsRequest(sshFilePath);
					existsRequest.setCheckWritePermissions(true);
					SSHFilePermissionsResult existsResult = sshMedia.checkDirectoryPermissions(existsRequest);
					
					// A null check result or a missing directory leads to mkDirs, while an
					// existing directory only needs write permission.
					if (existsResult != null && existsResult.exists()) {
						if (!existsResult.canWrite()) {
							pwStatus.setStatus(2);
							pwStatus.addMessage("Missing write permissions for " + sshFilePath);
						}
					}
					else {
					
						// Create the missing directory
						SSHFilePermissionsResult mkdirsResult =  sshMedia.mkDirs(sshFilePath);
						
						if (mkdirsResult == null || mkdirsResult.isError()) {
							pwStatus.setStatus(2);
							pwStatus.addMessage("Failed to create directory " + sshFilePath);
							if (sshMedia.getLastErrorMessage() != null) {
								pwStatus.addMessage(sshMedia.getLastErrorMessage());
							}
							if (mkdirsResult != null && mkdirsResult.getMessage() != null) {
								pwStatus.addMessage(mkdirsResult.getMessage());
							}
						}
					}
				}
				
				if (pwStatus.isOk()) {
					// Each template comes from the SSH utility properties, with the shown default
					// when the property is unset; the bracketed placeholders are stored
					// unreplaced.
					response.setGzipCmd(sshMedia.getSshUtil().getProperty("gzipCommand", "gzip [PATH]"));
					response.setGunzipCmd(sshMedia.getSshUtil().getProperty("gunzipCommand", "gunzip [PATH]"));
					response.setGunzipToFileCmd(sshMedia.getSshUtil().getProperty("logCollection.sshPacketWriter.gunzipToFileCmd", "gunzip -c [SOURCE_FILE] >> [TARGET_FILE]"));
					response.setEchoCmd(sshMedia.getSshUtil().getProperty("logCollection.sshPacketWriter.echoCmd", "echo [TEXT] >> [TARGET_FILE]"));
					response.setCatCmd(sshMedia.getSshUtil().getProperty("logCollection.sshPacketWriter.catCmd", "cat [SOURCE_FILE] >> [TARGET_FILE]"));
		  		}  
			}
		}
		
		return response;
	}
	
	public TelnetAccount getTelnetAccount() {
		// Returns null when the stored account is of another type; setAccount ignores such
		// accounts, so getAccount never exposes them.
		Account acc = super.getAccount();
		if (acc instanceof TelnetAccount) {
			return (TelnetAccount) acc;
		}
		return null;
	}
	
	@Override
	public Account getAccount() {
		return getTelnetAccount();
	}

	@Override
	public void setAccount(Account account) {
		if (account instanceof TelnetAccount) {
			super.setAccount(account);
		}
	}
}
