/*
 * Downloads, uploads and lists files over SSH by starting external ssh, scp and sftp client
 * programs and talking to them through their standard streams. updateSshUtil loads defaults from
 * the SSH configuration, and the constructor then lets environment parameters, looked up by the
 * key names just loaded, override them. connect tests a login with the ssh client.
 * putFileAtLocation and send run one scp or sftp process per transfer, with listener threads
 * reading the client output to track progress. Each transfer process is kept in processes while it
 * runs so close can destroy it, and close also deletes the password file written for the clients.
 * With useProxy set, connect, getSession and getList hand the work to a pool.
 */
package zalmerio.eye.media.telsh;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.env.ZalmerioMemoryEnvironment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.config.SshConfigurationQuery;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Relies on TelShManager for the account, the sessions map, sshStatus, statusFile, isStopped and
 * the pool; the transfer methods here start child processes.
 */
public class ExtClientTelShManager extends TelShManager {
	static final long serialVersionUID = -3940097467613789688L;
	
	/**
	 * Names of the environment parameters that may override the matching client settings below;
	 * updateSshUtil sets them, for example externalSshClient for the ssh client path.
	 */
	protected String extSshClientPathEnvKey; 
	protected String extSshClientArgsEnvKey; 
	protected String extScpClientPathEnvKey; 
	protected String extScpClientArgsEnvKey; 
	protected String extSftpClientPathEnvKey; 
	protected String extSftpClientArgsEnvKey; 
	protected String extSftpClientStopSignEnvKey; 
	protected String extSftpClientTransferRegexpEnvKey; 
		
	/**
	 * Timeouts and polling intervals in milliseconds, read from the SSH configuration with
	 * defaults of 5000 and 100.
	 */
	protected int extSshConnectTimeout;
	protected int extSshConnectSleepInterval;
	protected int extSftpDownloadTimeout;
	protected int extSftpDownloadSleepInterval;
	/**
	 * Client programs and argument templates; the templates hold [PASSWORD_FILE], [PASSWORD],
	 * [USERNAME] and [HOST] placeholders that clientCommandArgs fills for the account.
	 */
	protected String extSshClientPath;
	protected String extSshClientArgs;
	protected String extScpClientPath;
	protected String extScpClientArgs;
	protected String extSftpClientPath;
	protected String extSftpClientArgs;
	/**
	 * Text that marks the sftp prompt, and the regular expression whose first group gives the
	 * transfer percentage in a client output line.
	 */
	protected String extSftpClientStopSign;
	protected String extSftpClientTransferRegexp;
	
	/** holds running scp/sftp processes */
	protected ArrayList processes = null;
	/** holds environment setting */
	protected ZalmerioMemoryEnvironment env = null;
	/** holds the account password for the clients, which read it from this file */
	protected File passwordFile = null;
		
	/** Constructor */
	public ExtClientTelShManager() {
		super();
		processes = new ArrayList();
		// Must run before the environment lookups below, since it sets both the default values and
		// the env key names they use.
		updateSshUtil(createSshConfigurationQuery());
		env = new ZalmerioMemoryEnvironment();
		// Each setting keeps its configured value unless the environment has a parameter under its
		// key; for example, a value under externalSftpClient replaces the default sftpg3.
		if (env.getEnvParam(extSshClientPathEnvKey)!=null) {extSshClientPath = env.getEnvParam(extSshClientPathEnvKey);}
		if (env.getEnvParam(extSshClientArgsEnvKey)!=null) {extSshClientArgs = env.getEnvParam(extSshClientArgsEnvKey);}
		if (env.getEnvParam(extScpClientPathEnvKey)!=null) {extScpClientPath = env.getEnvParam(extScpClientPathEnvKey);}
		if (env.getEnvParam(extScpClientArgsEnvKey)!=null) {extScpClientArgs = env.getEnvParam(extScpClientArgsEnvKey);}
		if (env.getEnvParam(extSftpClientPathEnvKey)!=null) {extSftpClientPath = env.getEnvParam(extSftpClientPathEnvKey);}
		if (env.getEnvParam(extSftpClientArgsEnvKey)!=null) {extSftpClientArgs = env.getEnvParam(extSftpClientArgsEnvKey);}
		if (env.getEnvParam(extSftpClientStopSignEnvKey)!=null) {extSftpClientStopSign = env.getEnvParam(extSftpClientStopSignEnvKey);}
		if (env.getEnvParam(extSftpClientTransferRegexpEnvKey)!=null) {extSftpClientTransferRegexp = env.getEnvParam(extSftpClientTransferRegexpEnvKey);}
	}
	
