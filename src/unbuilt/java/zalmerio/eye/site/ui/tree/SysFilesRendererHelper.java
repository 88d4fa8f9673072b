/*
 * Checks and browses paths for a file-tree view, on the local disk, a Windows-authenticated share,
 * or an SSH, HDFS or external remote media account. setAccountId looks the account up and decides
 * which media object and use-flag are active. verifyPath and verifyRemotePath then normalise a
 * path, connect on demand and leave their outcome in the shared fields legalPath, fileType and
 * message. updateVisitedDirAndFiles and the listing helpers read those fields later, so an account
 * must be set and a path verified before the tree is updated. getFileList sends a listing to the
 * active media, updateFileListSize trims a listing to the configured maximum, and closeConnection
 * releases the open media.
 */
package zalmerio.eye.site.ui.tree;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AbstractRemoteMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.media.dfs.hdfs.AbstractHDFSMedia;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Holds the state for one selected account at a time; each call to setAccountId replaces the media
 * and account fields used by every other method.
 */
public class SysFilesRendererHelper {
	
	protected static Logger log = Logger.getLogger(SysFilesRendererHelper.class);
	
	/**
	 * Read from configuration whenever a helper is created (default 500); updateFileListSize
	 * splits it between directories and files.
	 */
	public final int MAX_FILES_TO_SHOW = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.site.ui.tree.maxFilesToShow", 500);
	
	/**
	 * Null or empty means local mode: verifyRemotePath then returns false at once, and verifyPath
	 * skips every account check.
	 */
	protected String accountId;

	
	protected AuthenticationAccount authAccount;
	protected AuthenticationMedia authMedia;
	
	protected TelnetAccount sshAccount;
	protected TelShManager sshMedia;
	
	protected HDFSAccount hdfsAccount;
	protected AbstractHDFSMedia hdfsMedia;

	protected Account account;
	protected AbstractRemoteMedia remoteMedia;
	
	/**
	 * setAccountId turns on at most one of these three flags; while all are false, paths are
	 * handled as java.io.File on this machine.
	 */
	protected boolean isUseSsh;
	protected boolean isUseHdfs;
	protected boolean isUseExternal;
	/**
	 * Filled by checkRemoteHost when pathValidate accepts a path that starts with two backslashes.
	 */
	protected String hostBaseDir;
	/**
	 * Result of the last verification; updateVisitedDirAndFiles does nothing while it is false.
	 */
	protected boolean legalPath = true;
	/**
	 * Type reported by the media for the last remote path checked. The code treats -1 as "not
	 * found", 0 as a directory (verifyRemotePath with checkIfDirectory) and 1 as a file
	 * (updateVisitedDirAndFiles and the list helpers).
	 */
	protected int fileType = -1;
	
	/**
	 * Text for the user. verifyPath resets it to "" first, but verifyRemotePath only appends to it
	 * or replaces it, so text from earlier calls can remain.
	 */
	protected String message = "";
		
	/**
	 * The only value the code tests for is "dirOnly", which makes the list helpers ask the media
	 * for filter mode 1 instead of 0.
	 */
	protected String fileFilterStr = "";    	 
    protected FilenameFilter fileNameFilter; 
    /**
     * Orders entries with directories before files and then by name, ignoring case.
     */
    public DirsSshFirstComparator sshComp = new DirsSshFirstComparator();
    /**
     * Orders entries newest first; updateFileListSize relies on this to keep the most recent
     * entries.
     */
    public FilesTimeComparator compFilesTime = new FilesTimeComparator();


