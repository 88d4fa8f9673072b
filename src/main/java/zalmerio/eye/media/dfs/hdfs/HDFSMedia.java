/*
 * Connects to an HDFS cluster through a wrapper class loaded by a separate class loader, built
 * from the jars in the Hadoop lib directory. The loader is static, so every instance shares it,
 * and it is built once. connect loads the wrapper, passes it the file system URI and the account
 * parameters, and opens the file system in a helper thread that it waits on only up to a timeout.
 * Listing, type, binary, existence and directory methods all go through fs, so connect or setFs
 * must run before them.
 */
package zalmerio.eye.media.dfs.hdfs;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.helpers.HdfsAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.util.AbstractKnowledgeHdfsFileFilter;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.ParentLastClassLoader;

/**
 * Default implementation for HDFS media
 * 
 */

public class HDFSMedia extends AbstractHDFSMedia implements Media, Status {

	private static final long serialVersionUID = -6759007861414917283L;

	protected HDFSAccount account;
	protected JobStatus hdfsStatus;

	protected String id = null;

	protected boolean isConnected = false;
	protected boolean isStopped = false;
	protected String homeDir = "/";
	/**
	 * Created once by initClassLoader and shared by every instance and by each connection thread.
	 */
	protected static ParentLastClassLoader cload = null;
	protected ZalmerioHdfsWrapper hdfsWrapper;
	/**
	 * Assigned by the connection thread or by setFs, and not serialized.
	 */
	protected transient ZalmerioHdfsFileSystem fs;
	/**
	 * Milliseconds to wait for a connection, read from media.hdfs.connectionTimeout with a default
	 * of 5000.
	 */
	protected final long CONNECTION_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.hdfs.connectionTimeout", 5000);
	public final static String HADOOP_LIB_DIRECTORY = Configuration.ZALMERIO_ROOT_PATH + "lib/hadoop";
	protected static final Logger log = Logger.getLogger(HDFSMedia.class);

	public HDFSMedia() {
		hdfsStatus = new JobStatus();
	}

	/**
	 * Synchronized, so concurrent first connects build only one loader.
	 */
	protected static synchronized void initClassLoader() {
		if (cload == null) {
			initialzeParentOnlyClassLoader();
		}
	}