	/**
	 * @see zalmerio.eye.media.telsh.TelShManager#connect(zalmerio.eye.media.Account)
	 */
	public synchronized boolean connect(Account account) {
		// Stores the account first, because the command builders and getSession read it.
		setAccount((TelnetAccount) account);
		// With a proxy, the pool for this account performs the connection and its result becomes
		// isConnected.
		if (useProxy) {
			pool = TelShMediaPoolManager.getInstance().getPool((TelnetAccount)account);
			isConnected = pool.connect(this);
			return isConnected; 
		} else {
			ExtProcessWrapper processWrapper = null;
			Process p = null;						
			OutputStream outstream = null;
			try {
				sshStatus.setCurrentStatus("Login");
				FileUtil.writeMessageToFile(statusFile, "Login");
				
				// Starts the ssh client and waits up to extSshConnectTimeout for it to print
				// anything on stdout, which counts as a successful login.
				processWrapper = connectProcess(); 
				p = processWrapper.getProcess();				
				if ((processWrapper!=null) && processWrapper.isConnected() && (p!=null)) {
					// we disconnect the process at this point
					outstream = p.getOutputStream();
					// This login process only proves that the credentials work: it is told to exit
					// on stdin and then destroyed whether or not it reacts.
					outstream.write("exit\n".getBytes());
					outstream.flush();
					p.destroy(); // just in case
					p = null;
				} 
				
				if ((processWrapper!=null) && processWrapper.isConnected()) {
					isConnected = true;
					// The working session uses a separate client process, because getSession runs
					// connectProcess again.
					globalSession = getSession();
					updateLessVersion();
				} else {
					log.error("Connection to account "+account.getAccountName()+" could not be completed, error is: "+(processWrapper==null?"":processWrapper.getError()));
					errorMessage = "Connection to account " + account.getAccountName() + " could not be completed"+(processWrapper==null?"":", error is: "+processWrapper.getError());
					isConnected = false;
					if (outstream!=null) {
						outstream.close();
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("Connection to account " + account.getAccountName() + " was completed");
				}
			} catch (Exception e) {
				// Any failure, including one from getSession, goes to the status, the status file
				// and the failed file, and marks the status failed.
				sshStatus.setCurrentStatus("Failed to connect due to error:"+e.getMessage());
				FileUtil.writeMessageToFile(statusFile, "Failed to connect due to error:"+e.getMessage());
				FileUtil.writeMessageToFile(failedFile, "Failed to connect due to error:"+e.getMessage());
				sshStatus.setFailed(true);							
				log.error("Failed to connect ssh client, , input is " + (processWrapper==null?"":processWrapper.getError()), e);
				errorMessage = "Failed to connect due to error:"+e.getMessage();
				return false;				
			} 
			
			return isConnected;
		}
	}
	
	/**
	 * @see zalmerio.eye.media.telsh.TelShManager#updateSshUtil(zalmerio.eye.media.telsh.config.SshConfigurationQuery)
	 */
	protected void updateSshUtil(SshConfigurationQuery sshConfigurationQuery) {
		super.updateSshUtil(sshConfigurationQuery);
		// With the defaults, the connect wait polls about 50 times (5000 / 100) before it gives
		// up.
		extSshConnectTimeout = sshUtil.getPropertyAsInt("extSshConnectTimeout", 5000); // 5 seconds
		extSshConnectSleepInterval = sshUtil.getPropertyAsInt("extSshConnectSleepInterval", 100); // 100 milliseconds
		extSftpDownloadTimeout = sshUtil.getPropertyAsInt("extSftpDownloadTimeout", 5000); // 5 seconds
		extSftpDownloadSleepInterval = sshUtil.getPropertyAsInt("extSftpDownloadSleepInterval", 100); // 100 miliseconds
		
		extSshClientPath = sshUtil.getProperty("extSshClientPath", "sshg3");
		// Each ...EnvKey value names the environment parameter that the constructor checks to
		// override the setting loaded just before it.
		extSshClientPathEnvKey = sshUtil.getProperty("extSshClientPathEnvKey", "externalSshClient");
		// The default passes the password through a file: [PASSWORD_FILE] becomes the path written
		// by writePasswordFile, and [USERNAME]@[HOST] becomes the login target.
		extSshClientArgs = sshUtil.getProperty("extSshClientArgs", "--password=file://[PASSWORD_FILE] [USERNAME]@[HOST]");
		extSshClientArgsEnvKey = sshUtil.getProperty("extSshClientArgsEnvKey", "externalSshClientArgs");
		
		extScpClientPath = sshUtil.getProperty("extScpClientPath", "scpg3");
		extScpClientPathEnvKey = sshUtil.getProperty("extScpClientPathEnvKey", "externalScpClient");
		// Ends with a colon and no trailing blank, so scpCommandArray and scpUploadCommandArray
		// join the remote path onto the user@host: argument.
		extScpClientArgs = sshUtil.getProperty("extScpClientArgs", "-a -q -Q --password=file://[PASSWORD_FILE] [USERNAME]@[HOST]:");
		extScpClientArgsEnvKey = sshUtil.getProperty("extScpClientArgsEnvKey", "externalScpClientArgs");
		
		extSftpClientPath = sshUtil.getProperty("extSftpClientPath", "sftpg3");
		extSftpClientPathEnvKey = sshUtil.getProperty("extSftpClientPathEnvKey", "externalSftpClient");
		extSftpClientArgs = sshUtil.getProperty("extSftpClientArgs", "--password=file://[PASSWORD_FILE] [USERNAME]@[HOST]");
		extSftpClientArgsEnvKey = sshUtil.getProperty("extSftpClientArgsEnvKey", "externalSftpClientArgs");
		extSftpClientStopSign = sshUtil.getProperty("extSftpClientStopSign", "sftp>");
		extSftpClientStopSignEnvKey = sshUtil.getProperty("extSftpClientStopSignEnvKey", "sftpPrompt");
		// Group 1 captures the digits before a percent sign that follows whitespace; a line such
		// as 'data.bin   42%  1.2MB' yields 42.
		extSftpClientTransferRegexp = sshUtil.getProperty("extSftpClientTransferRegexp", ".*\\s+(\\d+)%.*");
		extSftpClientTransferRegexpEnvKey = sshUtil.getProperty("extSftpClientTransferRegexpEnvKey", "sftpTransferRegexp");				
	}
	
	/**
	 * @see zalmerio.eye.media.telsh.TelShManager#getSession()
	 */
	public TelShSession getSession() {
		if (log.isDebugEnabled()) {
			log.debug("Getting session for account " + account.getAccountName());
		}
		// Only SFTP and SCP accounts get a session; any other connection type returns null.
		if ((account.getTypeOfConnecion().equals("SFTP")) || (account.getTypeOfConnecion().equals("SCP"))) {
			TelShSession session = null;  
			if (useProxy) {
				// With a proxy the pool supplies the session, and sessions stores its id both as
				// key and as value.
				session = getPool().getSession(null);
				synchronized (sessions) {
					sessions.put(session.getId(), session.getId());
				}
				return session; 
			} else {
				// Without a proxy each call starts a fresh ssh client process; when the wrapper
				// holds no process, nothing is registered and null is returned.
				ExtProcessWrapper processWrapper = connectProcess(); 
				Process p = processWrapper.getProcess();
				if (p!=null) {
					synchronized (processes) {
						session = new X509TelShSession(p);
					}
					
					synchronized (sessions) {
						sessions.put(session.getId(), session);
					}
				} 
				return session;
			}
		} else {
			return null;
		}
	}
	
	protected ExtProcessWrapper connectProcess() {
		ExtProcessWrapper processWrapper = null;
		Process p = null;		
		InputConsumer in = null;
		InputConsumer err = null;
		Thread inThread = null;
		Thread errThread = null;
		// This string serves only the log messages, with the password masked; the process itself
		// gets an argument array.
		String processCommand = constructSshCommand();
		if (log.isDebugEnabled()) {
			log.debug("Executing process " + hidePassword(processCommand) + " for account "
					+ account.getAccountName());
		}
		try {
			// Runs the client with one array element per argument, so no shell parses it and
			// account values are not split on blanks.
			p = Runtime.getRuntime().exec(toArray(clientCommandArgs(extSshClientPath, extSshClientArgs)));
			in = new InputConsumer(p.getInputStream());
			inThread = new Thread(in);
			inThread.start();
							
	 		err = new InputConsumer(p.getErrorStream());	 		
			errThread = new Thread(err);
			errThread.start();
			
			// Polls every extSshConnectSleepInterval until the first stdout byte arrives or
			// extSshConnectTimeout passes.
			long timestamp = System.currentTimeMillis();
			while (!in.hasPrompt() && ((System.currentTimeMillis() - timestamp) < extSshConnectTimeout)) {
				Thread.sleep(extSshConnectSleepInterval);
			}
			
			// Any stdout output counts as connected; the buffer is cleared so later checks start
			// empty.
			if (in.hasPrompt()) {
				in.clearPrompt();						
				processWrapper = new ExtProcessWrapper(p, true, err.getPrompt());
			} else {
				// On timeout the wrapper is marked not connected, and its error is a timeout note
				// followed by the stderr text collected so far.
				processWrapper = new ExtProcessWrapper(p, false, "Connection timed out " + err.getPrompt());
			}
		} catch (Exception e) {
			log.error("Failed to create process " + hidePassword(processCommand), e);
			// If the process cannot be started, the method returns null.
			return processWrapper;
		} finally {
			// Both consumers are stopped whatever happened; dispose sets the flag checked between
			// reads, so a thread ends after its next byte or at end of stream.
			if (in != null) {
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
		return processWrapper;
	}
	
	/**
	 * @see zalmerio.eye.media.telsh.TelShManager#close()
	 */
	public synchronized boolean close() {
		if (log.isDebugEnabled()) {
			log.debug("Closing external media for account " + account.getAccountName());
		}
		// The superclass is closed first; then the transfer processes started here are destroyed.
		super.close();
		Iterator i = null;
		Process p = null;
		synchronized(processes) {
			// Iterates over a copy taken under the lock, so destroying processes does not hold the
			// lock that transfer threads need to add or remove theirs.
			i = new ArrayList(processes).iterator();
		}
		while (i.hasNext()) {
			if (log.isDebugEnabled()) {
				log.debug("Killing process for account " + account.getAccountName());
			}
			p = (Process)i.next();
			if (p != null) {
				p.destroy();
			}
		}
		synchronized(processes) {
			processes.clear();
		}
		// Removes the password file from disk; writePasswordFile makes a new one if a client needs
		// it later.
		if (passwordFile != null) {
			passwordFile.delete();
		}
		
		return true;
	}
	
	/**
	 * @see zalmerio.eye.media.Media#getList(java.lang.String, int)
	 */
	public synchronized XFileInfo[] getList(String source, int mode) {
		try {
			// With a proxy the pool's media lists the directory; if there is no media, the result
			// is an empty array.
			if (useProxy) {
				TelShManager proxyMedia = getPool().getMedia();
				if (proxyMedia==null) {
					return new XFileInfo[0];
				} else {
					return proxyMedia.getList(source, mode);
				}			
			} else {
				// A null source yields an empty array rather than an error, as does any exception
				// below.
				if (source==null) {
					return new XFileInfo[0];
				}
				ArrayList infos = new ArrayList();
				XFileInfo in = null;
				// The source goes through verfiyDirectory before getFileListByLs from the
				// superclass lists it.
				source = verfiyDirectory(source);
				List files = getFileListByLs(source, mode);
				File f = null;			
				if (files!=null) {
					for (int i=0; i<files.size(); i++) {
						f = (File) files.get(i);					
						
						// Mode filter: mode 1 keeps only directories, mode 2 only files, and any
						// other value keeps both; directories named . or .. are always dropped.
						// For example, with mode 2 a directory logs is skipped and a file a.txt is
						// kept.
						if ((f.isDirectory())?((mode!=2) && 
													(f.getName().compareTo(".")!=0) && 
													(f.getName().compareTo("..")!=0)):
												(mode!=1))
						{
							in = new XFileInfo();
							in.setName(f.getName());				
							// Timestamp, size and type come from the File objects that the listing
							// returned.
							in.setLastupdate(f.lastModified());
							in.setSize(f.length());
							// Each entry records the source directory it was listed from.
							in.setDirectory(source); // TODO: constants or something of type to indicate format of this field
							in.setIsDirectory(f.isDirectory());
							infos.add(in);
						}
					}
				}
				
				return (XFileInfo[]) infos.toArray(new XFileInfo[infos.size()]);
			}
		} catch (Exception e) {
			return new XFileInfo[0];
		}
	}
	
	/**
	 * Downloads source plus fileName into targetFile and returns true on success; SCP accounts
	 * copy directly, and other accounts go through sftp into a temporary ext directory beside the
	 * target.
	 */
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch) {
		if (log.isDebugEnabled()) {
			log.debug("Putting file " + source + fileName + " in folder "
					+ targetFile.getAbsoluteFile()+ " for account " + account.getAccountName());
		}
		Process scpProcess = null;
		Process sftpProcess = null;
		Thread inputListenerThread = null;
		Thread errorListenerThread = null;
		SftpInputListener inputListener = null;
		SftpErrorListener errorListener = null;
		
		String scpCommand = null;
		String sftpCommand = null;
		File destDir = null;
		File tempFile = null;
		boolean result = false;
		boolean needToCopy = false;
		// Resets the stop flag so that a stop from an earlier transfer does not end this one.
		isStopped = false;
		sshStatus.setCurrentStatus("Downloading files");
		FileUtil.writeMessageToFile(statusFile, "Downloading files");
		try {
			source = verfiyDirectory(source);
					
			// The remote path joins source and fileName with no separator added here.
			String pth = source + fileName;
	
			if (account.getTypeOfConnecion().equals("SCP")) {
				sshStatus.setCurrentStatus("Copy file (SCP) " + pth);
				FileUtil.writeMessageToFile(statusFile, "Copy file (SCP) " + pth);
				scpCommand = constructScpCommand(pth, targetFile	.getAbsolutePath());
				if (log.isDebugEnabled()) {
					log.debug("Executing command " + hidePassword(scpCommand)
							+ " for account " + account.getAccountName());
				}
				// scp writes straight to the target; the process is listed in processes while it
				// runs so close can destroy it, and waitFor blocks until it exits.
				scpProcess = Runtime.getRuntime().exec(scpCommandArray(pth, targetFile.getAbsolutePath()));
				synchronized(processes) {
					processes.add(scpProcess);
				}
				int exitCode = scpProcess.waitFor();
				if (log.isDebugEnabled()) {
					log.debug("Command " + hidePassword(scpCommand) + " for account "
							+ account.getAccountName() + " finished");
				}
				synchronized(processes) {
					processes.remove(scpProcess);
				}
				if (exitCode != 0) {
					log.error("Failed to copy file (SCP) " + pth + ", exit code is " + exitCode);
					errorMessage = "Failed to copy file (SCP) " + pth + ", exit code is " + exitCode;
					return false;
				}
				sshStatus.setCurrentStatus("Finished copy file (SCP)" + pth);
				FileUtil.writeMessageToFile(statusFile, "Finished copy file (SCP)" + pth);
				// Returning inside try still runs finally, which finds no sftp process or listener
				// thread and leaves the returned value alone.
				return true;
			}
			
			sshStatus.setCurrentStatus("Open file " + pth);
			FileUtil.writeMessageToFile(statusFile, "Open file " + pth);
			sftpCommand = constructSftpCommand();
			if (log.isDebugEnabled()) {
				log.debug("Executing command " + hidePassword(sftpCommand)
						+ " for account " + account.getAccountName());
			}
			// One interactive sftp client per download; executeSftpCommand writes the commands to
			// its stdin.
			sftpProcess = Runtime.getRuntime().exec(toArray(clientCommandArgs(extSftpClientPath, extSftpClientArgs)));
			synchronized(processes) {
				processes.add(sftpProcess);
			}
			
			if (targetFile != null) {
				sshStatus.setCurrentStatus("Copy file " + pth);
				FileUtil.writeMessageToFile(statusFile, "Copy file " + pth);
				destDir = new File(targetFile.getParentFile().getAbsoluteFile()	+ File.separator + "ext");
				tempFile = new File(destDir.getAbsoluteFile() + File.separator + fileName);
				if (!destDir.exists()) {
					destDir.mkdir();
				}
								
				if (destDir.exists()) {				
					
					// clean ext directory
					File[] files = destDir.listFiles();
					// Emptying the directory first removes leftovers, so the size check and the
					// final copy see only this download's file.
					for (int i=0;((files!=null) && (i<files.length));i++) {
						files[i].delete();
					}
					
					// The listeners start before any command is sent, so the client output is
					// consumed and parsed for progress from its first line.
					inputListener = new SftpInputListener(sftpProcess);
					inputListenerThread = new Thread(inputListener);
					inputListenerThread.start();
					// start monitoring error thread
					errorListener = new SftpErrorListener(sftpProcess);
					errorListenerThread = new Thread(errorListener);
					errorListenerThread.start();
					
					// cd sets the remote directory, lcd makes the client write into the ext
					// directory, and get fetches the file; handlePath quotes paths that contain
					// blanks.
					sftpCommand = "cd " + handlePath(source);
					if (log.isDebugEnabled()) {
						log.debug("Executing command " + sftpCommand + " for account " + account.getAccountName());
					}
					executeSftpCommand(sftpProcess, sftpCommand);
					
					sftpCommand = "lcd " + handlePath(destDir.getAbsolutePath());
					if (log.isDebugEnabled()) {
						log.debug("Executing command " + sftpCommand + " for account " + account.getAccountName());
					}
					executeSftpCommand(sftpProcess, sftpCommand);
					
					sftpCommand = "get " + handlePath(pth);
					if (log.isDebugEnabled()) {
						log.debug("Executing command " + sftpCommand + " for account " + account.getAccountName());
					}
					executeSftpCommand(sftpProcess, sftpCommand);
					
					// timestamp marks the last progress seen, so extSftpDownloadTimeout limits a
					// stall, not the whole download.
					long timestamp = System.currentTimeMillis();
					
					// wait until the download completes, stalls past the timeout or is stopped
					while (!isStopped && (!inputListener.isCompleted()) && ((System.currentTimeMillis() - timestamp) < extSftpDownloadTimeout)) {
						if (inputListener.getPercentage() != null) {	
								if (log.isDebugEnabled()) {
									log.debug("Completed so far " + inputListener.getPercentage() + "% for account " + account.getAccountName());
								}
								sshStatus.setCurrentStatus("Completed so far " + inputListener.getPercentage() + "%");
								FileUtil.writeMessageToFile(statusFile, "Completed so far " + inputListener.getPercentage() + "%");								
						}
						
						// During administration only dataToFetch bytes are needed: once the
						// partial file is larger, the transfer stops and the data received so far
						// is marked for copying. E.g. with dataToFetch 1000, the first check that
						// finds 1001 bytes or more ends the loop.
						if (isDuringAdministration && (tempFile.length()>dataToFetch)) {
							if (log.isDebugEnabled()) {
								log.debug("Stopping administration for account " + account.getAccountName());
							}
							isStopped = true;
							needToCopy = true;								
							break;									
						}
												
						// isDownloading means progress since the last check: the listener sets it
						// on each matching line, and the loop clears it after moving timestamp.
						// With the defaults, five seconds without a progress line end the wait.
						if (inputListener.isDownloading()) {
							timestamp = System.currentTimeMillis(); // update last download timestamp
							inputListener.isDownloading = false;
						}
						Thread.sleep(extSftpDownloadSleepInterval);
					}
				} else {
					log.error("Failed to put file " + pth + " at location " + targetFile.getAbsolutePath());
					return false;
				}
			} else {				
				return false;
			}
		} catch (Exception e) {
			// An exception during a stop, or while a stop file exists, still counts as success and
			// copies what was downloaded.
			if (stopFileExists() || isStopped) {
				needToCopy = true;
				result = true;
			} else {
				log.error("Failed to put file at location, input is " + (inputListener==null?"":inputListener.getInput()) + ", error is " + (errorListener==null?"":errorListener.getError()), e);
				errorMessage = e.getMessage();
				result = false;
			}
		} finally {
			// Cleanup and the final copy happen only on the sftp path; the copy runs when the
			// listener saw 100% or when needToCopy was set.
			if (sftpProcess != null) {
				// Without completion or needToCopy the download failed, unless a stop caused it,
				// in which case result keeps its earlier value.
				if ((inputListener == null) || ((!inputListener.isCompleted()) && (!needToCopy))) {
					if (!isStopped) {
						log.error("Failed to copy " + source + fileName + ((errorListener==null)?"":", error is " + errorListener.getError()));
						result = false;
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Download is complete for account " + account.getAccountName() +  ", copying " + tempFile.getAbsolutePath()
								+ " to " + targetFile.getAbsolutePath());
					}
					sshStatus.setCurrentStatus("Finalizing copy");
					FileUtil.writeMessageToFile(statusFile, "Finalizing copy");
					try {
						// Copies the temporary file to the target; an IOException here makes the
						// result false.
						FileUtil.copy(tempFile, targetFile, true);
						result = true;
						if (log.isDebugEnabled()) {
							log.debug("Finished copy file " + source + fileName);
						}
						sshStatus.setCurrentStatus("Finished copy file " + source + fileName);
						FileUtil.writeMessageToFile(statusFile, "Finished copy file " + source + fileName);
					} catch (IOException e1) {
						log.error("Failed to copy " + tempFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath(), e1);
						result = false;
					}
				}
				// The temporary file is removed before the ext directory, because deleting a
				// directory succeeds only when it is empty.
				if (tempFile != null) {
					if (log.isDebugEnabled()) {
						log.debug("Deleting " + tempFile.getAbsolutePath());
					}
					tempFile.delete();
				}

				if (destDir != null) {
					if (log.isDebugEnabled()) {
						log.debug("Deleting " + destDir.getAbsolutePath());
					}
					destDir.delete();
				}
				
				// quit asks the client to end; destroy follows in any case, and the process leaves
				// processes.
				try {
					executeSftpCommand(sftpProcess, "quit");
				} catch (IOException e) {
					if (log.isDebugEnabled()) {
						log.debug("Failed to quit sftp process, input is " + (inputListener==null?"":inputListener.getInput()) + ", error is " + (errorListener==null?"":errorListener.getError()), e);
					}					
				} finally {
					sftpProcess.destroy();
					synchronized(processes) {
						processes.remove(sftpProcess);
					}
					if (log.isDebugEnabled()) {
						log.debug("Command " + hidePassword(sftpCommand) + " for account "
								+ account.getAccountName() + " finished");
					}
				}
			}
			// Interrupts the listener threads; a thread blocked in readLine ends when the stream
			// closes after destroy.
			if (inputListenerThread!=null) {
				inputListenerThread.interrupt();
			}
			
			if (errorListenerThread!=null) {
				errorListenerThread.interrupt();
			}
		}
		return result;
	}
	
	/**
	 * True when the trimmed line contains the configured prompt anywhere, e.g. a line holding
	 * sftp> with the default stop sign.
	 */
	protected boolean isStopSign(String line){
		return ((line.trim().indexOf(extSftpClientStopSign)>-1));
	}
	
	/**
	 * @see zalmerio.eye.media.telsh.TelShManager#send(zalmerio.eye.media.telsh.TelnetAccount, java.io.File[], java.lang.String)
	 */
	public void send(TelnetAccount tela, File[] files, String directory) throws Exception {
		Process scpProcess = null;
		Process sftpProcess = null;
		BufferedReader reader = null;
		String currentLine = null;
						
		String scpCommand = null;
		String sftpCommand = null;
		isStopped = false;
		sshStatus.setCurrentStatus("Uploading files");
		FileUtil.writeMessageToFile(statusFile, "Uploading files");
		directory = verfiyDirectory(directory);
		if (log.isDebugEnabled()) {
			log.debug("Uploading files to directory " + directory + " in account " + account.getAccountName());
		}
		for (int i = 0; i < files.length; i++) {
			try {
				// Every account type other than SCP uses sftp.
				if (!account.getTypeOfConnecion().equals("SCP")) {
					sftpCommand = constructSftpCommand();
					if (log.isDebugEnabled()) {
						log.debug("Executing command " + hidePassword(sftpCommand)
								+ " for account " + account.getAccountName());
					}
					sftpProcess = Runtime.getRuntime()
							.exec(toArray(clientCommandArgs(extSftpClientPath, extSftpClientArgs)));														
					synchronized(processes) {
						processes.add(sftpProcess);
					}
					sshStatus.setCurrentStatus("Copy file " + files[i].getAbsolutePath());
					FileUtil.writeMessageToFile(statusFile, "Copy file " + files[i].getAbsolutePath());
					
					// Only stdout is read, line by line on this thread, and it is parsed for
					// transfer progress.
					reader = new BufferedReader(new InputStreamReader(sftpProcess.getInputStream()));
					if (log.isDebugEnabled()) {
						log.debug("Executing command cd " + handlePath(directory) + " for account " + account.getAccountName());
					}					
					// cd, put and quit are all written at once; the client works through them in
					// order while the loop below reads its output.
					executeSftpCommand(sftpProcess, "cd " + handlePath(directory));
					if (log.isDebugEnabled()) {
						log.debug("Executing command put " + handlePath(files[i].getAbsolutePath()) + " for account " + account.getAccountName());
					}					
					executeSftpCommand(sftpProcess, "put " + handlePath(files[i].getAbsolutePath()));										
					executeSftpCommand(sftpProcess, "quit");
										
					Pattern p = Pattern.compile(extSftpClientTransferRegexp);
					currentLine = null;

					// Reads until the stop flag, the end of output, or a 100% line, whichever
					// comes first.
					while ((!isStopped) && ((currentLine = reader.readLine())!=null)) {						
						Matcher m = p.matcher(currentLine);
						String percentage = null;					
						if (m.matches()) {
							percentage = m.group(1);							
							if (log.isDebugEnabled()) {
								log.debug("Completed so far " + percentage + "% for account " + account.getAccountName());
							}
							sshStatus.setCurrentStatus("Completed so far " + percentage + "%");
							FileUtil.writeMessageToFile(statusFile, "Completed so far " + percentage + "%");					
							// Only the exact text 100 from group 1 counts as done.
							if (percentage.compareTo("100") == 0) {
								// all data is transferred, only the finalizing step remains
								if (log.isDebugEnabled()) {
									log.debug("Finalizing copy for account " + account.getAccountName());
								}
								sshStatus.setCurrentStatus("Finalizing copy");
								FileUtil.writeMessageToFile(statusFile, "Finalizing copy");
								break;
							}
						}
					}					
						
					if (log.isDebugEnabled()) {
						log.debug("Finished copy file " + files[i].getAbsolutePath() + " for account " + account.getAccountName());
					}
					sshStatus.setCurrentStatus("Finished copy file " + files[i].getAbsolutePath());
					FileUtil.writeMessageToFile(statusFile, "Finished copy file " + files[i].getAbsolutePath());
				} else {
					sshStatus.setCurrentStatus("Copy file (SCP) " + files[i].getAbsolutePath());
					FileUtil.writeMessageToFile(statusFile, "Copy file (SCP) " + files[i].getAbsolutePath());
					scpCommand = constructScpCommand(files[i].getAbsolutePath(), directory);
					if (log.isDebugEnabled()) {
						log.debug("Executing command " + hidePassword(scpCommand)
								+ " for account " + account.getAccountName());
					}

					scpProcess = Runtime.getRuntime().exec(scpUploadCommandArray(files[i].getAbsolutePath(), directory));
					synchronized(processes) {
						processes.add(scpProcess);
					}
					int exitCode = scpProcess.waitFor();
					if (log.isDebugEnabled()) {
						log.debug("Command " + hidePassword(scpCommand) + " for account "
								+ account.getAccountName() + " finished");
					}
					synchronized(processes) {
						processes.remove(scpProcess);
					}
					// A failed scp upload records the error and skips to the next file; the
					// finally has nothing to do here because sftpProcess is null.
					if (exitCode != 0) {
						log.error("Failed to copy file (SCP) " + files[i].getAbsolutePath() + ", exit code is " + exitCode);
						errorMessage = "Failed to copy file (SCP) " + files[i].getAbsolutePath() + ", exit code is " + exitCode;
						continue;
					}
					sshStatus.setCurrentStatus("Finished copy file (SCP)" + files[i].getAbsolutePath());
					FileUtil.writeMessageToFile(statusFile, "Finished copy file (SCP)" + files[i].getAbsolutePath());
				}
			} catch (Exception e) {
				// Errors caused by a stop or a stop file are ignored silently.
				if (stopFileExists() || isStopped) {
					// do nothing
				} else {
					log.error("Failed to upload file " + files[i].getAbsolutePath()
							+ " to directory " + directory + " in account "
							+ account.getAccountName(), e);
					errorMessage = e.getMessage();
				}
			} finally {
				// Each sftp client is quit and destroyed after its file, and sftpProcess is reset
				// so that the next iteration does not act on it again.
				if (sftpProcess != null) {
					try {
						executeSftpCommand(sftpProcess, "quit");						
					} catch (IOException e) {
						if (log.isDebugEnabled()) {
							log.debug("Failed to quit sftp process", e);
						}
					} finally {
						sftpProcess.destroy();
						synchronized(processes) {
							processes.remove(sftpProcess);
						}
						sftpProcess = null;
						if (log.isDebugEnabled()) {
							log.debug("Command " + hidePassword(sftpCommand) + " for account "
									+ account.getAccountName() + " finished");
						}
					}
				}
			}
		}
		sshStatus.setCurrentStatus("Finished uploading files");
		FileUtil.writeMessageToFile(statusFile, "Finished uploading files");
	}
	
	/**
	 * @see zalmerio.eye.media.telsh.TelShManager#executeCommand(java.lang.String, boolean)
	 */
	public String executeCommand(String command, boolean readOutput) throws Exception {
		// Delegates to the superclass unchanged.
		return  super.executeCommand(command, readOutput);
	}
	
	/**
	 * Builds a printable command line from the quoted client path and the argument template with
	 * password, user and host filled in; only log messages use it, after hidePassword.
	 */
	protected String constructSshCommand() {
		StringBuffer command = new StringBuffer();
		String sshClientArgs = extSshClientArgs;		
		command.append(handlePath(extSshClientPath));
		command.append(" ");
		
		sshClientArgs = ZalmerioUtil.replaceAll(sshClientArgs, "[PASSWORD]", getAccount().getPassword());
		sshClientArgs = ZalmerioUtil.replaceAll(sshClientArgs, "[USERNAME]", getAccount().getUserName());
		sshClientArgs = ZalmerioUtil.replaceAll(sshClientArgs, "[HOST]", getAccount().getNetAddress());
		command.append(sshClientArgs);
		
		return command.toString();
	}

	/**
	 * Like constructSshCommand, with source and target appended; with the default template the
	 * source follows the user@host: part directly.
	 */
	protected String constructScpCommand(String sourceFile, String targetFile) {
		StringBuffer command = new StringBuffer();
		String scpClientArgs = extScpClientArgs;
		command.append(handlePath(extScpClientPath));
		command.append(" ");
		
		scpClientArgs = ZalmerioUtil.replaceAll(scpClientArgs, "[PASSWORD]", getAccount().getPassword());
		scpClientArgs = ZalmerioUtil.replaceAll(scpClientArgs, "[USERNAME]", getAccount().getUserName());
		scpClientArgs = ZalmerioUtil.replaceAll(scpClientArgs, "[HOST]", getAccount().getNetAddress());
		
		command.append(scpClientArgs);
		command.append(handlePath(sourceFile));
		command.append(" ");
		command.append(handlePath(targetFile));
		
		return command.toString();
	}

	/**
	 * Like constructSshCommand for the sftp client; the file operations go to the client's stdin,
	 * not into this command.
	 */
	protected String constructSftpCommand() {		
		StringBuffer command = new StringBuffer();
		String sftpClientArgs = extSftpClientArgs;
		command.append(handlePath(extSftpClientPath));
		command.append(" ");
		
		sftpClientArgs = ZalmerioUtil.replaceAll(sftpClientArgs, "[PASSWORD]", getAccount().getPassword());
		sftpClientArgs = ZalmerioUtil.replaceAll(sftpClientArgs, "[USERNAME]", getAccount().getUserName());
		sftpClientArgs = ZalmerioUtil.replaceAll(sftpClientArgs, "[HOST]", getAccount().getNetAddress());
				
		command.append(sftpClientArgs);
		return command.toString();
	}

	/** Builds the client arguments, each account value stays inside its own argument */
	private List clientCommandArgs(String clientPath, String clientArgs) {
		List args = new ArrayList();
		args.add(clientPath);
		StringTokenizer tokens = new StringTokenizer(clientArgs == null ? "" : clientArgs);
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			token = ZalmerioUtil.replaceAll(token, "[PASSWORD]", getAccount().getPassword());
			// The password file is written only when a token asks for it.
			if (token.indexOf("[PASSWORD_FILE]") >= 0) {
				token = ZalmerioUtil.replaceAll(token, "[PASSWORD_FILE]", writePasswordFile());
			}
			token = ZalmerioUtil.replaceAll(token, "[USERNAME]", getAccount().getUserName());
			token = ZalmerioUtil.replaceAll(token, "[HOST]", getAccount().getNetAddress());
			args.add(token);
		}
		return args;
	}