	/**
	 * Returns the normalised path when it is usable, and "" or the unverified path when it is not,
	 * setting legalPath and message on the way. Account-less local paths are checked with
	 * File.exists. Remote paths go through verifyRemotePath, and empty paths with an account only
	 * test that the media can connect.
	 */
	public String verifyPath(String path, boolean openBrowser)
	{		
		message = "";
		String tmpPath = path;
		if (tmpPath != null && tmpPath.length() != 0)
		{
			// Environment variables are expanded and patterns removed before any check, so a
			// returned path can differ from the input even when it is valid.
			tmpPath = ZalmerioUtil.replaceWithEnvVariables(tmpPath);
			tmpPath = ZalmerioUtil.deletePatternFromPath(tmpPath);
		}
		// A missing account only blocks the request when a browser is about to open; plain
		// validation falls through to the path checks below.
		if (isUseSsh && openBrowser && (accountId == null || accountId.length() == 0)) {
			setLegalPath(false);
			message = "Please select ssh account.";
			return "";
		}
		if (isUseHdfs && openBrowser && (accountId == null || accountId.length() == 0)) {
			setLegalPath(false);
			message = "Please select HDFS account.";
			return "";
		}
		if (isUseExternal && openBrowser && (accountId == null || accountId.length() == 0)) {
			setLegalPath(false);
			message = "Please select external media account.";
			return "";
		}
		// Enter the local/connection branch when no remote flag is set, or when the remote check
		// fails. verifyRemotePath also returns false for a path not starting with a separator, so
		// with an SSH account "C:\logs" lands here and is tested as a local File.
		if (tmpPath != null && tmpPath.length() != 0 && 
				((!isUseSsh && !isUseHdfs && !isUseExternal) || !verifyRemotePath(tmpPath))) {
			File f = new File(tmpPath);
			boolean forceNetUse = false;
			// The force-net-use test is given the original path, before variable expansion, while
			// everything else uses tmpPath.
			if (authAccount != null)
				forceNetUse = WinAuthenticationMedia.isForceNetUse(path);
			// A missing file, or a share that must be mounted first, gets one attempt through the
			// active account's media before the path is rejected.
			if (forceNetUse || f == null || !f.exists()) {
				try {
					if (authAccount != null) {
						if (authMedia == null) {
							setLegalPath(false);
							return tmpPath;
						}
						// The share is connected through the Windows authentication media and the
						// existence check is then repeated. If the file is still missing, control
						// reaches the fallback below and the path is marked illegal.
						authMedia.setPath(f.getAbsolutePath());
						authMedia.connect(authAccount);
						if (f != null && f.exists()) {
							setLegalPath(true);
							return f.getAbsolutePath();
						}
					} else if (sshAccount != null) {
						if (sshMedia != null) {
							boolean isConnected = sshMedia.isConnected();
							if (!isConnected) {
								isConnected = sshMedia.connect();
								if (!isConnected) {
									setLegalPath(false);
									if (message != null && message.length() > 0)
										message += "Cannot connect to account " + sshMedia.getAccount().getAccountName() + "\n";
									return "";
								}
							}
							// A remote path is looked up in Unix form; any result other than -1
							// counts as existing, and the Unix-form path is what the caller gets
							// back.
							fileType = sshMedia.getFileType(getUnixStylePath(f));
							if (fileType != -1) {
								setLegalPath(true);
								return getUnixStylePath(f);
							} else {
								try {
									// On a missing SSH path, the media's permission check supplies
									// the explanation; a null answer means the path itself does
									// not exist.
									message = sshMedia.validateDirPermissions(getUnixStylePath(f));
									if (message == null)
										message = tmpPath + " does not exist. \n";								
								} catch (Exception e) {
									log.error("Failed to verify path " + tmpPath + " on accountId " + accountId, e);
								}
								setLegalPath(false);
								return "";
							}						
						} else {
							setLegalPath(false);
							return tmpPath;
						}
					} else if (hdfsAccount != null) {
						if (hdfsMedia != null) {
							boolean isConnected = hdfsMedia.isConnected();
							if (!isConnected) {
								isConnected = hdfsMedia.connect();
								if (!isConnected) {
									setLegalPath(false);
									if (message != null && message.length() > 0)
										message += "Cannot connect to account " + hdfsMedia.getAccount().getAccountName() + "\n";
									return "";
								}
							}
							fileType = hdfsMedia.getFileType(getUnixStylePath(f));
							if (fileType != -1) {
								setLegalPath(true);
								return getUnixStylePath(f);
							} else {
								setLegalPath(false);
								return "";
							}						
						} else {
							setLegalPath(false);
							return tmpPath;
						}
					} else if (account != null) {
						if (remoteMedia != null) {
							boolean isConnected = remoteMedia.isConnected();
							if (!isConnected) {
								isConnected = remoteMedia.connect();
								if (!isConnected) {
									setLegalPath(false);
									if (message != null && message.length() > 0)
										message += "Cannot connect to account " + remoteMedia.getAccount().getAccountName() + "\n";
									return "";
								}
							}
							fileType = remoteMedia.getFileType(getUnixStylePath(f));
							if (fileType != -1) {
								setLegalPath(true);
								return getUnixStylePath(f);
							} else {
								setLegalPath(false);
								return "";
							}						
						} else {
							setLegalPath(false);
							return tmpPath;
						}
					} 
				} catch (Exception e) {
					log.error("Failed to verify path " + tmpPath + " on accountId " + accountId, e);
				}
			}
			else{
				setLegalPath(true);
				return f.getAbsolutePath();
			}
			// Reached after a logged exception, or when the authentication connect still leaves
			// the path missing; the unverified path is returned with legalPath false.
			setLegalPath(false);
			return tmpPath;
		}
		// From here the path is either empty or has passed verifyRemotePath, so it is accepted
		// unless the connection test below fails.
		setLegalPath(true);
		if (accountId != null) {
			// With an empty path and a remote account, only connectivity is checked; success
			// returns the empty or null path unchanged.
			if (sshAccount != null && (tmpPath == null || tmpPath.length() == 0)) {
				if (sshMedia != null) {
					try {
						boolean isConnected = sshMedia.isConnected();
						if (isConnected)
							return tmpPath;
						isConnected = sshMedia.connect();
						if (isConnected)
							return tmpPath;
						setLegalPath(false);
						message += "Cannot connect to account " + sshMedia.getAccount().getAccountName() + "\n";
						return "";
					} catch (Exception e) {
						log.error("Failed to connect to account " + sshAccount.getAccountName(), e);
					}
				}
			} else if (hdfsAccount != null && (tmpPath == null || tmpPath.length() == 0)) {
				if (hdfsMedia != null) {
					try {
						boolean isConnected = hdfsMedia.isConnected();
						if (isConnected)
							return tmpPath;
						isConnected = hdfsMedia.connect();
						if (isConnected)
							return tmpPath;
						setLegalPath(false);
						message += "Cannot connect to account " + hdfsMedia.getAccount().getAccountName() + "\n";
						return "";
					} catch (Exception e) {
						log.error("Failed to connect to account " + hdfsAccount.getAccountName(), e);
					}
				}
			} else if (account != null && (tmpPath == null || tmpPath.length() == 0)) {
				if (remoteMedia != null) {
					try {
						boolean isConnected = remoteMedia.isConnected();
						if (isConnected)
							return tmpPath;
						isConnected = remoteMedia.connect();
						if (isConnected)
							return tmpPath;
						setLegalPath(false);
						message += "Cannot connect to account " + remoteMedia.getAccount().getAccountName() + "\n";
						return "";
					} catch (Exception e) {
						log.error("Failed to connect to account " + account.getAccountName(), e);
					}
				}
			} 
		}
		// Also reached when an exception was logged during the connection test, in which case
		// legalPath stays true.
		return tmpPath;
	}
	
