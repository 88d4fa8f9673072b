/*
 * Base for media reached through an ExternalAccount. It holds the shared state: the account, a
 * JobStatus, an id, and the connected, stopped and admin flags. It routes the short convenience
 * calls to the abstract ones that subclasses implement. getFileList and getDirList go to getList
 * with mode 0 or 1 and no filters, open(file) opens at offset 0, and the createFile shorthands
 * pass a null XFileInfo. Connection, listing, I/O and upload are left to subclasses.
 */
package zalmerio.eye.media.ext;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.XFileInfo;

public abstract class AbstractExternalMedia extends AbstractMedia {
	protected ExternalAccount account;
	/**
	 * Starts as a fresh JobStatus; if setJobStatus stores null, getCurrentStatus and getAllStatus
	 * return null rather than failing.
	 */
	protected JobStatus jobStatus = new JobStatus();
	protected String id = null;
	/**
	 * Only written through setConnected; the isConnected() accessor is abstract, so whether this
	 * flag is read is up to the subclass.
	 */
	protected boolean isConnected = false;
	protected boolean isStopped = false;
	protected boolean isAdminMode = false;

	public abstract boolean connect();

	public abstract boolean isConnected();

	public abstract int getFileType(String fileName);

	public File createFile(String parent, String child) {
		return createFile(parent, child, null);
	}

	public abstract File createFile(String parent, String child, XFileInfo fileInfo);

	public abstract MediaFile[] getFileList(String path, FileFilter filter);

	public XFileInfo[] getList(String path, int mode) {
		return getList(path, mode, null, null);
	}

	// mode 1 lists directories
	public XFileInfo[] getDirList(String source) {
		return getList(source, 1);
	}

	// mode 0 lists files
	@Override
	public XFileInfo[] getFileList(String source) {
		return getList(source, 0);
	}

	public InputStream open(String file) {
		return open(file, 0);
	}

	public abstract XFileInfo[] getList(String path, int mode, FileFilter filter, FileFilterConfiguration filterConf);

	public abstract boolean isBinaryFile(String absoluteFilePath, int offset, int lengthToRead) throws IOException;

	public boolean needToUpdateCompareInfo() {
		return false;
	}

	public abstract int getFileType(String fileName, HashMap attribs);

	public abstract String getHomeDir();

	public abstract boolean exists(String dir);

	public abstract boolean mkDirs(String source);

	public abstract boolean hasWritePermissions(String dir);

	public abstract InputStream open(String path, long offset);

	public abstract XFileInfo getFileStatus(String folder);

	public abstract File createFile(String pathname, XFileInfo fileInfo);

	/**
	 * The cast selects createFile(String, XFileInfo); a bare null would match createFile(String,
	 * String) as well and would not compile.
	 */
	public File createFile(String pathname) {
		return createFile(pathname, (XFileInfo) null);
	}

	public abstract boolean upload(File remoteFile, String targetPath);

	/**
	 * Returns the account's connection timeout, for example 15000 when ExternalAccount kept its
	 * default, and -1 when no account is set.
	 */
	public long getConnectionTimeout() {
		if (account != null) {
			return account.getConnectionTimeOut();
		}
		return  -1;
	}

	public abstract boolean isResponseFiltered();

	public abstract boolean isMediaSuppliedFiles();
	
	public boolean isDynamicFile() {
		return false;
	}

	public String getCurrentStatus() {
		if (jobStatus == null)
			return null;

		return jobStatus.getCurrentStatus();
	}

	public String[] getAllStatus() {
		if (jobStatus == null)
			return null;
		return jobStatus.getAllStatus();
	}

	public abstract void init(File file);

	public ExternalAccount getAccount() {
		return account;
	}

	public void setAccount(ExternalAccount account) {
		this.account = account;
	}

	@Override
	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean isStopped() {
		return isStopped;
	}

	public void setStopped(boolean isStopped) {
		this.isStopped = isStopped;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public boolean isAdminMode() {
		return isAdminMode;
	}

	public void setAdminMode(boolean isAdminMode) {
		this.isAdminMode = isAdminMode;
	}
}
