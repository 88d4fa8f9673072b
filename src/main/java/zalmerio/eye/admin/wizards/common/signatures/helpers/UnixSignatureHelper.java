/*
 * Finds where an application is installed, and which version, on the local machine or on a remote
 * Unix host reached through a shell session. discover runs up to four strategies in turn: a search
 * command, a running-process listing, a web container property and a list of default paths. Each
 * match becomes an ApplicationSignature in the inherited applicationSignatures list. For a remote
 * host, prepareMedia must open the shell and set output and reader before any network method runs,
 * and releaseMedia clears them again. Each remote command ends by echoing a marker word, and its
 * reply is read line by line until that marker comes back.
 */
package zalmerio.eye.admin.wizards.common.signatures.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.wizards.common.signatures.UnixSignature;
import zalmerio.eye.data.inputs.io.LinearFileSshMediaReader;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;
import zalmerio.eye.util.ZalmerioUtil;

public class UnixSignatureHelper extends WizardSignatureHelper {
	
	protected static final Logger log = Logger.getLogger(UnixSignatureHelper.class);
	
	/**
	 * The same signature handed to the superclass, kept with its Unix type; it supplies every
	 * command, regexp, grep term and default path used below.
	 */
	protected UnixSignature unixSignature;
	
	/**
	 * Passed to every OS-specific lookup such as getSearchInstallationCommand(getOsType()); it
	 * stays null unless setOsType is called.
	 */
	protected String osType;
	
	/**
	 * The inherited media cast in prepareMedia; the remote listing and permission checks go
	 * through it.
	 */
	protected TelShManager telshMedia;
	
	/**
	 * Shell session opened by prepareMedia and closed and set to null by releaseMedia.
	 */
	protected TelShSession session;		
	
	/**
	 * Remote commands are written here as text lines; this is only set between a successful
	 * prepareMedia and releaseMedia.
	 */
	protected OutputStream output;
	
	/**
	 * Reads the remote shell's output line by line; it has the same lifetime as output.
	 */
	protected BufferedReader reader;
	
    //constructors
    public UnixSignatureHelper(UnixSignature unixSignature) {
        super(unixSignature);
        // The typed copy avoids a cast each time a Unix-only property is read.
        this.unixSignature = unixSignature;
    }
    