	/**
	 * Same check without requiring the path to be a directory.
	 */
	public boolean verifyRemotePath(String path) {
		return verifyRemotePath(path, false);
	}
	/**
	 * Returns true when the path exists on the active remote media, or is a directory when
	 * checkIfDirectory is set. Returns false without an account, for a path not starting with "/"
	 * or "\", on a connection failure or a lookup failure. Also writes fileType and message.
	 */
	public boolean verifyRemotePath(String path, boolean checkIfDirectory) {
		if (accountId == null || accountId.length() == 0)
			return false;
		if (path.indexOf("\\") != 0 && path.indexOf("/") != 0)
			return false;
		// The pattern "\\\\" is a regex for one backslash, so "\logs\app" becomes "/logs/app".
		path = path.replaceAll("\\\\", "/");
		// A bare root such as "/" is accepted without connecting, unless a directory check is
		// requested; with the check, root goes on to the media lookup.
		if (path.length() <= 1) {
			if (!checkIfDirectory)
				return true;
		}
		// Connects only when not already connected; a failed connect marks the path illegal and
		// appends the account name to message.
		if (sshAccount != null) { 
			if (sshMedia != null) {
				try {
					boolean isConnected = sshMedia.isConnected();
					if (isConnected)
					{
					}
					else
					{
						isConnected = sshMedia.connect();
						if (isConnected)
						{
						}
						else
						{
							setLegalPath(false);
							message += "Cannot connect to account " + sshMedia.getAccount().getAccountName() + "\n";
							return false;
						}
					}
					File f = new File(path);
					fileType = sshMedia.getFileType(getUnixStylePath(f));
					if (fileType != -1) {
						// Without checkIfDirectory any existing type passes; with it, only type 0
						// passes, and an "Invalid directory" message is set when none is pending.
						if (!checkIfDirectory || fileType == 0)
							return true;
						else if (message == null || message.length() == 0)
							message = "Invalid directory " + path + " \n";
						return false;
					} else {
						try {
							message = sshMedia.validateDirPermissions(getUnixStylePath(f));
							if (message == null)
								message = path + " does not exist. \n";
						} catch (Exception e) {
							log.error("Failed to verify remote path " + path + " on account " + sshAccount.getAccountName(), e);
						}
						return false;
					}
				} catch (Exception e) {
					log.error("Failed to verify remote path " + path + " on account " + sshAccount.getAccountName(), e);
				}
			}
		} else if (hdfsAccount != null) { 
			if (hdfsMedia != null) {
				try {
					boolean isConnected = hdfsMedia.isConnected();
					if (isConnected) {
					} else {
						isConnected = hdfsMedia.connect();
						if (isConnected) {
						} else {
							setLegalPath(false);
							message += "Cannot connect to account " + hdfsMedia.getAccount().getAccountName() + "\n";
							return false;
						}
					}
					File f = new File(path);
					fileType = hdfsMedia.getFileType(getUnixStylePath(f));
					if (fileType != -1) {
						if (!checkIfDirectory || fileType == 0)
							return true;
						else if (message == null || message.length() == 0)
							message = "Invalid directory " + path + " \n";
						return false;
					} else {
						if (message == null)
							message = path + " does not exist. \n";
						return false;
					}
				} catch (Exception e) {
					log.error("Failed to verify remote path " + path + " on account " + hdfsAccount.getAccountName(), e);
				}
			}
		} else if (account != null) { 
			if (remoteMedia != null) {
				try {
					boolean isConnected = remoteMedia.isConnected();
					if (isConnected) {
					} else {
						isConnected = remoteMedia.connect();
						if (isConnected) {
						} else {
							setLegalPath(false);
							message += "Cannot connect to account " + remoteMedia.getAccount().getAccountName() + "\n";
							return false;
						}
					}
					File f = new File(path);
					fileType = remoteMedia.getFileType(getUnixStylePath(f));
					if (fileType != -1) {
						if (!checkIfDirectory || fileType == 0)
							return true;
						else if (message == null || message.length() == 0)
							message = "Invalid directory " + path + " \n";
						return false;
					} else {
						if (message == null)
							message = path + " does not exist. \n";
						return false;
					}
				} catch (Exception e) {
					log.error("Failed to verify remote path " + path + " on account " + account.getAccountName(), e);
				}
			}
		}
		// Returned when no remote account is set, when its media is null, or after a logged
		// exception, so all of those count as valid.
		return true;
	}
	
