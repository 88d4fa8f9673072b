/*
 * Runs a configured command, either as a local process or over a telnet/SSH account; getType picks
 * the path from whether accountId is empty. execute() applies the disabled, license and security
 * checks, then registers, dispatches to executeExe or executeSshExe, and unregisters. Before a
 * local run, placeholders in the command fields are resolved, and an optional verifier export
 * writes a file whose path and name go into those fields. Output can be kept in the output and
 * error fields, appended to a target file, or both. setConfiguration and getConfiguration map the
 * fields to and from XML attributes.
 */
package zalmerio.eye.automation.tasks.exe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.InputStreamConsumer;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;

public class ExeTask extends XpoTask {
	Logger log = Logger.getLogger(XpoTask.class);
	static Logger evtlog = Logger.getLogger("events");
	/**
	 * Placeholders that executeExport replaces in every command field with the exported file's
	 * absolute path and name, or with "-" when nothing was exported.
	 */
	public final String EXPORT_FILE_PATH = "[EXPORT_FILE_PATH]";
	public final String EXPORT_FILE_NAME = "[EXPORT_FILE_NAME]";
	
	public final String ATT_EXE_PTH = "exePath"; // exeParh

	public final String ATT_EXE_ARG = "exeArgs"; // exe arguments
	public final String ATT_EXE_ENVP = "exeEnvp"; // exe env
	public final String ATT_EXE_DIR = "exeDir"; // dir
	public final String ATT_ACCOUNT_ID = "accountId"; // accoutn id for telnet/ssh
	public final String ATT_OUTPUT_TARGET_FILE = "exeOutputTargetFile";//The file to store output of execution
	public final String ATT_ADD_OPTIONAL_PARAMS = "addOptionalParams";//Should the output of the execution contain some additional parameters in serilazied file
	
	public final String ATT_EXPORT_TYPE = "exportType";
	public final String ATT_EXPORT_FORMAT = "exportFormat";
	public final String ATT_EXPORT_PATH = "exportPath";
	
	/**
	 * Milliseconds to wait, after the local process exits, for the two stream consumer threads to
	 * finish; a value of zero or less skips the wait.
	 */
	public static final int CONSUMER_THREADS_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("exeTask.consumerThreadsTimeout",5000);
	/**
	 * Sleep in milliseconds between checks of the consumer threads; with the defaults of 5000 and
	 * 10, this is at most about 500 checks.
	 */
	public static final int CONSUMER_THREADS_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("exeTask.consumerThreadsCheckInterval",10);
	public static final String TYPE_EXE = "exe";
	public static final String TYPE_SSH_EXE = "sshExe";
	
	protected String exePath = "";
	protected String exeArguments = "";
	protected String exeDir = "";
	protected String exeEnvp = "";
	protected String accountId = null;
	protected String exeOutputTargetFile = null;
	protected boolean addOptionalParams;
	/**
	 * Value for [HOST_NAME] in a local run's target file; when null, "localhost" or the argument
	 * string is used instead.
	 */
	protected String host = null;
	protected boolean writeErrorToFile = false;
	protected boolean retriveOutput = false;
	protected String output;
	protected String error;
	protected boolean useGlobalSshSession = false;
	protected String errorMessage;
	/**
	 * When true, execute() skips the enhanced-security check that otherwise stops the task.
	 */
	protected boolean isInternal = false;
	public String exportType = null;
	public String exportFormat = null;
	public String exportPath = null;
	
	public ExeTask() {
		super();
	}
	public ExeTask(boolean isInternal) {
		this();
		this.isInternal = isInternal;
	}

	public void execute() {
		try{
		// Because && binds tighter than ||, the third clause is (not internal AND security enabled
		// AND enhanced mode). The method returns silently without registering.
		if(isDisabled()||!shouldBeExecutedByLicense()||!isInternal()&&ZalmerioSecurityManager.getInstance().isEnabled()&&ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode()) {
			return;
		}
		
		// The return below is inside the try, so the finally block calls unRegister even when
		// register() refused.
		boolean canRun = register(); 
		if(!canRun){
			log.error("Cannot execute task "+getName() +"("+getId()+")");
			return;
		}
		status.addStatus("Start executing...");
		if(getType().equals(TYPE_EXE)) {
			executeExe();
		} else {
			executeSshExe();
		}
		status.addStatus("Finished executing...");
	}catch(Throwable e){
		log.error("Failed to execute task "+getName());
	}finally{
		unRegister();
	}
	}
	
