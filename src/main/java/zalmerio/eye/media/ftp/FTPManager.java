/*
 * Connects to an FTP server with a single Apache Commons Net FTPClient to upload local files, to
 * list remote files (expanding directory patterns), and to download single files. Settings,
 * including a nested account element, are saved to and restored from DOM elements. The upload path
 * is connect, then send(File[], String), then close. Listing calls getDirList and then
 * getXFileInfoFromFile for each matched directory. putFileAtLocation reconnects with the stored
 * account when the client is disconnected. The client, account, ftpStatus, errorMessage and the
 * status and failed files are shared state, and the methods that drive the client directly are
 * synchronized on the instance.
 */
package zalmerio.eye.media.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.FtpConfig;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.FTPDirPaternFilter;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Acts as a Media that also reports its progress through Status, keeping the in-memory JobStatus
 * and the statusFile in step.
 */
public class FTPManager extends AbstractMedia implements Media, Status {

	private static final long serialVersionUID = 4147505317680702082L;
	public final static String FTP_DIRECTORY_ATT = "ftpDirectory";
	public final static String MEDIA_ID_ATT = "MediaId";
	public final static String MEDIA_NAME_ATT = "MediaName";
	public final static String MEDIA_DESC_ATT = "MediaDescription";
	public final static String FTP_MEDIA_TYPE = "FtpMedia";
	
	protected boolean isThere = false;
	protected FTPAccount account = null;
	/**
	 * A single client object is reused across reconnects; connect tears down any open session on
	 * it before connecting again.
	 */
	protected FTPClient ftpClient = new FTPClient();
	/**
	 * The constructor replaces this default when the global configuration has an FTP section.
	 */
	protected long connectionTimeOut = 20000;
	protected String ftpDirectory;// directory on ftp server
	protected JobStatus ftpStatus;
	protected String id = null;
	String rootDir = null;
	Logger log = Logger.getLogger(FTPManager.class);

	/**
	 * Reads the shared Configuration singleton, so that must be set up before any instance is
	 * created.
	 */
	public FTPManager() {
		FtpConfig conf = Configuration.getInstance().getFtpConfiguration();
		if (conf != null)
			connectionTimeOut = conf.getConnectionTimeout();
		ftpStatus = new JobStatus();
	}

	@Override
	public String getType() {
		return FTP_MEDIA_TYPE;
	}


	public void setAccount(FTPAccount account) {
		this.account = account;
	}

	public FTPAccount getAccount() {
		return account;
	}
	
	public void setFTPDirectory(String ftpDirectory){
		this.ftpDirectory = ftpDirectory;
	}
	
	public String getFTPDirectory(){
		return this.ftpDirectory;
	}


	/**
	 * Each attribute is written only when its value is non-null. The account, when present, is
	 * nested as a child element so setConfiguration can find it again.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (mediaName != null)
			elem.setAttribute(MEDIA_NAME_ATT, mediaName);
		if (description != null)
			elem.setAttribute(MEDIA_DESC_ATT, description);
		if (id != null)
			elem.setAttribute(MEDIA_ID_ATT, id);
		
		if(this.ftpDirectory != null){
			elem.setAttribute(FTP_DIRECTORY_ATT, ftpDirectory);
		}

		if (account != null) {
			Element accountElem = account.getConfiguration(doc);
			if (accountElem != null) {
				elem.appendChild(accountElem);
			}
		}
		return elem;
	}

	/**
	 * Blank or missing attributes leave the current values unchanged. The Account child is built
	 * by Configurator from the element and then cast, so an element describing a non-FTP account
	 * fails with a ClassCastException.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String str = elem.getAttribute(FTP_DIRECTORY_ATT);
		if(str != null && str.trim().length() > 0){
			this.ftpDirectory = str; 
		}
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		if(accountElem != null){
			account = (FTPAccount) Configurator.createInstance(accountElem);
			account.setConfiguration(accountElem);
		}

		String name = elem.getAttribute(MEDIA_NAME_ATT);
		if (name != null && name.trim().length() > 0)
			setMediaName(name);

		String desc = elem.getAttribute(MEDIA_DESC_ATT);
		if (desc != null && desc.trim().length() > 0)
			setDescription(desc);

		String id = elem.getAttribute(MEDIA_ID_ATT);
		if (id != null && id.trim().length() > 0)
			setId(id);
	}

	/**
	 * With no directory configured, the upload goes to the server's current directory "./".
	 */
	public boolean send(File file) {

		if (account != null) {
			String dir = (ftpDirectory == null)? "./":ftpDirectory;
			return send(account, file, dir);
		} else {
			errorMessage = "Missing ftp account";
		}
		return false;
	}