	/**
	 * Marks the tree nodes to expand and select for a path checked just before. The path and each
	 * ancestor that exists go into visitedDir; a file goes into selectedFiles. Remote mode uses
	 * the path strings as keys. Local mode stores the selected file as an absolute File and
	 * directories as absolute path strings.
	 */
	public void updateVisitedDirAndFiles(HashMap visitedDir, HashMap selectedFiles, String path){
		if(!legalPath)
			return;
		else if(path== null || path.length() == 0){
			return;
		}
		
		boolean fileExist;
		fileExist = (isUseSsh || isUseHdfs || isUseExternal)?(fileType != -1):false;
		File f = null;
		File file = null;
		//Add the file name into the selected files map
		if((isUseSsh || isUseHdfs || isUseExternal) && fileType == 1)
			selectedFiles.put(path, path);
		else{
			file = new File(path);
			if(file.isFile()){
				selectedFiles.put(file.getAbsoluteFile(), file.getAbsoluteFile());
			}
		}
		
		//Remove the file name from the path
		path = (isUseSsh || isUseHdfs || isUseExternal)?(path):(file).getAbsolutePath();
		if (path.endsWith("/") || path.endsWith("\\"))
			path = path.substring(0, path.length() - 1);
		int indx = path.lastIndexOf("/");
		if (indx < 0)
			indx = path.lastIndexOf("\\");
		// Walks up one separator at a time, stopping when the last separator sits at index 0 or 1.
		// Example, remote "/var/log/app": adds "/var/log/app" and "/var/log" and leaves "/var".
		// Local "C:\a\b": adds "C:\a\b" and "C:\a" and leaves "C:".
		while (indx > 1) {
			f = null;
			f = new File(path);
			fileExist = (isUseSsh || isUseHdfs || isUseExternal)?true:f.exists();
			if (fileExist){
				path = (isUseSsh || isUseHdfs || isUseExternal)?(path):(f).getAbsolutePath();
				visitedDir.put(path, path);
			}
			path = path.substring(0, indx);
			indx = path.lastIndexOf("/");
			if (indx < 0)
				indx = path.lastIndexOf("\\");
		}		
		// The remaining top segment is added too. A drive such as "C:" gets "/" appended, so it
		// resolves to the drive root ("C:\") and not to the drive's current directory.
		if(path != null && !path.equals("")) {
			if(!path.startsWith("\\") && !path.startsWith("/"))
				path += "/";

			f = null;
			f = new File(path);
			fileExist = (isUseSsh || isUseHdfs || isUseExternal)?true:f.exists();
			if(fileExist){
				path = (isUseSsh || isUseHdfs || isUseExternal)?(path):(f).getAbsolutePath();
				visitedDir.put(path, path);
			}
		}

		// Remote trees always expand from "/", even when the walk above stopped below it.
		if(isUseSsh || isUseHdfs || isUseExternal)
			visitedDir.put("/", "/");
	}
	