	/**
	 * Does nothing when accountId is null or the account is missing or not a TelnetAccount; the
	 * instanceof test also fails for null.
	 */
	public void executeSshExe() {
		
		if(accountId==null) {
			return;
		}
		
		Account account = AddressBook.getInstance().getAccountById(accountId);
		if(account==null||!(account instanceof TelnetAccount)) {
			return;
		}
		
		TelShManager mgr = (TelShManager)MediaManager.newInstace().getMediaByAccount((TelnetAccount)account);
		mgr.setAccount((TelnetAccount)account);
		try {
			 String cmdPath = exePath;
			 String cmdArgs = exeArguments;
			 // A file: URI names a local script. Its lines are read, each $i becomes the i-th
			 // argument, and the lines are joined with spaces into one command. For example, the
			 // line "ls $0" with arguments "/tmp" gives "ls /tmp ", and the arguments are then
			 // cleared.
			 if(exePath.startsWith("file:")) {
				 BufferedReader reader = null;
				 try{
					 File f = new File(new URI(exePath));
					 // The split is on single whitespace characters, so two adjacent spaces
					 // produce an empty argument.
					 String[] args = exeArguments==null?new String[0]:exeArguments.split("\\s");
					 if(f.exists()) {
						 StringBuffer buffer = new StringBuffer();
						 reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
						 String line=null;
						 while((line=reader.readLine())!=null) {
							 for(int i=0;i<args.length;i++) {
								 line = ZalmerioUtil.replaceAll(line,"$"+i,args[i]);
							 }
							 buffer.append(line);
							 buffer.append(" ");
						 }
						 cmdPath = buffer.toString();
						 
						 cmdArgs = "";
					 }  else {
						 log.error("No file to execute " +f);
						 return;
					 }
				 } catch(Exception e) {
					 log.error("Failed to execute ssh script for "+ exePath,e);
					 return;
				 } finally {
					 if(reader!=null) {
						 // close() can throw; the outer catch then logs it and skips the command.
						 reader.close();
					 }
				 }
			 }
			 
			 
			 
			 String cmd = cmdPath+" "+ cmdArgs;
			// An empty target path counts as no target; setExeOutputTargetFile turns null into "".
			boolean useOutputTargetFile = (getExeOutputTargetFile()!=null && !getExeOutputTargetFile().equals(""));
			 
			 if(isRetriveOutput() || useOutputTargetFile ) {
				 String sshOutput = null;
				 // This three-argument call returns the command's output, which is needed both for
				 // the file and for setOutput.
				 sshOutput = mgr.executeCommand(cmd, true,useGlobalSshSession);
				 if(useOutputTargetFile){
					 // Environment variables are expanded first, then [ACCOUNT_NAME], [HOST_NAME]
					 // and [USERNAME]; for example, "/logs/[HOST_NAME].txt" on host db1 becomes
					 // "/logs/db1.txt".
					 String outputTargetFile =  useOutputTargetFile ? ZalmerioUtil.replaceWithEnvVariables(getExeOutputTargetFile()) : null;
					 Properties prop = new Properties();
					 prop.put("[ACCOUNT_NAME]", account.getAccountName());
					 prop.put("[HOST_NAME]", account.getHost());
					 prop.put("[USERNAME]", ((TelnetAccount)account).getUserName());
					 outputTargetFile = ZalmerioUtil.replaceStringfromProps(outputTargetFile,prop);
					 File outputFile = new File(outputTargetFile);
					 File dir = outputFile.getAbsoluteFile().getParentFile();
					 boolean dirExists=true;
					 // If the parent directory can't be created, nothing is written and no error
					 // is logged.
					 if(!dir.exists()){
						 dirExists = dir.mkdirs();
					 }
					 if(dirExists){
						 // The file is opened for appending, so each run adds to what earlier runs
						 // wrote.
						 PrintWriter pw = new PrintWriter(new FileOutputStream(outputFile,true));
						 // The prefix is a timestamp in the pattern MM/dd/yyyy HH:mm:ss,SSS,
						 // followed by the account name, host and user, each in brackets.
						 if(addOptionalParams){
							SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS");
							pw.print("["+ sdf.format(new Date(System.currentTimeMillis()))+"] ");
							pw.print("[" + account.getAccountName() + "] ");
							pw.print("["+account.getHost()+"] ");
							pw.print("["+((TelnetAccount)account).getUserName()+"] ");
						 }
						 // Empty output still writes a newline, so every run leaves a line in the
						 // file.
						 if(sshOutput==null ||  sshOutput.length() == 0){
							 pw.print("\n");
						}else {
							pw.print(sshOutput);
						}
						pw.flush();
						pw.close();
					 }
				 }
				 if(isRetriveOutput()){
					 setOutput(sshOutput);
				 }
			 }else {
				 // The two-argument call is used when neither the output field nor the file needs
				 // the result.
				 mgr.executeCommand(cmd, false);
			}
			// The error message is copied only when it is non-empty, so an earlier value stays
			// otherwise.
			if(mgr.getLastErrorMessage()!=null && mgr.getLastErrorMessage().length()>0 ){
				setErrorMessage(mgr.getLastErrorMessage());
			}
			if(writeToEvent) {
				evtlog.info("[exe] Executable executed: Path=" + exePath + " Arguments="+ exeArguments);
			}
		} catch(Exception e) {
			log.error("failed to execute executable task!",e);
		}
	}
	