	/**
	 * Initializes the Hadoop classloader from the jars in the Hadoop lib directory
	 */
	public static void initialzeParentOnlyClassLoader() {
		ParentLastClassLoader temp = null;
		try {
			File f = new File(HADOOP_LIB_DIRECTORY);
			File[] allDrivers = f.listFiles(new DBMedia.JarZipFilter());
			// listFiles returns null when the directory is missing. The URL array is then empty,
			// and a loader is still created with the context loader as parent.
			URL[] urls = new URL[allDrivers == null ? 0 : allDrivers.length];
			if (allDrivers != null) {
				for (int i = 0; i < urls.length; i++) {
					urls[i] = allDrivers[i].toURL();
				}
			}
			temp = new ParentLastClassLoader(Thread.currentThread().getContextClassLoader(), urls);
			cload = temp;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not supported for HDFS; always returns false.
	 */
	@Override
	public boolean putFileAtLocation(String source, String userLocation, File target, FilterCollection filters, long maxSize) {
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public boolean connect() {
		return connect(account);
	}

	@Override
	public boolean connect(Account account) {
		// The account is stored before the enabled check, so even a disabled account replaces the
		// current one.
		setAccount((HDFSAccount) account);
		if (!account.isEnabled())
			return false;

		initClassLoader();
		if (cload != null) {
			try {
				// If loading fails hdfsWrapper keeps its previous value; a null wrapper ends the
				// connect attempt below.
				hdfsWrapper = (ZalmerioHdfsWrapper) Class.forName("zalmerio.eye.media.dfs.hdfs.impl.DefaultZalmerioHdfsWrapper", true, cload).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				log.error("Failed to load ZalmerioHdfsWrapper", e);
			}
		}
		if (hdfsWrapper == null) {
			isConnected = false;
			errorMessage = "Failed to load ZalmerioHdfsWrapper";
			return false;
		}
		HDFSAccount p = getAccount();

		String host = p.getNetAddress();
		int port = p.getPort();
		hdfsStatus.setCurrentStatus("Connecting to: " + host);

		String fsDefaultName = "hdfs://" + host + ":" + String.valueOf(port);
		hdfsWrapper.setProperty("fs.defaultFS", fsDefaultName);

		Properties configurationParams = p.getParameters();
		if (configurationParams != null && configurationParams.size() > 0) {
			Enumeration enumerator = configurationParams.propertyNames();
			while (enumerator.hasMoreElements()) {
				String paramName = (String) enumerator.nextElement();
				String paramValue = configurationParams.getProperty(paramName);
				hdfsWrapper.setProperty(paramName, paramValue);
			}
		}

		// connect in a separate thread so a hanging connection can be abandoned after the timeout
		ConnectionThread connectionThread = new ConnectionThread();
		connectionThread.host = host;
		connectionThread.port = port;
		connectionThread.start();
		long start = System.currentTimeMillis();
		// Polls every 100 ms, so a timeout can be noticed up to one sleep after it passes. With
		// the 5000 ms default there are about 50 checks.
		while (connectionThread.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (System.currentTimeMillis() - start > CONNECTION_TIMEOUT) {
				break;
			}
		}
		if (connectionThread.isAlive()) {
			// Interrupting only asks the thread to stop. It may keep running and still assign fs
			// after this method has returned false.
			connectionThread.interrupt();
			log.error("Failed to connect to HDFS host " + host + ":" + port + " - timeout (" + CONNECTION_TIMEOUT + ") exceeded", new Exception());
			isConnected = false;
			errorMessage = "Failed to connect to HDFS host " + host + ":" + port + " - timeout (" + CONNECTION_TIMEOUT + ") exceeded";
			return false;
		}

		// These fields are read only after the thread has ended, since isAlive returned false in
		// the loop above.
		isConnected = connectionThread.isConnectedInner;
		errorMessage = connectionThread.errorMessageInner;
		return isConnected;
	}

	/**
	 * Inner class that writes the outer instance's fs while it opens the file system.
	 */
	class ConnectionThread extends Thread {
		String host;
		int port;
		boolean isConnectedInner = false;
		String errorMessageInner = null;

		@Override
		public void run() {
			try {
				// The thread's context class loader is set to the Hadoop loader so classes the
				// wrapper loads by name resolve through it.
				Thread.currentThread().setContextClassLoader(cload);
				fs = hdfsWrapper.getFileSystem();
				if (fs != null) {
					String path = fs.getHomeDirectory();

					// Counts as connected only when a home directory path comes back. A null file
					// system leaves it false with no error message.
					isConnectedInner = (path != null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessageInner = e.getLocalizedMessage();

				// Appends the expected Hadoop version to the error message when version
				// information is available.
				String versionInformation = HdfsAdminHelper.getHdfsVersionInformation();
				if (versionInformation != null && versionInformation.length() > 0) {
					errorMessageInner += ". Please make sure you are using Hadoop " + versionInformation;
				}
				isConnectedInner = false;
				log.error("Failed to connect to hadoop " + hdfsWrapper.getProp(), e);
			}
		}
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public XFileInfo[] getFileList(String source) {
		return getList(source, 0);
	}

	public MediaFile[] getFileList(String directory, final FileFilter pathFilter) {
		// Needs fs from a prior connect. Every entry is marked as a non-directory, whatever its
		// real kind.
		XFileInfo[] xFileInfos = fs.getFileList(directory, pathFilter);
		if (xFileInfos != null) {
			MediaFile[] mediaFiles = new MediaFile[xFileInfos.length];
			for (int i = 0; i < xFileInfos.length; i++) {
				MediaFile mediaFile = new MediaFile(directory, xFileInfos[i].getName());
				mediaFile.setIsDirectory(false);
				mediaFile.setLength(xFileInfos[i].getSize());
				mediaFile.setLastModified(xFileInfos[i].getLastupdate());
				mediaFiles[i] = mediaFile;
			}
			return mediaFiles;
		}
		return null;
	}

	@Override
	public XFileInfo[] getDirList(String source) {
		return getList(source, 1);
	}

	@Override
	public XFileInfo[] getList(String directory, int mode) {
		return fs.getList(directory, mode);
	}

	@Override
	public XFileInfo[] getList(String directory, int mode, final AbstractKnowledgeHdfsFileFilter knowedlgeFileFilter) {
		// The mode argument is ignored here; the listing depends only on the filter.
		return fs.getFileList(directory, knowedlgeFileFilter);
	}

	@Override
	public int getFileType(String source) {
		return getFileType(source, null);
	}

	/**
	 * The fileTypes cache is ignored.
	 */
	@Override
	public int getFileType(String source, HashMap fileTypes) {

		String srcPath = null;
		// Expands a leading "." or "~" against homeDir. For example, homeDir "/user/a" and source
		// "./logs" become "/user/a/logs".
		if (homeDir != null && !source.startsWith("/") && (source.startsWith(".") || source.startsWith("~"))) {
			source = homeDir + source.substring(1);
		}
		int fileType = -1;

		if (source.length() == 0) {
			srcPath = homeDir;
		} else {
			srcPath = source;
		}

		// Without an account the method returns -1 without touching fs.
		if (account != null) {
			XFileInfo fileStatus = fs.getFileStatus(srcPath);
			if (fileStatus != null) {
				fileType = fileStatus.isDirectory() ? 0 : 1;
			}
		}
		return fileType;
	}

	public MediaFile[] getDirList(String directory, FileFilter dirFilter) {
		try {
			XFileInfo[] xFileInfos = fs.getFileList(directory, dirFilter);
			if (xFileInfos == null) {
				return null;
			}
			MediaFile[] mediaFiles = new MediaFile[xFileInfos.length];
			for (int i = 0; i < xFileInfos.length; i++) {
				MediaFile mediaFile = new MediaFile(directory, xFileInfos[i].getName());
				// Unlike the file listing above, this copies each entry's real directory flag.
				mediaFile.setIsDirectory(xFileInfos[i].isDirectory());
				mediaFile.setLength(xFileInfos[i].getSize());
				mediaFile.setLastModified(xFileInfos[i].getLastupdate());
				mediaFiles[i] = mediaFile;
			}
			return mediaFiles;
		} catch (Exception e) {
			log.error("Failed to get files list of directory " + directory, e);
		}
		return null;
	}

	@Override
	public boolean isBinaryFile(String file, int maxReadSize, int maxBinaryChars) throws IOException {
		boolean found = false;
		int binaryCntr = 0;
		ZalmerioHdfsDataInputStream fsdis = null;
		try {
			fsdis = fs.open(file);
			if (fsdis != null) {
				// A single read call may return fewer than maxReadSize bytes. At end of file it
				// returns -1, which skips the loop and gives false.
				byte[] bytes = new byte[maxReadSize];
				int readBytes = fsdis.read(bytes, 0, maxReadSize);
				for (int i = 0; !found && bytes != null && i < readBytes; i++) {
					char c = (char) bytes[i];
					int cValue = (int) c;
					// Casting a negative byte to char gives a value of 0xFF80 or above, so only
					// bytes 0 to 8 count as binary. For example, with maxBinaryChars 2, a third
					// such byte makes the result true.
					if (cValue < 9) {
						binaryCntr++;
					}
					if (binaryCntr > maxBinaryChars) {
						break;
					}
				}
				found = binaryCntr > maxBinaryChars;
			}
		} catch (IOException e) {
			log.error("Cannot check if " + file + " is binary. ", e);
			// A file that cannot be read is reported as binary.
			return true;
		} finally {
			if (fsdis != null) {
				try {
					fsdis.close();
				} catch (IOException e) {
				}
			}
		}
		return found;
	}

	@Override
	public void updateKnowledgeHdfsFileFilter(AbstractKnowledgeHdfsFileFilter filter) {
	}

	@Override
	public boolean exists(String file) {
		try {
			return fs.exists(file);
		} catch (Exception e) {
			log.error("Failed to create direcotry " + file, e);
		}
		return false;
	}

	@Override
	public boolean mkDirs(String directory) {
		try {
			return fs.mkdirs(directory);
		} catch (Exception e) {
			log.error("Failed to create direcotry " + directory, e);
		}
		return false;
	}

	@Override
	public boolean hasWritePermissions(String directory) {
		// Unlike exists and mkDirs, exceptions from fs are not caught here.
		return fs.hasWritePermissions(directory);
	}

	@Override
	public String getCurrentStatus() {
		if (hdfsStatus == null) {
			return null;
		}

		return hdfsStatus.getCurrentStatus();
	}

	@Override
	public String[] getAllStatus() {
		if (hdfsStatus == null) {
			return null;
		}

		return hdfsStatus.getAllStatus();
	}

	@Override
	public JobStatus getJobStatus() {
		return hdfsStatus;
	}

	@Override
	public HDFSAccount getAccount() {
		return account;
	}

	@Override
	public void setAccount(HDFSAccount account) {
		this.account = account;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public ZalmerioHdfsFileSystem getFs() {
		return fs;
	}

	/**
	 * Lets a caller supply a file system directly, without calling connect.
	 */
	public void setFs(ZalmerioHdfsFileSystem fs) {
		this.fs = fs;
	}

	@Override
	public String getHomeDir() {
		return homeDir;
	}

	public void setHomeDir(String homeDir) {
		// homeDir stays "/" unless set here; connect uses the home directory it fetches only for
		// its connected check.
		this.homeDir = homeDir;
	}

}