	/**
	 * Returns whether the node may be read. An empty id is allowed. SSH asks the media for the
	 * directory's permissions and needs a non-null result that can read. HDFS and external media
	 * always allow. Local mode uses File.canRead.
	 */
	protected boolean checkSelectedNodePermissiom(String id) {
		if (id == null || id.length() == 0)
			return true;
		File f = new File(id);
		if (isUseSsh) {
			SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(getUnixStylePath(f), true, true, false);
			SSHFilePermissionsResult result = sshMedia.checkDirectoryPermissions(request);
			return (result != null && result.canRead());
		}
		else if(isUseHdfs || isUseExternal)
			return true;
		else
			return f.canRead();
	}

	/**
	 * Returns true only when the path, after variable expansion, exists on this machine; on
	 * success it may also set hostBaseDir through checkRemoteHost.
	 */
	public boolean pathValidate(String path) {		
		if (path == null || path.length() <= 0)
			return false;
		path = ZalmerioUtil.replaceWithEnvVariables(path);
		File f = new File(path).getAbsoluteFile();
		if (f.exists()) {
			checkRemoteHost(path);
			path = f.getAbsolutePath();
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Takes the host part of a path starting with two backslashes. "\\srv/logs" gives "srv", since
	 * the first "/" is at index 5. "\\srv\logs" has no "/", and the backslash search finds index
	 * 0, so the whole remainder "srv\logs" is stored.
	 */
	private void checkRemoteHost(String path) {
		if (path.startsWith("\\\\")) {
			int indx = path.indexOf("/");
			if (indx < 0)
				indx = path.indexOf("\\");
			if (indx > 0)
				hostBaseDir = path.substring(2, indx);
			else
				hostBaseDir = path.substring(2, path.length());			
		}
	}

	/**
	 * Returns null in local mode; local listing is not done here.
	 */
	public XFileInfo[] getFileList(String path, HashMap fileTypes) {
		if (isUseSsh())
			return getSshFileList(path, fileTypes);
		else if (isUseHdfs())
			return getHdfsFileList(path, fileTypes);
		else if (isUseExternal())
			return getExternalFileList(path, fileTypes);
		return null;
	}
	/**
	 * Returns null if the media cannot connect. When the media reports type 1 (a file), a single
	 * entry is built. Its name, time, size and directory flag are taken from a java.io.File for
	 * the same path on this machine, not from the media. Otherwise the media lists the directory.
	 */
	protected XFileInfo[] getSshFileList(String path, HashMap fileTypes) {
		XFileInfo[] filesList = null;
		File f = new File(path);
		boolean isConnected = sshMedia.isConnected();
		if (!isConnected) {
			isConnected = sshMedia.connect();
			if (!isConnected)
				return null;
		}
		fileType = sshMedia.getFileType(getUnixStylePath(f), fileTypes);
		if (fileType == 1) {
			filesList = new XFileInfo[1];
			XFileInfo in = new XFileInfo();
			in.setName(f.getName());
			in.setLastUpdate(f.lastModified());
			in.setSize(f.length());
			in.setDirectory(path);
			in.setIsDirectory(f.isDirectory());
			filesList[0] = in;
			return filesList;	
		}
		int filterMode = (fileFilterStr != null && fileFilterStr.equals("dirOnly")) ? 1 : 0;
		filesList = sshMedia.getList(path, filterMode);
		return filesList;
	}
	
	/**
	 * Connects if needed and returns -1 when that fails, the same value the media uses for a
	 * missing path.
	 */
	protected int getSshFileType(String path, HashMap fileTypes) {
		boolean isConnected = sshMedia.isConnected();
		if (!isConnected) {
			isConnected = sshMedia.connect();
			if (!isConnected)
				return -1;
		}
		return sshMedia.getFileType(path, fileTypes);
	}
	/**
	 * Same flow as getSshFileList, against the HDFS media.
	 */
	protected XFileInfo[] getHdfsFileList(String path, HashMap fileTypes) {
		XFileInfo[] filesList = null;
		File f = new File(path);
		boolean isConnected = hdfsMedia.isConnected();
		if (!isConnected) {
			isConnected = hdfsMedia.connect();
			if (!isConnected)
				return null;
		}
		fileType = hdfsMedia.getFileType(getUnixStylePath(f), fileTypes);
		if (fileType == 1) {
			filesList = new XFileInfo[1];
			XFileInfo in = new XFileInfo();
			in.setName(f.getName());
			in.setLastUpdate(f.lastModified());
			in.setSize(f.length());
			in.setDirectory(path);
			in.setIsDirectory(f.isDirectory());
			filesList[0] = in;
			return filesList;	
		}
		int filterMode = (fileFilterStr != null && fileFilterStr.equals("dirOnly")) ? 1 : 0;
		filesList = hdfsMedia.getList(path, filterMode);
		
		return filesList;
	}
	
	/**
	 * Same as getSshFileType, against the HDFS media; -1 covers both a failed connection and a
	 * missing path.
	 */
	protected int getHdfsFileType(String path, HashMap fileTypes) {
		boolean isConnected = hdfsMedia.isConnected();
		if (!isConnected) {
			isConnected = hdfsMedia.connect();
			if (!isConnected)
				return -1;
		}
		return hdfsMedia.getFileType(path, fileTypes);
	}
	
	/**
	 * Same flow as getSshFileList, against the external or remote media chosen by setAccountId.
	 */
	protected XFileInfo[] getExternalFileList(String path, HashMap fileTypes) {
		XFileInfo[] filesList = null;
		File f = new File(path);
		boolean isConnected = remoteMedia.isConnected();
		if (!isConnected) {
			isConnected = remoteMedia.connect();
			if (!isConnected)
				return null;
		}
		fileType = remoteMedia.getFileType(getUnixStylePath(f), fileTypes);
		if (fileType == 1) {
			filesList = new XFileInfo[1];
			XFileInfo in = new XFileInfo();
			in.setName(f.getName());
			in.setLastUpdate(f.lastModified());
			in.setSize(f.length());
			in.setDirectory(path);
			in.setIsDirectory(f.isDirectory());
			filesList[0] = in;
			return filesList;	
		}
		int filterMode = (fileFilterStr != null && fileFilterStr.equals("dirOnly")) ? 1 : 0;
		filesList = remoteMedia.getList(path, filterMode);
		
		return filesList;
	}
	
	/**
	 * Same as getSshFileType, against the external or remote media.
	 */
	protected int getExternalFileType(String path, HashMap fileTypes) {
		boolean isConnected = remoteMedia.isConnected();
		if (!isConnected) {
			isConnected = remoteMedia.connect();
			if (!isConnected)
				return -1;
		}
		return remoteMedia.getFileType(path, fileTypes);
	}
	
	/**
	 * Needs remoteMedia, which setAccountId only sets for external and remote accounts.
	 */
	protected File createFile(String path, XFileInfo xfileInfo) {
		return remoteMedia.createFile(path, xfileInfo);
	}
	
	/**
	 * SSH, HDFS and remote media are closed and cleared only if they are connected; authentication
	 * media is closed whenever present. accountId and the use-flags are not reset, so setAccountId
	 * is needed before reuse.
	 */
	public void closeConnection() {
		if (sshMedia != null && sshMedia.isConnected()) {
			sshMedia.close();
			sshMedia = null;
			sshAccount = null;
		}
		if (authMedia != null) {
			authMedia.close();
			authMedia = null;
			authAccount = null;
		}
		if (hdfsMedia != null && hdfsMedia.isConnected()) {
			hdfsMedia.close();
			hdfsMedia = null;
			hdfsAccount = null;
		}
		if (remoteMedia != null && remoteMedia.isConnected()) {
			remoteMedia.close();
			remoteMedia = null;
			account = null;
		}
	}
	
	/**
	 * Converts backslashes to "/" and adds a leading "/" unless the path starts with "/", "~" or
	 * ".". For example, "C:\logs" becomes "/C:/logs" and "./tmp" stays "./tmp". A null File gives
	 * null.
	 */
	public String getUnixStylePath(File dir) {
		String path = null;
		if (dir != null) {
			path = dir.getPath().replaceAll("\\\\", "/");
			if (!path.startsWith("/") && !path.startsWith("~") && !path.startsWith("."))
				path = "/" + path;
		}
		return path;
	}
	
	/**
	 * Chooses the active media from the account's type and turns on the matching flag. External
	 * accounts also switch their media into admin mode, while remote accounts do not. An account
	 * of another type, or an unknown id, only updates accountId and leaves the earlier media
	 * fields and flags as they were.
	 */
	public void setAccountId(String accountId){
		// This local variable shadows the field; the field is assigned only through this.account
		// in the external and remote branches.
		Account account = null;
		// An empty id returns the helper to local mode by clearing every flag, account and media
		// reference without closing anything.
		if (accountId == null || accountId.length() <= 0) {
			setUseSsh(false);
			setUseHdfs(false);
			setUseExternal(false);
			this.accountId = null;
			authAccount = null;
			authMedia = null;
			sshAccount = null;
			sshMedia = null;
			hdfsAccount = null;
			hdfsMedia = null;
			this.account = null;
			remoteMedia = null;
		} else {
			this.accountId = accountId;
			account = AddressBook.getInstance().getAccountById(accountId);
			// The Windows branch clears the use-flags but keeps any SSH or HDFS objects from an
			// earlier account, so verifyPath's account checks still see them in order (Windows
			// first).
			if (account instanceof WinAuthenticationAccount) {
				setUseSsh(false);
				setUseHdfs(false);
				setUseExternal(false);
				authAccount = ((WinAuthenticationAccount) account);
				authMedia = (AuthenticationMedia) MediaManager.newInstance().getMediaByAccount(authAccount);
				authMedia.setAccount(authAccount);
			} else if (account instanceof TelnetAccount) {
				setUseSsh(true);
				setUseHdfs(false);
				setUseExternal(false);
				sshAccount = ((TelnetAccount) account);
				sshMedia = (TelShManager) MediaManager.newInstance().getMediaByAccount(sshAccount);
				sshMedia.setAccount(sshAccount);
			} else if (account instanceof HDFSAccount) {
				setUseSsh(false);
				setUseHdfs(true);
				setUseExternal(false);
				sshAccount = null;
				sshMedia = null;
				hdfsAccount = ((HDFSAccount) account);
				hdfsMedia = (AbstractHDFSMedia) MediaManager.newInstance().getMediaByAccount(hdfsAccount);
				hdfsMedia.setAccount(hdfsAccount);
			} else if (account instanceof ExternalAccount) {
				setUseSsh(false);
				setUseHdfs(false);
				setUseExternal(true);
				sshAccount = null;
				sshMedia = null;
				hdfsAccount = null;
				hdfsMedia = null;
				this.account = account;
				remoteMedia = (AbstractRemoteMedia) MediaManager.newInstance().getMediaByAccount(account);
				remoteMedia.setAdminMode(true);
				remoteMedia.setAccount(this.account);
			} else if (account instanceof RemoteXplgAccount) {
				setUseSsh(false);
				setUseHdfs(false);
				setUseExternal(true);
				sshAccount = null;
				sshMedia = null;
				hdfsAccount = null;
				hdfsMedia = null;
				this.account = account;
				remoteMedia = (AbstractRemoteMedia) MediaManager.newInstance().getMediaByAccount(account);
				remoteMedia.setAccount(this.account);
			}
		}
	}

	public AuthenticationAccount getAuthAccount() {
		return authAccount;
	}
	public void setAuthAccount(AuthenticationAccount authAccount) {
		this.authAccount = authAccount;
	}
	public TelnetAccount getSshAccount() {
		return sshAccount;
	}
	public void setSshAccount(TelnetAccount sshAccount) {
		this.sshAccount = sshAccount;
	}
	public AuthenticationMedia getAuthMedia() {
		return authMedia;
	}
	public void setAuthMedia(AuthenticationMedia authMedia) {
		this.authMedia = authMedia;
	}
	public TelShManager getSshMedia() {
		return sshMedia;
	}
	public void setSshMedia(TelShManager sshMedia) {
		this.sshMedia = sshMedia;
	}

	public boolean isUseSsh() {
		return isUseSsh;
	}

	public void setUseSsh(boolean isSsh) {
		this.isUseSsh = isSsh;
	}

	public AbstractHDFSMedia getHdfsMedia() {
		return hdfsMedia;
	}

	public void setHdfsMedia(AbstractHDFSMedia hdfsMedia) {
		this.hdfsMedia = hdfsMedia;
	}

	public boolean isUseHdfs() {
		return isUseHdfs;
	}

	public void setUseHdfs(boolean isHdfs) {
		this.isUseHdfs = isHdfs;
	}
	
	public AbstractRemoteMedia getRemoteMedia() {
		return remoteMedia;
	}

	public void setRemoteMedia(AbstractRemoteMedia remoteMedia) {
		this.remoteMedia = remoteMedia;
	}

	public boolean isUseExternal() {
		return isUseExternal;
	}
	
	public void setUseExternal(boolean isExternal) {
		this.isUseExternal = isExternal;
	}

	public boolean isLegalPath() {
		return legalPath;
	}

	public void setLegalPath(boolean legalPath) {
		this.legalPath = legalPath;
	}

	public void setFileFilter(String filterClassName) {
		this.fileFilterStr = filterClassName;
	}
	public void setFileNameFilter(String filterClassName) {
	}
	
	/**
	 * Null sorts first. Directories come before files, and within each group names compare in
	 * lower case, so "b.log" sorts before "C.log".
	 */
	private class DirsSshFirstComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return 0;
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;
			XFileInfo info1 = (XFileInfo) o1;
			XFileInfo info2 = (XFileInfo) o2;
			if (info1.isDirectory()) {
				if (!info2.isDirectory()) {
					return -1;
				} else 
					return info1.getName().toLowerCase().compareTo(
							info2.getName().toLowerCase());
			} else {
				if (info2.isDirectory()) {
					return 1;
				} else
					 return info1.getName().toLowerCase().compareTo(
								info2.getName().toLowerCase());
			}
		}
	}
	
