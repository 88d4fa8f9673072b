/*
 * Lists directory contents and root directories for a browsing view, either on the local file
 * system or through a remote medium (SSH, HDFS or external, per the helper's flags), and turns
 * entries into FileInfo objects. isLocal reads those flags and picks the branch in nearly every
 * method. Path rules differ by mode: remote paths use forward slashes and drop a trailing slash,
 * while a bare local drive letter gains one. The account set through setAccountId lives on the
 * shared helper, so it should be set before browsing. verifyPath checks existence and directory
 * status, and first authenticates local paths with the account when needed.
 */
package zalmerio.middleware.bl.manager.administration.comps.filebrowse;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.tree.SysFilesRendererHelper;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.exceptions.MiddlewareNotDirectoryException;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.DirsRootsFirstComparator;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.executers.FilesInfoComparator;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo.FileInfo;

public class FileBrowseHandler {
	
	/**
	 * Shared comparator that orders the local roots in getRootDirs.
	 */
	public static DirsRootsFirstComparator rootsComp = new DirsRootsFirstComparator();
	
	/**
	 * Decides local versus remote mode, and performs remote listing, remote verification and
	 * supplies the authentication media.
	 */
	protected SysFilesRendererHelper helper;
	
	/**
	 * The caller's filter as given; local listings use internalFileFilter, which
	 * ResourcesSecurityManager builds from it and the user context.
	 */
	protected FileFilter fileFilter = null;
	protected FileFilter internalFileFilter = null;
	
	/**
	 * When true, listings keep only directories, in both the local and the remote branch.
	 */
	protected boolean directoryonly = false;

	public FileBrowseHandler(UserContext userContext, FileFilter fileFilter) {
		this.fileFilter = fileFilter;

		helper = new SysFilesRendererHelper();

		internalFileFilter = ResourcesSecurityManager.getInstance().createFilefilter(fileFilter, userContext);
	}
	
	/**
	 * Delegated to the helper, whose Ssh/Hdfs/External flags isLocal reads afterwards.
	 */
	public void setAccountId(String accountId) {
		helper.setAccountId(accountId);
	}
	
	public boolean isLocal() {
		return !helper.isUseSsh() && !helper.isUseHdfs() && !helper.isUseExternal();
	}
	
	/**
	 * Normalises the path, then lists it through the local file system or the helper. If
	 * directoryonly is set, it drops non-directories, converts each entry, and sorts the result
	 * with FilesInfoComparator. A null listing, which File.listFiles gives for a non-directory or
	 * an I/O error, yields an empty list.
	 */
	public List<FileInfo> getFileList(String filePath, HashMap fileTypes) throws Exception {
		List<FileInfo> result = new ArrayList<FileInfo>();
	
		filePath = validatePath(filePath);
		
		if (isLocal()) {
			// Resolves environment variables and normalises the path before wrapping it in the
			// file system factory's File.
			File tmpFile = createFileFromPath(filePath);
			
			File f = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(tmpFile);
			
			File[] filesList = internalFileFilter==null?f.listFiles():f.listFiles(internalFileFilter);
			if (filesList!=null) {
				for (File file : filesList) {
					if (!isDirectoryonly()||file.isDirectory()) {
						FileInfo info = convertFile(file);
						if (info!=null) {
							result.add(info);
						}
					}
				}
			}
		} else {
			createFileFromPath(filePath);
			
			XFileInfo[] filesInfoList = helper.getFileList(filePath, fileTypes);
			
			if (filesInfoList!=null) {
				if (filesInfoList!=null&&filesInfoList.length > 1) {
					// Collections.sort below is stable, so this order survives among entries that
					// FilesInfoComparator ranks equal.
					Arrays.sort(filesInfoList, helper.sshComp);
				}
			}
			
			if (filesInfoList!=null) {
				for (XFileInfo file : filesInfoList) {
					if (!isDirectoryonly()||file.isDirectory()) {
						FileInfo info = convertFile(file);
						if (info!=null) {
							result.add(info);
						}
					}
				}
			}
		}
		
		if (result.size()>1) {
			FilesInfoComparator comp = new FilesInfoComparator();
			Collections.sort(result, comp);
			
		}
		
		return result;
	}
	
	/**
	 * Remote example: "/home/user/" becomes "/home/user", while "/" stays because length must
	 * exceed 1. Local example: "C:" becomes "C:/", the drive root rather than the drive's current
	 * directory. A null path passes through unchanged.
	 */
	private String validatePath(String filePath) {
		if (!isLocal()&&filePath!=null&&filePath.length()>1&&filePath.lastIndexOf("/")==filePath.length()-1) {
			filePath= filePath.substring(0, filePath.length()-1);
		} else if (isLocal()&&filePath!=null&&filePath.length()==2&&filePath.endsWith(":")) {
			filePath += "/";
		}
		return filePath;
	}

