/*
 * Moves files to and from a remote server by launching external scripts for each operation.
 * connect picks the script folder from the operating system name (bat files under win/, sh files
 * under linux/) and from the account's connection type (scp or sftp). It then builds one ExeTask
 * per operation and runs the open script. Listing, download, upload and close reuse those tasks.
 * Each call passes an -op flag followed by the host, login and certificate arguments from
 * buildBaseArgs. Progress is copied into a JobStatus and into the status file, so connect must
 * succeed before any other operation.
 */
package zalmerio.eye.media.telsh;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.security.cert.CertificatesManager;
import zalmerio.eye.security.cert.XPLG509Certificate;
import zalmerio.eye.util.FileUtil;

/**
 * statusFile, failedFile and errorMessage are not declared here; they are inherited from
 * AbstractMedia, and every method below reports through them.
 */
public class TelShScriptsManager extends AbstractMedia implements Media,Status{
	private static final long serialVersionUID = 5308288941920302765L;
	public static final String TARGET_DIRECTORY_ATT = "targetDirectory";
    public static final String MEDIA_ID_ATT = "MediaId";
    public static final String MEDIA_NAME_ATT = "MediaName";
    public static final String MEDIA_DESC_ATT = "MediaDescription";
    /**
     * Returned by getType.
     */
    public static final String SSH_MEDIA_TYPE = "SshMedia";
    /**
     * Each operation name serves twice: as the base name of its script file and as the -op value
     * passed to that script.
     */
    public static final String SSH_OPEN="openCon";
    public static final String SSH_CLOSE="closeCon";
    public static final String SSH_DOWNLOAD="downloadFiles";
    public static final String SSH_UPLOAD="uploadFiles";
    public static final String SSH_GET_LIST="getFileList";
    /**
     * Chosen when the lowercased os.name contains "win"; every other system gets the sh extension.
     */
    public static final String SSH_SCRIPT_TYPE_WIN="bat";
    public static final String SSH_SCRIPT_TYPE_LINUX="sh";
    
    static Logger log = Logger.getLogger(TelShScriptsManager.class);
	protected String targetDirectory;
	protected TelnetAccount account;
	/**
	 * Created in the constructor; holds the progress messages and the failed flag that
	 * getCurrentStatus, getAllStatus and getJobStatus expose.
	 */
	protected JobStatus sshStatus;
	protected String id=null;

	/**
	 * These stay null until connect reaches the script setup, so every transfer or close call
	 * depends on a prior connect.
	 */
	protected ExeTask openConnectionSh=null;
	protected ExeTask closeConnectionSh=null;
	protected ExeTask getFilesListSh=null;
	protected ExeTask downloadFilesSh=null;
	protected ExeTask uploadFilesSh=null;
	/**
	 * connect appends win/ or linux/ and then scp/ or sftp/, so on Linux with an SFTP account the
	 * open script resolves to this root plus linux/sftp/openCon.sh.
	 */
	protected String scriptApiRootPath = Configuration.ZALMERIO_ROOT_PATH + "bin/ssh/";
	
	/**
	 * Constructor
	 *
	 */
	public TelShScriptsManager() {
		sshStatus = new JobStatus();
	}

	/**
	 * get this media type
	 */
	@Override
	public String getType(){
		return SSH_MEDIA_TYPE;
	}
	/**
	 * get the account used to connect the ssh server
	 * @return ssh account
	 */
	public TelnetAccount getAccount(){
		return account;
	}

	/**
	 * set the account
	 * @param _account
	 */
	public void setAccount(TelnetAccount _account){
		// A null argument is ignored and the previous account is kept.
		if(_account==null){
			return;
		}
		this.account=_account;
	}

	/**
	 * get the target directory
	 * @return the target directory
	 */
	public String getTargetDirectory(){
		return targetDirectory;
	}

	/**
	 * set the target directory
	 * @param targetDirectory
	 */
	public void setTargetDirectory(String targetDirectory){
		this.targetDirectory=targetDirectory;
	}