    /**
     * Sorts by last update time, newest first, with null first. The first argument's type decides
     * the cast, so both must be XFileInfo or both File, or a ClassCastException follows.
     */
    private class FilesTimeComparator implements Comparator {
    	public int compare(Object o1, Object o2) {
    		if (o1 == o2)
    			return 0;
			if (o1 == null)
				return -1;
			if(o2 == null)
				return 1;
			
			if(o1 instanceof XFileInfo){
				XFileInfo info1 = (XFileInfo) o1;
    			XFileInfo info2 = (XFileInfo)o2;

    			if(info1.getLastUpdate() < info2.getLastUpdate())
    				return 1;
    			else if(info1.getLastUpdate() > info2.getLastUpdate())
    				return -1;
    			else
    				return 0;
    		}
			else{
				File file1 = (File)o1;
				File file2 = (File)o2;
				if(file1.lastModified() < file2.lastModified())
	    			return 1;
	    		else if(file1.lastModified() > file2.lastModified())
	    			return -1;
	    		else
	    			return 0;
			}
    	}
	}
	
	/**
	 * Returns at most MAX_FILES_TO_SHOW entries, directories first, each group newest first. With
	 * 500 and a half of 250: 100 dirs and 400 files keep all 500; 300 dirs and 300 files keep 250
	 * each; 600 dirs and 100 files keep 400 dirs and 100 files. A null list is returned unchanged.
	 */
	protected XFileInfo[] updateFileListSize(XFileInfo[] filesInfoList){
		if(filesInfoList == null)
			return filesInfoList;
		
		List dirList = new ArrayList();
		List fList = new ArrayList();
		for(int i=0; i<filesInfoList.length; i++){
			if(filesInfoList[i].isDirectory())
				dirList.add(filesInfoList[i]);
			else
				fList.add(filesInfoList[i]);
		}
		Collections.sort(dirList,compFilesTime);
		Collections.sort(fList,compFilesTime);
		
		int dirSize, fSize;
		int midSize = MAX_FILES_TO_SHOW/2;
		
		// Each group gets an equal half when both are large; otherwise the larger group takes what
		// the smaller leaves. An odd maximum loses one slot to integer division.
		if(fList.size() > midSize && dirList.size() > midSize){
			dirSize = midSize;
			fSize = midSize;
		}
		else if(fList.size() > midSize){
			dirSize = dirList.size();
			fSize = MAX_FILES_TO_SHOW - dirList.size();
		}
		else{
			dirSize = MAX_FILES_TO_SHOW - fList.size(); 
			fSize = fList.size();
		}
		// subList is bounded by the real size, because the budget for a group can exceed its
		// length.
		dirList = new ArrayList(dirList.subList(0, Math.min(dirSize, dirList.size())));
		dirList.addAll(fList.subList(0, Math.min(fSize, fList.size())));
		
		XFileInfo[] newFilesList = (XFileInfo[])dirList.toArray(new XFileInfo[dirList.size()]);
		
		return newFilesList;
	}

	/**
	 * Holds text from the last verification, or "" when nothing was reported.
	 */
	public String getMessage() {
		return message;
	}
}