	/**
	 * Replaces the stored account and drops any existing session, then connects, checks the
	 * greeting reply, logs in and switches to binary mode. Each stage is written to ftpStatus and
	 * the statusFile, and failures also go to the failedFile and errorMessage. The result is
	 * whether the client is still connected after login.
	 */
	public synchronized boolean connect(Account _account) {
		try {
			if (_account == null)
				return false;
			this.setAccount((FTPAccount) _account);

			// A logout failure is ignored so the socket is still closed before reconnecting.
			if (ftpClient != null && ftpClient.isConnected()) {
				try {
					ftpClient.logout();
				} catch (Exception e) {
				}
				ftpClient.disconnect();
			}

			ftpStatus.setCurrentStatus("Connecting");
			FileUtil.writeMessageToFile(statusFile, "Connecting");

			try {
				// connecting to the ftp server
				ftpClient.connect(ZalmerioUtil.replaceWithEnvVariables(account
						.getNetAddress()), account.getPort());// can throw exception UnknownHostExceptopn

				// A connect call can succeed at the socket level while the server's greeting reply
				// is a refusal, so the reply code is checked separately.
				int replay = ftpClient.getReplyCode();
				if (!FTPReply.isPositiveCompletion(replay)) {
					ftpClient.disconnect();
					ftpStatus.setCurrentStatus("Connection Failed");
					FileUtil.writeMessageToFile(statusFile, "Connection Failed");
					ftpStatus.setFailed(true);
					FileUtil.writeMessageToFile(failedFile, "Connection Failed");
					errorMessage = "FTP server refused connection";
					return false;
				}
			} catch (Exception e) {
				// Disconnects a half-open socket so a later isConnected check does not report a
				// session that never logged in.
				if (ftpClient.isConnected()) {
					try {
						ftpClient.disconnect();
					} catch (Exception ee0) {
					}
				}
				ftpStatus.setCurrentStatus("Connection Failed");
				FileUtil.writeMessageToFile(statusFile, "Connection Failed");
				ftpStatus.setFailed(true);
				FileUtil.writeMessageToFile(failedFile, "Connection Failed");
				errorMessage = "Failed to connect to server";
				log.error(errorMessage, e);
				return false;
			}
			ftpStatus.setCurrentStatus("Login");
			FileUtil.writeMessageToFile(statusFile, "Login");
			boolean suc = ftpClient.login(account.getUserName(), account
					.getPassword());
			if (!suc) {
				ftpStatus.setCurrentStatus("Authentication Failed");
				FileUtil.writeMessageToFile(statusFile, "Connection Failed");
				ftpStatus.setFailed(true);
				FileUtil.writeMessageToFile(failedFile, "Connection Failed");
				errorMessage = "Authentication failed";
				return false;
			}
			boolean connection = ftpClient.isConnected();
			if (connection) {
				ftpStatus.setCurrentStatus("FTP Connected");
				FileUtil.writeMessageToFile(statusFile, "FTP Connected");
			}
			// Binary mode keeps file bytes unchanged, with no ASCII line-ending conversion.
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);

			return connection;
		} catch (Throwable e) {
			log.error(ftpClient.getReplyString(), e);
			errorMessage = e.getMessage();
			log.error(errorMessage, e);
			ftpStatus.setFailed(true);
		}
		return false;
	}
	
	/**
	 * creates Name Expression from specified String pattern
	 */
	private NameExpression createNameExp(String source) throws Exception {

		ArrayList l = new ArrayList();
		// The pattern list holds one "{string}" token, and the parser's pattern for it is paired
		// with that token when the NameExpression is built.
		String filePattern = InnerZipFile.getZipPathName("{string}");
		InnerZipFile.getZipInnerPathName("{string}");

		ArrayList zalmerioPatterns = new ArrayList();
		DefaultZalmerioParser parser = new DefaultZalmerioParser(filePattern);
		parser.parse();
		l.add(parser.getHead().getPatternToEnd());
		zalmerioPatterns.add("{string}");

		NameExpression exp = null;
		exp = new NameExpression(source, l, zalmerioPatterns);
		return exp;

	}
    
	/**
	 * A path without a directory pattern comes back as a one-element array. A pattern path is
	 * scanned breadth-first from its root, and every subdirectory found is tested against
	 * FTPDirPaternFilter. Example: root "/data" holding "a", which holds "b", yields the
	 * candidates "/data/a" and "/data/a/b".
	 */
	public String[] getDirList(String dir) throws Exception {

		ArrayList dirsToScan = new ArrayList();
		ArrayList dirNamesToScan = new ArrayList();
		FTPDirPaternFilter dfl = new FTPDirPaternFilter();
		NameExpression nexp = null;

		nexp = createNameExp(dir);
		if (nexp.isDirPatten()) {

			int lastIndex = 0; // file count start
			int last = 0; // array count start 
			dirNamesToScan.add(nexp.getRootPath());

			String tempDir = null;
			FTPFile[] tlist = null;
			// The size is read on each pass, so directories added inside the loop are scanned too.
			// That is how deeper levels get visited.
			for (int t = last; t < dirNamesToScan.size(); t++) {

				last = lastIndex;
				lastIndex = dirsToScan.size(); // size changes within same loop 

				tempDir = (String) dirNamesToScan.get(t);
				tlist = this.ftpClient.listFiles(tempDir);
				
				if (tlist != null) {
					String tDir = tempDir;
					// Adds a separator so that "/data" and "a" join into "/data/a" rather than
					// "/dataa".
					if(!tDir.endsWith("/") && !tDir.endsWith("\\")){
						tDir += "/";
					}
					for (int i = 0; i < tlist.length; i++) {
						if (tlist[i].isDirectory()){
							// Entries are renamed to full paths so the filter matches against the
							// whole path, and accepted names can be listed directly.
							tlist[i].setName(tDir + tlist[i].getName());
							dirNamesToScan.add(tDir + tlist[i].getName());
							dirsToScan.add(tlist[i]);
						}
					}
				}

			}

			// verifying if the dir is consistence with NameExpression
			ArrayList acceptDir = new ArrayList();
			FTPFile f = null;
			dfl = new FTPDirPaternFilter(nexp);
			for (int i = 0; i < dirsToScan.size(); i++) {
				f = (FTPFile) dirsToScan.get(i);
				if (dfl.accept(f)) {
					acceptDir.add(f.getName());
				}
			}
			return (String[]) acceptDir.toArray(new String[acceptDir.size()]);
		}
		return new String[]{dir};
	}
	
	public XFileInfo[] getFileList(String source){
		return getXFileInfoFromSource(source);
		
	}
	
	/**
	 * Listings of every directory matched by source are concatenated, growing the result array
	 * once per directory; if getDirList throws, the error is recorded in errorMessage and the job
	 * status and an empty result is returned.
	 */
	public synchronized XFileInfo[] getXFileInfoFromSource(String source) {
		String[] dirList = null;
		try {
			dirList = getDirList(source) ;
		} catch (Exception e) {
			errorMessage = "Failed to list directories - " + source;
			log.error(errorMessage, e);
			ftpStatus.setFailed(true);
			return new XFileInfo[0];
		}
		String directory= source;
		FTPFile[] ftpFiles = new FTPFile[0];
		FTPFile[] tempFtpFiles = new FTPFile[0];
		XFileInfo[] xFileInfos = new XFileInfo[0];
		XFileInfo[] tempxFileInfos = new XFileInfo[0];
		try {
			for (int i = 0; i < dirList.length; i++) {
				// Each directory's listing is appended after the earlier ones. For example, 2
				// files and then 3 files give a 5-element array in that order.
				FTPFile[] currFtpFiles = this.ftpClient.listFiles(dirList[i]);
				XFileInfo[] currxFileInfos = getXFileInfoFromFile(currFtpFiles,
						dirList[i]);
				tempxFileInfos = xFileInfos;
				xFileInfos = new XFileInfo[tempxFileInfos.length
						+ currxFileInfos.length];

				System.arraycopy(tempxFileInfos, 0, xFileInfos, 0, tempxFileInfos.length);
				System.arraycopy(currxFileInfos, 0, xFileInfos, tempxFileInfos.length,
						currxFileInfos.length);
			}
		} catch (Exception e) {
			errorMessage = "Failed to list files - " + source;
			log.error(errorMessage, e);
			ftpStatus.setFailed(true);
		}

		if (ftpFiles == null)
			return new XFileInfo[0];

		return xFileInfos;

	}

	/**
	 * Only entries reported as regular files are kept, so subdirectories are skipped. Each entry
	 * records the directory it was listed from and its timestamp in epoch milliseconds.
	 */
	public XFileInfo[] getXFileInfoFromFile(FTPFile[] ftpFiles,String directory) {
		ArrayList list = new ArrayList();
		XFileInfo fnf = null;
		for (int i = 0; i < ftpFiles.length; i++) {
			if (ftpFiles[i].isFile()) {

				fnf = new XFileInfo();
				fnf.setDirectory(directory);
				fnf.setLastupdate(ftpFiles[i].getTimestamp().getTimeInMillis());
				fnf.setName(ftpFiles[i].getName());
				fnf.setSize(ftpFiles[i].getSize());
				list.add(fnf);
			}
		}
		return (XFileInfo[]) list.toArray(new XFileInfo[list.size()]);
	}

	
	/**
	 * Downloads fileName from the remote directory source into a "temp" folder beside targetFile,
	 * then copies it over targetFile and deletes the temporary copy. Afterwards the client goes
	 * back to the directory it was in before the download, or disconnects when that directory
	 * can't be worked out.
	 */
	public synchronized boolean putFileAtLocation(String source, String fileName,
			File targetFile, FilterCollection filterCol, long dataToFetch) {
		// A second connectivity check is needed because connect may fail without throwing.
		if (!ftpClient.isConnected()) {
			if (this.account == null)
				return false;
			connect(this.account);
			if (!ftpClient.isConnected()) {
				return false;
			}
		}
		String replayStr = "";
		
		try {
			// the PWD reply holds the current (home) directory
			ftpClient.pwd();
			replayStr = ftpClient.getReplyString();
		} catch (IOException e) {
			
		}
		
		try {
			ftpStatus.setCurrentStatus("Downloading Files");
			FileUtil.writeMessageToFile(statusFile, "Downloading Files");
			File pth = targetFile.getParentFile();
			// Falls back to the process working directory when targetFile has no parent.
			String ppth = ".";
			if (pth != null) {
				ppth = pth.getPath();
			}
			
			File dir = new File(ppth + File.separator + "temp");
			dir.mkdirs();
			File target = new File(dir, fileName);
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			// Rejects names that resolve outside the temp folder, such as "../x". The trailing
			// separator keeps a sibling like "temp2" from passing the prefix test.
			if (!target.getCanonicalPath().startsWith(dirPath)) {
				ftpStatus.setCurrentStatus("Downloading Failed");
				FileUtil.writeMessageToFile(statusFile, "Downloading Failed");
				ftpStatus.setFailed(true);
				FileUtil.writeMessageToFile(failedFile, "Downloading Failed");
				errorMessage = "Invalid file name - " + fileName;
				return false;
			}

			String directory = source;
			// Local separators become "/" for the FTP path. For example, "in\\day" on Windows
			// becomes "in/day".
			directory = ZalmerioUtil.replaceAll(directory, File.separator, "/");

			if (!ftpClient.changeWorkingDirectory(directory)) {
				ftpStatus.setCurrentStatus("Downloading Failed");
				FileUtil.writeMessageToFile(statusFile, "Downloading Failed");
				ftpStatus.setFailed(true);
				FileUtil.writeMessageToFile(failedFile, "Downloading Failed");
				errorMessage = "Directory doesn't exist - " + directory;
				return false;
			}

			boolean retrieved;
			// The stream is closed before the result is checked, so the file is complete before it
			// is copied.
			try (FileOutputStream out = new FileOutputStream(target)) {
				retrieved = ftpClient.retrieveFile(fileName, out);
			}
			if (!retrieved) {
				ftpStatus.setCurrentStatus("Downloading Failed");
				FileUtil.writeMessageToFile(statusFile, "Downloading Failed");
				ftpStatus.setFailed(true);
				FileUtil.writeMessageToFile(failedFile, "Downloading Failed");
				errorMessage = "Failed to retrieve file  - " + target;
				return false;
			}
			
			FileUtil.copy(target, targetFile, true);
			target.delete();
			
			// Returns to the root so the next relative directory change starts from a known place.
			ftpClient.changeWorkingDirectory("/");
			
		} catch (Exception e) {
			log.error(ftpClient.getReplyString(), e);
			errorMessage = e.getMessage();
			ftpStatus.setFailed(true);
			return false;
		}
		ftpStatus.setCurrentStatus("Downloading Data Complete");
		FileUtil.writeMessageToFile(statusFile, "Downloading Data Complete");
		
		String home = getHomeDir(replayStr);
		
		// Without a known home directory the session is closed, and the next call reconnects
		// through the check at the top.
		if(home.length() == 0){
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				log.error("Failed to dissconnect. ", e);
			}
		} else {
			try {
				ftpClient.changeWorkingDirectory(home);
			} catch (IOException e) {
				log.error("Failed set home directory. ", e);
			}
		}
		
		return true;
	}
	
	/**
	 * Takes the text between the first and last double quote of a PWD reply. For example, 257
	 * "/home/u" is current directory gives "/home/u". Fewer than two quotes give "".
	 */
	private String getHomeDir(String repalyStr) { 
		if(repalyStr == null || repalyStr.length() == 0){
			return "";
		}
		
		int beginIndx = repalyStr.indexOf("\"");
		int endIndx = repalyStr.lastIndexOf("\"");
		if( beginIndx == -1 || endIndx == -1 || beginIndx == endIndx){
			return "";
		}
		return repalyStr.substring(beginIndx + 1, endIndx);
	}

	/**
	 * Always returns true. Logout or disconnect errors are ignored, and an already closed client
	 * is left as is.
	 */
	public synchronized boolean close() {
		if (ftpClient != null && ftpClient.isConnected()) {
			ftpStatus.setCurrentStatus("Closing Connection");
			FileUtil.writeMessageToFile(statusFile, "Closing Connection");
			try {
				ftpClient.logout();
				ftpClient.disconnect();
			} catch (IOException e) {
			}
			ftpStatus.setCurrentStatus("Connection Closed");
			FileUtil.writeMessageToFile(statusFile, "Connection Closed");
			return true;
		}
		return true;
	}
	
	/**
	 * Expects an open session, which the caller must provide. Each file is stored under its local
	 * name in the given directory. The upload stops at the first failure, and files stored before
	 * it stay on the server.
	 */
	public synchronized boolean send(File[] files, String directory) {
		ftpStatus.setCurrentStatus("Uploading Files");
		FileUtil.writeMessageToFile(statusFile, "Uploading Files");
		try {
			if (!ftpClient.changeWorkingDirectory(directory)) {
				ftpStatus.setCurrentStatus("Uploading Failed");
				FileUtil.writeMessageToFile(statusFile, "Uploading Failed");
				ftpStatus.setFailed(true);
				FileUtil.writeMessageToFile(failedFile, "Uploading Failed");
				errorMessage = "Directory doesn't exist - " + directory;
				return false;
			}

			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);

			for (int i = 0; i < files.length; i++) {
				boolean stored;
				try (FileInputStream in = new FileInputStream(files[i])) {
					stored = ftpClient.storeFile(files[i].getName(), in);
				}
				if (!stored) {
					ftpStatus.setCurrentStatus("Uploading Failed");
					FileUtil.writeMessageToFile(statusFile, "Uploading Failed");
					ftpStatus.setFailed(true);
					FileUtil.writeMessageToFile(failedFile, "Uploading Failed");
					errorMessage = ftpClient.getReplyString();
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			ftpStatus.setCurrentStatus("Uploading Failed");
			FileUtil.writeMessageToFile(statusFile, "Uploading Failed");
			ftpStatus.setFailed(true);
			FileUtil.writeMessageToFile(failedFile, "Uploading Failed");
			log.error(ftpClient.getReplyString(), e);
			errorMessage = e.getMessage();
			return false;
		}
	}

	public boolean send(FTPAccount ftp, File file, String directory) {
		return send(ftp, new File[] { file }, directory);
	}

	/**
	 * Connects, uploads and closes. When connect fails, nothing is sent and the result is false.
	 * Otherwise the session is closed whatever the upload result.
	 */
	public boolean send(FTPAccount ftp, File[] files, String directory) {
		boolean result = false;
		if (connect(ftp)) {
			result = send(files, directory);
			close();
		}
		return result;
	}

	/**
	 * The null check guards against a missing status object, which would otherwise cause a
	 * NullPointerException.
	 */
	public String getCurrentStatus() {
		if (ftpStatus == null)
			return null;
		return ftpStatus.getCurrentStatus();
	}

	public String[] getAllStatus() {
		if (ftpStatus == null)
			return null;
		return ftpStatus.getAllStatus();
	}

	public JobStatus getJobStatus() {
		return this.ftpStatus;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
}