    //getters and setters
	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}
	
	//business logic	
	/**
	 * Main business method.
	 * 
	 * @return the result of the discovery
	 */
	@Override
	public ApplicationDiscoveryResult discover() {			
		ApplicationDiscoveryResult result = new ApplicationDiscoveryResult();
		// Starts true so a local run goes straight to discovery without preparing a shell.
		boolean prepared = true;
		
		ApplicationSignature applicationSignature = null;
		
		try {
			// A remote host needs its shell started first, because every network method writes to
			// output and reads from reader.
			if (!isLocalhost()) {
				prepared = prepareMedia();
			}
			
			// If the shell could not be prepared, no strategy runs and an undiscovered result is
			// returned, though the finally block still releases the session.
			if(prepared) {
				//discover application
				if (!discoverByDefaultPathOnly && useSearchCommand()) {
					// Unlike the later steps, a signature found here is added without an
					// isPathUnique check.
					applicationSignature = discoverByCommand();
					if (applicationSignature != null) {						
						result.setDiscovered(true);
						applicationSignatures.add(applicationSignature);
					}
				}
				
				if (!discoverByDefaultPathOnly && useProcessSearch()) {
					//test for process
					applicationSignature = discoverByProcess();
					// A process match is added only when isPathUnique accepts its path, so a path
					// already found by the command step is not listed twice.
					if (applicationSignature != null && isPathUnique(applicationSignature.getPath())) {							
						result.setDiscovered(true);
						applicationSignatures.add(applicationSignature);
					}
				}
				
				// This strategy applies only on the local host and only when the configuration
				// reports a WAR deployment.
				if (!discoverByDefaultPathOnly && isLocalhost() && Configuration.isWar() && isUseWebContainerProperty()) {
					//test for web container property
					applicationSignature = discoverByWebContainerProperty();
					if (applicationSignature != null && isPathUnique(applicationSignature.getPath())) {							
						result.setDiscovered(true);
						applicationSignatures.add(applicationSignature);
					}
				}
				
				// The default path step runs whenever a default path is set, including when
				// discoverByDefaultPathOnly is true.
				if (unixSignature.getDefaultPath() != null) {
					//test for default path					
					ArrayList defaultPathSignatures = discoverByDefaultPath();
					for (int i = 0; i < defaultPathSignatures.size(); i++) {
						applicationSignature = (ApplicationSignature) defaultPathSignatures.get(i);
						// discoverByDefaultPath already applied isPathUnique while collecting; the
						// check is repeated here before each entry joins the shared list.
						if (isPathUnique(applicationSignature.getPath())) {
							result.setDiscovered(true);
							applicationSignatures.add(applicationSignature);
						}
					}
										
					// The message comes from the default path lookups when a listed path does not
					// exist or cannot be accessed.
					if (getErrorMeassge() != null) {
						result.setMessage(getErrorMeassge());
					}
				}
			}						
		} catch (Exception e) {
			// An exception skips the remaining strategies, but signatures already added stay in
			// the list and the result is still returned.
			log.error("Failed to discover " + unixSignature.getWizardInfo().getName(), e);
		} finally {
			if (!isLocalhost()) {
				// Releasing in finally closes the remote session even when a strategy throws.
				releaseMedia();
			}
		}
		
		if (result != null && result.isDiscovered()) {
			// The collected list is attached only when some strategy succeeded.
			result.setApplicationSignatures(applicationSignatures);
		}
		
		return result;
	}

	/**
	 * Tries to determine wheather the the application is installed by executing search command.
	 * 
	 * pattern is SEARCH_INSTALLATION_COMMAND<grep_term>
	 * Tokenize the result and try to obtain result from the specified regexp.
	 * 
	 * @return the discovered application signature, or null.
	 */
	protected ApplicationSignature discoverByCommand() {						
		ApplicationSignature applicationSignature = null;
		String path = null;
		String version = null;
		
		// Two commands run in sequence: the path search runs only after the version search
		// produced a value.
		version = discoverVersionByCommand();
		if (version != null) {	
			path = discoverPathByCommand();
			if (path != null) {
				applicationSignature = createApplicationSignature(path, version, "/");
				validateAppPermissions(applicationSignature);						
			}
		}	

		return applicationSignature;
	}
	
	/**
	 * Tries to determine the version if the specified application.
	 * 
	 * @return version if installation is found, otherwise null
	 */
	protected String discoverVersionByCommand() {
		String version = null;
		// Locally the command runs as a child process; remotely it is sent over the open shell,
		// and any exception there is logged and gives null.
		if (isLocalhost()) {
			version = getLocalVersionByCommand();
		} else {
			try {
				version = getNetworkVersionByCommand();
			} catch (Exception e) {
				log.error("Cannot get version from command " + unixSignature.getSearchInstallationCommand(getOsType()) + " with search term " + unixSignature.getSearchTerm() + " for account " + account.getAccountName(), e);
			}
		}
		
		return version;
	}
	
	/**
	 * Tries to determine the version if the specified application.
	 * It uses the SEARCH_INSTALLATION_COMMAND property for locating the executable.
	 * 
	 * @return version if installation is found, otherwise null
	 */
	protected String getLocalVersionByCommand() {
		String version = null;
		String versionRegexp = null;
		String processCommand = null;
		String processOutput = null;
		String currentLine = null;
		StringTokenizer tokenizer = null;
		
		versionRegexp = unixSignature.getSearchInstallationRegexp(getOsType());
		// The command and term are joined with one space; for example, command "which" and term
		// "app" give "which app".
		processCommand = unixSignature.getSearchInstallationCommand(getOsType()) + " " + unixSignature.getSearchTerm();
		
		//execute the process		
		processOutput = executeLocalProcess(processCommand, false);
		
		if (processOutput != null) {
			//find the version from process output
			tokenizer = new StringTokenizer(processOutput, "\n");					
			while (tokenizer.hasMoreTokens()) {
				currentLine = tokenizer.nextToken();
				
				//try for version
				version = getRegexpValue(currentLine, versionRegexp, true);
				if (version != null) {									
					break;
				}				
			}
		}
		
		return version;
	}
	
	/**
	 * Executes command on remote host for obtaining version from result.
	 * 
	 * @return the version if discovered
	 */
	protected String getNetworkVersionByCommand() throws IOException {
		String version = null;
		String currentLine = null;
		// Appending "; echo" prints the marker once the search command ends, whatever its exit
		// status, and the trailing newline submits the line to the shell.
		String installationCommand = unixSignature.getSearchInstallationCommand(getOsType()) + " " + unixSignature.getSearchTerm() + " ; echo endSearchInstallationCommand\n";
		
		output.write(installationCommand.getBytes());
		output.flush();
		
		// The shell also echoes back the typed command line, which ends with the marker;
		// isEndOfPattern rejects that line because it contains "echo".
		currentLine = reader.readLine();
		// A null line means the stream ended before the marker appeared. The first line that
		// matches the regexp gives the version, and the rest of this command's output is read
		// up to the marker.
		while (currentLine != null && !isEndOfPattern(currentLine, "endSearchInstallationCommand")) {					
			// Later lines are still read up to the marker even after a match, so they are not left
			// for the next command's reader loop.
			if (version == null) {
				version = getRegexpValue(currentLine, unixSignature.getSearchInstallationRegexp(getOsType()), true);
			}
			currentLine = reader.readLine();
		}
				
		return version;
	}
	
	/**
	 * Follows the same local-or-remote split as discoverVersionByCommand; a remote failure is
	 * logged and yields null.
	 */
	protected String discoverPathByCommand() {
		String path = null;
		
		if (isLocalhost()) {
			path = getLocalPathByCommand();
		} else {
			try {
				path = getNetworkPathByCommand();
			} catch (Exception e) {
				log.error("Cannot get file location from command " + unixSignature.getSearchInstallationCommand(getOsType()) + " with search term " + unixSignature.getSearchTerm() + " for account " + account.getAccountName(), e);
			}
		}
		
		return path;
	}
	
	/**
	 * Executes the SEARCH_PATH_COMMAND with the search term.
	 * 
	 * @return path if discovered
	 */
	protected String getLocalPathByCommand() {
		String path = null;
		String processCommand = null;
		String processOutput = null;
		String currentLine = null;
		StringTokenizer tokenizer = null;		
		
		// Runtime.exec does not run a shell, so no grep pipe is added locally; the grep term is
		// applied in Java below.
		processCommand = constructLocalSearchPathCommand();
		
		//execute the process		
		processOutput = executeLocalProcess(processCommand, true);
		
		if (processOutput != null) {
			//find the path from process output
			tokenizer = new StringTokenizer(processOutput, "\n");					
			while (tokenizer.hasMoreTokens()) {
				currentLine = tokenizer.nextToken();
				
				// A plain substring test does the filtering that "| grep" does in the remote
				// command.
				if (currentLine.indexOf(unixSignature.getSearchPathGrepTerm()) > -1) {
					//finally try for path
					path = getRegexpValue(currentLine, unixSignature.getSearchPathRegexp(), true);
					if (path != null) {									
						break;
					}		
				}				
			}
		}
		
		return path;
	}
	
	/**
	 * Executes command on remote host for obtaining the path from result.
	 * 
	 * @return the path
	 */
	protected String getNetworkPathByCommand() throws IOException {
		String path = null;
		String currentLine = null;		
		// Filtering here happens remotely through the grep pipe, so every line before the marker
		// is tried against the path regexp.
		String searchPathCommand = constructNetworkSearchPathCommand();		
		
		output.write(searchPathCommand.getBytes());
		output.flush();
		
		currentLine = reader.readLine();
		while (currentLine != null && !isEndOfPattern(currentLine, "endSearchPathCommand")) {					
			if (path == null) {
				path = getRegexpValue(currentLine, unixSignature.getSearchPathRegexp(), true);
			}
			currentLine = reader.readLine();
		}
				
		return path;
	}

	protected boolean useSearchCommand() {
		
		// All six values must be non-null and non-empty; if any one is missing, the search-command
		// strategy is skipped entirely.
		return unixSignature.getSearchInstallationCommand(getOsType()) != null && !unixSignature.getSearchInstallationCommand(getOsType()).equals("")
		&& unixSignature.getSearchInstallationRegexp(getOsType()) != null && !unixSignature.getSearchInstallationRegexp(getOsType()).equals("")
		&&	unixSignature.getSearchPathCommand(getOsType()) != null && !unixSignature.getSearchPathCommand(getOsType()).equals("")
		&&	unixSignature.getSearchPathRegexp() != null && !unixSignature.getSearchPathRegexp().equals("") 
		&& unixSignature.getSearchPathGrepTerm() != null && !unixSignature.getSearchPathGrepTerm().equals("")
		&& unixSignature.getSearchTerm() != null && !unixSignature.getSearchTerm().equals("");		
	}
	
	protected String constructLocalSearchPathCommand() {		
		return unixSignature.getSearchPathCommand(getOsType()) + " " + unixSignature.getSearchTerm();
	}
	
	protected String constructNetworkSearchPathCommand() {		
		// For example, command "find", term "app" and grep term "bin" give "find app | grep bin ;
		// echo endSearchPathCommand" followed by a newline.
		return unixSignature.getSearchPathCommand(getOsType()) + " " + unixSignature.getSearchTerm() + " | grep " + unixSignature.getSearchPathGrepTerm() + " ; echo " + "endSearchPathCommand" + "\n";		
	}

	/**
	 * Tries to determine wheather the the application is installed by checking the running processes.
	 * 
	 * @return the discovered signature, or null.
	 */
	protected ApplicationSignature discoverByProcess() {						
		ApplicationSignature applicationSignature = null;
		String path = null;
		String version = null;
		
		// The path is taken from a running process first, and the version is then read from that
		// path.
		path = discoverPathByProcess();
		if (path != null) {
			version = getVersionFromPath(path);
			// A signature is created only for a known, supported version; the default path step
			// can skip this check.
			if (version != null && isVersionSupported(version)) {						
				applicationSignature = createApplicationSignature(path, version, "/");
				validateAppPermissions(applicationSignature);
			}
		}
		
		return applicationSignature;
	}
	
	/**
	 * Uses the same local-or-remote split as the other discovery helpers.
	 */
	protected String discoverPathByProcess() {
		String path = null;
		
		if (isLocalhost()) {
			path = getLocalPathByProcess();
		} else {
			try {
				path = getNetworkPathByProcess();
			} catch (Exception e) {
				log.error("Cannot get path from process ps -ef | grep " + unixSignature.getProcessGrepTerm() + " for account " + account.getAccountName(), e);
			}
		}
		
		return path;
	}
	
	/**
	 * Executes the process command on the local host for obtaining the path from context of running process.
	 * Tokenize the result and try to obtain its signatures instance path by looking for specified term and regexp.
	 * 
	 * @return the path
	 */
	protected String getLocalPathByProcess() {
		String path = null;
		String processCommand = null;
		String processOutput = null;		
		String processExpression = null;
		String currentLine = null;
		StringTokenizer tokenizer = null;
		
		// The process command is run as given, with no pipe, because Runtime.exec does not go
		// through a shell.
		processCommand = unixSignature.getProcessCommand(getOsType());			
		
		//execute the process		
		processOutput = executeLocalProcess(processCommand, true);
		
		if (processOutput != null) {
			//find from process output
			tokenizer = new StringTokenizer(processOutput, "\n");					
			while (tokenizer.hasMoreTokens()) {
				currentLine = tokenizer.nextToken();
				
				// Only lines that contain the process grep term are parsed.
				if (currentLine.indexOf(unixSignature.getProcessGrepTerm()) > -1) {
					processExpression = getProcessExpression(currentLine);
					if (processExpression != null) {
						// When a process path regexp is set, it narrows the captured expression
						// further; otherwise the captured group is used as the path.
						if (unixSignature.getProcessPathRegexp() != null && !unixSignature.getProcessPathRegexp().equals("")) {
							path = getRegexpValue(processExpression, unixSignature.getProcessPathRegexp(), true);
						} else {
							path = processExpression;
						}
						
						if (path != null) {
							break;
						}
					}
				}				
			}
		}
		
		return path;
	}
	
	/**
	 * Executes command on remote host for obtaining the path from context of running process.
	 * 
	 * @return the path
	 */
	protected String getNetworkPathByProcess() throws IOException {
		String path = null;		
		String processCommand = null;		
		String processExpression = null;
		String currentLine = null;
		
		// For example, "ps -ef | grep java ; echo endSearchProcessCommand" plus a newline; the
		// grep runs on the remote host.
		processCommand = unixSignature.getProcessCommand(getOsType()) + " | grep " + unixSignature.getProcessGrepTerm() + " ; echo " + "endSearchProcessCommand" + "\n";
		
		output.write(processCommand.getBytes());
		output.flush();
		
		currentLine = reader.readLine();
		while (currentLine != null && !isEndOfPattern(currentLine, "endSearchProcessCommand")) {
			// Each line before the marker is parsed, and the loop stops at the first line that
			// yields a path.
			processExpression = getProcessExpression(currentLine);
			if (processExpression != null) {
				if (unixSignature.getProcessPathRegexp() != null && !unixSignature.getProcessPathRegexp().equals("")) {
					path = getRegexpValue(processExpression, unixSignature.getProcessPathRegexp(), true);
				} else {
					path = processExpression;
				}
				
				if (path != null) {
					break;
				}
			}
			
			currentLine = reader.readLine();
		}
		
		return path;
	}
	
	protected String getProcessExpression(String line) {
		String processExpression = null;
		String regexp = unixSignature.getProcessRegexp();		
		
		// The pattern is compiled on every call; DOTALL lets "." also match line terminators.
		Pattern p = Pattern.compile(regexp, Pattern.DOTALL);
		Matcher m = p.matcher(line);

		// matches() needs the whole line to match, so the regexp has to cover the entire line, not
		// just the path.
		if (m.matches()) {			
			// The process regexp must define at least one capturing group, or group(1) throws
			// IndexOutOfBoundsException.
			processExpression = m.group(1);
		}
		
		return processExpression;
	}
	
	protected boolean useProcessSearch() {		
		// Only the grep term and the process regexp are required; the path regexp is optional.
		return unixSignature.getProcessGrepTerm() != null && !unixSignature.getProcessGrepTerm().equals("")
		&& unixSignature.getProcessRegexp() != null && !unixSignature.getProcessRegexp().equals("");		
	}
	
	/**
	 * Tries to determine wheather the application is installed under its signatures default paths.
	 * 
	 * @return the application signatures found under the default paths, possibly empty
	 */
	protected ArrayList discoverByDefaultPath() {
		ArrayList paths = null;
		// Collects into a local list, separate from the inherited list that discover adds to.
		ArrayList applicationSignatures = new ArrayList();
		ApplicationSignature applicationSignature = null;
		
		// Entries are separated by ";"; for example, "/opt/app;/usr/local/app*" yields two tokens,
		// and the second is handled as a wildcard.
		StringTokenizer tokenizer = new StringTokenizer(unixSignature.getDefaultPath(), ";");
		String currentToken = null;
		
		String path = null;
		String version = null;
				
		while (tokenizer.hasMoreTokens()) {
			currentToken = tokenizer.nextToken();
			
			if (isLocalhost()) {
				paths = getLocalPathFromDefaultPath(currentToken);
			} else {
				try {
					paths = getNetworkPathFromDefaultPath(currentToken);
				} catch (Exception e) {
					log.error("Cannot get file location from default path " + currentToken + " for account " + account.getAccountName(), e);
				}
			}						
			
			if (paths != null && paths.size() > 0) {
				for (int i = 0; i < paths.size(); i++) {
					path = (String) paths.get(i);
					
					version = getVersionFromPath(path);
					// When isCheckVersion is false, a signature is created even if the version is
					// null or unsupported.
					if ((version != null && isVersionSupported(version)) || !unixSignature.isCheckVersion()) {						
						applicationSignature = createApplicationSignature(path, version, "/");
						validateAppPermissions(applicationSignature);
						// isPathUnique also filters duplicates within this loop, so two tokens
						// resolving to one path add a single signature.
						if (isPathUnique(applicationSignature.getPath())) {
							applicationSignatures.add(applicationSignature);							
						}
					}
				}
			}
		}
		
		return applicationSignatures;
	}
	
	protected ArrayList getLocalPathFromDefaultPath(String defaultPath) {
		ArrayList paths = new ArrayList();
		File f = null;
		
		// Any "*" anywhere in the token sends it to wildcard handling.
		if (defaultPath.indexOf("*") > -1) {
			paths = getLocalPathFromWildcardDefaultPath(defaultPath);
		} else {			
			f = new File(defaultPath);
			if (f.exists()) {
				paths.add(f.getAbsolutePath());
			} else {
				// discover reads this message once all strategies have run.
				setErrorMeassge("The specified path " + defaultPath + " does not exist");
			}
		}
		
		return paths;
	}

	protected ArrayList getNetworkPathFromDefaultPath(String defaultPath) {
		ArrayList paths = new ArrayList();
		XFileInfo[] files = null;
		
		if (defaultPath.indexOf("*") > -1) {
			paths = getNetworkPathFromWildcardDefaultPath(defaultPath);
		} else {
			//check for file
			files = telshMedia.getList(defaultPath, 2);
			if (files == null || files.length == 0) {
				//or check for directory
				files = telshMedia.getList(defaultPath, 1);
			}			
			if (files != null && files.length > 0) {
				// The returned path is telshMedia's full form of the token, not the token itself.
				paths.add(telshMedia.getFullPath(defaultPath));
			} else {
				setErrorMeassge("The specified path " + defaultPath + " does not exist or you cannot access it");
			}
		}
		
		return paths;
	}
	
	protected ArrayList getLocalPathFromWildcardDefaultPath(String wildcardDefaultPath) {
		ArrayList paths = new ArrayList();
		File[] files = null;		
		File tmp = null;
		
		// For example, "/opt/app-*" gives path "/opt" and prefix "app-", and every entry in /opt
		// whose name starts with "app-" matches; any text after the "*" is ignored.
		int slashIndex = wildcardDefaultPath.lastIndexOf("/");
		int astericIndex = wildcardDefaultPath.indexOf("*");
		
		// The "*" must come after the last "/", otherwise substring gets a begin index past its
		// end index and throws.
		if (slashIndex > -1 && astericIndex > -1) {
			String path = wildcardDefaultPath.substring(0, slashIndex);
			String folderName = wildcardDefaultPath.substring(slashIndex + 1, astericIndex);
			File directory = new File(path);
			
			if (directory != null && directory.exists()) {
				// listFiles returns both files and directories, and a null result for an
				// unreadable directory is skipped.
				files = directory.listFiles();					
								
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						tmp = files[i];
						
						if (tmp.getName().startsWith(folderName)) {
							paths.add(path + "/" + tmp.getName());							
						}
					}					
				}	
			}
		} else {
			log.info("Cannot get network path from wildcard default path " + wildcardDefaultPath);
		}
		
		return paths;
	}
	
	protected ArrayList getNetworkPathFromWildcardDefaultPath(String wildcardDefaultPath) {
		ArrayList paths = new ArrayList();
		XFileInfo[] files = null;		
		XFileInfo tmp = null;
		
		int slashIndex = wildcardDefaultPath.lastIndexOf("/");
		int astericIndex = wildcardDefaultPath.indexOf("*");
		
		if (slashIndex > -1 && astericIndex > -1) {
			String path = wildcardDefaultPath.substring(0, slashIndex);
			String folderName = wildcardDefaultPath.substring(slashIndex + 1, astericIndex);
			// The parent directory is listed remotely, and the same prefix rule as the local
			// version applies.
			files = telshMedia.getList(path, 1);
								
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					tmp = files[i];
					
					if (tmp.getName().startsWith(folderName)) {
						paths.add(path + "/" + tmp.getName());							
					}
				}					
			}			
		} else {
			log.info("Cannot get network path from wildcard default path " + wildcardDefaultPath + " on host " + getHost());
		}
		
		return paths;
	}

	/**
	 * Tries to determine application signatures version from context of specified path.
	 * If the application cannot be executed, the version from the wizard meta data is used.
	 * 
	 * @return version from specified properties
	 */
	@Override
	protected String getVersionFromPath(String path) {
		String version = null;
		// A null wrapper comes back when the executable check is switched off, and the code then
		// takes the metadata branch.
		WizardSignatureHelper.AppCanBeExecutedWrapper appCanBeExecutedWrapper = validateAppPermissions(path);
		
		// The version is read from the installation only when the executable check is configured
		// and passes; otherwise the wizard metadata version is used, which may be null.
		if (appCanBeExecutedWrapper != null && appCanBeExecutedWrapper.isCanBeExecuted()) {		
			if (isLocalhost()) {				
				version = getLocalVersionFromPath(path);
			} else {
				try {
					version = getNetworkVersionFromPath(path);
				} catch (Exception e) {
					log.error("Cannot get version from path " + path + " for account " + account.getAccountName(), e);
				}
			}
		} else if (unixSignature.getWizardInfo().getMetaData() != null){
			version = unixSignature.getWizardInfo().getMetaData().getVersion();
		}
		
		return version;
	}
	
	/**
	 * Obtains the version from the specified local path; returns null by default.
	 * @return the version
	 */
	protected String getLocalVersionFromPath(String path) {
		return null;
	}
	
	/**
	 * Like the local variant, it returns null in this class.
	 */
	protected String getNetworkVersionFromPath(String path) {
		return null;
	}
	
	@Override
	protected boolean isNetworkFileExists(String filePath) {
		XFileInfo[] files = null;		
		XFileInfo tmp = null;
		// File is used only to split the path into parent and name; a bare name with no parent
		// makes getParentFile return null, and getPath then throws.
		File file = new File(filePath);
		String parentPath = file.getParentFile().getPath();
		
		// On Windows, java.io.File gives backslashes, so they are turned into "/" before the
		// remote listing.
		parentPath = ZalmerioUtil.replaceAll(parentPath, "\\", "/");
		files = telshMedia.getList(parentPath, 2);
						
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				tmp = files[i];
				
				// The name must match exactly, including case.
				if (tmp.getName().equals(file.getName())) {
					return true;					
				}
			}					
		}
		
		return false;
	}
	
	@Override
	protected WizardSignatureHelper.AppCanBeExecutedWrapper validateAppPermissions(String path) {		
		// Returning null here means getVersionFromPath falls back to the metadata version.
		if (!isUseCanBeExecutedCheck()) {
			return null;
		}
		WizardSignatureHelper.AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		// For example, "file:bin/app;dir:conf" produces one file check and one directory check,
		// each relative to path.
		String[] canBeExecutedChecks = unixSignature.getCanBeExecutedCheck().split(";");
		String canBeExecutedCheck = null;
		
		if (canBeExecutedChecks != null && canBeExecutedChecks.length > 0) {
			// Checks run in order until one passes; if none passes, the wrapper from the last
			// recognised check is returned, with that check's message.
			for (int i = 0; i < canBeExecutedChecks.length; i++) {
				canBeExecutedCheck = canBeExecutedChecks[i];
				if (canBeExecutedCheck.startsWith("file:")) {
					canBeExecutedCheck = canBeExecutedCheck.substring("file:".length());
					appCanBeExecutedWrapper = validateFilePermissions(path, canBeExecutedCheck);
				} else if (canBeExecutedCheck.startsWith("dir:")) {
					canBeExecutedCheck = canBeExecutedCheck.substring("dir:".length());
					appCanBeExecutedWrapper = validateDirPermissions(path, canBeExecutedCheck);
				} else {
					// An unknown prefix leaves the wrapper from the previous check unchanged.
					log.error("Invalid type of check " + canBeExecutedCheck, new Throwable());
				}
				
				if (appCanBeExecutedWrapper != null && appCanBeExecutedWrapper.canBeExecuted) {
					break;
				}
			}
		}
		
		return appCanBeExecutedWrapper;
	}

	protected WizardSignatureHelper.AppCanBeExecutedWrapper validateFilePermissions(String path, String file) {
		WizardSignatureHelper.AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		
		// A remote check that throws is logged and yields null, which counts as not executable.
		if (isLocalhost()) {
			appCanBeExecutedWrapper = validateLocalFilePermissions(path, file);
		} else {
			try {
				appCanBeExecutedWrapper = validateNetworkFilePermissions(path, file);
			} catch (Exception e) {
				log.error("Cannot validate permissions of file " + file, e);
			}
		}
		
		return appCanBeExecutedWrapper;
	}
	
	protected WizardSignatureHelper.AppCanBeExecutedWrapper validateLocalFilePermissions(String path, String file) {
		WizardSignatureHelper.AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;		
		
		boolean canBeExecuted = true;
		String message = null;
		
		// Ensures a single "/" at the join; for example, "/opt/app" and "bin/start" become
		// "/opt/app/bin/start".
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		
		path = path + file;
		
		File f = new File(path);
		// Existence is checked first, then read permission; in both cases a wrapper is returned,
		// with a null message when both checks pass.
		if (!f.exists()) {
			canBeExecuted = false;
			message = unixSignature.getWizardInfo().getName() + " was not found under the specified path";
		} else if (!f.canRead()) {
			canBeExecuted = false;
			message = "No read permissions";
		}
		
		appCanBeExecutedWrapper = new WizardSignatureHelper.AppCanBeExecutedWrapper(canBeExecuted, message);
		
		return appCanBeExecutedWrapper;
	}
	
	protected WizardSignatureHelper.AppCanBeExecutedWrapper validateNetworkFilePermissions(String path, String file) throws IOException {
		WizardSignatureHelper.AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		
		boolean canBeExecuted = true;
		String message = null;
		
		// Path and file are passed separately here; any non-null message from telshMedia is
		// replaced with the generic "No read permissions".
		message = telshMedia.validateFilePermissions(path, file);
		if (message != null) {
			canBeExecuted = false;
			message = "No read permissions";			
		}
		
		appCanBeExecutedWrapper = new WizardSignatureHelper.AppCanBeExecutedWrapper(canBeExecuted, message);
		
		return appCanBeExecutedWrapper;
	}
	
	protected WizardSignatureHelper.AppCanBeExecutedWrapper validateDirPermissions(String path, String dir) {
		WizardSignatureHelper.AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		
		if (isLocalhost()) {
			appCanBeExecutedWrapper = validateLocalDirPermissions(path, dir);
		} else {
			try {
				appCanBeExecutedWrapper = validateNetworkDirPermissions(path, dir);
			} catch (Exception e) {
				log.error("Cannot validate permissions of directory " + dir, e);
			}
		}
		
		return appCanBeExecutedWrapper;
	}
	
	protected WizardSignatureHelper.AppCanBeExecutedWrapper validateLocalDirPermissions(String path, String dir) {
		WizardSignatureHelper.AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		
		boolean canBeExecuted = true;
		String message = null;
		
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		
		path = path + dir;
		
		File f = new File(path);
		if (!f.exists()) {
			canBeExecuted = false;
			message = unixSignature.getWizardInfo().getName() + " was not found under the specified path";
		} else if (!f.canRead()) {
			canBeExecuted = false;
			message = "No read permissions";
		}
		
		appCanBeExecutedWrapper = new WizardSignatureHelper.AppCanBeExecutedWrapper(canBeExecuted, message);
		
		return appCanBeExecutedWrapper;
	}
	
	protected WizardSignatureHelper.AppCanBeExecutedWrapper validateNetworkDirPermissions(String path, String dir) throws IOException {
		WizardSignatureHelper.AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		
		boolean canBeExecuted = true;
		String message = null;
		
		// Unlike the file variant, path and directory are joined here, and only the joined path is
		// sent.
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		
		path = path + dir;
		
		message = telshMedia.validateDirPermissions(path);
		if (message != null) {
			canBeExecuted = false;
			message = "No read permissions";			
		}
		
		appCanBeExecutedWrapper = new WizardSignatureHelper.AppCanBeExecutedWrapper(canBeExecuted, message);
		
		return appCanBeExecutedWrapper;
	}
	
	/**
	 * Checks wheather the provided string ends with specified value, but it does not contains the word 'echo', which is part of the comman thet was executed.
	 * 
	 * @param str the string to be tested
	 * @param pattern the string value to be matched
	 * @return 'true' if the string ends with the specified value and does not contains the word 'echo', otherwise 'false'
	 */
	protected boolean isEndOfPattern(String str, String pattern) {
		// For example, the echoed input "cmd ; echo endSearchPathCommand" is rejected, while the
		// printed line "endSearchPathCommand" is accepted, even with a prompt in front of it.
		return str.endsWith(pattern) && str.indexOf("echo") == -1;
	}
	
	protected String executeLocalProcess(String processCommand, boolean writeErrorToLog) {
		String processOutput = null;
		Process p = null;
		
		InputConsumer in = null;
		InputConsumer err = null;
		
		Thread inThread = null;
		Thread errThread = null;
		
		if (log.isDebugEnabled()) {
			log.debug("Executing process " + processCommand);
		}
				
		try {									
			//start execution
			p = Runtime.getRuntime().exec(processCommand);
			
			in = new InputConsumer(p.getInputStream());
			// Both output streams are drained on their own threads so the child process does not
			// block on a full pipe.
			inThread = new Thread(in);
			inThread.start();
			err = new InputConsumer(p.getErrorStream());				
			errThread = new Thread(err);
			errThread.start();										
			
			int exitVal = p.waitFor();
			if (exitVal == 0) {
				//read output from process
				inThread.join();	
				errThread.join();					
				// On a non-zero exit or an exception, processOutput stays null.
				processOutput = in.getPrompt();
			} else {
				if (writeErrorToLog) {
					log.error("Failed to execute process " + processCommand + ", exit value was " + exitVal);
				}
			}
		} catch (Exception e) {
			log.error("Failed to create process " + processCommand, e);
		} finally {
			if (in != null) {
				// dispose only sets a flag, and interrupt does not unblock a stream read, so a
				// thread stuck in read ends when the stream closes.
				in.dispose();
				inThread.interrupt();
				inThread = null;
			}
			
			if (err != null) {
				err.dispose();
				errThread.interrupt();
				errThread = null;
			}
		}		  	
		
		return processOutput;
	}

	protected boolean prepareMedia() {
		if (getHost() != null) {
			// If getHost returns null, telshMedia keeps whatever it held before.
			telshMedia = (TelShManager) media;
		}
		
		// A disconnected or missing manager stops preparation before any session is taken.
		if (telshMedia != null && telshMedia.isConnected()) {
			session = telshMedia.getSession();						
		} else {
			return false;
		}
		
		if (session != null) {
			try {
				// An existing pseudo-terminal is reused; otherwise one is requested, and the shell
				// is started only once a terminal exists.
				if (session.hasPseudoTerminal() ||
						telshMedia.requestPseudoTerminal(session, "dumb", 500, 100)) {						
					if (telshMedia.startShell(session)) {						
						output = session.getOutputStream();
						// These streams are what every network discovery method writes to and
						// reads from.
						reader = new BufferedReader(new InputStreamReader(session.getInputStream()));						
					} else {
						log.error("Failed to start shell", new Throwable());
						return false;
					}
				} else {
					log.error("Failed to get pseudo terminal on host " + telshMedia.getAccount().getNetAddress(), new Throwable());
					return false;
				}	
	
				try {
					// The pause comes before the first command is written, and an interruption is
					// ignored.
					Thread.sleep(250);
				} catch (InterruptedException e) {
					//do nothing
				}
				
				return true;
			} catch (Exception e) {
				log.error("Failed to prepare media for command " + unixSignature.getSearchInstallationCommand(getOsType()) + " with search term " + unixSignature.getSearchTerm() + " for account " + account.getAccountName(), e);
				return false;
			}
		}
		
		return false;
	}
	
	protected void releaseMedia() {				
		// Only an opened session is closed; reader and output are cleared with it, so later
		// network calls need a new prepareMedia.
		if (telshMedia != null && session != null) {
			try {
				telshMedia.closeSession(session);
				// session is cleared only when closing succeeds, while reader and output are
				// cleared either way.
				session = null;
			} catch (IOException e) {
				log.error("Faield to close session", e);
			}
			reader = null;
			output = null;
		}									
	}	
	
	protected byte[] readFile(File file, TelShManager media) {
		// This local reader and session are separate from the fields of the same name; the session
		// comes from the media argument and is closed in finally.
		LinearFileSshMediaReader reader = new LinearFileSshMediaReader();
		TelShSession session = media.getSession();
		if (session == null) {
			log.error("Failed to init session for file " + file, new Throwable());
			return null;
		}
		SshFileHandler handler = media.createSshhandler(session, false, 5000, 100, 100000);
		byte[] bytes = null;		
		
		try {
			if (handler.initSession(media)) {
				// The parent directory is listed in Unix form, and the exact file name is searched
				// for to build a MediaFile with its size and modification time.
				XFileInfo[] info = media.getFileList(getUnixStylePath(file.getParentFile()));
				XFileInfo currFile = null;
				MediaFile tmp = null;
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						currFile = info[i];
						if (currFile.getName().equals(file.getName())) {
							tmp = new MediaFile(currFile.getDirectory(), currFile.getName());
							tmp.setIsDirectory(false);
							tmp.setLength(currFile.getSize());
							tmp.setLastModified(currFile.getLastupdate());
							break;
						}
					}
				}
				
				if (tmp != null) {					
					reader.setFile(tmp);
					reader.setOfflineHandler(handler);
					reader.setMedia(media);
					
					// The whole file is read from offset 0, with its length cast to int.
					bytes = reader.read(0, (int) tmp.length());
				}
			}
		} catch (IOException e) {
			//read failure is ignored, bytes read so far are returned
		} finally {
			try {
				media.closeSession(session);
			} catch (Exception e) {
				//do notheing
			}
		}
		
		// Null is returned when the session is missing, the handler cannot initialise, or the file
		// is not listed.
		return bytes;
	}

	protected String getUnixStylePath(File dir) {
		String path = null;
		if (dir != null) {
			// The regex "\\\\" matches one backslash; for example, "\opt\app" becomes "/opt/app",
			// and "opt/app" gets a leading "/".
			path = dir.getPath().replaceAll("\\\\", "/");
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
		}
		
		return path;
	}
	
	/**
	 * Copies a stream byte by byte into a buffer on its own thread, so another thread can read the
	 * text collected so far.
	 */
	public class InputConsumer implements Runnable {
		
		InputStream is = null;		
		
		/**
		 * Stays null until run starts, so getPrompt can return null if it is called first.
		 */
		StringBuffer prompt = null;
		
		boolean isStopped = false;		
		
		public InputConsumer(InputStream is) {
			this.is = is;			
		}
		
		@Override
		public void run() {
			prompt = new StringBuffer();
			BufferedInputStream bis = new BufferedInputStream(is);
			int read = 0;
			
			// The loop ends at end of stream or once dispose sets the stop flag, checked between
			// reads.
			while (!isStopped && read > -1) {
				try {
					read = bis.read();					
					
					if (read > -1) {
						// Appending under this object's lock matches the synchronized getters, so
						// readers never see a half-updated buffer.
						synchronized (this) {
							// Each byte becomes one char, so only single-byte text is kept intact.
							prompt.append((char) read);
						}
					}
				} catch (Exception e) {
					if (!(e instanceof InterruptedException)) {
						log.error("Failed to consume input", e);
					}
				}
			}		
		}
		
		public synchronized String getPrompt() {
			if (prompt != null) {
				return prompt.toString();
			}
			return null;
		}
		
		public synchronized boolean hasPrompt() {
			return prompt != null && prompt.length() > 0;
		}
		
		/**
		 * Replaces the buffer; text appended afterwards starts from empty.
		 */
		public synchronized void clearPrompt() {
			prompt = new StringBuffer();
		}
		
		public void dispose() {
			isStopped = true;
		}
	}
}
