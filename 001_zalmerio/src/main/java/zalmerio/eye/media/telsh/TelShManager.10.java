package zalmerio.eye.media.telsh;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshSession;
import com.maverick.ssh2.Ssh2Channel;
import com.maverick.ssh2.Ssh2Client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.log4j.Logger;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.telsh.config.SshUtil;

public class TelShManager extends AbstractMedia implements Media, Status {

	static Logger log = Logger.getLogger(TelShManager.class);
	
	/**
	 * Runs openSessionChannel off the caller's thread. finished is set in every outcome, including
	 * failure, and sessionClient stays null on failure.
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
				if (sshc != null) {
					sessionClient = sshc.openSessionChannel();
				}						
			} 
			catch (SshException|ChannelOpenException e) {
				log.error("Failed to open session channel client", e);
			} 
			finally {
				finished = true;
			}
		}
	}
	
	protected SshUtil sshUtil;

	protected String exitCommand;

	protected int sessionOpenWatcherTimeout;
		
	protected String globalTerminalType;

	protected int globalTerminalCols;

	protected int globalTerminalRows;
		
	protected int maxSessionsPerConnection;
		
	protected TelnetAccount account;
	
	protected boolean isConnected;
	
	protected boolean isStopped;
	
	protected Ssh2Client sshc;
	
	protected boolean useProxy;
	
	protected HashMap sessions;
	
	protected TelShSession globalSession;
	
	protected long globalSessionLastActivity;
	
	protected Thread globalSessionThread;
	
	protected long sshcLastActivity;
	
	protected Thread sshcThread;

	protected boolean forwarderStarted;
	
	public Ssh2Channel openChannel() throws Exception {

		Ssh2Channel channel = null;		
		if (useProxy) {
			// With a proxy, the channel always comes from a pooled media. A null result is
			// returned as-is, and the forwarding path below is skipped.
			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia != null) {
				channel = proxyMedia.openChannel();
			}
			return channel;
		}
		if (isSupportForward()) {
			try {
				TelnetAccountPolicy policy = (TelnetAccountPolicy) account.getAccountPolicy();
				try {
					channel = (Ssh2Channel) sshc.openForwardingChannel(
							account.getNetAddress(), policy.getAgentForwardPort(), 
							"127.0.0.1", 22, "127.0.0.1", 22, null, null);
				} 
				catch (ChannelOpenException e) {
					// retried after starting the forward agent
				}
				// If the first attempt already gives an open channel, the forward agent is running
				// and is not started again.
				if (channel != null && !channel.isClosed()) {
					forwarderStarted = true;
					return channel;
				}								
				// The agent is started only after a failed first attempt. The open is then
				// retried, because the agent may need time to begin listening.
				startForwardAgent();
				long time = System.currentTimeMillis();
				try {
					channel = (Ssh2Channel) sshc.openForwardingChannel(
							account.getNetAddress(), policy.getAgentForwardPort(), 
							"127.0.0.1", 22, "127.0.0.1", 22, null, null);
				} 
				catch (ChannelOpenException e) {
					// retried below
				}
				boolean openChannel = channel != null && !channel.isClosed();
				// Retry for about a second while the forward agent starts
				while (!openChannel) {
					Thread.sleep(50);
					long tmpTime = System.currentTimeMillis();
					try {
						channel = (Ssh2Channel) sshc.openForwardingChannel(
								account.getNetAddress(), policy.getAgentForwardPort(), 
								"127.0.0.1", 22, "127.0.0.1", 22, null, null);
					} 
					catch (ChannelOpenException e) {
						// retried until the timeout
					}
					openChannel = channel != null && !channel.isClosed();
					// The elapsed time is measured from before the sleep. So at least one retry
					// runs after the one-second mark, and the loop ends after roughly 1000–1050 ms
					// of retries in 50 ms steps.
					if ((tmpTime - time) > 1000) {
						break;
					}
				}
				if (openChannel) {
					forwarderStarted = true;
				}
				// This may return a closed or null channel when the retries ran out;
				// forwarderStarted stays unchanged in that case.
				return channel;
			} 
			catch (Exception e) {
				log.error("Failed to open forwarding channel " +
						(account == null ? "N/A" : account.getNetAddress()), e);				
			}				
		}
		return channel;
	}
	
	public TelShSession getSession() {
		return getSession(null);
	}
	
	public TelShSession getSession(TelShSessionRequest sessionRequest) {
		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") start getSession on media of account " +
				(account == null ? "N/A" : account.getAccountName()));
			
		// If account type is not SFTP or SCP return null.
		if (account.getTypeOfConnecion().equals("SFTP") || 
			account.getTypeOfConnecion().equals("SCP")) { 
		}
		else {
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish getSession on media of account " +
					(account == null ? "N/A" : account.getAccountName()) +
					", session=null"
			);
			return null;
		}

		TelShSession session = null;
		
		if (useProxy) {
			if (sessionRequest == null) {
				sessionRequest = new TelShSessionRequest();
			}
			if (sessionRequest.getClientMedia() == null) {
				sessionRequest.setClientMedia(this);
			}
			session = getPool().getSession(sessionRequest);
			if (session != null) {
				synchronized (sessions) {
					sessions.put(session.getId(), session.getId());
				}
			}
			else {
				log.error("Failed to allocate new session " +
						"of account " + (account == null ? "N/A" : account.getAccountName()),
						new Throwable()
				);
			}
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish getSession on media of account " +
					(account == null ? "N/A" : account.getAccountName())
			);
			return session;
		}
		// The size check and the later put run under one lock. Concurrent callers therefore cannot
		// both pass the maxSessionsPerConnection limit.
		synchronized (sessions) {
			// If media already owns maximum allowed sessions return null.
			if (sessions.size() >= maxSessionsPerConnection) {
				if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
						") finish getSession on media of account " +
						(account == null ? "N/A" : account.getAccountName()) +
						", session=null"
				);
				return null;
			}
			
			// Create a session, waiting for the opener thread until the watcher timeout.
			sshcLastActivity = System.currentTimeMillis();
			sshcThread = Thread.currentThread();
			try {
				SshSession sessionClient = null;
				SessionChannelClientOpener sessionOpener = 
					new SessionChannelClientOpener(sessionRequest);
				// The channel is opened on a separate thread, so that a hung openSessionChannel
				// cannot block this caller past sessionOpenWatcherTimeout. The loop polls every
				// 100 ms. For example, with a timeout of 5000 it checks about 50 times.
				Thread thread = new Thread(sessionOpener);
				thread.start();
				long start = System.currentTimeMillis();
				while (true) {
					if ((System.currentTimeMillis() - start) < 
							sessionOpenWatcherTimeout) {
						// sessionClient is read from another thread without synchronization or
						// volatile, so this poll may see the value late.
						sessionClient = sessionOpener.sessionClient;
						if (sessionClient != null) {
							break;
						}
					}
					else {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}														
				}
				
				if (sessionClient != null) {
					
					// A value of -1 is used when the property is absent; its meaning is left to
					// DefaultTelShSession.
					long getMessageTimeout = getSshUtil().getPropertyAsLong(
							"getMessageTimeout", -1);
					long startShellTimeout = getSshUtil().getPropertyAsLong(
							"startShellTimeout", -1);
					session =
						new DefaultTelShSession(sessionClient,
								getMessageTimeout, startShellTimeout);
					if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
							") created session " + session + " ("+session.getId()+") on media of " +
							"account " + (account == null ? "N/A" : account.getAccountName())
					);

				}
				else {
					// The opener is interrupted only if it is still running. A timeout also marks
					// the whole media as disconnected, not just this request.
					if (!sessionOpener.finished) {
						try {
							thread.interrupt();
						}
						catch (Throwable e) {
						}
					}
					thread = null;
					isConnected = false;
					log.error("Cannot open session channel of account " +
							(account == null ? "N/A" : account.getAccountName()),							
							new Throwable()
					);									
				}
			}
			finally {
				sshcLastActivity = -1;
				sshcThread = null;				
			}
			if (session != null) {
				session.setExitCommand(exitCommand);
				// Owned sessions map id to session object. Proxy sessions, by contrast, map id to
				// id, so getSessionById must not be used on a proxied manager.
				sessions.put(session.getId(), session);				
			}
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish getSession on media of account " +
					(account == null ? "N/A" : account.getAccountName())
			);
			return session;		
		}
	}
	
	public boolean closeSession(TelShSession session) throws IOException {
		return closeSession(session, 0);
	}
	
	public boolean closeSession(TelShSession session, int mode) throws IOException {
		return closeSession(session.getId(), mode);
	}

	public boolean closeSession(String sessionId) throws IOException {
		return closeSession(sessionId, 0);
	}
	
	public boolean closeSession(String sessionId, int mode) throws IOException {
		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") start closeSession on media of account " +
				(account == null ? "N/A" : account.getAccountName())
		);
		boolean closed = true;
		// A null id closes nothing and still reports true. The id is removed from the map even
		// when no session was found for it.
		if (sessionId != null) {
			if (useProxy) {
				closed = getPool().closeSession(sessionId, mode);
			}
			else {
				TelShSession session = getSessionById(sessionId);
				if (session != null) {
					// Mode 2 skips both the exit command and the close, and only drops the session
					// from the map. The exit command is sent only to the global session, and only
					// when it has init commands.
					if (session == globalSession && hasGlobalSessionInitCommands()) {
						if (mode != 2) {
							executeGlobalSessionCommand(exitCommand);
						}
					}
					if (mode != 2) session.close();
					
					if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
							") closed session " + session + " ("+session.getId()+") on media of account " +
							(account == null ? "N/A" : account.getAccountName())
					);
				}
			}
			synchronized (sessions) {
				sessions.remove(sessionId);
			}
		}
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") finish closeSession on media of account " +
				(account == null ? "N/A" : account.getAccountName()) +
				", closed = " + closed
		);
		return closed;		
	}
	
	/**
	 * Reads the map without the lock, unlike containsSession.
	 */
	public TelShSession getSessionById(String sessionId) {
		return (TelShSession) sessions.get(sessionId);
	}
	
