/*
 * Performs source-file purge, rename and move over an SSH connection. It builds shell commands
 * through the connection's SSH utility and runs them in a synchronized global session. setAccount
 * opens the connection, so it must come before any file operation, since every operation uses
 * sshMedia. A null or empty command output counts as success and, when auditSourceFilesHandling is
 * on, writes a CHANGE audit entry. IOExceptions are only logged, so callers of these void methods
 * get no failure signal.
 */
package com.zalmerio.logcollection.sourcedatahandlers;

import java.io.File;
import java.io.IOException;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.SystemUserConext;

public class SSHSourceFilesHandler extends SourceFilesHandler {

	protected TelnetAccount account;
	protected TelShManager sshMedia;

	public SSHSourceFilesHandler() {
	}

	public SSHSourceFilesHandler(SourceFilesHandlingConfiguration configuration) {
		super(configuration);
	}

	/**
	 * Returns false when there is no account or when the connection fails to connect; a null media
	 * lookup still returns true and leaves sshMedia null.
	 */
	protected boolean init() {
		if (account == null)
			return false;
		sshMedia = (TelShManager) MediaManager.newInstace().getMediaByAccount(account);
		if (sshMedia != null) {
			sshMedia.setAccount(account);
			sshMedia.connect();
			if (!sshMedia.isConnected()) {
				log.error("Failed to connect to SSH account " + account.getDescription(), new Throwable());
				return false;
			}
		}
		return true;
	}

	@Override
	protected void purgeFile(File file) {
		String path = file.getPath();
		String cmd = sshMedia.getSshUtil().constructDeleteFileCommand(path);
		try {
			String str = sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
			// Any text printed by the delete command is treated as an error message, so only empty
			// output is audited.
			if ((str == null || str.length() == 0) && auditSourceFilesHandling) {

				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
						"Log Collection", "LOG_COLLECTION", "Source file " + path + " deleted");
			}
		} catch (IOException e) {
			log.error("Failed to delete file " + file, e);
		}
	}

	@Override
	protected void renameFile(File file) {
		if (file != null) {
			String path = file.getPath();
			// Splits on the last forward slash, so "/var/log/app.log" gives parent "/var/log" and
			// name "app.log"; a path with no slash is left untouched.
			int index = path.lastIndexOf("/");
			if (index != -1) {

				String parentPath = path.substring(0, index);
				String fileName = path.substring(index + 1);

				String prefix = configuration.getRenamedFilesPrefix();
				String suffix = configuration.getRenamedFilesSuffix();

				// Prefix and suffix are each optional and pass through getFileNameAddition before
				// being joined to the name, so the file keeps its directory and only its name
				// changes.
				if (prefix != null && prefix.length() > 0) {
					prefix = getFileNameAddition(prefix);
					fileName = prefix + fileName;
				}

				if (suffix != null && suffix.length() > 0) {
					suffix = getFileNameAddition(suffix);
					fileName = fileName + suffix;
				}

				String toPath = parentPath + "/" + fileName;
				String cmd = sshMedia.getSshUtil().constructMoveCommand(path, toPath);
				try {
					String str = sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
					if ((str == null || str.length() == 0) && auditSourceFilesHandling) {

						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
								"Log Collection", "LOG_COLLECTION", "Source file " + path + " renamed to " + toPath);
					}
				} catch (IOException e) {
					log.error("Failed to delete file " + file, e);
				}

			}
		}
	}

	@Override
	protected void moveFile(File file, String moveDirectoryName) {
		if (file != null) {
			String path = file.getPath();
			int index = path.lastIndexOf("/");
			if (index != -1) {
				String parentPath = path.substring(0, index);

				// The target directory sits beside the file, so "/var/log/app.log" with "archive"
				// gives "/var/log/archive".
				String moveDirectoryPath = parentPath + "/" + moveDirectoryName;

				SSHFilePermissionsRequest existsRequest = new SSHFilePermissionsRequest(moveDirectoryPath);
				existsRequest.setCheckWritePermissions(true);
				SSHFilePermissionsResult existsResult = sshMedia.checkDirectoryPermissions(existsRequest);
				// A null check result is handled like a missing directory, so mkDirs is tried.
				if (existsResult == null || !existsResult.exists()) {
					SSHFilePermissionsResult mkdirsResult = sshMedia.mkDirs(moveDirectoryPath);
					if (mkdirsResult == null || mkdirsResult.isError()) {
						// Returns early only when the failed mkdirs result carries a message; a
						// null result, or one without a message, still lets the move be attempted.
						if (mkdirsResult != null && mkdirsResult.getMessage() != null) {
							log.error("Failed to move file " + path + " to " + moveDirectoryPath, new Throwable());
							return;
						}
					}
				}

				// The trailing "/." makes the move land inside the directory under the file's own
				// name.
				String toPath = moveDirectoryPath + "/.";
				String cmd = sshMedia.getSshUtil().constructMoveCommand(path, toPath);
				try {
					String str = sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
					if ((str == null || str.length() == 0) && auditSourceFilesHandling) {

						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
								"Log Collection", "LOG_COLLECTION", "Source file " + path + " moved to " + moveDirectoryPath);
					}
				} catch (IOException e) {
					log.error("Failed to delete file " + file, e);
				}
			}
		}
	}

	public TelnetAccount getAccount() {
		return account;
	}

	/**
	 * Connects at once through init, but init's boolean is dropped, so a failed connection shows
	 * only in the log.
	 */
	public void setAccount(TelnetAccount account) {
		this.account = account;
		init();
	}
}