	/**
	 * If the template does not end in whitespace, the source is joined to its last token: with the
	 * default scp template, u@h: becomes u@h:/data/a.txt. Otherwise the source is its own
	 * argument. The local target is always the last argument.
	 */
	private String[] scpCommandArray(String sourceFile, String targetFile) {
		List args = clientCommandArgs(extScpClientPath, extScpClientArgs);
		String clientArgs = extScpClientArgs;
		if ((args.size() > 1) && (clientArgs != null) && (clientArgs.length() > 0)
				&& !Character.isWhitespace(clientArgs.charAt(clientArgs.length() - 1))) {
			args.set(args.size() - 1, (String) args.get(args.size() - 1) + sourceFile);
		} else {
			args.add(sourceFile);
		}
		args.add(targetFile);
		return toArray(args);
	}

	/**
	 * For uploads the local file comes first: the last template token, e.g. u@h:, is taken off,
	 * the local path is added, and u@h: plus remoteDir follows, giving /local/a.txt then
	 * u@h:/upload/. With a template ending in whitespace, both become separate arguments.
	 */
	private String[] scpUploadCommandArray(String localFile, String remoteDir) {
		List args = clientCommandArgs(extScpClientPath, extScpClientArgs);
		String clientArgs = extScpClientArgs;
		if ((args.size() > 1) && (clientArgs != null) && (clientArgs.length() > 0)
				&& !Character.isWhitespace(clientArgs.charAt(clientArgs.length() - 1))) {
			String remote = (String) args.remove(args.size() - 1);
			args.add(localFile);
			args.add(remote + remoteDir);
		} else {
			args.add(localFile);
			args.add(remoteDir);
		}
		return toArray(args);
	}

