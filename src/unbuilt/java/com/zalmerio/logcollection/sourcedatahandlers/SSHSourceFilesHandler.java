/*
 * Carries out SourceFilesHandler's delete, rename and move actions on a remote host by sending
 * shell commands over an SSH media session instead of using the local file system. setAccount
 * stores the account and calls init, which looks up the media for that account, sets the account
 * on it and connects. Paths are split on '/'. A command counts as successful when its output is
 * null or empty, and only then is an audit entry written.
 */
package com.zalmerio.logcollection.sourcedatahandlers;

import java.io.File;
import java.io.IOException;

import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.SystemUserConext;

public class SSHSourceFilesHandler extends SourceFilesHandler{
	
	protected TelnetAccount account;
	protected TelShManager sshMedia;
	
	public SSHSourceFilesHandler(){
		super();
	}
	
	public SSHSourceFilesHandler(SourceFilesHandlingConfiguration configuration){
		super(configuration);
	}
	
	/**
	 * Returns false when there is no account or the connection fails. When no media exists for the
	 * account, it returns true with sshMedia left null.
	 */
	protected boolean init(){
		if (account == null)
			return false;
		sshMedia = (TelShManager)MediaManager.newInstance().getMediaByAccount(account);		
		if (sshMedia != null){
			sshMedia.setAccount(account);
			sshMedia.connect();
			if (sshMedia.isConnected()){				
				return true;
			}
			else{
				log.error("Failed to connect to SSH account " + account.getDescription(), new Throwable());
				return false;
			}
		}
		else{
			return true;
		}		
	}
	
	@Override
	protected void purgeFile(File file){
		String path = file.getPath();
		String cmd = sshMedia.getSshUtil().constructDeleteFileCommand(path);
		try{
			String output = sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
			// Any non-empty output skips the audit without logging anything; only an IOException
			// is logged.
			if (output == null || output.length() == 0){
				if (auditSourceFilesHandling)
					AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CHANGE", "Log Collection", "LOG_COLLECTION", "Source file " + path + " deleted");
			}
		}
		catch(IOException e){
			log.error("Failed to delete file " + file, e);
		}
	}
	
	@Override
	protected void renameFile(File file){
		if (file != null){
			String path = file.getPath();
			// Paths without a '/' are skipped. For example, the prefix 'old_' turns
			// '/var/log/a.log' into '/var/log/old_a.log', renamed with a move command in the same
			// directory.
			int index = path.lastIndexOf("/");
			if (index != -1){
				String parentPath = path.substring(0, index);
				String fileName = path.substring(index + 1);
				String prefix = configuration.getRenamedFilesPrefix();
				String suffix = configuration.getRenamedFilesSuffix();
				if (prefix != null && prefix.length() > 0){
					prefix = getFileNameAddition(prefix);
					fileName = prefix + fileName;
				}
				if (suffix != null && suffix.length() > 0){
					suffix = getFileNameAddition(suffix);
					fileName += suffix;
				}
				String toPath = parentPath + "/" + fileName;
				String cmd = sshMedia.getSshUtil().constructMoveCommand(path, toPath);
				try{
					String output = sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
					if (output == null || output.length() == 0){
						if (auditSourceFilesHandling)
							AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CHANGE", "Log Collection", "LOG_COLLECTION", "Source file " + path + " renamed to " + toPath);
					}
				}
				catch(IOException e){
					log.error("Failed to delete file " + file, e);
				}
			}
		}
	}
	
	@Override
	protected void moveFile(File file, String moveDirectoryName){
		if (file != null){
			String path = file.getPath();
			int index = path.lastIndexOf("/");
			if (index != -1){
				String parentPath = path.substring(0, index);
				String moveDirectoryPath = parentPath + "/" + moveDirectoryName;
				SSHFilePermissionsRequest existsRequest = new SSHFilePermissionsRequest(moveDirectoryPath);
				existsRequest.setCheckWritePermissions(true);
				SSHFilePermissionsResult existsResult = sshMedia.checkDirectoryPermissions(existsRequest);
				if (existsResult == null || !existsResult.exists()){
					SSHFilePermissionsResult mkdirsResult = sshMedia.mkDirs(moveDirectoryPath);
					// The move is abandoned only when mkDirs returns a non-null result flagged as
					// an error with a message. A null result, or an error without a message, still
					// goes on to the move command.
					if ((mkdirsResult == null || mkdirsResult.isError()) && mkdirsResult != null && mkdirsResult.getMessage() != null){
						log.error("Failed to move file " + path + " to " + moveDirectoryPath, new Throwable());
						return;
					}
				}
				// Moving to 'dir/.' places the file inside the directory under its own name.
				String toPath = moveDirectoryPath + "/.";
				String cmd = sshMedia.getSshUtil().constructMoveCommand(path, toPath);
				try{
					String output = sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
					if (output == null || output.length() == 0){
						if (auditSourceFilesHandling)
							AuditManager.getInstance().write(10, SystemUserConext.getSystemUserContext(), "CHANGE", "Log Collection", "LOG_COLLECTION", "Source file " + path + " moved to " + moveDirectoryPath);
					}
				}
				catch(IOException e){
					log.error("Failed to delete file " + file, e);
				}
			}
		}
	}
	
	public TelnetAccount getAccount() {
		return account;
	}
	
	public void setAccount(TelnetAccount account) {
		this.account = account;
		// The boolean returned by init is discarded here.
		init();
	}
}
