/*
 * Runs WMI VBScript files through CScript as an external process, using an ExeTask. getCommand
 * turns a WMIQuery and the current WMIAccount into a command line: the CScript command, the script
 * path, optional account arguments, the query, extra arguments and an optional output target.
 * executeWMIQuery runs that command and collects the result from one of three places: a temp file
 * it then deletes, the process's captured output, or a note naming the target file. Call connect
 * first to set the account; without an account, getCommand returns the bare query as the command.
 */
package zalmerio.eye.media.wmi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.media.Account;

public class WMIProcessMedia extends WMIMedia {

    /**
     * Appended to temp file names so two files created in the same millisecond get different
     * names.
     */
    private static long counter = 0;
	/**
	 * Both commands can be overridden through properties. The Unicode variant is used when the
	 * query asks for Unicode.
	 */
	protected String WMICommand = Configuration.getInstance().getPropertiesManager().getProperty("media.wmi.command", "cmd /C CScript /nologo //E:VBScript");  
    protected String WMIUnicodeCommand = Configuration.getInstance().getPropertiesManager().getProperty("media.wmi.unicodeCommand", "cmd /U /C CScript /nologo //E:VBScript /U");
	protected ExeTask exeTask = null;
    
	public WMIProcessMedia() {
	}

	
	@Override
	public boolean connect(Account account) {
		// A non-WMIAccount argument throws ClassCastException before the try block. The account is
		// stored even if creating the ExeTask then fails.
		WMIAccount WMIAcc = (WMIAccount) account;
		setAccount(WMIAcc);
		try {
			exeTask = new ExeTask(true);
			exeTask.setWriteToEvent(false);
			exeTask.setDoRegister(false);
			return true;
		} catch (Exception e) {
			log.error("Failed to connect WMI Process media for account " + WMIAcc.getAccountName(), e);
		}
		return false;
	}
	
	   

	@Override
	public boolean close() {
		return true;
	}