	/** Writes the account password to a file only this user can read, and returns the file's path */
	private String writePasswordFile() {
		// One file per manager, recreated if it was deleted; each call overwrites it with the
		// current password in the platform default charset, and a null password writes an empty
		// file. deleteOnExit removes it when the JVM exits if close never ran. An I/O failure
		// becomes an IllegalStateException.
		String password = getAccount().getPassword();
		try {
			if ((passwordFile == null) || !passwordFile.exists()) {
				passwordFile = Files.createTempFile("extclient", ".pwd").toFile();
				passwordFile.deleteOnExit();
			}
			Files.write(passwordFile.toPath(), (password == null ? "" : password).getBytes());
		} catch (IOException e) {
			throw new IllegalStateException("Failed to write the password file", e);
		}
		return passwordFile.getAbsolutePath();
	}

	private String[] toArray(List args) {
		return (String[]) args.toArray(new String[args.size()]);
	}

	/** Hides the account password in a command before it is logged */
	private String hidePassword(String command) {
		// Every literal occurrence is replaced by ****; a null or empty password returns the
		// command unchanged, because replacing an empty string would insert **** between every
		// character.
		String password = getAccount().getPassword();
		if ((command == null) || (password == null) || (password.length() == 0)) {
			return command;
		}
		return command.replace(password, "****");
	}