	public boolean containsSession(String sessionId) {
		boolean result;
		synchronized (sessions) {
			result = sessions.containsKey(sessionId);
		}
		return result;
	}

	public int getSessionCount() {
		return sessions.size();
	}
	
	public boolean isConnected() {
		return isConnected;
	}
	
	public boolean isSshClientConnected() {
		boolean result = false;
		if (sshc != null) {
			result = sshc.isConnected();
			// An open SSH client still counts as disconnected once the global session exists but
			// has closed.
			if (result && globalSession != null) {
				result = globalSession.isOpen();
			}
		}
		if (!result) {
			if (log.isDebugEnabled()) log.debug("SSH Client of account " +
					(account == null ? "N/A" : account.getAccountName()) +
					" is not connected"
			);
		}
		return result;
	}

	public boolean isSessionCanBeUsed(TelShSession session) {
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
			") start isSessionCanBeUsed on media of account " +
			(account == null ? "N/A" : account.getAccountName())
		);
		boolean result = false;
		if (useProxy) {
			result = getPool().isSessionCanBeUsed(session.getId());
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish isSessionCanBeUsed on media of account " +
					(account == null ? "N/A" : account.getAccountName()) +
					", result="+result
			);
			return result;
		}		
		// A session this media does not own is never reported usable, even on a live connection.
		if (containsSession(session.getId())) {
			result = isConnected() && isSshClientConnected();
		}		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") finish isSessionCanBeUsed on media of account " +
				(account == null ? "N/A" : account.getAccountName()) +
				", result="+result
		);
		return result;
	}

	public boolean isPoolExhausted() {
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") start isPoolExhausted on media of account " +
				(account == null ? "N/A" : account.getAccountName())
		);
		boolean result = false;
		// Without a proxy, the pool is never reported as exhausted.
		if (useProxy) {
			result = getPool().isPoolExhausted();
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish isPoolExhausted on media of account " +
					(account == null ? "N/A" : account.getAccountName()) +
					", result="+result
			);
			return result;
		}		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") finish isPoolExhausted on media of account " +
				(account == null ? "N/A" : account.getAccountName()) +
				", result="+result
		);
		return result;
	}

	@Override
	public boolean isStopped() {
		return isStopped;
	}
	
	/**
	 * Returns null when the file is readable, or when the check could not run (no pseudo terminal,
	 * or an exception). Otherwise it returns a message.
	 */
	public synchronized String validateFilePermissions(String path, String file) 
			throws IOException {
		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") start validateFilePermissions of file " + path + file + 
				" on media of account " + (account == null ? "N/A" : account.getAccountName())
		);
		TelShSession session = null;
		String message = null;
		String command = null;
		String currentLine = null;
		
		if (useProxy) {
			TelShManager proxyMedia = getPool().getMedia();
			if (proxyMedia != null) {
				message = proxyMedia.validateFilePermissions(path, file);
				if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
						") finish validateFilePermissions of file " + path + file + " " +
						"on media of account " + (account == null ? "N/A" : account.getAccountName()) +
						", message="+message
				);
				return message;
			}
			else {
				return "Cannot validate permissions of file " + file;
			}
		}		
		
		// Joins path and file with exactly one slash. For example, "/var/log" and "a.txt" become
		// "/var/log/a.txt".
		if (!path.endsWith("/")) path += "/";
		path += file;
		
		// The shell output is bracketed by start and end marker lines, so the reader can skip the
		// prompt and echoed input and parse only the command's own output.
		command = 
			"echo 'start'" + "'FilePermissionsCommand' ; " +
			sshUtil.constructFilePermissionsCommand(path) + " ; " +
			"echo 'end'" + "'FilePermissionsCommand'" + '\n';
		command = prepareCommand(command);
		
		// Without a global session, null is returned, which callers cannot tell apart from a valid
		// file.
		if (globalSession == null) {
			if (log.isDebugEnabled()) log.debug("globalSession is null, Failed to validate permissions of " +
					"file " + path + file +	" of account " + 
					(account == null ? "N/A" : account.getAccountName()),
					new Throwable()			
			);
			return null;
		}
		
		try {
			// globalSessionLastActivity and globalSessionThread mark the global session as busy
			// with this caller. They are cleared in finally even on error.
			globalSessionLastActivity = System.currentTimeMillis();
			globalSessionThread = Thread.currentThread();
			session = globalSession;

			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") start session.getOutputStream on media of account " +
					(account == null ? "N/A" : account.getAccountName())
			);
			OutputStream output = session.getOutputStream();
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish session.getOutputStream on media of account " +
					(account == null ? "N/A" : account.getAccountName()) +
					", output=" + output
			);

			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") start session.getInputStream on media of account " +
					(account == null ? "N/A" : account.getAccountName())
			);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(session.getInputStream()));
			if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
					") finish session.getInputStream on media of account " +
					(account == null ? "N/A" : account.getAccountName())
			);

			if (isUsePseudoTerminal()) {
				if (requestPseudoTerminal(session, 
						globalTerminalType, globalTerminalCols, globalTerminalRows)) {
					
					if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
							") start output.write on media of account " +
							(account == null ? "N/A" : account.getAccountName()) +
							", output=" + output
					);
					output.write(command.getBytes());
					output.flush();
					if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
							") finish output.write on media of account " +
							(account == null ? "N/A" : account.getAccountName()) +
							", output=" + output
					);

					// Everything up to the start marker is skipped. If the stream ends first, no
					// line is checked and the message stays null.
					currentLine = reader.readLine();
					if (log.isDebugEnabled()) log.debug(currentLine);
					while ((currentLine != null) && 
							(!isEndOfPattern(currentLine, "startFilePermissionsCommand"))) { 
						currentLine = reader.readLine();
						if (log.isDebugEnabled()) log.debug(currentLine);
					}

					if (currentLine != null) {
						currentLine = reader.readLine();
						if (log.isDebugEnabled()) log.debug(currentLine);
					}
					
					// The first line that fails the check sets the message and stops reading, so
					// the rest of the output is left unread on the shared global session.
					while ((currentLine != null) &&	
							(!isEndOfPattern(currentLine, "endFilePermissionsCommand"))) {
						if (!filePermissionsValid(file, currentLine)) {
							message = "No read permissions for file " + path;
							break;
						}
						currentLine = reader.readLine();
						if (log.isDebugEnabled()) log.debug(currentLine);
					}			
				}
				else {
					log.error("Failed to get pseudo terminal on host " +
							(account == null ? "N/A" : account.getNetAddress()), new Throwable());
				}
			}
			else {
				log.error("Try to use a pseudo terminal on host " +
						(account == null ? "N/A" : account.getNetAddress()) + " when " +
						"usePseudoTerminal is false", new Throwable());
			}
		}
		catch (Exception e) {
			log.error("Failed to validate permissions of file " + path + file + " " +
					"of account " + (account == null ? "N/A" : account.getAccountName()), e);
		}
		finally {
			globalSessionLastActivity = -1;
			globalSessionThread = null;
		}
		
		if (log.isDebugEnabled()) log.debug("(useProxy="+useProxy+
				") finish validateFilePermissions of file " + path + file + " " +
				"on media of account " + (account == null ? "N/A" : account.getAccountName()) +
				", message="+message
		);
		return message;
	}
	
	public synchronized String validateDirPermissions(String path) throws IOException {
		if (path == null) {
			return null;
		}
		SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(path, true, true, false);
		SSHFilePermissionsResult result = checkDirectoryPermissions(request);		
		if (result != null) {
			return result.getMessage();
		}
		return null;
	}
	
	public synchronized SSHFilePermissionsResult checkDirectoryPermissions(SSHFilePermissionsRequest request) {
		SSHFilePermissionsResult result = null;
		boolean exists = true;
		// The write check runs only when the directory exists. If no read or exists check was
		// requested, existence is assumed.
		if (request.isCheckReadPermissions() || request.isCheckExists()) {
			result = checkReadPermissions(request);
			exists = result.exists();
		}
		if (exists && request.isCheckWritePermissions()) {
			String tmpFileName = sshUtil.getZalmerioTempFileName();
			SSHFilePermissionsResult result2 = checkWritePermissions(request, tmpFileName);
			// When both checks ran, the write outcome and its messages are merged into the read
			// result.
			if (result == null) {
				result = result2;
			}
			else if (result2 != null) {
				result.setCanWrite(result2.canWrite());
				result.addMessages(result2.getMessages());
			}
		}
		return result;
	}
}