	/**
	 * connect the ssh server through the connection scripts
	 */
	@Override
	public boolean connect(Account _account) {
		// The cast and the first status message run before the try, so an account of another type
		// throws ClassCastException to the caller instead of being recorded as a failure.
		setAccount((TelnetAccount)_account);
		// Connect to host.
		sshStatus.setCurrentStatus("Connecting To:" + account.getNetAddress());
		FileUtil.writeMessageToFile(statusFile, "Connecting To:"+ account.getNetAddress());
		try{
			// Accounts without the script API flag return false without marking the status as
			// failed.
			if(!getAccount().isScriptApi()) return false;
			//first adjust the directory of the scripts according to the OS
			//check if the OS is linux or win
			String os = System.getProperty("os.name");
			String sctType=SSH_SCRIPT_TYPE_LINUX;
			String rootPath=scriptApiRootPath;
			os = os.toLowerCase();
			if(os.indexOf("windows")>-1 || os.indexOf("win")>-1){
				sctType=SSH_SCRIPT_TYPE_WIN;
				rootPath=rootPath + "win/";
			}else{//running on linux
				rootPath=rootPath + "linux/";
			}
			
			//SCP accounts use the scripts under scp, all others the scripts under sftp
			String contype="sftp";
			// Any connection type other than TYPE_SCP uses the sftp scripts.
			if(account.getTypeOfConnecion().equals(TelnetAccount.TYPE_SCP)){
				contype="scp";
			}
			
			openConnectionSh = new ExeTask(true);
			openConnectionSh.setName("openConnectionSh");
			// getAbsolutePath resolves a relative root against the process working directory.
			File ff=new File(rootPath+contype+"/"+SSH_OPEN+"."+sctType);
			openConnectionSh.setExePath(ff.getAbsolutePath());

			closeConnectionSh = new ExeTask(true);
			closeConnectionSh.setName("closeConnectionSh");
			ff=new File(rootPath+contype+"/"+SSH_CLOSE+"."+sctType);
			closeConnectionSh.setExePath(ff.getAbsolutePath());
			
			getFilesListSh = new ExeTask(true);
			getFilesListSh.setName("getFilesListSh");
			ff=new File(rootPath+contype+"/"+SSH_GET_LIST+"."+sctType);
			getFilesListSh.setExePath(ff.getAbsolutePath());
			
			downloadFilesSh = new ExeTask(true);
			downloadFilesSh.setName("downloadFilesSh");
			ff=new File(rootPath+contype+"/"+SSH_DOWNLOAD+"."+sctType);
			downloadFilesSh.setExePath(ff.getAbsolutePath());
			
			uploadFilesSh = new ExeTask(true);
			uploadFilesSh.setName("uploadFilesSh");
			ff=new File(rootPath+contype+"/"+SSH_UPLOAD+"."+sctType);
			uploadFilesSh.setExePath(ff.getAbsolutePath());
			
			// Only the open script runs here; its arguments look like " -op=openCon -host=...
			// -port=...", with the remaining flags from buildBaseArgs.
			String argumentString=" -op="+SSH_OPEN;
			argumentString=argumentString+buildBaseArgs();
			openConnectionSh.setExeArgs(argumentString);
			openConnectionSh.execute();
			return true;
		}catch(Exception e){
			sshStatus.setCurrentStatus("Failed to connect due to error:"+ e.getMessage());
			FileUtil.writeMessageToFile(statusFile, "Failed to connect due to error:"+ e.getMessage());
			sshStatus.setFailed(true);
			FileUtil.writeMessageToFile(failedFile, "Failed to connect due to error:"+ e.getMessage());
			log.error(e);
			errorMessage = "Failed to connect due to error:"+ e.getMessage();
			return false;
		}
	}

	@Override
	public XFileInfo[] getFileList(String source) {
		try{
			// The list script is told to write its output to this temp file through -targetFile.
			File listFile = File.createTempFile("fileList", ".txt", new File(Configuration.ZALMERIO_TEMP_PATH));
			if(source == null) return new XFileInfo[0];
			// SCP accounts get an empty array without running any script.
			if(account.getTypeOfConnecion().equals(TelnetAccount.TYPE_SCP)){
				//Not supported
				return new XFileInfo[0];
			}
			else{
				ArrayList<XFileInfo> xl = new ArrayList<XFileInfo>();
				source = verfiyDirectory(source);
				String argumentString=" -op="+SSH_GET_LIST;
				argumentString=argumentString+buildBaseArgs();
				argumentString=argumentString+ " -sourceFile="+source;
				argumentString=argumentString+ " -targetFile="+listFile.getAbsolutePath();
				getFilesListSh.setExeArgs(argumentString);
				getFilesListSh.execute();
				
				//TODO: the list file is not parsed yet, so no files are returned
				return xl.toArray(new XFileInfo[xl.size()]);
			}
		} catch (Exception e) {
			// Any exception, including a failure to create the temp file, yields an empty array
			// and leaves the status untouched.
			return new XFileInfo[0];
		}
	}