	/**
	 * Runs the verifier export only when there is a verifier and a non-empty export type. The
	 * command fields are rewritten either way, so with no export the placeholders become "-". An
	 * export to /tmp/out.csv gives [EXPORT_FILE_NAME] = "out.csv".
	 */
	public void executeExport() {
		
		File f = null;
		if(getVerifier() != null && exportType != null && exportType.length() > 0) {
			f = exportWithVerifier();
		}
		
		String exportFilePath = f == null ? "-" : f.getAbsolutePath();
		String exportFileName = f == null ? "-" : f.getName();
		
		Properties prop = new Properties();
		prop.setProperty(EXPORT_FILE_PATH, exportFilePath);
		prop.setProperty(EXPORT_FILE_NAME, exportFileName);
		
		exeArguments = ZalmerioUtil.replaceStringfromProps(exeArguments, prop);
		exeDir = ZalmerioUtil.replaceStringfromProps(exeDir, prop);
		exeEnvp = ZalmerioUtil.replaceStringfromProps(exeEnvp,prop);
		exePath = ZalmerioUtil.replaceStringfromProps(exePath, prop);
		exeOutputTargetFile = ZalmerioUtil.replaceStringfromProps(exeOutputTargetFile, prop);
	}
	
/**
 * Both timestamp tokens get the same millisecond value. The event limit comes from configuration,
 * with a default of 1000000. A verifier that is neither a LogVerifier nor a SearchVerifier yields
 * null.
 */
public File exportWithVerifier() {
		

	Verifier verifier =  getVerifier();
	File exportFile = null; 
	String exportPath = this.exportPath;
	long now = System.currentTimeMillis();
	exportPath = exportPath == null ? null: ZalmerioUtil.replaceAll(exportPath, "[XPLG_TIMESTAMP]", String.valueOf(now));
	exportPath = exportPath == null ? null: ZalmerioUtil.replaceAll(exportPath, "[TIMESTAMP]", String.valueOf(now));
	
	int  maxNumberOfEventsToExport =Configuration.getInstance().getPropertiesManager().getPropertyAsInt("monitor.exe.export.maxNumberOfEventsToExport",1000000);
	if(verifier instanceof LogVerifier) {
		exportFile = exportWithLogVerifier(exportType,exportFormat,exportPath,maxNumberOfEventsToExport,false);
	} else if(verifier instanceof SearchVerifier) {
		exportFile = exportWithSearchVerifier(exportType,exportFormat,exportPath,maxNumberOfEventsToExport,false);
	}
	return exportFile;
}
	