	/**
	 * Quoting is the only change made to a path; the sftp commands and logged command lines that
	 * use it are split on blanks.
	 */
	protected String handlePath(String path) {
		String result = path;
		result = addSorundingQuotationMarks(result);		
		return result;	
	}
	
	/** Adds quotation marks if we have blanks in the path */
	protected String addSorundingQuotationMarks(String text) {
		// Only a space triggers quoting, e.g. /my dir/a.txt is wrapped in double quotes; a path
		// with a tab is left as it is, and text must not be null.
		if (text.indexOf(" ")>-1) {
			return "\""+text+"\"";
		}		
		return text;
	}
	
	private void executeSftpCommand(Process ftpProcess, String command) throws IOException {
		// Writes one command line to the client's stdin and flushes at once, so the client sees it
		// without waiting for a buffer to fill; the bytes use the platform default charset.
		OutputStream out = ftpProcess.getOutputStream();
		out.write((command+"\n").getBytes());
		out.flush();
	}
	
	protected boolean isEndOfPattern(String text, String pattern) {
		// True when pattern occurs and is not the shell echoing the command: the text from five
		// characters before the match is checked for echo. E.g. in '$ echo END' the match at 7 has
		// 'echo END' starting at 2, so the result is false; for plain 'END' it is true.
		int endLessVersionIndex = text.indexOf(pattern);
		// we search if echo is before
		return (endLessVersionIndex!=-1) && !((endLessVersionIndex-5>0) && (text.substring(endLessVersionIndex-5).startsWith("echo")));
	}
	
