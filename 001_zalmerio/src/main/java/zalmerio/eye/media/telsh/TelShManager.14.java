package zalmerio.eye.media.telsh;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshSession;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.TransportProtocolListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.telsh.agent.AgentSshFileHandler;
import zalmerio.eye.media.telsh.agent.ZalmeRioAgentClient;
import zalmerio.eye.media.telsh.agent.comm.console.SSHAgentConsoleCommunication;
import zalmerio.eye.media.telsh.agent.comm.console.SSHAgentForwardConsoleCommunication;
import zalmerio.eye.media.telsh.agent.comm.forward.ZalmeRioAgentForwardCommunication;
import zalmerio.eye.media.telsh.config.SshUtil;

 public class TelShManager extends AbstractMedia implements Media,Status {

	static Logger log = Logger.getLogger(TelShManager.class);
	

	protected boolean allowAgentSessionInPool;
	
	protected SshUtil sshUtil;

	protected String globalTerminalType;
	protected int globalTerminalCols;
	protected int globalTerminalRows;
	
	protected String agentConsoleCommand;
	protected String agentForwardCommand;
	
	protected boolean isAgentActive;
	
	protected long keepAliveTimeout;
	protected long keepAliveTimeoutCheck;
	
	protected int agentMaxMessageLength;
	

	protected TelnetAccount account;
	protected boolean isConnected;
	protected Ssh2Client sshc;

	protected boolean useProxy;
	
	protected TelShSession globalSession;
	protected String globalSessionInitCommands;
	protected String globalSessionInitCommandsDelimiter;
	
	protected boolean supportAgent;
	protected boolean supportForward;
	
	protected Properties agentInfo;
	
	protected long connectionErrorTimestamp;
	
	protected long globalSessionLastActivity;
	protected Thread globalSessionThread;
	
	protected long sshcLastActivity;
	protected long sftpLastActivity;
	
	protected String compress;
	
	protected boolean markedForClose;
	protected boolean duringForceClose;
	
	protected boolean updateSystemHealth;
	
	protected  boolean hasGlobalSessionInitCommands() {
		return (globalSessionInitCommands!=null) && (globalSessionInitCommands.length()>0);
	}
	
	/**
	 * Runs each configured init command in order on the global session. The first failure stops
	 * the rest, and it is logged, not thrown.
	 */
	protected void executeGlobalSessionInitCommands() {
		
		if ((globalSession!=null)&&(hasGlobalSessionInitCommands())) {
			
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") start executeGlobalSessionInitCommands " + globalSessionInitCommands+ " on media of account " + (account==null?"N/A":account.getAccountName()));
			
			// split takes a regular expression, so a delimiter such as "|" or "." must be escaped
			// to act as a literal.
			String[] commands = globalSessionInitCommands.split(globalSessionInitCommandsDelimiter);
			String currentCommand = null;
			
			try {
				for (int i=0;i<commands.length;i++) {
					currentCommand = commands[i];
					executeGlobalSessionCommand(currentCommand);
				}
			}
			catch(Exception e) {
				log.error("Failed to execute global session initialization commands " + globalSessionInitCommands + " on media of account " + (account==null?"N/A":account.getAccountName()));
			}
			
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish executeGlobalSessionInitCommands " + globalSessionInitCommands+ " on media of account " + (account==null?"N/A":account.getAccountName()));
		}
	}
	
	/**
	 * Sends one line to the global session without reading any output. Unlike the synchronized
	 * variant it takes no lock, and it passes IOExceptions back to the caller after logging them.
	 * When the pseudo terminal is refused or not in use, the command is never sent and no error is
	 * thrown.
	 */
	protected void executeGlobalSessionCommand(String command) throws IOException {
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") start executeGlobalSessionCommand " + command + " on media of account " + (account==null?"N/A":account.getAccountName()));
		
		TelShSession session = null;
		
		if (globalSession==null) {
			
			if (log.isDebugEnabled())
				log.debug("globalSession is null, Failed to execute global session command " + command + " on media of account " + (account==null?"N/A":account.getAccountName()),new Throwable());
			
			return;
		}
		
		try {
			// While a command is running, these fields record when it started and on which thread.
			// The finally block resets them to -1 and null, so getGlobalSessionLastActivity
			// returns -1 when the session is idle.
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
			
			session=globalSession;
			
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") start session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()));
			OutputStream output = session.getOutputStream();
			if (log.isDebugEnabled())
		  		log.debug("(useProxy="+useProxy+") finish session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
			
			  
			if(isUsePseudoTerminal()){
				if (requestPseudoTerminal(session,globalTerminalType,globalTerminalCols,globalTerminalRows)) {
				
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") start output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
					
					  output.write((command+"\n").getBytes());
					  output.flush();
					
					  if (log.isDebugEnabled())
					  	log.debug("(useProxy="+useProxy+") finish output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
				  }
				  else {
					  log.error("Failed to get pseudo terminal on host " + (account==null?"N/A":account.getNetAddress()),new Throwable());
				  }
			} 
			else {
		  		log.error("Try to use a pseudo terminal on host "+ (account==null?"N/A":account.getNetAddress()) + " when usePseudoTerminal is false",new Throwable());
		  	}
		}
		catch(IOException e) {
			log.error("Failed to execute global session command " + command + " on media of account " + (account==null?"N/A":account.getAccountName()),e);
			
			throw e;
		}
		finally {
				globalSessionLastActivity = -1;
				globalSessionThread = null;
		}
		
		if (log.isDebugEnabled())
			log.debug("(useProxy="+useProxy+") finish executeGlobalSessionCommand " + command + " on media of account " + (account==null?"N/A":account.getAccountName()));
	}
	
	
	  /**
	   * Serialized on this manager so that only one caller writes to the shared global session at
	   * a time and reads back its own output. With readOutput the returned text holds only the
	   * lines printed between the start and end markers, each ending in "\n". The result is null
	   * when the proxy pool has no media, when there is no global session, or when readOutput is
	   * false. Errors are logged rather than thrown, so the caller may get the output read so far.
	   */
	  public synchronized String executeSynchronizedGlobalSessionCommand(String cmd,boolean readOutput) throws IOException {
		  
		  if (log.isDebugEnabled())
			  log.debug("(useProxy="+useProxy+") start executeSynchronizedGlobalSessionCommand " + cmd + " on media of account " + (account==null?"N/A":account.getAccountName()));
		  
		  StringBuffer buffer = null;
		  TelShSession session = null;
		  BufferedReader reader = null;
		  
		  String command = null;
		  String currentLine = null;
		  
		  // In proxy mode nothing runs on this connection. The call goes to the media the pool
		  // hands out, which runs it on its own global session.
		  if (useProxy) {
			TelShManager proxyMedia = (TelShManager)this.getPool().getMedia();
			if (proxyMedia==null)
				return null;
			String result = proxyMedia.executeSynchronizedGlobalSessionCommand(cmd, readOutput);
			if (log.isDebugEnabled())
				log.debug("(useProxy="+useProxy+") finish executeSynchronizedGlobalSessionCommand " + cmd + " on media of account " + (account==null?"N/A":account.getAccountName()));
			return result;
		  }
		  
		  if (readOutput) {
			  // the marker is split by quotes so the echoed command line itself does not match it
			  command = "echo 'start''ExecuteSynchronizedGlobalSessionCommand' ; " + cmd + " ; echo 'end''ExecuteSynchronizedGlobalSessionCommand'\n";
			  // The marker wrapping is applied before prepareCommand, so any changes
			  // prepareCommand makes cover the echo commands as well.
			  command = prepareCommand(command);
		  }
		  else
			  command = cmd+"\n";
		  
		  if (globalSession==null) {
				
				if (log.isDebugEnabled())
					log.debug("globalSession is null, Failed to execute global session command " + cmd + " on media of account " + (account==null?"N/A":account.getAccountName()),new Throwable());
				
				return null;
			}
		  
		  try {
			  globalSessionLastActivity = System.currentTimeMillis();
			  globalSessionThread = Thread.currentThread();
				
			 session=globalSession;
			 
			 if (log.isDebugEnabled())
					log.debug("(useProxy="+useProxy+") start session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()));
			
			 OutputStream output = session.getOutputStream();
			 
			 if (log.isDebugEnabled())
			  		log.debug("(useProxy="+useProxy+") finish session.getOutputStream on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
			  
				if (readOutput) {
					
					if (log.isDebugEnabled())
						log.debug("(useProxy="+useProxy+") start session.getInputStream on media of account " + (account==null?"N/A":account.getAccountName()));
					
					// The reader is opened before the command is written so that no output is
					// missed. It is built on each call, so any bytes it buffers past the end
					// marker are lost once this call returns.
					reader = new BufferedReader(new InputStreamReader(session.getInputStream()));
					
					if (log.isDebugEnabled())
				  		log.debug("(useProxy="+useProxy+") finish session.getInputStream on media of account " + (account==null?"N/A":account.getAccountName()));
				}
			 
			  if(isUsePseudoTerminal()){
				  if (requestPseudoTerminal(session,globalTerminalType,globalTerminalCols,globalTerminalRows)) {
					  
					  if (log.isDebugEnabled())
						  log.debug("(useProxy="+useProxy+") start output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
					  
					  output.write(command.getBytes());
					  output.flush();
					  
					  if (log.isDebugEnabled())
						  	log.debug("(useProxy="+useProxy+") finish output.write on media of account " + (account==null?"N/A":account.getAccountName()) + ", output=" + output);
					  
					  if (readOutput) {  
						  buffer = new StringBuffer();
						  currentLine = reader.readLine();
						  if (log.isDebugEnabled())
				  				log.debug(currentLine);
						  
						  // The terminal echoes the typed command and may print earlier output
						  // first, so lines up to and including the start marker are skipped. A
						  // null line means the stream ended, and the loops stop without reaching
						  // the end marker.
						  while ((currentLine!=null)&&(!isEndOfPattern(currentLine,"startExecuteSynchronizedGlobalSessionCommand"))) {
							  currentLine = reader.readLine();
							  if (log.isDebugEnabled())
					  				log.debug(currentLine);
						  }
						  // Step past the marker line itself so it is not copied into the result.
						  if (currentLine != null) {
							  currentLine = reader.readLine();
							  if (log.isDebugEnabled())
					  				log.debug(currentLine);
						  }
						  while ((currentLine!=null)&&(!isEndOfPattern(currentLine,"endExecuteSynchronizedGlobalSessionCommand"))){
							  buffer.append(currentLine);
							  buffer.append("\n");
							  
							  currentLine = reader.readLine();
							  if (log.isDebugEnabled())
					  				log.debug(currentLine);
						  }
					  }
					  
				  }
				  else {
					  log.error("Failed to get pseudo terminal on host " + (account==null?"N/A":account.getNetAddress()),new Throwable());
				  }
			  } 
			  else {
				  log.error("Try to use a pseudo terminal on host "+ (account==null?"N/A":account.getNetAddress()) + " when usePseudoTerminal is false",new Throwable());
			  }

		  }
		  catch(Exception e) {
			  log.error("Failed to execute global session command " + cmd + " on media of account " + (account==null?"N/A":account.getAccountName()),e);
		  }
		  finally {
			  globalSessionLastActivity = -1;
			  globalSessionThread = null;
		  }
		  
		  if (log.isDebugEnabled())
			  log.debug("(useProxy="+useProxy+") finish executeSynchronizedGlobalSessionCommand " + cmd + " on media of account " + (account==null?"N/A":account.getAccountName()));
		  
		  return (buffer==null?null:buffer.toString());
	  }

	/**
	 * Creates every missing directory in path. It walks up from the deepest level to the first
	 * directory that exists and then creates the missing names below it. Example: for "/a/b/c/"
	 * where only "/a" exists, this calls createDirs("/a", "b/c"). A null path returns null. If the
	 * nearest existing parent cannot be written, its permission result is returned and nothing is
	 * created.
	 */
	public SSHFilePermissionsResult mkDirs(String path) {
		
		
		SSHFilePermissionsResult result = new SSHFilePermissionsResult();
		
		if (path==null)
			return null;
		
		SSHFilePermissionsRequest request = null;
		
		// Only one trailing slash is removed.
		String tmpPath = path.endsWith("/") ? path.substring(0,path.length()-1) : path;
		String tmpDirs = "";
		
		while((tmpPath!=null)&&(tmpPath.length()>0)) {
			
			request = new SSHFilePermissionsRequest(tmpPath,true,false,true);
			result = checkDirectoryPermissions(request);
			
			if (!result.exists()) {
				
				int index = tmpPath.lastIndexOf("/");
				// Running out of separators ends the walk. The last non-existing result is then
				// returned and nothing is created. For an absolute path, the name before the
				// leading "/" is empty and also ends the loop.
				if (index!= -1) {
					String lastDirInPath = tmpPath.substring(index + 1);
					tmpPath = tmpPath.substring(0,index);
					tmpDirs = lastDirInPath + ((tmpDirs!=null)&&(tmpDirs.length()>0) ? "/" + tmpDirs : "");
				}
				else
					break;
			}
			else {
				
				if (!result.canWrite())
					return result;
				
				result = createDirs(tmpPath,tmpDirs);
				
				break;
			}
		}
		
		return result;
	}
			
	
	
	/**
	 * Creates the first name in dirsToCreate under parentPath and then recurses on the rest.
	 * Example: ("/a", "b/c") creates "/a/b" and then "/a/b/c". An error from a deeper level is
	 * returned in place of this level's result. Empty or null input returns a fresh result.
	 */
	protected SSHFilePermissionsResult createDirs(String parentPath,String dirsToCreate) {
		
		
		
		if ((dirsToCreate==null)||(dirsToCreate.length()==0))
			return new SSHFilePermissionsResult();
		
		SSHFilePermissionsResult result = new SSHFilePermissionsResult();
		
		int index = dirsToCreate.indexOf("/");
		
		String firstDirToCreate = (index != -1 ? dirsToCreate.substring(0,index) : dirsToCreate);
		String path = parentPath + (parentPath.endsWith("/") ? "" : "/" ) + firstDirToCreate;
		
		String mkDirCommand = sshUtil.constructMkDirCommand(path);
		
		try {
			executeSynchronizedGlobalSessionCommand(mkDirCommand,true);
		}
		catch (IOException e) {
			log.error("Failed to execute command " + mkDirCommand,e);
			
			result.setError(true);
			result.setMessage("Failed to execute command " + mkDirCommand);
		}
		
		if (index != -1) {
			
			String newParentPath = parentPath + "/" + firstDirToCreate;
			String newDirsToCreate = dirsToCreate.substring(index+1);
				
			SSHFilePermissionsResult tmpResult = createDirs(newParentPath,newDirsToCreate);
			
			if (tmpResult.isError())
				return tmpResult;
				
		}
		
		return result;
			
	}
	
	/**
	 * Runs as a timer: it sleeps for time ms and then force-closes the connection unless
	 * setCancel(true) was called first. isForceClosed shows whether the timeout fired. An
	 * interrupt during the sleep ends the thread silently without closing.
	 */
	class ConnectionWtacher extends Thread {
		
		long time=-1;
		String title = "";
		boolean watcherCancel = false;
		boolean doClose = false;
		
		public ConnectionWtacher(long time, String title) {
			this.time=time;
			this.title = title;
		}


		@Override
		public void run() {
			
			if (watcherCancel)
				return;
			
			try {
				sleep(time);
				
				if (watcherCancel)
					return;
				
				log.error(title + " - Connection watcher timeout ("+time+") for account " + (account==null?"N/A":(account.getAccountName() + " and id " + (account==null?"N/A":account.getId()))));
				
				doClose = true;
				
				forceClose();
			} catch (Exception e) {
			}
		}
		public void setCancel(boolean cancel) {
			this.watcherCancel = cancel;
		}
		public boolean isCancel() {
			return this.watcherCancel;
		}
		public boolean isForceClosed() {
			return this.doClose;
		}
		

	}
	
	/**
	 * Opens a session channel on the current client. finished is set whether or not the open
	 * worked, and sessionClient stays null on failure or when there is no client, so callers must
	 * check both.
	 */
	class SessionChannelClientOpener implements Runnable {
		
		
		TelShSessionRequest sessionRequest = null;
		SshSession sessionClient = null;
		boolean finished = false;
		public SessionChannelClientOpener(TelShSessionRequest sessionRequest) {
			this.sessionRequest = sessionRequest;
		}
		public void run() {
			
			
			try {
				if (sshc!=null)
					sessionClient = sshc.openSessionChannel();
			} catch (SshException | ChannelOpenException e) {
				
				log.error("Failed to open session channel client",e);
				return;
			}
			finally {
				finished = true;
			}
		}
	}


	public long getGlobalSessionLastActivity() {
		return globalSessionLastActivity;
	}
	
	public long getSshcLastActivity() {
		return this.sshcLastActivity;
	}
	public long getSftpLastActivity() {
		return this.sftpLastActivity;
	}

	public long getConnectionErrorTimestamp() {
		return this.connectionErrorTimestamp;
	} 
	public void setConnectionErrorTimestamp(long timestamp) {
		this.connectionErrorTimestamp = timestamp;
	}
	
	public boolean isMarkedForClose() {
		return markedForClose;
	}
	public void setMarkedForClose(boolean markedForClose) {
		this.markedForClose = markedForClose;
	}
	
	/**
	 * Marking for close also marks the media as disconnected. Clearing the mark leaves isConnected
	 * as it was.
	 */
	public void handleMarkedForClose(boolean markedForClose) {
		
		setMarkedForClose(markedForClose);
		
		if (markedForClose) {
			isConnected = false;
		}
	}

	public boolean isDuringForceClose() {
		return duringForceClose;
	}
	private void onDisconnect0() {
		
		
		getPool().onDisconnect(this);
		
	}
	
	class TelShSshEventAdapter implements TransportProtocolListener {

		public void onDisconnect(String msg, int reason) {
			// 11 is the SSH "disconnected by application" reason code
			if (reason != 11){
				log.error("A disconnect was detected on account " + (account==null?"N/A":(account.getAccountName() + " and id " + (account==null?"N/A":account.getId()))) + " , reason : " + msg +" ,and the reaon code " +reason );
				// Any other disconnect reason is reported to the pool so it can react to this
				// media.
				onDisconnect0();
			}
		}

		public void onIdle(long timeSinceLastRead) {
		}

		/**
		 * A disconnect sent by the server goes through the same reason-code filter.
		 */
		public void onReceivedDisconnect(String s,int i) {
			onDisconnect(s,i);
		}
	
	}
	
	
	public boolean isSupportAgent() {
		return supportAgent;
	}
	public void setSupportAgent(boolean supportAgent) {
		this.supportAgent = supportAgent;
	}


	/**
	 * Picks the handler type. With the agent and forward support it uses the forwarding channel
	 * and ignores the session. With the agent alone it uses the agent over a console session.
	 * Without the agent it uses a pager-based handler on the session.
	 */
	public SshFileHandler createSshhandler(TelShSession session,
			boolean isOnline, int terminalCols, int terminalRows, int bytesCount) {
		
		
		SshFileHandler result = null;
		
		if (isSupportAgent()) {
			
			if (isSupportForward()) {
				
				result = createForwardSshhandler(isOnline, bytesCount);
			}
			else {
				// Agent console sessions go back to the pool only when allowAgentSessionInPool is
				// set.
				session.setCanBePooled(allowAgentSessionInPool);
				
				SSHAgentConsoleCommunication comm = new SSHAgentConsoleCommunication();
				comm.setMedia(this);
				comm.setSession(session);
				comm.setMaxBlockTimeout(keepAliveTimeout);
				comm.setAgentMaxMessageLength(getAgentMaxMessageLength());
				
				ZalmeRioAgentClient client = new ZalmeRioAgentClient();
				client.setComm(comm);
				client.setKeepAliveTimeout(keepAliveTimeout);
				client.setKeepAliveTimeoutCheck(keepAliveTimeoutCheck);
				
				
				AgentSshFileHandler agentHandler = new AgentSshFileHandler(client,isOnline,bytesCount);
				
				result = agentHandler;
			}
		}
		else
			result = new LessFileHandler(session,terminalCols,terminalRows,this,isOnline);
		
		return result;
	}
	
	
	/**
	 * Returns null when the agent is not supported. The session is tied to the started agent, so
	 * it is kept out of the pool.
	 */
	protected SshFileHandler createStartedAgentForwardhandler(TelShSession session) {
		
		SshFileHandler result = null;
		
		if (isSupportAgent()) {
			
			session.setCanBePooled(false);
				
			SSHAgentForwardConsoleCommunication comm = new SSHAgentForwardConsoleCommunication();
			comm.setMedia(this);
			comm.setSession(session);
			comm.setMaxBlockTimeout(keepAliveTimeout);
			comm.setAgentMaxMessageLength(getAgentMaxMessageLength());
			
			ZalmeRioAgentClient client = new ZalmeRioAgentClient();
			client.setComm(comm);
			client.setKeepAliveTimeout(keepAliveTimeout);
			client.setKeepAliveTimeoutCheck(keepAliveTimeoutCheck);
			
			// Not online, with a fixed count of 100000 bytes.
			AgentSshFileHandler agentHandler = new AgentSshFileHandler(client,false,100000);
			
			result = agentHandler;
		}
		
		return result;
	}
	
	public SshFileHandler createForwardSshhandler(boolean isOnline, int bytesCount) {
		SshFileHandler result = null;
		
		if (isSupportAgent()) {
			
			ZalmeRioAgentForwardCommunication comm = new ZalmeRioAgentForwardCommunication();
			comm.setMaxBlockTimeout(keepAliveTimeout);
			comm.setAgentMaxMessageLength(getAgentMaxMessageLength());
			comm.setMedia(this);
			
			ZalmeRioAgentClient client = new ZalmeRioAgentClient();
			client.setComm(comm);
			
			client.setKeepAliveTimeout(keepAliveTimeout);
			client.setKeepAliveTimeoutCheck(keepAliveTimeoutCheck);
			
			// The comparison ignores case, so "ZLIB" also turns compression on.
			if (compress!=null && compress.equalsIgnoreCase("zlib"))
				client.setConnectionCompress(true);
			
			int bytes = -1;
			// A bytesCount of -1 means the default of 1000000 bytes.
			if(bytesCount == -1)
				bytes = 1000000;
			else
				bytes = bytesCount;
			
			AgentSshFileHandler agentHandler = new AgentSshFileHandler(client,isOnline,bytes);
			
			result = agentHandler;
			
		}
		
		return result;
	}
	

		 


	public Properties getAgentInfo() {
		return agentInfo;
	}


	public void setAgentInfo(Properties agentInfo) {
		this.agentInfo = agentInfo;
	}


	public boolean isAgentActive() {
		return isAgentActive;
	}


	public void setAgentActive(boolean isAgentActive) {
		this.isAgentActive = isAgentActive;
	}
	

	public String getAgentConsoleCommand() {
		return agentConsoleCommand;
	}


	public void setAgentConsoleCommand(String agentConsoleCommand) {
		this.agentConsoleCommand = agentConsoleCommand;
	}


	public int getAgentMaxMessageLength() {
		return agentMaxMessageLength;
	}


	public void setAgentMaxMessageLength(int agentMaxMessageLength) {
		this.agentMaxMessageLength = agentMaxMessageLength;
	}

	public boolean isUpdateSystemHealth() {
		return updateSystemHealth;
	}

	public void setUpdateSystemHealth(boolean updateSystemHealth) {
		this.updateSystemHealth = updateSystemHealth;
	}

	public boolean isSupportForward() {
		return supportForward;
	}

	public void setSupportForward(boolean mode) {
		this.supportForward = mode;
	}


	public String getAgentForwardCommand() {
		return agentForwardCommand;
	}


	public void setAgentForwardCommand(String agentForwardCommand) {
		this.agentForwardCommand = agentForwardCommand;
	}

}