	protected String buildBaseArgs(){
		StringBuffer args = new StringBuffer();
		TelnetAccount acc = getAccount();
		args.append(" -host=");
		args.append(acc.getNetAddress());
		args.append(" -port=");
		args.append(acc.getPort());
		args.append(" -user=");
		args.append(acc.getUserName());
		args.append(" -pwd=");
		args.append(acc.getPassword());
		//append the certificate info
		CertificatesManager cmgr = CertificatesManager.getInstance();
		// The certificate is looked up by the account's certificate id; a null result leaves
		// -privKeyPwd empty.
		XPLG509Certificate cert=cmgr.getXPLG509CertificateById(acc.getCertificateId());
		args.append(" -certFile=");
		args.append(" -privKeyFile=");
		args.append(" -privKeyPwd=");
		args.append(cert == null ? "" : cert.getKeyPassword());			
		return args.toString();
	}

	@Override
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch){
		sshStatus.setCurrentStatus("Downloading Files");
		FileUtil.writeMessageToFile(statusFile, "Downloading Files");		
		String argumentString="";
		try {
			source = verfiyDirectory(source);
			String pth=source+fileName;
			
			sshStatus.setCurrentStatus("running download script");
			FileUtil.writeMessageToFile(statusFile, "running download script");
			argumentString=" -op="+SSH_UPLOAD;
			argumentString=argumentString+buildBaseArgs();
			argumentString=argumentString+" -sourceFile="+pth;
			argumentString=argumentString+" -targetFile="+targetFile.getAbsolutePath();
			downloadFilesSh.setExeArgs(argumentString);
			downloadFilesSh.execute();
				
			sshStatus.setCurrentStatus("finished copy file (script)"+pth);
			FileUtil.writeMessageToFile(statusFile, "finished copy file (script)"+pth);			
			return true;

		} catch (Exception e) {
			log.error(e);
			errorMessage = e.getMessage();
			return false;
		}

	}

	/**
	 * close the ssh server connection
	 */
	@Override
	public boolean close() {
		// The inner catch returns false for script errors before any success message is written.
		// The outer catch covers failures in the status writes themselves.
		try{
			sshStatus.setCurrentStatus("SSH Trying to disconnect...");

			FileUtil.writeMessageToFile(statusFile, "SSH Trying to disconnect...");
			try{
				
				sshStatus.setCurrentStatus("running download script");
				FileUtil.writeMessageToFile(statusFile, "running download script");
				String argumentString=" -op="+SSH_CLOSE;
				argumentString=argumentString+buildBaseArgs();
				closeConnectionSh.setExeArgs(argumentString);
				closeConnectionSh.execute();

			} catch (Exception e) {
				log.error(e);
				errorMessage = e.getMessage();
				return false;
			}

			sshStatus.setCurrentStatus("SSH disconnected succefuly");
			FileUtil.writeMessageToFile(statusFile, "SSH disconnected succefuly");

			return true;
		}catch(Exception e){
			log.error(e);

			sshStatus.setCurrentStatus("SSH failed to disconnected due to:" + e.getMessage());			
			FileUtil.writeMessageToFile(statusFile, "SSH failed to disconnected due to:" + e.getMessage());			
			
			return false;
		}
	}

	/**
	 * send a file
	 * @param file - the file to send
	 * @param directory - the directory to send the file
	 * @throws Exception if error
	 */
	public void send(TelnetAccount tela,File file,String directory) throws Exception{
		// Wraps the single file in an array and delegates to the array overload.
		send(tela, new File[]{file}, directory);
	}
	
	/**
	 * Normalizes a remote folder to end with a separator. A null or blank value becomes "/", a
	 * value already ending in / or \ is kept, and "in" becomes "in/".
	 */
	private String verfiyDirectory(String dir){
		if(dir==null || dir.trim().equals("")){
			//no directory given, use the root
			return "/";			
		}
		if(dir.endsWith("/") || dir.endsWith("\\")){
			return dir;			
		}
		dir=dir+"/";
		return dir;
	}
	/**
	 * send files
	 * @param files -the files to send
	 * @param directory - the directory to send the files to
	 * @throws Exception - if error
	 */
	public void send(TelnetAccount tela,File[] files,String directory) throws Exception{
		// Runs the upload script once per file. Each run gets the same base arguments, the folder
		// as -sourceFile and that file's absolute path as -targetFile. Exceptions reach the
		// caller. An empty array runs nothing but still reports completion.
		sshStatus.setCurrentStatus("Uploading Files");
		FileUtil.writeMessageToFile(statusFile, "Uploading Files");
		directory = verfiyDirectory(directory);
		String argumentString="";
			sshStatus.setCurrentStatus("running download script");
			FileUtil.writeMessageToFile(statusFile, "running download script");
			argumentString=" -op="+SSH_UPLOAD;
			argumentString=argumentString+buildBaseArgs();
			argumentString=argumentString+" -sourceFile="+directory;
			argumentString=argumentString+" -targetFile=";
			for(int i=0;i<files.length;i++){
				uploadFilesSh.setExeArgs(argumentString+files[i].getAbsolutePath());
				uploadFilesSh.execute();
			}
			sshStatus.setCurrentStatus("Uploading Completed");
			FileUtil.writeMessageToFile(statusFile, "Uploading Completed");
	}

	/**
	 * get the configuration element
	 * @param doc document used to create the config element
	 * @return element
	 */
	@Override
	public Element getConfiguration(Document doc){
		// Adds nothing to the parent's configuration handling.
		return super.getConfiguration(doc);
	}

	/**
	 * set the configuration element
	 * @param elem
	 */
	@Override
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
	}

	/**
	 * send a file
	 * @param file - the file to send
	 * @return true if file has been sent, false if failed
	 */
	@Override
	public boolean send(File file) {
		// Without an account the call fails without any status message. A null targetDirectory
		// becomes "./", which verfiyDirectory keeps as is because it already ends with "/".
		if(account != null){
			String dir = (targetDirectory == null) ? "./" : targetDirectory;
			try {
				send(account, file, dir);
				return true;
			} catch (Exception e) {
				sshStatus.setCurrentStatus("Uploading Failed");
				FileUtil.writeMessageToFile(statusFile, "Uploading Failed");				
				sshStatus.setFailed(true);
				FileUtil.writeMessageToFile(failedFile, "Uploading Failed");								
				log.error("Failed to send file - " + file, e);
				errorMessage = e.getMessage();
				return false;
			}
		}else{
			errorMessage = "Missing ssh account";
			sshStatus.setFailed(true);
			return false;
		}
	}

	/**
	 * get the current status
	 */
	@Override
	public String getCurrentStatus() {
		// Guards against a missing JobStatus by returning null instead of throwing.
		if(sshStatus == null)
			return null;
		return sshStatus.getCurrentStatus();
	}

	/**
	 * get all the status
	 */
	@Override
	public String[] getAllStatus() {
		// Same guard as getCurrentStatus, applied to the full message history.
		if(sshStatus == null){
			return null;
		}else{
			return sshStatus.getAllStatus();
		}
	}

	@Override
	public JobStatus getJobStatus() {
		return sshStatus;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id=id;
	}
	
	/**
	 * Fetches a fixed account id from the AddressBook singleton, turns on its script API flag so
	 * connect does not return false at once, and prints the connect result.
	 */
	public static void main(String args[]) throws Exception{
		AddressBook ab= AddressBook.getInstance();
		TelnetAccount acc = (TelnetAccount) ab.getAccountById("1149548653359");
		acc.setScriptApi(true);
		TelShScriptsManager mgr = new TelShScriptsManager();
		System.out.println(mgr.connect(acc));
	}
}