	/**
	 * Remote: a selectedId starting with a slash or backslash is returned alone, e.g. "\data\x"
	 * becomes "/data/x". Otherwise "/" is returned after verifyPath confirms it is a directory,
	 * and it throws if not. Local: filesystem roots except A:/B:, sorted by rootsComp, with
	 * backslashes turned to slashes, e.g. "C:\" becomes "C:/".
	 */
	public List<String> getRootDirs(String selectedId) throws Exception {
		List<String> rootDirs = new ArrayList<String>();
		
		if (!isLocal()) {
			if (selectedId!=null&&( selectedId.indexOf("\\")==0|| selectedId.indexOf("/")==0)) {
				selectedId = selectedId.replaceAll("\\\\", "/");
				rootDirs.add(selectedId);
			} else {
				selectedId = helper.isUseSsh()?helper.getSshMedia().getHomeDir():helper.isUseHdfs()?helper.getHdfsMedia().getHomeDir():helper.getExternalMedia().getHomeDir();
				
				rootDirs.add("/");
				verifyPath("/", true);
			}
		} else {
			File[] rootDirList = File.listRoots();
			
			ArrayList list = new ArrayList();
			for (int j=0;j<rootDirList.length;j++) {
				String driver = rootDirList[j].getAbsolutePath();
				// skip floppy drive roots
				if (driver.equals("A:\\")||driver.equals("B:\\")) {
					continue;
				}
				list.add(rootDirList[j]);
			}
			
			File[] _rootDirList = (File[])list.toArray(new File[list.size()]);
			
			Arrays.sort(_rootDirList, rootsComp);
			
			if (_rootDirList!=null) {
				for (int i=0;i<_rootDirList.length;i++) {
					String driver = _rootDirList[i].getAbsolutePath();
					driver = driver == null ? "" : driver.replaceAll("\\\\", "/");
					// i always equals the current size here, so this appends in sorted order.
					rootDirs.add(i, driver);
				}
			}
		}
		
		return rootDirs;
	}
	
	/**
	 * Size and timestamp come from the file system; for a missing file File reports false, 0 and
	 * 0.
	 */
	public FileInfo convertFile(File file) {
		FileInfo result = convertFileBasic(file);
		result.setDirectory(file.isDirectory());
		result.setSize(file.length());
		result.setLastModified(file.lastModified());
		return result;
	}
	
	/**
	 * id and path both start as getPath, but only path has backslashes replaced in remote mode. A
	 * root has an empty getName, so the name falls back to the path. For example, "C:\" gives the
	 * name "C:" after the trailing separator is trimmed.
	 */
	public FileInfo convertFileBasic(File file) {
		String id = file.getPath();
		String name = file.getName();
		String path = file.getPath();
		
		if (!isLocal()) {
			path = path.replaceAll("\\\\", "/");
			name = name.replaceAll("\\\\", "/");
		}
		if (name==null||name.length()==0) {
			name = path;
		}
		
		if (name.length()>1&&(name.endsWith("/")||name.endsWith("\\"))) {
			name = name.substring(0, name.length()-1);
		}
		return new FileInfo(id, name, path, false);
	}

	/**
	 * Remote entries use the joined directory/name string as both id and path, and re-derive the
	 * displayed name from it.
	 */
	private FileInfo convertFile(XFileInfo xFile) {
		String path = getPath(xFile);
		
		return new FileInfo(path, getFileNameFromPath(path), path, xFile.getLastupdate(), xFile.getSize(), xFile.isDirectory());
	}

	/**
	 * For example, directory "/a" or "/a/" with name "b" gives "/a/b"; a null or empty directory
	 * gives just "b".
	 */
	protected String getPath(XFileInfo xFile) {
		String directory = xFile.getDirectory();
		StringBuilder builder = new StringBuilder();
		if (directory!=null&&directory.length()>0) {
			builder.append(directory);
			if (!directory.endsWith("/")) {
				builder.append("/");
			}
		}
		builder.append(xFile.getName());
		return builder.toString();
	}

	/**
	 * Without auth media this does nothing. Otherwise it connects with the account when the path
	 * is forced to net use or does not exist. A failed connect with a message throws that message.
	 * A connect that throws is wrapped with the account name. A failed connect with no message
	 * returns silently.
	 */
	protected void verifyLocalAuthPath(File file) throws Exception {
		AuthenticationMedia authMedia = helper.getAuthMedia();
		
		if (authMedia != null) {
			boolean forceNetUse = WinAuthenticationMedia.isForceNetUse(file.getAbsolutePath());
			// connect with the account only when forced or the path is not reachable as is
			if (forceNetUse||(file==null)||(!file.exists())) {
				String error = null;
				try {
					authMedia.setPath(file.getAbsolutePath());
					
					boolean connected = authMedia.connect();
					if (!connected) {
						error = authMedia.getLastErrorMessage();
						if (error!=null&&error.length()>0) {
							// Collapses runs of CR/LF into one space so the error stays a single
							// line.
							error = error.replaceAll("[\\r\\n]+", " ");
						}
					}
				} catch (Exception e) {
					throw new MiddlewareIllegalArgumentException("Cannot access path using account " + helper.getAuthAccount().getAccountName(), e);
				}
				
				if (error != null) {
					throw new MiddlewareIllegalArgumentException(error);
				}
			}
		}
	}
	