	@Override
	public String executeWMIQuery(WMIQuery query, File targetFile) throws Exception {
		return executeWMIQuery(query, targetFile, false);
	}

	
	@Override
	public String executeWMIQuery(WMIQuery query, File targetFile, boolean isScriptWritesToFile) throws Exception {
		if (query == null) {
			return null;
		}
		
		// When no ExeTask exists, a new one is configured for this call only, the same way connect
		// configures it.
		ExeTask exe = exeTask;
		if (exe == null) {	// connect was not called or failed
			exe = new ExeTask(true);
			exe.setWriteToEvent(false);
			exe.setDoRegister(false);
		}
		
		exe.setWriteErrorToFile(query.isWriteErrorToFile());
		String path = null;
		File resultFile = null;
		// When the process output is not retrieved directly, it is sent to a fresh temp file that
		// is read back and deleted after the run.
		if (path == null && !query.isRetrieveResult()) {	// need execute to output to file
			resultFile = createWMITempFile();
			path = resultFile.getAbsolutePath();
		}
		
		String cmd = getCommand(query, targetFile == null ? null : targetFile.getPath(), isScriptWritesToFile);
		if (cmd == null) {
			return null;
		}
		// the command may hold the account password, which must not be logged
		String logCmd = cmd;
		// Every occurrence of the password text in the command is masked in the logged copy.
		if (account != null && account.getPassword() != null && account.getPassword().length() > 0) {
			logCmd = cmd.replace(account.getPassword(), "****");
		}
		if (log.isDebugEnabled()) {
			log.debug("WMI run command = " + logCmd);
		}

		exe.setExeOutputTargetFile(path);
		exe.setExeDir(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsolutePath());

		exe.setRetriveOutput(query.isRetrieveResult());
		exe.setExePath(cmd);
		// an empty or local ('.') host runs on the local machine
		if (account == null || account.getHost() == null || account.getHost().length() == 0 || account.getHost().equals(".")) {
			exe.setHost("localhost");
		} else {
			exe.setHost(account.getHost());
		}

		if (log.isDebugEnabled()) {
			log.debug("start execute WMI command " + logCmd);
		}
		long start = System.currentTimeMillis();
		exe.executeExe();
		String result = "";
		String error = null;
		// The temp file takes precedence. Otherwise, in retrieve mode, the captured output and
		// error are used; otherwise, with a target file, a message naming it is returned. If none
		// of these applies, the result is an empty string.
		if (resultFile != null && resultFile.exists()) {
			BufferedReader reader = null;
			StringBuffer buffer = new StringBuffer();
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(resultFile)));
				String line = null;
				while ((line = reader.readLine()) != null) {
					buffer.append(line).append("\n");
				}
			} catch (Exception e) {
				log.error("Failed to get result from executeWMIQuery", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
				if (!resultFile.delete()) {
					log.error("Failed to delete result file " + resultFile);
				}
			}
			result = buffer.toString();
		} else if (query.isRetrieveResult()){
			result = exe.getOutput();
			error = exe.getError();
		}else if(targetFile != null){
			result = "Result was written to " + targetFile.getAbsolutePath();
		}
		if (log.isDebugEnabled()) {
			log.debug("finish executing WMI command " + logCmd + " in " + (System.currentTimeMillis() - start) + " with result " + result);
		}

		// Error text exists only in retrieve mode, and any non-empty error is thrown instead of
		// returning the output.
		if (error != null && error.length() > 0) {
			throw new Exception(error);
		}

		return result;
	}

	/**
	 * Example: the default command, script "scripts/a.vbs", an empty host, no domain, user "u",
	 * password "p", query "q" and account arguments on give: cmd /C CScript /nologo //E:VBScript
	 * "<root>/scripts/a.vbs" . "" "u" "p" "q". Extra args are appended unquoted.
	 */
	protected String getCommand(WMIQuery query, String target, boolean isScriptWritesToFile) {

		String cmd = query.getQuery();

		if (account == null) {
			return cmd;
		}

		StringBuffer buffer = new StringBuffer();
		
		if (query.isUnicode()) {
			buffer.append(WMIUnicodeCommand);
		} else {
			buffer.append(WMICommand);
		}

		if (query.getScript() != null) {
			buffer.append(" ");
			
			String path = query.getScript();
			File f = new File(path);
			// A relative script path is resolved against the configured root path, not the working
			// directory.
			if (!f.isAbsolute()) { // relative path
				f = new File(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile(), path);
			}

			buffer.append("\"" + f.getAbsolutePath() + "\"");

			String host = ".";
			if (account.getHost() != null && account.getHost().length() > 0) {
				host = account.getHost();
			}
			
			if (query.isAddAccountArgs()) {
				buffer.append(" ");
				buffer.append(host);
				buffer.append(" ");
				buffer.append((account.getDomain() == null || account.getDomain().length() == 0) ? "\"\"" : "\"" + account.getDomain() + "\"");
				buffer.append(" ");
				buffer.append((account.getUserName() == null || account.getUserName().length() == 0) ? "\"\"" : "\"" + account.getUserName() + "\"");
				buffer.append(" ");
				buffer.append((account.getPassword() == null || account.getPassword().length() == 0) ? "\"\"" : "\"" + account.getPassword() + "\"");
			}

			if (query.getQuery() != null) {
				buffer.append(" \"" + query.getQuery() + "\"");
			}

			String[] args = query.getArgs();
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					buffer.append(" ").append(args[i]);
				}
			}
		}else{
			// With an account but no script, no command is built, and executeWMIQuery then returns
			// null.
			return null; // no script to run
		}

		
		if (target != null) {
			// When the script writes the file itself, the target is passed as a final quoted
			// argument instead of a '>' redirect.
			if(isScriptWritesToFile){
				buffer.append(" \"");	
			}else {
				buffer.append(" > \"");	
			}
			
			buffer.append(target).append("\"");
		}

		cmd = buffer.toString();
		return cmd;
	}


	/**
	 * Produces a name such as wmi_<host>_<millis>_<counter> under temp/scripts/temp. An empty or
	 * "." host is left out of the name. The file itself is not created here.
	 */
	protected File createWMITempFile() {
		String name = "wmi_";
		if (account != null && account.getHost() != null && account.getHost().length() > 0
				&& !account.getHost().equals(".")) {
			name += account.getHost() + "_";
		}
		name += System.currentTimeMillis() + "_" + (++counter);
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "temp/scripts/temp/" + name);

		return f.getAbsoluteFile();
	}

}