	/**
	 * Result of connectProcess: the process, whether it wrote to stdout before the timeout, and
	 * the stderr text collected by then.
	 */
	class ExtProcessWrapper {
		Process p = null;
		boolean connected = false;
		String error = "";
		
		public ExtProcessWrapper(Process p, boolean connected, String error) {
			super();
			this.p = p;
			this.connected = connected;
			this.error = error;
		}
		
		/**
		 * @return Returns the p.
		 */
		public Process getProcess() {
			return p;
		}

		/**
		 * @return Returns the connected.
		 */
		public boolean isConnected() {
			return connected;
		}

		/**
		 * @return Returns the error.
		 */
		public String getError() {
			return error;
		}
	}

	/**
	 * Collects a stream byte by byte into a buffer, so connectProcess can poll whether any output
	 * has arrived.
	 */
	public class InputConsumer implements Runnable {
		InputStream is = null;
		StringBuffer prompt = null;
		boolean isStopped = false;
		
		public InputConsumer(InputStream is) {
			this.is = is;
		}

		public void run() {
			// prompt is null until run starts, so hasPrompt reports false before that.
			prompt = new StringBuffer();
			BufferedInputStream bis = new BufferedInputStream(is);
			int read = 0;
			// Ends at end of stream, or after the next byte once dispose has set isStopped.
			while (!isStopped && (read > -1)) {
				try {
					read = bis.read();
					if (read > -1) {
						synchronized (this) {
							// Each byte is appended as one char; the appends and the accessors
							// share this object's lock, so the polling thread sees a consistent
							// buffer.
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
			return prompt.toString();
		}
		
		public synchronized boolean hasPrompt() {
			return ((prompt!=null) && (prompt.length()>0));
		}
		
		/**
		 * Starts a fresh buffer, so later hasPrompt checks see only new output.
		 */
		public synchronized void clearPrompt() {
			prompt = new StringBuffer();
		}
		
		public void dispose() {
			isStopped = true;
		}
	}
	
	/**
	 * Reads the sftp client's stdout on its own thread, keeps every line for error reports, and
	 * matches each line against extSftpClientTransferRegexp for progress.
	 */
	class SftpInputListener implements Runnable {
		Process sftpProcess = null;
		BufferedReader reader = null;
		/**
		 * isDownloading is set here and cleared by the polling loop in putFileAtLocation;
		 * isCompleted turns true on a 100% line.
		 */
		boolean isDownloading = false;
		boolean isCompleted = false;
		String percentage = null;
		StringBuffer input = new StringBuffer();
		
		public SftpInputListener(Process sftpProcess) {
			this.sftpProcess = sftpProcess;
			reader = new BufferedReader(new InputStreamReader(sftpProcess.getInputStream()));
		}
		
		public void run() {
			String currentLine = null;
			// The pattern is compiled from the current configuration when the thread starts.
			Pattern p = Pattern.compile(extSftpClientTransferRegexp);
			try {
				while ((currentLine = reader.readLine())!=null) {
					input.append(currentLine);
					input.append("\n");
					Matcher m = p.matcher(currentLine);
					if (m.matches()) {
						isDownloading = true;
						percentage = m.group(1);
						// A line reporting exactly 100 ends the listener, so any output after it
						// is neither read nor recorded.
						if (percentage.compareTo("100") == 0) {
							isCompleted = true;
							break;
						}
					}	
				} 
			} catch (Exception e) {
				if (!(e instanceof InterruptedException)) {
					log.error("Failed to listen on input stream of sftp process", e);
				}
			}			
		}
		
		public String getPercentage() {
			return percentage;
		}
		
		public boolean isDownloading() {
			return isDownloading;
		}
		
		public boolean isCompleted() {
			return isCompleted;
		}
		
		public String getInput() {
			return input.toString();
		}		
	}
	
	/**
	 * Collects the sftp client's stderr lines on its own thread so they can be added to failure
	 * messages.
	 */
	class SftpErrorListener implements Runnable {
		Process sftpProcess = null;
		BufferedReader reader = null;
		boolean isStopped = false;
		boolean foundError = false;
		StringBuffer error = new StringBuffer();
		
		public SftpErrorListener(Process sftpProcess) {
			this.sftpProcess = sftpProcess;
			reader = new BufferedReader(new InputStreamReader(sftpProcess.getErrorStream()));
		}
		
		public void run() {
			String currentLine = null;
			try {
				while (!isStopped && ((currentLine = reader.readLine())!=null)) {
					error.append(currentLine);
					error.append("\n");
					foundError = true;
				} 
			} catch (Exception e) {
				// An interrupt stops the listener; other errors are logged.
				if (e instanceof InterruptedException) {
					isStopped = true;
				} else {
					log.error("Failed to listen on error stream of sftp process", e);
				}
			}			
		}
		
		public boolean foundError() {
			return foundError;
		}
		
		public String getError() {
			return error.toString();
		}		
	}
}
