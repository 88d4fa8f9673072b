/*
 * Runs a configured command either as a local process or over an SSH account and collects its
 * output into an ExecutionResult. run picks the path from the account of the assigned location: an
 * account of type "ssh" goes to executeSshExe, and anything else, including having no location,
 * goes to executeExe. Configuration is read from and written back to an XML element whose
 * attributes mirror the fields, plus an optional nested stream-interaction flow that only the
 * local path uses. The SSH path can also expand a local script file with positional arguments and
 * append the remote output to a local file.
 */
package com.zalmerio.logcollection.util;

import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;
import com.zalmerio.logcollection.tools.LogCollectionSystemInfo;
import com.zalmerio.logcollection.util.streams.IOStreamInteractor;
import com.zalmerio.logcollection.util.streams.StreamInteractorFlow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class Executable {

	public static final String EXECUTABLE_TAG  =  "Executable" ; 
	public static final String EXE_PTH_ATT     = "exePath" ;
	public static final String EXE_ARG_ATT     = "exeArgs" ;
	public static final String EXE_ENVP_ATT    = "exeEnvp" ;
	public static final String EXE_DIR_ATT     = "exeDir"  ;
	public static final String ACCOUNT_ID_ATT  = "accountId"  ;
	public static final String OUTPUT_TARGET_FILE_ATT = "exeOutputTargetFile"; 
	public static final String ADD_OPTIONAL_PARAMS_ATT = "addOptionalParams"; 
	
	protected static final Logger log = Logger.getLogger(Executable.class);
	
	/**
	 * Its account decides between local and SSH execution; it may be null, which forces local
	 * execution.
	 */
	protected LocationInfo location;
	
	protected String exePath = "";

	protected String exeArguments = "";

	protected String exeDir = "";

	protected String exeEnvp = "";
    
    protected String  accountId = null;
    
    protected String exeOutputTargetFile = null;
    
    /**
     * When set, each append to the target file starts with a bracketed header; the value defaults
     * to true when read from XML.
     */
    protected boolean addOptionalParams;
    
    /**
     * Optional; only executeExe applies it to the process streams.
     */
    protected StreamInteractorFlow flow;
    
    public Executable() {
    }
    
    public boolean init() {
    	return true;
    }
    
    public void connect() {
    	
    }
	
	public ExecutionResult run() {
		Account acc = getAccount();
		if (acc != null && acc.getType().equals("ssh")) {
			return executeSshExe();
		} else {
			return executeExe();
		}
	}

	protected Account getAccount() {
		if (location != null) {
			return location.getAccount();
		} else {
			return null;
		}
	}
	
	public ExecutionResult executeExe() {
		// 0 = Windows, 1 = Unix
		int os = LogCollectionSystemInfo.isWindows() ? 0 : 1;
		ExecutionResult result = new ExecutionResult(os);
	    try {
	    	// execute the exe to be collected
	        Runtime run = Runtime.getRuntime();
	        // Environment entries are separated by spaces, so "A=1 B=2" gives two entries and no
	        // single value can contain a space.
	        StringTokenizer token = new StringTokenizer(getExeEnvp()," ");
	        String[] envp = new String[token.countTokens()];
	        int i = 0 ;
	        while(token.hasMoreTokens()){
	            envp[i] = token.nextToken();
	            i++;
	        }
	        File f = null;
	        if( getExeDir().equals("")) f = null;
	        else f = new File(ZalmerioUtil.replaceWithEnvVariables(getExeDir()));
	        // An empty environment becomes null so the child inherits this process's environment,
	        // and an empty exeDir leaves the child in this process's working directory.
	        if(envp.length == 0) envp = null;
	        // Runtime.exec splits this single string on whitespace into the program and its
	        // arguments.
	        String cmd = exePath + " " + exeArguments;
	        if(log.isDebugEnabled()) {
                log.debug("running task execute command -"+ cmd);
            }
	        Process proc = run.exec(cmd, envp, f);
	        if(proc != null) {
	        	IOStreamInteractor streamInteractor = new IOStreamInteractor(proc.getInputStream(), proc.getErrorStream(), proc.getOutputStream());
	        	streamInteractor.setFlow(flow);
	        	// run is called on this thread, before waitFor collects the exit code.
	        	streamInteractor.run();
		        int exitVal = proc.waitFor();
		        List msgs = streamInteractor.getOutputMessages();
		        result.setOutput(msgs);
		        result.setExecutionStatus(exitVal);
	        }
	      } catch(Exception e) {
	         log.error("failed to execute batch collection adapter", e);
	      }
		return result;
	}
	
	public ExecutionResult executeSshExe() {
		Account account = getAccount();
		if (account != null && account instanceof TelnetAccount) {
			ExecutionResult result = new ExecutionResult();
			result.setOs(1);
			TelShManager mgr = (TelShManager) MediaManager.newInstace().getMediaByAccount((TelnetAccount)account);
			mgr.setAccount((TelnetAccount)account);
			try{
				String cmdPath = exePath;
				String cmdArgs = exeArguments;
				// A file: URI names a local script, and the script's text is sent as the command
				// instead of the path.
				if (exePath.startsWith("file:")) {
					BufferedReader reader = null;
					try {
						URI uri = new URI(exePath);

						File f = new File(uri);
						// Arguments split on single whitespace characters and fill $0, $1 and so
						// on, so with exeArguments "a b" the line "tail $0 $1" becomes "tail a b".
						String[] args = (exeArguments == null ? new String[0]
								: exeArguments.split("\\s"));

						if (!f.exists()) {
							log.error("No file to execute " + f);
							// A missing script yields null rather than a result, while read errors
							// yield a result with status 1.
							return null;
						}

						StringBuffer buffer = new StringBuffer();

						reader = new BufferedReader(new InputStreamReader(
								new FileInputStream(f)));
						String line = null;
						while ((line = reader.readLine()) != null) {
							for (int i = 0; i < args.length; i++) {
								line = ZalmerioUtil.replaceAll(line, "$" + i,
										args[i]);
							}
							// Lines are joined with spaces, so the whole script becomes one
							// command line.
							buffer.append(line);
							buffer.append(" ");
						}
						// The script text is used for this run only; exePath keeps the file path.
						cmdPath = buffer.toString();
						cmdArgs = "";
					} catch (Exception e) {
						log.error("Failed to execute ssh script for "
								+ exePath, e);
						result.setExecutionStatus(1);
						return result;
					} finally {
						if (reader != null)
							reader.close();
					}
				}

				String cmd = cmdPath + " " + cmdArgs;
				// With a target file the remote output is both returned and appended locally;
				// without one it is only returned.
				if (getExeOutputTargetFile() != null
						&& !getExeOutputTargetFile().equals("")) {
					String sshOutput = mgr.executeCommand(cmd, true);

					List list = new LinkedList();
					list.add(sshOutput);
					result.setOutput(list);

					String outputTargetFile = ZalmerioUtil
							.replaceWithEnvVariables(getExeOutputTargetFile());
					Properties prop = new Properties();
					prop.put("[ACCOUNT_NAME]",
							account.getAccountName());
					prop.put("[HOST_NAME]",
							account.getHost());
					prop.put("[USERNAME]",
							((TelnetAccount) account).getUserName());

					// Missing parent directories are created, and the file is opened in append
					// mode so output from earlier runs is kept.
					File outputFile = new File(outputTargetFile);
					File dir = outputFile.getParentFile();
					if (dir != null && !dir.exists())
						dir.mkdirs();

					PrintWriter pw = new PrintWriter(new FileOutputStream(
							outputFile, true));
					// The header holds time, account name, host and user name, each in brackets
					// followed by a space, with no line break before the output.
					if (addOptionalParams) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"MM/dd/yyyy HH:mm:ss,SSS");
						pw.print("[" + sdf.format(new Date(System.currentTimeMillis())) + "] ");
						pw.print("[" + account.getAccountName() + "] ");
						pw.print("[" + account.getHost() + "] ");
						pw.print("[" + ((TelnetAccount) account).getUserName() + "] ");
					}
					pw.print(sshOutput);
					pw.flush();
					pw.close();
				} else {
					String output = mgr.executeCommand(cmd, true);
					List list = new LinkedList();
					list.add(output);
					result.setOutput(list);
				}
				// Status 0 means only that the command ran without an exception; the remote
				// command's own exit code is not read here.
				result.setExecutionStatus(0);
			} catch(Exception e){
				result.setExecutionStatus(1);
				log.error("failed to execute executable task!", e);
			}
			return result;
		} else {
			// Accounts that are not TelnetAccount instances give null.
			return null;
		}
	}
	
	public void close() {
		
	}
	
	public void stop() {
		
	}
	
	public void setConfiguration(Element elem) {
		setExePath(XMLUtil.getAttribute(elem, EXE_PTH_ATT, null));
		setExeArgs(XMLUtil.getAttribute(elem, EXE_ARG_ATT, null));
		setExeDir(XMLUtil.getAttribute(elem, EXE_DIR_ATT, null));
		setExeEnvp(XMLUtil.getAttribute(elem, EXE_ENVP_ATT, null));
		setAccountId(XMLUtil.getAttribute(elem, ACCOUNT_ID_ATT, null));
		setExeOutputTargetFile(XMLUtil.getAttribute(elem, OUTPUT_TARGET_FILE_ATT, null));
		// addOptionalParams defaults to true when the attribute is absent; a missing exePath stays
		// null, while missing args, dir and envp become empty strings through their setters.
		setAddOptionalParams(XMLUtil.getAttribute(elem, ADD_OPTIONAL_PARAMS_ATT, true));
		
		Element flowElem = XMLUtil.getFirstElementByTagName(elem, "StreamInteractorFlow");
    	if(flowElem != null) {
    		flow = new StreamInteractorFlow();
    		flow.setConfiguration(flowElem);
    	}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(EXECUTABLE_TAG);		
		// classKey is always Executable's own class name, whatever the runtime class is.
		elem.setAttribute("classKey", Executable.class.getName());
		if(getExePath() != null) elem.setAttribute(EXE_PTH_ATT, getExePath());
		if(getExeArgs() != null) elem.setAttribute(EXE_ARG_ATT, getExeArgs());
		if(getExeDir() != null)  elem.setAttribute(EXE_DIR_ATT, getExeDir());
		if(getExeEnvp() != null) elem.setAttribute(EXE_ENVP_ATT, getExeEnvp());
		if(getAccountId() != null) elem.setAttribute(ACCOUNT_ID_ATT, getAccountId());
		if(getExeOutputTargetFile() != null) elem.setAttribute(OUTPUT_TARGET_FILE_ATT, getExeOutputTargetFile());
		elem.setAttribute(ADD_OPTIONAL_PARAMS_ATT, String.valueOf(isAddOptionalParams()));
		
		if (flow != null) {
			Element flowElem = flow.getConfiguration(doc);
			if (flowElem != null) {
				elem.appendChild(flowElem);
			}
		}
	
		return elem;
	}
	
	public LocationInfo getLocation() {
		return location;
	}

	public void setLocation(LocationInfo location) {
		this.location = location;
	}

	public String getExeArgs() {
		return exeArguments;
	}

	public void setExeArgs(String args) {
		// Null becomes an empty string, so executeExe can concatenate the arguments without a null
		// check; setExeDir and setExeEnvp do the same.
		if(args==null) args = "";
		this.exeArguments = args;
	}

	public String getExePath() {
		return exePath;
	}

	public void setExePath(String path) {
		this.exePath = path;
	}

	public String getExeDir() {
		return exeDir;
	}

	public void setExeDir(String runDir) {
		if(runDir == null ) runDir = "";
		this.exeDir = runDir;
	}

	public String getExeEnvp() {
		return exeEnvp;
	}
	
	public void setExeEnvp(String envp) {
		if(envp == null) envp = "";
		this.exeEnvp = envp;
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
		this.exeOutputTargetFile = exeOutputTargetFile;
	}
	
	/**
	 * Runs a start command through an SSH location, waits five seconds, then runs a kill command
	 * that reads a pid file on the remote host.
	 */
	public static void main(String[] args) {
		Executable exec = new Executable();
		TelnetAccount acc = new TelnetAccount();
		acc.setIsSsh(true);
		acc.setNetAddress("10.0.0.12");
		acc.setPort(22);
		acc.setUserName("root");
		acc.setUseEncrypt(false);
		acc.setPassword("<password>");
		LocationInfo locInfo = new SSHLocationInfo();
		locInfo.setAccount(acc);
		exec.setLocation(locInfo);
		exec.setExePath("syslogd -m 0");
		exec.run();
		System.out.println("start waiting");
		try {
			Thread.sleep(5000l);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("finished waiting");
		exec.setExePath("kill `cat /var/run/syslogd.pid`");
		exec.run();
	}
}