	/**
	 * The order matters: placeholders and export names must be resolved before the command string
	 * is built. The process is destroyed in finally only when the output-capturing branch started
	 * it.
	 */
	public void executeExe() {
		
		Process process = null;
		
		try {
			
			replaceAllFields();
			
			executeExport();

			Runtime run = Runtime.getRuntime();
			// Environment entries are split on spaces, so "A=1 B=2" gives ["A=1","B=2"] and a
			// value can't contain a space.
			StringTokenizer token = new StringTokenizer(getExeEnvp()," ");
			String[] envp= new String[token.countTokens()];
			int i = 0;
			
			while ( token.hasMoreTokens()){
				envp[i] = token.nextToken();
				i++;
			} 
			File f = null;
			// exeDir is never null because its setter maps null to "". An empty value gives a null
			// directory, and Runtime.exec then uses the current process's working directory.
			if(getExeDir().equals("")) {
				f = null;
			} else {
				f = new File(ZalmerioUtil.replaceWithEnvVariables(getExeDir()));
			}
			
			// A null envp makes Runtime.exec pass on the current process's environment instead of
			// an empty one.
			if(envp.length==0) {
				envp = null;
			} 
			
			// Runtime.exec(String, ...) splits this string on whitespace without honoring quotes,
			// so a path containing spaces is broken into separate tokens.
			String cmd = exePath + " " + exeArguments;
			if(log.isDebugEnabled()){
				log.debug("running task execute command -"+cmd);
			}
			if(isRetriveOutput()|| (getExeOutputTargetFile()!= null && !getExeOutputTargetFile().equals(""))){
				String hostName = host!=null?host:"localhost";
				// With no host set and non-empty arguments, the whole argument string is used as
				// the [HOST_NAME] value.
				if(host==null && exeArguments !=null && !exeArguments.equals("")){
					hostName = exeArguments;
				}
				process = run.exec(cmd, envp, f);
				// Both streams are drained on their own threads, because a child process can block
				// once an undrained pipe buffer fills.
				InputStreamConsumer outputConsumer = new InputStreamConsumer(process.getInputStream(),"OUTPUT");
				outputConsumer.start();
				InputStreamConsumer errorConsumer = new InputStreamConsumer(process.getErrorStream(),"ERROR");
				errorConsumer.start();
				// waitFor returns when the process ends, but the consumers may still hold unread
				// lines, so the loop polls until both threads stop or the timeout passes.
				int exitVal = process.waitFor();
				boolean consumersRunning = true;
				long start = System.currentTimeMillis();
				while(CONSUMER_THREADS_TIMEOUT>0 && consumersRunning &&  System.currentTimeMillis() - start <=  CONSUMER_THREADS_TIMEOUT  ){
					if(outputConsumer.isAlive()||  errorConsumer.isAlive()){
						Thread.sleep(CONSUMER_THREADS_CHECK_INTERVAL);
					}else {
						consumersRunning=false;
					}
				}
				// writing error output
				if(exitVal!=0){
					StringBuffer err = new StringBuffer();
					List list = errorConsumer.getMessages();
					
					for(i=0;list!=null && i<  list.size();i++){
						String   line = (String) list.get(i);
						// The code strips the first six characters, the "ERROR" tag length plus
						// one, on the expectation that each message begins with the tag and a
						// separator, so "ERROR boom" becomes "boom".
						line = line.substring("ERROR".length()+1);
						err.append(line+"\n");
					}
					if(isRetriveOutput()){
						setError(err.toString());
					}
					// errorMessage is set on every nonzero exit, even when stderr was empty.
					setErrorMessage(err.toString());
					// stderr goes to the target file only when writeErrorToFile is on and there is
					// error text.
					if(writeErrorToFile && err.length()>0 && (getExeOutputTargetFile()!= null && !getExeOutputTargetFile().equals(""))){
						String outputTargetFile = ZalmerioUtil.replaceWithEnvVariables(getExeOutputTargetFile());
						Properties prop = new Properties();
						prop.put("[HOST_NAME]", hostName);
						outputTargetFile = ZalmerioUtil.replaceStringfromProps(outputTargetFile,prop);
						File outputFile = new File(outputTargetFile);
						File dir = outputFile.getAbsoluteFile().getParentFile();
						boolean dirExists=true;
						if(!dir.exists()){
							dirExists = dir.mkdirs();
						}
						if(dirExists){
							PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile,true)));
							if(addOptionalParams){
								SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS");
								pw.print("["+ sdf.format(new Date(System.currentTimeMillis()))+"] ");
								pw.print("[" + hostName + "] ");
							}
							if(err.length()==0){
								pw.print("\n");
							}else{
								pw.print(err);
							}
							pw.flush();
							pw.close();
						}
					}
				}else {
				// writing general output
					StringBuffer output = new StringBuffer();
					StringBuffer error = new StringBuffer();
					
					List list = outputConsumer.getMessages();
					
					for(i=0;list!=null && i<  list.size();i++){
						String   line = (String) list.get(i);
						// Same prefix stripping as for errors: six characters, the "OUTPUT" tag
						// length, are removed... the "OUTPUT" tag is six characters, so seven are
						// removed here.
						line = line.substring("OUTPUT".length()+1);
						output.append(line+"\n");
					}
					list = errorConsumer.getMessages();
					for(i=0;list!=null && i<  list.size();i++){
						String   line = (String) list.get(i);
						line = line.substring("ERROR".length()+1);
						error.append(line+"\n");
					}
					if(isRetriveOutput()){
						setOutput(output.toString());
						setError(error.toString());
					}
					// On a zero exit, stdout is appended to the target file whether or not
					// retriveOutput is set; stderr is kept only in the error field.
					if(getExeOutputTargetFile()!= null && !getExeOutputTargetFile().equals("")){
						String outputTargetFile = ZalmerioUtil.replaceWithEnvVariables(getExeOutputTargetFile());
						Properties prop = new Properties();
						prop.put("[HOST_NAME]", hostName);
						outputTargetFile = ZalmerioUtil.replaceStringfromProps(outputTargetFile,prop);
						File outputFile = new File(outputTargetFile);
						File dir = outputFile.getAbsoluteFile().getParentFile();
						boolean dirExists=true;
						if(!dir.exists()){
							dirExists = dir.mkdirs();
						}
						if(dirExists){
							PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile,true)));
							if(addOptionalParams){
								SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss,SSS");
								pw.print("["+ sdf.format(new Date(System.currentTimeMillis()))+"] ");
								pw.print("["+hostName+"] ");
							}
							if(output.length()==0){
								pw.print("\n");
							}else{
								pw.print(output);
							}
							pw.flush();
							pw.close();
						}
					
					}
				}
				
			} else {
				// Nothing is waited for or read here, and the process is not stored, so finally
				// leaves it running.
				run.exec(cmd, envp, f);
				
			}
		
			if(writeToEvent) {
				evtlog.info("[exe] Executable executed: Path=" + exePath + " Arguments="+ exeArguments);
			}
		} catch (Throwable e) {
			log.error("failed to execute executable task "+getName(),e);
		} finally {
			if(process!=null){
				process.destroy();
			}
		}
		
	}
	
	/**
	 * Adds exportPath to the fields that the superclass resolves.
	 */
	protected void replaceAllFields() {
		super.replaceAllFields();
		exportPath = replaceField(exportPath);
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setExePath(elem.getAttribute(ATT_EXE_PTH));
		setExeArgs(elem.getAttribute(ATT_EXE_ARG));
		setExeDir(elem.getAttribute(ATT_EXE_DIR));
		setExeEnvp(elem.getAttribute(ATT_EXE_ENVP));
		setAccountId(elem.getAttribute(ATT_ACCOUNT_ID));
		setExeOutputTargetFile(elem.getAttribute(ATT_OUTPUT_TARGET_FILE));
		setAddOptionalParams(XMLUtil.getAttribute(elem,ATT_ADD_OPTIONAL_PARAMS, true));
		setExportType(elem.getAttribute(ATT_EXPORT_TYPE));
		setExportFormat(elem.getAttribute(ATT_EXPORT_FORMAT));
		setExportPath(elem.getAttribute(ATT_EXPORT_PATH));
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		// The class name is recorded under classKey. Nullable fields are written only when set,
		// because setAttribute is not given null.
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.exe.ExeTask");
		elem.setAttribute(ATT_EXE_PTH, getExePath());
		elem.setAttribute(ATT_EXE_ARG, getExeArgs());
		if(getExeDir()!=null) {
			elem.setAttribute(ATT_EXE_DIR, getExeDir());
		}
		elem.setAttribute(ATT_EXE_ENVP, getExeEnvp());
		if(getAccountId()!=null) {
			elem.setAttribute(ATT_ACCOUNT_ID, getAccountId());
		}
		if(getExeOutputTargetFile() != null){
			elem.setAttribute(ATT_OUTPUT_TARGET_FILE, getExeOutputTargetFile());
		}
		elem.setAttribute(ATT_ADD_OPTIONAL_PARAMS, String.valueOf(isAddOptionalParams()));
		
		if(getExportType()!=null) {
			elem.setAttribute(ATT_EXPORT_TYPE, getExportType());
		}
		
		if(getExportFormat()!=null) {
			elem.setAttribute(ATT_EXPORT_FORMAT, getExportFormat());
		}
		
		if(getExportPath()!=null) {
			elem.setAttribute(ATT_EXPORT_PATH, getExportPath());
		}
		
		
		return elem;
	}
	
	/**
	 * A null or empty accountId means a local run; anything else means SSH.
	 */
	public String getType() {
		if(accountId==null || accountId.length()==0) {
			return TYPE_EXE;
		}
		return TYPE_SSH_EXE;
	}
	
	public String getExeArgs() {
		return exeArguments;
	}
	/**
	 * Null becomes "" so that the later equals(""), concatenation and tokenizer calls don't
	 * receive null; setExePath does not do this.
	 */
	public void setExeArgs(String _exeArguments) {
		if(_exeArguments==null) {
			_exeArguments = "";
		}
		
		this.exeArguments = _exeArguments;
	}
	public String getExePath() {
		return exePath;
	}
	public void setExePath(String exePath) {
		this.exePath = exePath;
	}
	public String getExeDir() {
		return exeDir;
	}
	public void setExeDir(String _exeDir) {
		if(_exeDir == null) {
			_exeDir = "";
		}
		this.exeDir = _exeDir;
	}
	
	
	public String getExeEnvp() {
		return exeEnvp;
	}
	public void setExeEnvp(String _exeEnvp) {
		if(_exeEnvp == null) {
			_exeEnvp = "";
		}
		this.exeEnvp = _exeEnvp;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
	public String getExeOutputTargetFile() {
		return exeOutputTargetFile;
	}
	public boolean isAddOptionalParams() {
		return addOptionalParams;
	}
	public void setAddOptionalParams(boolean addOptionalParams) {
		this.addOptionalParams = addOptionalParams;
	}
	public void setExeOutputTargetFile(String exeOutputTargetFile) {
		if(exeOutputTargetFile == null) {
			exeOutputTargetFile = "";
		}
		this.exeOutputTargetFile = exeOutputTargetFile;
	}
	@Override
	public void setTaskData(TaskData taskData) {
		super.setTaskData(taskData);
		
		exeArguments = replaceStringfromProps(exeArguments);
		exeDir = replaceStringfromProps(exeDir);
		exeEnvp = replaceStringfromProps(exeEnvp);
		exePath = replaceStringfromProps(exePath);
		exeOutputTargetFile = replaceStringfromProps(exeOutputTargetFile);
		
		exportPath = replaceStringfromProps(exportPath);
	}
	@Override
	public void updateTasks(PackingUnitIdsMaps idsMap) {
		if(idsMap != null){
			if(accountId != null){
				if(idsMap.getAccountsIdsMapping().containsKey(accountId))
					accountId = (String)idsMap.getAccountsIdsMapping().get(accountId);
			}
		}
		
	}
	/**
	 * For example, path run.sh with export type TAB to /tmp/x gives "run.sh, export result to
	 * /tmp/x in TAB Delimited format". An unknown type leaves the format name empty.
	 */
	public String getLongSummary() {
		
		String sum = getExePath();
		
		if(exportType != null && exportType.trim().length() > 0) {
			
			String exportFormat = "";
			if(exportType.equals("XML")) {
				exportFormat = "XML";
			} else  if(exportType.equals("CSV")) {
				exportFormat = "CSV";
			} else if(exportType.equals("TAB")) {
				exportFormat = "TAB Delimited";
			} else if(exportType.equals("CUSTOM")) {
				exportFormat = "Custom";
			}
			sum = sum + ", export result to " + exportPath + " in " + exportFormat + " format";
		}
		return sum;
	}
	public String getDisplayType() {
		if(getType().equals(TYPE_EXE)){
			return "Batch Execution";
		}
		return "SSH Execution";
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public boolean isWriteErrorToFile() {
		return writeErrorToFile;
	}
	public void setWriteErrorToFile(boolean writeErrorToFile) {
		this.writeErrorToFile = writeErrorToFile;
	}
	public boolean isRetriveOutput() {
		return retriveOutput;
	}
	public void setRetriveOutput(boolean retriveOutput) {
		this.retriveOutput = retriveOutput;
	}
	public String getOutput() {
		return output;
	}
	public void setOutput(String output) {
		this.output = output;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public boolean isUseGlobalSshSession() {
		return useGlobalSshSession;
	}
	public void setUseGlobalSshSession(boolean useGlobalSshSession) {
		this.useGlobalSshSession = useGlobalSshSession;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public boolean isInternal() {
		return isInternal;
	}
	public void setInternal(boolean isInternal) {
		this.isInternal = isInternal;
	}
	public String getExportType() {
		return exportType;
	}
	public void setExportType(String exportType) {
		this.exportType = exportType;
	}
	public String getExportFormat() {
		return exportFormat;
	}
	public void setExportFormat(String exportFormat) {
		this.exportFormat = exportFormat;
	}
	public String getExportPath() {
		return exportPath;
	}
	public void setExportPath(String exportPath) {
		this.exportPath = exportPath;
	}
}
