/*
 * Keeps the state of a file-tree browser bound to one selected account and answers the browser's
 * path and listing questions for it. The account can be local disk (optionally reached through a
 * Windows authentication account), SSH, HDFS or an external media. setAccountId looks the account
 * up and makes exactly one account/media pair and its mode flag live. verifyPath and
 * verifyRemotePath then clean a typed path, connect lazily and leave their verdict in the shared
 * fields legalPath, fileType and message. updateVisitedDirAndFiles reads those fields, so it must
 * follow a verify call. getFileList lists through the active remote media, updateFileListSize
 * trims a listing to the configured cap, and closeConnection releases the media.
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
import zalmerio.eye.media.ext.AbstractExternalMedia;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.ZalmerioUtil;

public class SysFilesRendererHelper {

	protected static Logger log = Logger.getLogger(SysFilesRendererHelper.class);
	
	/**
	 * Read from configuration each time a helper is constructed, defaulting to 500;
	 * updateFileListSize divides this cap between directories and files.
	 */
	public final int MAX_FILES_TO_SHOW =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.site.ui.tree.maxFilesToShow", 500);
	
	
	/**
	 * Stored by setAccountId; null or empty means local browsing, and verifyPath refuses to open a
	 * remote browser without it.
	 */
	protected String accountId;


	/**
	 * Set only when the selected account is a WinAuthenticationAccount; verifyPath then connects
	 * through authMedia before re-checking a local path.
	 */
	protected AuthenticationAccount authAccount; 
	protected AuthenticationMedia authMedia ;
	
	/**
	 * After setAccountId at most one of the four account/media pairs is non-null, because
	 * clearAccounts runs before the new pair is assigned.
	 */
	protected TelnetAccount sshAccount;
	protected TelShManager sshMedia ;
	
	protected HDFSAccount hdfsAccount;
	protected AbstractHDFSMedia hdfsMedia ;
	
	
	protected ExternalAccount externalAccount;
	protected AbstractExternalMedia externalMedia;

	/**
	 * At most one flag is true; all three false means local mode, which is what the many
	 * "!isUseSsh && !isUseHdfs && !isUseExternal" tests check.
	 */
	protected boolean isUseSsh;
	protected boolean isUseHdfs;
	protected boolean isUseExternal;
	
	/**
	 * Filled by checkRemoteHost from a path that starts with a double backslash.
	 */
	protected String  hostBaseDir ;
	
	/*Flag whether the path is legal or not*/
	protected boolean legalPath = true;
	/**
	 * Last value returned by a media getFileType call and read later by updateVisitedDirAndFiles;
	 * the code treats -1 as missing or failed, 0 as a directory and 1 as a file.
	 */
	protected int fileType = -1;
	/**
	 * User-facing text cleared at the start of verifyPath, then appended to or overwritten by the
	 * checks; callers read it through getMessage.
	 */
	protected String message   = "" ;
	
	  
	/**
	 * Only the value "dirOnly" changes anything: the listing methods then pass filter mode 1
	 * instead of 0.
	 */
	protected String fileFilterStr = "";
	protected FilenameFilter fileNameFilter  ;

	
	public SysFilesRendererHelper(){ 
			 
	}
	
		
	/**
	 * Returns the path the browser should open: an absolute or Unix-style path when valid, the
	 * cleaned input when invalid, or "" when an account is missing or unreachable. Sets legalPath
	 * on every return. openBrowser makes a missing remote account an error.
	 */
	public String  verifyPath(String path, boolean openBrowser){
		message = "";
		String tmpPath =path; 
		if ( tmpPath!=null && tmpPath.length() != 0){
			// parse env. variables 
			tmpPath = ZalmerioUtil.replaceWithEnvVariables(tmpPath);
			// Every check below uses the cleaned value, while WinAuthenticationMedia.isForceNetUse
			// still receives the raw path argument.
			tmpPath = ZalmerioUtil.deletePatternFromPath(tmpPath);
						
		}
		
		// A remote mode is active but no account id is stored, so there is nothing to browse yet.
		if (isUseSsh
				&& openBrowser
				&& (accountId == null || accountId.length() == 0)){
			setLegalPath(false);
		
			message = "Please select ssh account." ;
			return "";
		}else if (isUseHdfs
				&& openBrowser
				&& (accountId == null || accountId.length() == 0)){
			setLegalPath(false);
		
			message = "Please select HDFS account." ;
			return "";
		}else if (isUseExternal
				&& openBrowser
				&& (accountId == null || accountId.length() == 0)){
			setLegalPath(false);
		
			message = "Please select external media account." ;
			return "";
		}else if ( (tmpPath != null && tmpPath.length() != 0)
				&& ((!isUseSsh && !isUseHdfs && !isUseExternal) || !verifyRemotePath(tmpPath))
			) {
			
			// Reached with a non-empty path when the mode is local or verifyRemotePath rejected
			// it. That includes a remote path not starting with a slash, such as "data/in". A
			// remote path that verifyRemotePath accepted skips this block and is returned
			// unchanged at the end with legalPath true.
			File f = new File(tmpPath);	
			boolean forceNetUse = false;
			if (authAccount != null){
				// A forced net-use path skips the plain existence check below, so it goes through
				// authMedia.connect even when the file is already visible.
				forceNetUse = WinAuthenticationMedia.isForceNetUse(path);
			}
			// Plain local fast path: an existing file or directory is returned as its absolute
			// path.
			if (forceNetUse == false && !isUseSsh && !isUseHdfs && !isUseExternal
					&& f!=null && f.exists()){
				setLegalPath(true);
				return f.getAbsolutePath();
			}
			
						
			try {
				if (authAccount != null){
					if (authMedia == null){
						setLegalPath(false);
						return tmpPath;
					}
				
					// Connect with the account credentials first, then test again; if the path is
					// still missing, control falls out of the try and the cleaned input is
					// returned with legalPath false.
					authMedia.setPath(f.getAbsolutePath());
					authMedia.connect(authAccount);
					if (f!=null && f.exists()){
						setLegalPath(true);
						return f.getAbsolutePath();
					}
				}else{
					if (sshAccount!=null  ){
						if (sshMedia != null){
						
							// Connects lazily. The connection-failure text is appended only when
							// message already holds text, for example from verifyRemotePath;
							// otherwise the caller gets "" with an empty message.
							boolean isConnected = sshMedia.isConnected();
							if (!isConnected){
								isConnected = sshMedia.connect() ;
								if (!isConnected){
									setLegalPath(false);
									if (message != null && message.length() >0){
										message += "Cannot connect to account " +  sshMedia.getAccount().getAccountName() + "\n" ;
									}
							
									return "" ;
								}
							}

							
							// getUnixStylePath turns the path into forward slashes with a leading
							// slash, so "data\\in" on a Unix host is looked up as "/data/in".
							fileType = sshMedia.getFileType(getUnixStylePath(f)) ;
							if (fileType == -1){
								try{
									// A non-null reply from the permission probe becomes the
									// message; null falls back to the generic "does not exist"
									// text.
									message = sshMedia.validateDirPermissions(getUnixStylePath(f));
									if (message == null){
										message = tmpPath + " does not exist. \n";
									}
								}catch (Exception e){
									log.error("Failed to verify path " + tmpPath + " on accountId " + accountId, e);
								}
								setLegalPath(false);
								return "" ;	
							}
		
							setLegalPath(true);
							return getUnixStylePath(f);
						}
						
						setLegalPath(false);
						return tmpPath;
					}else if (hdfsAccount!=null  ){ //HDFS files
						if (hdfsMedia != null){
						
							boolean isConnected = hdfsMedia.isConnected();
							if (!isConnected){
								isConnected = hdfsMedia.connect() ;
								if (!isConnected){
									setLegalPath(false);
									if (message != null && message.length() >0){
										message += "Cannot connect to account " +  hdfsMedia.getAccount().getAccountName() + "\n" ;
									}
							
									return "" ;
								}
							}

							
							fileType = hdfsMedia.getFileType(getUnixStylePath(f)) ;
							if (fileType == -1){

								setLegalPath(false);
								return "" ;	
							}
		
							setLegalPath(true);
							return getUnixStylePath(f);
						}
						
						setLegalPath(false);
						return tmpPath;
					}else if (externalAccount!=null  ){
						if (externalMedia != null){
						
							boolean isConnected = externalMedia.isConnected();
							if (!isConnected){
								isConnected = externalMedia.connect() ;
								if (!isConnected){
									setLegalPath(false);
									if (message != null && message.length() >0){
										message += "Cannot connect to account " +  externalMedia.getAccount().getAccountName() + "\n" ;
									}
							
									return "" ;
								}
							}

							
							fileType = externalMedia.getFileType(getUnixStylePath(f)) ;
							if (fileType == -1){

								setLegalPath(false);
								return "" ;	
							}
		
							setLegalPath(true);
							return getUnixStylePath(f);
						}
						
						setLegalPath(false);
						return tmpPath;
					}
						
					
				}
			}catch (Exception e){
				// Any exception from connecting or lookup is logged, and the path is reported as
				// illegal below.
				log.error("Failed to verify path " + tmpPath + " on accountId " + accountId, e);
			}
		
			setLegalPath(false);
			return tmpPath;
		}
		
		// Reached with an empty path, or with a remote path verifyRemotePath accepted; legalPath
		// is set to true first and only a failed connect below turns it back to false.
		setLegalPath(true);
		// Empty path: only make sure the remote account can be reached.
		if (accountId != null){
			// With an empty path only reachability is checked. An exception is logged but still
			// returns the empty path with legalPath true, while a plain connect failure returns ""
			// and appends a message.
			if (sshAccount != null && (tmpPath == null || tmpPath.length() == 0)){
				if (sshMedia != null){
					try{
						boolean isConnected = sshMedia.isConnected();
						if (isConnected){
							return tmpPath;
						}
						isConnected = sshMedia.connect() ;
						if (isConnected){
							return tmpPath;
						}
						setLegalPath(false);
						message += "Cannot connect to account " +  sshMedia.getAccount().getAccountName() + "\n" ;
						return "" ;
					}catch (Exception e){
						log.error("Failed to connect to account " + sshAccount.getAccountName(), e);
						return tmpPath;
					}
				}
			}else if (hdfsAccount != null && (tmpPath == null || tmpPath.length() == 0)){
				if (hdfsMedia != null){
					try{
						boolean isConnected = hdfsMedia.isConnected();
						if (isConnected){
							return tmpPath;
						}
						isConnected = hdfsMedia.connect() ;
						if (isConnected){
							return tmpPath;
						}
						setLegalPath(false);
						message += "Cannot connect to account " +  hdfsMedia.getAccount().getAccountName() + "\n" ;
						return "" ;
					}catch (Exception e){
						log.error("Failed to connect to account " + hdfsAccount.getAccountName(), e);
						return tmpPath;
					}
				}
			}else if (externalAccount != null && (tmpPath == null || tmpPath.length() == 0) && externalMedia != null){
				try{
					boolean isConnected = externalMedia.isConnected();
					if (isConnected){
						return tmpPath;
					}
					isConnected = externalMedia.connect() ;
					if (isConnected){
						return tmpPath;
					}
					setLegalPath(false);
					message += "Cannot connect to account " +  externalMedia.getAccount().getAccountName() + "\n" ;
					return "" ;
				}catch (Exception e){
					log.error("Failed to connect to account " + externalAccount.getAccountName(), e);
					return tmpPath;
				}
			}
		}
		// Local mode with an empty path, or an accepted remote path, ends here unchanged.
		return tmpPath;
	}
	
	/**
	 * Existence-only form: any existing entry passes, whether file or directory.
	 */
	public boolean verifyRemotePath(String path){
		return verifyRemotePath(path, false);
	}
	
	/**
	 * Returns false when no account id is stored or the path does not start with "/" or "\", which
	 * sends verifyPath to its detailed branch. It returns true when the active media is null, when
	 * a check throws, or when the path is "/" alone and no directory is required.
	 */
	public boolean verifyRemotePath(String path, boolean checkIfDirectory){
		if (accountId == null || accountId.length() == 0)
			return false;
		
			
		// indexOf(...) != 0 for both separators means the first character is neither; "C:\\x" and
		// "" both return false here, while "/tmp" continues.
		if (path.indexOf("\\") != 0
				&& path.indexOf("/") != 0){
			//not remote files. 
			return false; 
		}else{
			// Backslashes become slashes, so "\\data\\in" is checked as "/data/in".
			path = path.replaceAll("\\\\", "/");
			// a single "/" (home directory) is only checked when a directory is required
			if (path.length() >1
					 || checkIfDirectory){ 
				// Only the branch of the active account runs; if its media is null nothing is
				// checked and the method falls through to true.
				if (sshAccount!=null  ){
					if (sshMedia != null){

						try{
							
							boolean isConnected = sshMedia.isConnected();
							if (!isConnected){
								isConnected = sshMedia.connect() ;
								if (!isConnected){
									setLegalPath(false);
									message += "Cannot connect to account " +  sshMedia.getAccount().getAccountName() + "\n" ;
		
									return false;
								}
							}
							File f = new File(path);
							// The result is also kept in fileType so that a later
							// updateVisitedDirAndFiles can tell a file from a directory.
							fileType = sshMedia.getFileType(getUnixStylePath(f)) ;
							
							if (fileType == -1){
								try{
									message = sshMedia.validateDirPermissions(getUnixStylePath(f));
									if (message == null){
										message = path + " does not exist. \n";
									}
								}catch (Exception e){
									log.error("Failed to verify remote path " + path + " on account " + sshAccount.getAccountName(), e);
								}
								return false;	
							}
							// With checkIfDirectory only type 0 passes; the "Invalid directory"
							// text is written only if no more specific message is already present.
							if (checkIfDirectory){
								if (  fileType == 0){
									return true;
								}else{
									if (message == null || message.length() == 0){
										message = "Invalid directory " + path +" \n";
									}
									return false;
								}									
							}																				
						}catch (Exception e){
							log.error("Failed to verify remote path " + path + " on account " + sshAccount.getAccountName(), e);
							// A failure during the check is logged, and the path is then treated
							// as valid.
							return true;
						}
																			
					}
				}else if (hdfsAccount!=null  ){
					if (hdfsMedia != null){

						try{
							
							boolean isConnected = hdfsMedia.isConnected();
							if (!isConnected){
								isConnected = hdfsMedia.connect() ;
								if (!isConnected){
									setLegalPath(false);
									message += "Cannot connect to account " +  hdfsMedia.getAccount().getAccountName() + "\n" ;
		
									return false;
								}
							}
							File f = new File(path);
							fileType = hdfsMedia.getFileType(getUnixStylePath(f)) ;
							if (fileType == -1){
								// Unlike the SSH branch there is no permission probe, and the text
								// is written only when message is null, not when it is empty.
								if (message == null)
									message = path + " does not exist. \n";
								return false;	
							}
							if (checkIfDirectory){
								if (  fileType == 0){
									return true;
								}else{
									if (message == null || message.length() == 0){
										message = "Invalid directory " + path +" \n";
									}
									return false;
								}									
							}
																							
						}catch (Exception e){
							log.error("Failed to verify remote path " + path + " on account " + hdfsAccount.getAccountName(), e);
							return true;
						}
																			
					}
				}else if (externalAccount!=null  ){
					if (externalMedia != null){

						try{
							
							boolean isConnected = externalMedia.isConnected();
							if (!isConnected){
								isConnected = externalMedia.connect() ;
								if (!isConnected){
									setLegalPath(false);
									message += "Cannot connect to account " +  externalMedia.getAccount().getAccountName() + "\n" ;
		
									return false;
								}
							}
							File f = new File(path);
							fileType = externalMedia.getFileType(getUnixStylePath(f)) ;
							if (fileType == -1){
								if (message == null)
									message = path + " does not exist. \n";
								return false;	
							}
							if (checkIfDirectory){
								if (  fileType == 0){
									return true;
								}else{
									if (message == null || message.length() == 0){
										message = "Invalid directory " + path +" \n";
									}
									return false;
								}									
							}
																							
						}catch (Exception e){
							log.error("Failed to verify remote path " + path + " on account " + externalAccount.getAccountName(), e);
							return true;
						}
																			
					}
				}
				
			}
			// Reached for "/" without a directory check, or after every check of the active media
			// passed.
			return true;
		}
	}
		

	/**
	 * Update visitedDir and selectedFiles
	 * @param visitedDir 
	 * @param selectedFiles
	 * @param path
	 */

	public void updateVisitedDirAndFiles(HashMap visitedDir, HashMap selectedFiles, String  path){
		// Reads legalPath and fileType left by the latest verify call, so it must run after
		// verifyPath or verifyRemotePath for the same path.
		if (legalPath  == false)
			return;
		if (path == null || path.length() == 0)
			return;
			
		File file = null ;
		boolean fileExist = (!isUseSsh && !isUseHdfs && !isUseExternal) ? false : fileType != -1;
	
		// Remote files are keyed by their path string and local files by their absolute File
		// object, so lookups in selectedFiles must use the matching key type.
		if ((isUseSsh || isUseHdfs || isUseExternal) && fileType == 1){
			selectedFiles.put(path, path) ;
		}else{
			file =  new File(path);
			if (file.isFile()){
				selectedFiles.put(file.getAbsoluteFile(), file.getAbsoluteFile());
			}
		}
	
		
		// In local mode file is never null here, because the local case always takes the else
		// branch above.
		path = (isUseSsh || isUseHdfs || isUseExternal) ? path: file.getAbsolutePath();
	
		// Dropping a trailing separator makes lastIndexOf find the parent's separator rather than
		// the last character.
		if (path.endsWith("/") || path.endsWith("\\")){
			path = path.substring(0, path.length()-1);
		}
	
		// Walks up one level per pass. Remote "/a/b/c.txt" adds "/a/b/c.txt" and "/a/b" in the
		// loop, stops when the separator index reaches 0, then adds "/a" after the loop and "/" at
		// the end. In remote mode every level counts as existing.
		int indx =  path.lastIndexOf("/");
		if (indx <0){
			indx =  path.lastIndexOf("\\");
		}
		
		File f = null;
		// Stopping at index 0 or 1 leaves the top level, such as "/a" or "C:", to the block after
		// the loop.
		while (indx > 1){
			f =   new File(path);
			fileExist = (isUseSsh || isUseHdfs || isUseExternal) ? true : f.exists();
	
			if (fileExist){
				path = (isUseSsh || isUseHdfs || isUseExternal) ? path: f.getAbsolutePath();
				visitedDir.put(path, path);
			}
	
			path = path.substring(0, indx);
			indx =  path.lastIndexOf("/");
			if (indx <0){
				indx =  path.lastIndexOf("\\");
			}
		}
	
	
		if (!(path  == null || path.equals(""))){
	
			
			// A drive prefix gets a separator so it names the root: local "C:\\dir\\f" ends the
			// loop as "C:", becomes "C:/", and is stored as the absolute path of that root.
			if (!(path.startsWith("\\")) && !(path.startsWith("/"))){					
				path += "/";
			}
						
			f =   new File(path);
	
			fileExist = (isUseSsh || isUseHdfs || isUseExternal) ?true : f.exists() ;
			if (fileExist){
				path = (isUseSsh || isUseHdfs || isUseExternal) ?path: f.getAbsolutePath();
				visitedDir.put(path, path);
			}
				
		}
		
		// The remote home "/" is always marked visited, so the tree opens down to it.
		if (isUseSsh || isUseHdfs || isUseExternal){
			visitedDir.put("/", "/"); //HOME
		}
	}		
	
	
	
	/**
	 * Empty ids pass. SSH asks the server for directory permissions and passes only when a result
	 * comes back readable; HDFS and external nodes always pass; local nodes use File.canRead.
	 */
	protected boolean checkSelectedNodePermissiom(String id){
		
		if (id == null || id.length() == 0){ 
			return true;
		}
		
		File f = new File(id);
		
		if (isUseSsh){	
			
			
			SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(getUnixStylePath(f), 
					true, true,false);
			
			SSHFilePermissionsResult result  = sshMedia.checkDirectoryPermissions(request) ;
			if (result!= null && result.canRead() == true){
				return true;
			}
		}else if (isUseHdfs){	
			
			return true;
			
		}else if (isUseExternal){	
			
			return true;
			
		}else { // Local files.
		
			return f.canRead();
		}
		
		return false;
		
	}

	/**
	 * Checks only the local file system after environment substitution; on success it records the
	 * host of a double-backslash path in hostBaseDir.
	 */
	public boolean pathValidate(String path){
		if (path != null && path.length() >0){							
			path = ZalmerioUtil.replaceWithEnvVariables(path);
			File f = new File(path).getAbsoluteFile();
			
			// checkRemoteHost receives the substituted path, not the absolute form.
			if (f.exists()){
				// path is ok.
				checkRemoteHost(path) ;
			
				path = f.getAbsolutePath();
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * The host is the text from index 2 up to the first "/", or else the first "\".
	 * "\\\\srv/share" gives "srv". For "\\\\srv\\share" that backslash sits at index 0, so the
	 * else branch keeps "srv\\share".
	 */
	private void checkRemoteHost(String path) {
		if (path.startsWith("\\\\")){
			int indx = path.indexOf("/");
			if (indx < 0){
				indx = path.indexOf("\\");
			}
			
			if (indx > 0){				
				this.hostBaseDir = path.substring(2,indx);												
			}else{												
				this.hostBaseDir = path.substring(2,path.length());
			}					
		}
	}
	
	/**
	 * Dispatches on the mode flags only and returns null in local mode; setAccountId must have set
	 * the matching media, or the helper dereferences null.
	 */
	public XFileInfo[] getFileList (String path,  HashMap fileTypes){
		if (isUseSsh()){
			return getSshFileList(path, fileTypes);
		}else if (isUseHdfs()){
			return getHdfsFileList(path, fileTypes);		
		}else if (isUseExternal()){
			return getExternalFileList(path, fileTypes);		
		}
		return null;
	}
	
	/**
	 * Returns null when the connection cannot be made. For a file path, the single entry's name
	 * comes from the path, while its timestamp, size and directory flag are read through
	 * java.io.File.
	 */
	protected XFileInfo[] getSshFileList(String path,  HashMap fileTypes){
		
		XFileInfo[] filesList = null;
		File f = new File(path);	
		
		
		boolean isConnected = sshMedia.isConnected();
		if (!isConnected){
			isConnected = sshMedia.connect() ;
			if (!isConnected){
				return null;		
			}
		}
		
		// This overload also receives the caller's fileTypes map, and its result replaces the
		// shared fileType field.
		fileType = sshMedia.getFileType(getUnixStylePath(f), fileTypes) ;
		if (fileType == 1){
			//Its a file:
		    filesList = new XFileInfo[1];
	    	XFileInfo in = new XFileInfo();
			in.setName(f.getName());		    			    	    	
		    in.setLastupdate(f.lastModified());
		    in.setSize(f.length());  						    	    	
		    in.setDirectory(path);
		    in.setIsDirectory(f.isDirectory());
		    filesList[0] = in ;
		    return filesList;
		}
		
		int filterMode = 0;
		if (fileFilterStr != null && fileFilterStr.equals("dirOnly")){
			filterMode =1 ;
		}
		
	 	// Filter mode 1 for "dirOnly", else 0, is passed straight to the media listing.
	 	filesList = sshMedia.getList(path, filterMode) ;
	    return filesList;
		  
	}
	
	/**
	 * Returns -1 both on connection failure and when the media reports nothing found; unlike
	 * getSshFileList it leaves the shared fileType field untouched.
	 */
	protected int getSshFileType(String path, HashMap fileTypes){
		
		boolean isConnected = sshMedia.isConnected();
		if (!isConnected){
			isConnected = sshMedia.connect() ;
			if (!isConnected){
				return -1;		
			}
		}
		
		return sshMedia.getFileType(path, fileTypes) ;
		 						  
	}

	/**
	 * Same flow as getSshFileList, against the HDFS media.
	 */
	protected XFileInfo[] getHdfsFileList(String path,  HashMap fileTypes){
		
		XFileInfo[] filesList = null;
		File f = new File(path);	
		
		
		boolean isConnected = hdfsMedia.isConnected();
		if (!isConnected){
			isConnected = hdfsMedia.connect() ;
			if (!isConnected){
				return null;		
			}
		}
		
		fileType = hdfsMedia.getFileType(getUnixStylePath(f), fileTypes) ;
		if (fileType == 1){
			//Its a file:
		    filesList = new XFileInfo[1];
	    	XFileInfo in = new XFileInfo();
			in.setName(f.getName());		    			    	    	
		    in.setLastupdate(f.lastModified());
		    in.setSize(f.length());  						    	    	
		    in.setDirectory(path);
		    in.setIsDirectory(f.isDirectory());
		    filesList[0] = in ;
		    return filesList;
		}
		
		int filterMode = 0;
		if (fileFilterStr != null && fileFilterStr.equals("dirOnly")){
			filterMode =1 ;
		}
		
	 	filesList = hdfsMedia.getList(path, filterMode) ;
	    return filesList;
		  
	}
	
	/**
	 * HDFS twin of getSshFileType, with the same -1 on connection failure.
	 */
	protected int getHdfsFileType(String path, HashMap fileTypes){
		
		boolean isConnected = hdfsMedia.isConnected();
		if (!isConnected){
			isConnected = hdfsMedia.connect() ;
			if (!isConnected){
				return -1;		
			}
		}
		
		return hdfsMedia.getFileType(path, fileTypes) ;
		 						  
	}
		
	/**
	 * Same flow as getSshFileList, against the external media.
	 */
	protected XFileInfo[] getExternalFileList(String path,  HashMap fileTypes){
		
		XFileInfo[] filesList = null;
		File f = new File(path);	
		
		
		boolean isConnected = externalMedia.isConnected();
		if (!isConnected){
			isConnected = externalMedia.connect() ;
			if (!isConnected){
				return null;		
			}
		}
		
		fileType = externalMedia.getFileType(getUnixStylePath(f), fileTypes) ;
		if (fileType == 1){
			//Its a file:
		    filesList = new XFileInfo[1];
	    	XFileInfo in = new XFileInfo();
			in.setName(f.getName());		    			    	    	
		    in.setLastupdate(f.lastModified());
		    in.setSize(f.length());  						    	    	
		    in.setDirectory(path);
		    in.setIsDirectory(f.isDirectory());
		    filesList[0] = in ;
		    return filesList;
		}
		
		int filterMode = 0;
		if (fileFilterStr != null && fileFilterStr.equals("dirOnly")){
			filterMode =1 ;
		}
		
	 	filesList = externalMedia.getList(path, filterMode) ;
	
	    return filesList;
		  
	}
	
	/**
	 * External twin of getSshFileType, with the same -1 on connection failure.
	 */
	protected int getExternalFileType(String path, HashMap fileTypes){
		
		boolean isConnected = externalMedia.isConnected();
		if (!isConnected){
			isConnected = externalMedia.connect() ;
			if (!isConnected){
				return -1;		
			}
		}
		
		return externalMedia.getFileType(path, fileTypes) ;
		 						  
	}
	
	/**
	 * Delegates to the external media, so an external account must be selected first.
	 */
	protected File createFile(String path, XFileInfo xfileInfo){
		return externalMedia.createFile(path, xfileInfo);
	}
	

	/**
	 * SSH, HDFS and external media are closed and dropped only if currently connected, while the
	 * authentication media is closed whenever present. accountId and the mode flags stay as they
	 * are, so setAccountId must run again before the helper verifies or lists anything.
	 */
	public void closeConnection(){
		if (sshMedia != null && sshMedia.isConnected()){
			sshMedia.close();
			sshMedia = null;
			sshAccount = null;
		}
		
		if (authMedia != null){
			authMedia.close();
			authMedia = null;
			authAccount = null;
		}
		
		if (hdfsMedia != null  && hdfsMedia.isConnected()){
			hdfsMedia.close();
			hdfsMedia = null;
			hdfsAccount = null;
		}
		
		if (externalMedia != null  && externalMedia.isConnected()){
			externalMedia.close();
			externalMedia = null;
			externalAccount = null;
		}
		
		
	}
	
	
	 /**
	  * Examples: "data\\in" becomes "/data/in", "~/x" and "./x" are kept as is, and a null File
	  * gives null.
	  */
	 public String getUnixStylePath(File dir){
		 String path = null;
		 if (dir!= null){
		 	 path = dir.getPath()  ;
		     path = path.replaceAll("\\\\", "/");
		     
		     if (! path.startsWith("/")
			 	&& ! path.startsWith("~")
				&& ! path.startsWith(".")){ 
		    	 path =  "/" + path ;
		     }
		 }
		
		 
		 return  path;
	}
	 
	 
	 /**
	  * An id whose account matches none of the four types is still stored, but the flags and media
	  * pairs keep their previous values. A null or empty id resets everything to local mode.
	  */
	 public void setAccountId(String accountId){
		 Account account = null;
		 if (accountId != null && accountId.length() > 0){
			 this.accountId = accountId;
			 account = AddressBook.getInstance().getAccountById(accountId);
			 if (account instanceof WinAuthenticationAccount){				
					setUseSsh(false);
					setUseHdfs(false);
					setUseExternal(false);
					clearAccounts();
					authAccount = (AuthenticationAccount) account ;
					// The media from MediaManager is bound to the account explicitly before any
					// connect call.
					authMedia = (AuthenticationMedia) MediaManager.newInstace().getMediaByAccount(authAccount);
					authMedia.setAccount(authAccount)	;
			 }else if (account instanceof TelnetAccount){
					setUseSsh(true);
					setUseHdfs(false);
					setUseExternal(false);
					clearAccounts();
					sshAccount = (TelnetAccount) account ;
					sshMedia = (TelShManager) MediaManager.newInstace().getMediaByAccount(sshAccount);
					sshMedia.setAccount(sshAccount)	;
			 }else if (account instanceof HDFSAccount){
					setUseSsh(false);
					setUseHdfs(true);
					setUseExternal(false);
					clearAccounts();
					hdfsAccount = (HDFSAccount) account ;
					hdfsMedia = (AbstractHDFSMedia) MediaManager.newInstace().getMediaByAccount(hdfsAccount);
					hdfsMedia.setAccount(hdfsAccount)	;
			 }else if (account instanceof ExternalAccount){
					setUseSsh(false);
					setUseHdfs(false);
					setUseExternal(true);
					clearAccounts();
					externalAccount = (ExternalAccount) account ;
					externalMedia = (AbstractExternalMedia) MediaManager.newInstace().getMediaByAccount(externalAccount);
					// Only the external media is switched into admin mode before use.
					externalMedia.setAdminMode(true);
					externalMedia.setAccount(externalAccount)	;
			 }
				
		 } else{						
			
			setUseSsh(false);
			setUseHdfs(false);
			setUseExternal(false);
			this.accountId = null	;
			authAccount = null;
			hdfsAccount = null;
			hdfsMedia = null;
			authMedia = null; 
	
			sshAccount = null; 
			sshMedia = null;	
			
			externalAccount = null; 
			externalMedia = null;	
			 
		 }
	 }
	 
	 /**
	  * It only drops references and does not close any open connection.
	  */
	 private void clearAccounts(){
		 authAccount = null;
		 authMedia = null;
		 sshAccount = null;
		 sshMedia = null;
		 hdfsAccount = null;
		 hdfsMedia = null;
		 externalAccount = null;
		 externalMedia = null;
	 }
	 
	 /**
	  * @return the authAccount
	  */
	 public AuthenticationAccount getAuthAccount() {
	 	return authAccount;
	 }
	 /**
	  * @param authAccount the authAccount to set
	  */
	 public void setAuthAccount(AuthenticationAccount authAccount) {
	 	this.authAccount = authAccount;
	 }
	
	 /**
	  * @return the sshAccount
	  */
	 public TelnetAccount getSshAccount() {
	 	return sshAccount;
	 }
	 /**
	  * @param sshAccount the sshAccount to set
	  */
	 public void setSshAccount(TelnetAccount sshAccount) {
	 	this.sshAccount = sshAccount;
	 }
	 
	 /**
	  * @return the authMedia
	  */
	 public AuthenticationMedia getAuthMedia() {
	 	return authMedia;
	 }
	 /**
	  * @param authMedia the authMedia to set
	  */
	 public void setAuthMedia(AuthenticationMedia authMedia) {
	 	this.authMedia = authMedia;
	 }
	 
	 /**
	  * @return the sshMedia
	  */
	 public TelShManager getSshMedia() {
	 	return sshMedia;
	 }
	
	 /**
	  * @param sshMedia the sshMedia to set
	  */
	 public void setSshMedia(TelShManager sshMedia) {
	 	this.sshMedia = sshMedia;
	 }



	/**
	 * @return the isUseSsh
	 */
	public boolean isUseSsh() {
		return isUseSsh;
	}



	/**
	 * @param isUseSsh the isUseSsh to set
	 */
	public void setUseSsh(boolean isUseSsh) {
		this.isUseSsh = isUseSsh;
	}



	/**
	 * @return the hdfsMedia
	 */
	public AbstractHDFSMedia getHdfsMedia() {
		return hdfsMedia;
	}



	/**
	 * @param hdfsMedia the hdfsMedia to set
	 */
	public void setHdfsMedia(AbstractHDFSMedia hdfsMedia) {
		this.hdfsMedia = hdfsMedia;
	}



	/**
	 * @return the isUseHdfs
	 */
	public boolean isUseHdfs() {
		return isUseHdfs;
	}



	/**
	 * @param isUseHdfs the isUseHdfs to set
	 */
	public void setUseHdfs(boolean isUseHdfs) {
		this.isUseHdfs = isUseHdfs;
	}

	/**
	 * @return the externalMedia
	 */
	public AbstractExternalMedia getExternalMedia() {
		return externalMedia;
	}



	/**
	 * @param externalMedia the externalMedia to set
	 */
	public void setExternalMedia(AbstractExternalMedia externalMedia) {
		this.externalMedia = externalMedia;
	}



	/**
	 * @return the isUseExternal
	 */
	public boolean isUseExternal() {
		return isUseExternal;
	}



	/**
	 * @param isUseExternal the isUseExternal to set
	 */
	public void setUseExternal(boolean isUseExternal) {
		this.isUseExternal = isUseExternal;
	}



	/**
	 * @return the legalPath
	 */
	public boolean isLegalPath() {
		return legalPath;
	}



	/**
	 * @param legalPath the legalPath to set
	 */
	public void setLegalPath(boolean legalPath) {
		this.legalPath = legalPath;
	}

	/**
	 * Only "dirOnly" is recognised by the listing methods; any other value lists everything.
	 */
	public void setFileFilter(String fileFilterStr){
		this.fileFilterStr = fileFilterStr;
		
	}
	
	public void setFileNameFilter(String fileNameFilter){
		
	}
	
		
	
	 /**
	  * Orders directories before files, then by lower-cased name; nulls sort first. A, c, a.txt,
	  * b.txt is the order for directories A and c and files b.txt and a.txt.
	  */
	 private class DirsSshFirstComparator implements Comparator
	  {    
	    public int compare( Object o1, Object o2 ) {
	        // Compare the objects only if they differ and both are not null    
	        if ( o1 == o2 ) {
	            return 0;
	        }
	        if ( o1 == null ) {
	            return -1;
	        }
	        if ( o2 == null ) {
	            return 1;
	        }
	        
	        XFileInfo h1 = (XFileInfo) o1;
	        XFileInfo h2 = (XFileInfo) o2;
	        
	        if (h1.isDirectory()){
	        	if (!h2.isDirectory()){
	        		return -1;        		        	
	        	}else{
	        		return h1.getName().toLowerCase().compareTo(h2.getName().toLowerCase());
	        	}
	        }else{
	        	if (h2.isDirectory()){
	        		return 1;        		        	
	        	}        		
	        	return h1.getName().toLowerCase().compareTo(h2.getName().toLowerCase());
	        }
	        
	    }
	 }
	 
	 
	 
	 /**
	  * Shared instance for sorting XFileInfo lists with directories first.
	  */
	 public DirsSshFirstComparator sshComp = new DirsSshFirstComparator() ;
	 	
	 
	  /**
	   * Orders newest first, so a timestamp of 200 sorts before 100, and nulls sort first. The
	   * first argument's type alone decides whether both are read as XFileInfo or as File.
	   */
	  private class FilesTimeComparator implements Comparator
	  {
	    public int compare( Object o1, Object o2 ) {
	    	 
	        // Compare the objects only if they differ and both are not null    
	        if ( o1 == o2 ) {
	            return 0;
	        }
	        if ( o1 == null ) {
	            return -1;
	        }
	        if ( o2 == null ) {
	            return 1;
	        }
	        
	        if (o1 instanceof XFileInfo ){
	        	XFileInfo h1 = (XFileInfo) o1 ;
	        	XFileInfo h2 = (XFileInfo) o2;
	        	if (h1.getLastupdate()< h2.getLastupdate()){
	        		return 1;
	        	}else if (h1.getLastupdate() >  h2.getLastupdate()){
	        		return -1;
	        	}else{
	        		return 0;
	        	}
	        }
	        
	        File file1 = (File) o1;
	        File file2 = (File) o2;
	        
	        if (file1.lastModified()< file2.lastModified()){
        		return 1;
        	}else if (file1.lastModified() >  file2.lastModified()){
        		return -1;
        	}else{
        		return 0;
        	}
	       
	    }
	  }
	  
	    /**
	     * Shared instance used by updateFileListSize to keep the most recent entries when the list
	     * is cut.
	     */
	    public FilesTimeComparator compFilesTime = new FilesTimeComparator();
		
	
	    /**
	     * Splits entries into directories and files, sorts each newest first and keeps at most
	     * MAX_FILES_TO_SHOW, directories first. Null input is returned unchanged.
	     */
	    protected XFileInfo[] updateFileListSize(XFileInfo[] filesInfoList){
	    	
	    	if (filesInfoList == null){
	    		return filesInfoList;
	    	}
	    	 
	    	List dirList = new ArrayList();
	    	List fList = new ArrayList();
	    	
	    	for (int i=0; i<  filesInfoList.length; i++){
	    		if (filesInfoList[i].isDirectory()){
	    			dirList.add(filesInfoList[i]);
	    		}else{
	    			fList.add(filesInfoList[i]);
	    		}
	    	}
	    	
	    	
	    	Collections.sort(dirList,compFilesTime);
	    	Collections.sort(fList,compFilesTime);
	    	
	    	
	    
	    	int midSize = MAX_FILES_TO_SHOW / 2;
	    	
	    	int dirSize ;
	    	int fSize ;
	    	
	    	
	    	// With a cap of 500 the half is 250. 300 directories and 400 files keep 250 of each;
	    	// 100 directories and 600 files keep all 100 directories and 400 files; 600
	    	// directories and 10 files keep 490 directories and 10 files.
	    	if ( fList.size() > midSize
	    			&& dirList.size() > midSize){
	    		dirSize = midSize ;
	    		fSize = midSize;
	    	}else if ( fList.size() > midSize){
	    		fSize = MAX_FILES_TO_SHOW - dirList.size();
	    		dirSize = dirList.size();
	    	}else{
	    		dirSize  =  MAX_FILES_TO_SHOW - fList.size();
	    		fSize = fList.size();
	    	}
	    	
	    	// Math.min is needed because the last branch can ask for more directories than exist,
	    	// for example 490 when only 10 are present.
	    	dirList = new ArrayList(dirList.subList(0,Math.min(dirSize, dirList.size())));
	    	dirList.addAll(fList.subList(0,Math.min(fSize, fList.size())));
	 
	    	XFileInfo[] newFilesList = new XFileInfo[dirList.size()];
	    	newFilesList = (XFileInfo[]) dirList.toArray(newFilesList);
	    	
	    	
	    	return newFilesList;
	 }
	    
	 /**
	  * Text left by the most recent verify call; empty when that call found nothing to report.
	  */
	 public String getMessage(){
			 return message;
	 }
}