	/**
	 * Returns true or throws, never false. Locally, authentication runs before the exists check so
	 * an unconnected share can become reachable first. Remotely, a helper message containing
	 * "Invalid directory" is raised as MiddlewareNotDirectoryException.
	 */
	public boolean verifyPath(String path, boolean checkForDirectory) throws Exception {
		File file = createFileFromPath(path);
		
		if (isLocal()) {
			verifyLocalAuthPath(file);
			if (!file.exists()) {
				throw new MiddlewareIllegalArgumentException("Cannot access " + path + ": No such file or directory");
			}
			
			if (checkForDirectory&&!file.isDirectory()) {
				throw new MiddlewareNotDirectoryException("Invalid directory " + path);
			}
		} else {
			if (!helper.verifyRemotePath(path, checkForDirectory)) {
				String message = helper.getMessage();
				
				if (message != null && message.length()>0) {
					if (message.contains("Invalid directory")) {
						throw new MiddlewareNotDirectoryException("Invalid path " + path);
					}
					throw new MiddlewareIllegalArgumentException(message);
				} else {
					throw new MiddlewareIllegalArgumentException("Invalid path " + path);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Only the not-a-directory case becomes false; a missing or unreachable path still throws.
	 */
	public boolean isDirectoryWithVerify(String path) throws Exception {
		try {
			verifyPath(path, true);
			return true;
		} catch (MiddlewareNotDirectoryException e) {
			return false;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Marks the entry as a directory even when the path does not exist.
	 */
	public FileInfo createDirectoryInfo(String path) throws Exception {
		File file = createFileFromPath(path);

		FileInfo info = convertFile(file);
		
		info.setDirectory(true);
		
		return info;
	}

	/**
	 * Environment variables are substituted before validatePath, so a variable expanding to "C:"
	 * still gains its slash.
	 */
	protected File createFileFromPath(String path) {
		String tmpPath = ZalmerioUtil.replaceWithEnvVariables(path);
		tmpPath = validatePath(tmpPath);
		
		return new File(tmpPath);
	}
	
	/**
	 * Returns the ancestors of the path, root first, excluding the path itself. For example, a/b/c
	 * yields a then a/b.
	 */
	public FileInfo[] createDirectoriesToRoot(String path) {
		File file = createFileFromPath(path);
		LinkedList<FileInfo> list = new LinkedList<FileInfo>();
		
		file = file.getParentFile();
		
		while (file != null) {
			FileInfo info = convertFile(file);
			info.setDirectory(true);
			
			list.addFirst(info);
			file = file.getParentFile();
		}

		return list.toArray(new FileInfo[list.size()]);
	}

	/**
	 * Strips one trailing separator, then keeps what follows the last "/" (remote) or "\" (local).
	 * For example, remote "/x/y/" gives "y", and "/" is returned as is.
	 */
	public String getFileNameFromPath(String path) {
		int slash = -1;
		if (path.length()>1&&path.endsWith("/")||path.endsWith("\\")) {
			path = path.substring(0, path.length()-1);
		} else if (path.length()==1&&path.endsWith("/")) {
			return path;
		}
		if (!isLocal()) {
			slash = path.lastIndexOf("/");
		} else {
			slash = path.lastIndexOf("\\");
		}
		if (slash!=-1) {
			path = path.substring(slash + 1);
		}
		return path;
	}

	/**
	 * Remote paths get forward slashes; local ones are resolved against the working directory.
	 */
	public File getFileFromPath(String path) {
		path = updatePath(path);
		
		File f = new File(path);
		if (isLocal()) {
			f = f.getAbsoluteFile();
		}
		return f;
	}

	public String updatePath(String path) {
		if (!isLocal()) {
			if (path!=null) {
				path = path.replaceAll("\\\\", "/");
			}
		}
		return path;
	}

	public boolean isDirectoryonly() {
		return directoryonly;
	}

	public void setDirectoryonly(boolean directoryonly) {
		this.directoryonly = directoryonly;
	}

	public boolean isExternalMedia() {
		return (!isLocal()&&helper!=null&&helper.isUseExternal());
	}
}
