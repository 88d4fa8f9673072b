package zalmerio.eye.media.telsh;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.config.SshUtil;

/**
 * Pool of telnet media objects related to a telnet account.
 */
public class TelShMediaPool {

	/** log4j logger */
	static Logger log = Logger.getLogger(TelShMediaPool.class);

	/** after how much time to close pooled sessions by max age */
	private final long pooledSessionMaxAge = Configuration.getInstance().getPropertiesManager().
	getPropertyAsLong(
			"media.ssh.pooledSessionMaxAge", 60000L);
	
	/** the account */
	private TelnetAccount account;
	/** the proxy media objects, managed by media pool */
	private ArrayList proxyMedias;
	/** old proxy media objects which will be removed when there will be no more sessions linked to them */
	private ArrayList oldProxyMedias;
	/** client media objects which use the media pool */
	private HashSet clientMedias;
	/** old client media objects which use the media pool */
	private HashSet oldClientMedias;
	/** Pooled Sessions */
	private ArrayList pooledSessions;
	/** Old Pooled Sessions */
	private ArrayList oldPooledSessions;
	/** get media, connect, get session options are performed in a synchronized way by the current media */
	private TelShManager current;
	/** flag to tell if the account was updated */
	private boolean accountWasUpdated = false;
	/** does remote server have the less command in path */
	private boolean hasLessCommand = true;
	/** should use pseudo terminal to connect to remote server */
	private boolean usePseudoTerminal = true;
	/** Support Agent **/
	private boolean supportAgent = false;
	/** Support Forwarding **/
	private boolean supportForward = false;
	/** remote environment variables */
	private Properties remoteEnv = new Properties();
	/** The agent information */
	private Properties agentInfo = new Properties();
	/** the last action that block* the media start time in milliseconds */
	private long lastBlockingActionStartTime = -1;
	/** the last time of connection error, or -1 if there was no error */
	private long lastConnectionErrorTimestamp = -1;
	/** flag to use to mark that the media pool should be close (used only for logging) */
	private boolean markedForClose = false;
	/** ssh based operations util */
	protected SshUtil sshUtil;
	/** to prevent pool exhaustion we have this... */
	private boolean isCreatingSession = false;
	
	/**
	 * Constructor. Initialize all the pools
	 * @param account the account
	 */
	public TelShMediaPool(TelnetAccount account) {
		this.account = account;
		
		proxyMedias = new ArrayList();
		oldProxyMedias = new ArrayList();
		clientMedias = new HashSet();
		oldClientMedias = new HashSet();
		pooledSessions = new ArrayList();
		oldPooledSessions = new ArrayList();
	}

	/**
	 * Get an available media.
	 * Creates a new media if there is no available media from existing ones
	 * @return a media
	 */
	public synchronized TelShManager getMedia() {		
		TelShManager proxyMedia = null;		
		final List unusableProxyMedias = new ArrayList();
		synchronized(proxyMedias) {
			
			// The scan is skipped after an account update so that a fresh media is created with
			// the new account settings rather than reusing a media built from the old ones.
			if (proxyMedias.size() > 0 && !accountWasUpdated) {
				// search for the first media not marked for close
				// collect all the media objects marked to close to be removed later
				for (int i = 0; i < proxyMedias.size(); i++) {
					proxyMedia = (TelShManager) proxyMedias.get(i);
									
					// A media is reused only if both the media and its SSH client report connected
					// and it is not marked for close; the first such media ends the scan.
					if (proxyMedia.isConnected() && proxyMedia.isSshClientConnected() && !proxyMedia.isMarkedForClose()) {
						// this media can be used
						break;
					} else {
						// Unusable medias are marked for close and collected here, then removed
						// after the loop, because removing inside this index loop would skip the
						// following element.
						proxyMedia.handleMarkedForClose(true);
						unusableProxyMedias.add(proxyMedia);
						
						// The error is logged only once per media: the timestamp is set right
						// after, so later scans over the same media stay quiet.
						if (proxyMedia.getConnectionErrorTimestamp() == -1) {
							log.error(
								"proxy media is not connected to account " +
								(proxyMedia.getAccount() == null ? "N/A" : proxyMedia.getAccount().getAccountName()) +
								", proxyMedia.isConnected()=" + proxyMedia.isConnected() + 
								", proxyMedia.isSshClientConnected()=" + proxyMedia.isSshClientConnected() +
								", proxyMedia.isMarkedForClose()=" + proxyMedia.isMarkedForClose(), new Throwable());
							proxyMedia.setConnectionErrorTimestamp(System.currentTimeMillis());
						}
						// Cleared so that, if no usable media follows, the method falls through to
						// creating a new one.
						proxyMedia = null;
					}
				}
				
				if (unusableProxyMedias.size() > 0) {
					for (int i = 0; i < unusableProxyMedias.size(); i++) {
						proxyMedias.remove(unusableProxyMedias.get(i));
					}
				}			
			}	
		}

		if (unusableProxyMedias.size() > 0) {
			// Force closing can block, so it runs on its own thread, after the lock on proxyMedias
			// is released.
			new Thread(new Runnable() {
				public void run() {
					TelShManager unusableProxyMedia = null;
					for (int i = 0; i < unusableProxyMedias.size(); i++) {
						unusableProxyMedia = (TelShManager) unusableProxyMedias.get(i);
						unusableProxyMedia.forceClose();
						unusableProxyMedia = null;
					}
				}
			}).start();
		}
		
		if (proxyMedia == null) {
			try {
				proxyMedia = createMedia(true);
			} catch (TelShMediaPoolExhaustedException e) {
				log.error("Failed to get media to account " + account.getAccountName(), e);
			}
			
			// The update flag is cleared only once a connected media exists, so a failed connect
			// keeps later calls creating new medias.
			if (proxyMedia != null && proxyMedia.isConnected() && accountWasUpdated) {
				accountWasUpdated = false;
			}
		}

		if (proxyMedia != null) {
			proxyMedia.updateSshUtil();
		}
		
		return proxyMedia;
	}

	/**
	 * Creates a media object.
	 * The new media object won't be created if the number of media objects has reached the limit defined by policy
	 * @param connect
	 *   should connect the media
	 * @return the new media object
	 * @throws TelShMediaPoolExhaustedException if the limit of media objects was reached
	 */
	private TelShManager createMedia(boolean connect) throws TelShMediaPoolExhaustedException {
		TelShManager proxyMedia = null;
				 
		// A limit of -1 means no limit; see isPoolExhausted. The media count is read at this
		// moment, so two callers creating at once can both pass this check.
		if (isPoolExhausted()) {
			log.error("Failed to create a media to account " +
					account.getAccountName() +
					" because number of connections (" + getNumberOfProxyMedias() + ") has reached the policy limit",
					new Throwable());
			throw new TelShMediaPoolExhaustedException("Maximum number of connections (" + getNumberOfProxyMedias() +
					") to account " + account.getAccountName() + " was reached"); 
		}

		// create a proxy media
		proxyMedia = (TelShManager) MediaManager.newInstace().getMediaByAccount(account);
		proxyMedia.setAccount(account);
		proxyMedia.setUseProxy(false);
		proxyMedia.setUsePseudoTerminal(isUsePseudoTerminal());

		if (connect) {
			proxyMedia.setUpdateSystemHealth(true);
			connectMedia(proxyMedia);			
		}
		
		// Only connected medias join the pool. The pool-wide capabilities (less command,
		// environment, SSH util, agent, forwarding) are copied from the most recently connected
		// media.
		if (proxyMedia.isConnected()) {
			synchronized (proxyMedias) {
				proxyMedias.add(proxyMedia);
			}
			setHasLessCommand(proxyMedia.isHasLessCommand());
			setRemoteEnv(proxyMedia.getRemoteEnv());
			setSshUtil(proxyMedia.getSshUtil());
			setSupportAgent(proxyMedia.isSupportAgent());
			setAgentInfo(proxyMedia.getAgentInfo());
			setSupportForward(proxyMedia.isSupportForward());
			lastConnectionErrorTimestamp = -1;
		} else if (connect) {
			// The error time is recorded only when a connect was attempted; a media created with
			// connect=false that is not connected leaves it unchanged.
			lastConnectionErrorTimestamp = System.currentTimeMillis();
		}
		
		return proxyMedia;
	}
	
	/**
	 * Connects the media
	 * @param proxyMedia the media
	 */
	private void connectMedia(TelShManager proxyMedia) {
		// While connecting, current and lastBlockingActionStartTime expose the blocking media and
		// its start time through getCurrentMedia, getCurrentStatus and
		// getLastBlockingActionStartTime. Both are reset afterwards; closeCurrentMedia can also
		// reset them from outside.
		current = proxyMedia;
		lastBlockingActionStartTime = System.currentTimeMillis();
		proxyMedia.connect(account);
		lastBlockingActionStartTime = -1;
		current = null;		
	}
	
	/**
	 * Registers the client media only when a connected proxy media could be obtained; returns
	 * false when none exists or it is not connected.
	 */
	public boolean connect(TelShManager clientMedia) {
		TelShManager proxyMedia = getMedia();
		if (proxyMedia == null) {			
			return false;
		}
		if (proxyMedia.isConnected()) {
			synchronized (clientMedias) {
				clientMedias.add(clientMedia);
			}
		}
		
		return proxyMedia.isConnected();
	}
	
	/**
	 * sshUtil is set only after createMedia has connected a media; before that no retries are
	 * made.
	 */
	public TelShSession getSession(TelShSessionRequest sessionRequest) {
		TelShSession session = getSession0(sessionRequest, false);
		int retries = 0;
		int maxRetries = sshUtil == null ? 0 : sshUtil.getGetSessionRetries();
		// Only the last retry forces session creation. Earlier retries give up while another
		// thread is creating a session. Example: with maxRetries 3, the calls are the first
		// attempt, then false, false, true.
		while (session == null && retries < maxRetries) {			
			if (retries < (maxRetries - 1)) {
				session = getSession0(sessionRequest, false);
			} else {
				session = getSession0(sessionRequest, true);
			}
			retries++;
			try {
				// The sleep also follows the last retry, even when that retry succeeded. On
				// interrupt the method returns null and the interrupt flag stays cleared.
				Thread.sleep(sshUtil.getGetSessionRetrySleepInterval());
			} catch (InterruptedException e) {
				return null;
			}
		}
		
		return session;
	}
	
	/**
	 * Get a session from the object pool
	 * @return a TelShSession object or null if couldn't get a session by a reason
	 */
	public TelShSession getSession0(TelShSessionRequest sessionRequest, boolean forceCreateSession) {
		
		TelShManager proxyMedia = null;
		TelShSession session = null;
		
		synchronized (proxyMedias) {			
			// A pooled, still-open session is always taken before asking any media for a new one.
			if (pooledSessions.size() <= 0) {
				// no pooled session available - loop over media objects
				for (int i = 0; i < proxyMedias.size(); i++) {
					proxyMedia = (TelShManager) proxyMedias.get(i);
					
					if (proxyMedia.isConnected() && proxyMedia.isSshClientConnected()) {
						current = proxyMedia;
						lastBlockingActionStartTime = System.currentTimeMillis();
						session = proxyMedia.getSession(sessionRequest);
						lastBlockingActionStartTime = -1;
						current = null;
						
						if (session != null) {
							break;
						}
					}
				}
				
				if (session == null) {					
					// isCreatingSession lets only one thread create a new media at a time; other
					// callers return null unless forced. The flag is read and set under the
					// proxyMedias lock, but it is cleared outside that lock in the finally block
					// below.
					if (isCreatingSession && !forceCreateSession) {
						return null;
					} else {
						isCreatingSession = true;
					}
				}
			} else {
				// there is a pooled session - use it 
				session = (TelShSession) pooledSessions.remove(0); // get the first and remove it from pooled sessions
			} 				
		}
		
		if (session == null) {
			try {
				// Creating the media runs outside the proxyMedias lock, because connecting blocks
				// and createMedia takes that lock itself to add the new media.
				proxyMedia = createMedia(true);
				if (proxyMedia != null) {
					if (proxyMedia.isConnected() && proxyMedia.isSshClientConnected()) {
						current = proxyMedia;
						lastBlockingActionStartTime = System.currentTimeMillis();
						session = proxyMedia.getSession(sessionRequest);
						lastBlockingActionStartTime = -1;
						current = null;
					} else {
						log.error("Created a media to account " +
							account.getAccountName() +
							" but it cannot be used as it is not connected, " +
							"(proxyMedia.isConnected()=" + proxyMedia.isConnected() +
							", proxyMedia.isSshClientConnected()=" + proxyMedia.isSshClientConnected() + ")",
							new Throwable());
					}
				}				
			} catch (TelShMediaPoolExhaustedException e) {
				log.error("Failed to get session to account " + account.getAccountName(), e);
			} finally {
				// Always cleared, even when creation fails or the pool is exhausted, so other
				// threads are not blocked from creating later.
				isCreatingSession = false;				
			}
		}
		
		if (session != null && sessionRequest.getClientMedia() != null) {
			synchronized (clientMedias) {
				clientMedias.add(sessionRequest.getClientMedia());
			}
		}
		
		return session;
	}
	
	/**
	 * Close a session.
	 * The session is moved to the pool.
	 * In case the number of existing connections is higher than desired number, we close a media and all its sessions
	 * @param sessionId session id
	 * @return
	 * @throws IOException
	 */
	public boolean closeSession(String sessionId) throws IOException {
		return closeSession(sessionId, 0);
	}
	
	/**
	 * Close a session.
	 * 
	 * @param sessionId session id
	 * @return
	 * @throws IOException
	 */
	public boolean closeSession(String sessionId, int mode) throws IOException {
		// Mode 0 tries to keep the session open in the pool; any other mode closes it for real.
		// closeSession(String) uses 0; close and the timeout sweep use 1.
		boolean closed = true;
		boolean foundMedia = false;
		TelShManager proxyMedia = null;
		final HashSet mediasToClose = new HashSet();
		
		synchronized (proxyMedias) {			
			for (int i = 0; i < proxyMedias.size(); i++) {
				proxyMedia = (TelShManager)proxyMedias.get(i);
				
				if (proxyMedia.containsSession(sessionId)) {
					foundMedia = true;
					
					TelShSession pooledSession = null;
					boolean pooledSeesionIsTooOld = false;
					if (mode == 0) { // if this was a force close - don't bother to keep it in the pool
						int pooledSessionsProperty = ((TelnetAccountPolicy)account.getAccountPolicy()).getPooledSessions();
						// Pooling stops at the policy's pooledSessions count; past that, the
						// session is closed instead.
						if (pooledSessions.size() < pooledSessionsProperty) {
							pooledSession = proxyMedia.getSessionById(sessionId);
							if (pooledSession != null && pooledSession.isOpen()) {
								long pooledSessionAge = (System.currentTimeMillis() - pooledSession.getOpenedTimestamp());
								// A max age of 0 or less turns off the age check. Example: with
								// 60000 ms, a session opened 61 s ago is not pooled and gets
								// closed.
								pooledSeesionIsTooOld = pooledSessionMaxAge > 0 && pooledSessionAge > pooledSessionMaxAge;
								if (!pooledSession.canBePooled() || 
										!pooledSession.canBeReused() || 
										pooledSeesionIsTooOld) {
									pooledSession = null;
								}
							}
						}
					}
					
					if (pooledSession != null) {
						// put the session in pool
						// note: not closed by proxyMedia, but it is still open
						pooledSession.setTimestamp(System.currentTimeMillis());
						pooledSessions.add(pooledSession);						
					} else {
						if (mode != 0 || // forced close
								pooledSeesionIsTooOld) {
							// A forced or too-old session may already sit in the pool, so it is
							// taken out before closing so it is never handed out again.
							pooledSessions.remove(proxyMedia.getSessionById(sessionId));
						}
						closed = proxyMedia.closeSession(sessionId, mode);
					}
					break;
				} else {
					proxyMedia = null;
				}
			}
			
			// The media is retired only when more than the keep-alive count exist and it has no
			// session, or only this one with no recorded activity anywhere. The session count is
			// read after closeSession, so 1 may mean the session is still counted.
			if (sshUtil != null &&
					proxyMedias.size() > sshUtil.getNumOfMediasToKeepAlive() &&
					proxyMedia != null &&
					proxyMedia.getSessionCount() <= 1 &&
					(proxyMedia.getSessionCount() < 1 ||
					 (proxyMedia.getGlobalSessionLastActivity() == -1 &&
					  proxyMedia.getSshcLastActivity() == -1 &&
					  proxyMedia.getSftpLastActivity() == -1))) {
					
				mediasToClose.add(proxyMedia);
				proxyMedias.remove(proxyMedia);
			}
		}
		
		// Sessions created before an account update live on old medias. They are never pooled
		// again, and an old media is retired once it has at most one session left.
		if (!foundMedia) {
			synchronized (oldProxyMedias) {
				for (int i = 0; i < oldProxyMedias.size(); i++) {
					proxyMedia = (TelShManager) oldProxyMedias.get(i);
					if (proxyMedia.containsSession(sessionId)) {
						TelShSession session = proxyMedia.getSessionById(sessionId);
						// pooledSessions is changed here while only oldProxyMedias is locked, not
						// the proxyMedias lock that guards it elsewhere.
						pooledSessions.remove(session);
						oldPooledSessions.remove(session);						
						closed = proxyMedia.closeSession(sessionId, mode);
						break;
					} else {
						proxyMedia = null;
					}
				}
				
				if (proxyMedia != null && proxyMedia.getSessionCount() <= 1) {
					mediasToClose.add(proxyMedia);
					oldProxyMedias.remove(proxyMedia);
				}
			}
		}
					
		if (mediasToClose.size() > 0) {
			new Thread(new Runnable() {
				public void run() {
					Iterator it = mediasToClose.iterator();
					while (it.hasNext()) {
						TelShManager proxyMedia = (TelShManager) it.next();						
						proxyMedia.forceClose();
					}					
				}
			}).start();
		}
		
		return closed;
	}
		
	/**
	 * Closes client media
	 * @param clientMedia client media to close
	 */
	public boolean close(TelShManager clientMedia) {
		boolean result = true;
		synchronized (clientMedias) {
			clientMedias.remove(clientMedia);
		}
		
		synchronized (oldClientMedias) {
			oldClientMedias.remove(clientMedia);
		}
		
		return result;
	}

	/**
	 * Updates the account
	 * 
	 * @param account
	 *   the updated account
	 */
	public synchronized void updateAccount(TelnetAccount account) {
		this.account = account;
		accountWasUpdated = true;
		synchronized (proxyMedias) {
			// Current medias, clients and pooled sessions are moved to the old collections. Their
			// sessions keep working, but new requests go to medias built from the new account.
			// oldClientMedias is changed here under the proxyMedias lock, not its own.
			oldProxyMedias.addAll(proxyMedias.subList(0, proxyMedias.size()));
			proxyMedias.clear();
			
			oldClientMedias.addAll(clientMedias);
			clientMedias.clear();
			
			oldPooledSessions.addAll(pooledSessions.subList(0, pooledSessions.size()));
			pooledSessions.clear();
		}
	}
	
	/**
	 * Closes all the medias of this pool and removes all the sessions
	 * @return true on success
	 */
	public synchronized boolean close() {
		return close(false);
	}
	
	/**
	 * The default mode for a forced close is 1.
	 */
	public synchronized boolean close(boolean forceClose) {
		return close(forceClose, 1);
	}
	public synchronized boolean close(boolean forceClose, int mode) {		
		TelShManager proxyMedia = null;
		final HashSet mediasToClose = new HashSet();
		
		synchronized (proxyMedias) {
			for (int i = 0; i < proxyMedias.size(); i++) {
				proxyMedia = (TelShManager) proxyMedias.get(i);
				// Each media is marked before closing so that pool lookups racing with this close
				// skip it.
				proxyMedia.handleMarkedForClose(true); 
				mediasToClose.add(proxyMedia);
				proxyMedia = null;
			}
			proxyMedias.clear();
			pooledSessions.clear();
		}
		
		synchronized (oldProxyMedias) {
			for (int i = 0; i < oldProxyMedias.size(); i++) {
				proxyMedia = (TelShManager) oldProxyMedias.get(i);
				proxyMedia.handleMarkedForClose(true); 
				mediasToClose.add(proxyMedia);
				proxyMedia = null;
			}
			oldProxyMedias.clear();			
			oldPooledSessions.clear();
		}
		
		if (mediasToClose.size() > 0) {
			Iterator it = mediasToClose.iterator();
			while (it.hasNext()) {
				proxyMedia = (TelShManager) it.next();
				
				// Unlike the other paths, closing here runs on the calling thread while the pool
				// lock is held, so the call can block for as long as the medias take to close.
				if (forceClose) {
					proxyMedia.forceClose(mode);
				} else {
					proxyMedia.close();
				}				
			}
		}
		
		synchronized (clientMedias) {
			clientMedias.clear();
		}
		
		synchronized (oldClientMedias) {
			oldClientMedias.clear();
		}
		
		return true;
	}
	
	/**
	 * Close pooled sessions by timeout interval if configured as policy for the account of this pool
	 */
	public void closePooledSessionsByTimestamp() {
		// for each pooled session, if the timeout interval has passed between timestamp & now
		// then close the pooled session
		if (getNumberOfPooledSessions() > 0 &&
				getAccount() != null &&
				getAccount().getAccountPolicy() != null &&
				getAccount().getAccountPolicy() instanceof TelnetAccountPolicy) {
			TelnetAccountPolicy policy = (TelnetAccountPolicy) getAccount().getAccountPolicy();
			final long pooledSessionTimeoutInterval = policy.getPooledSessionTimeoutInterval();
			// A timeout of 0 or less turns off idle closing. Session ids are collected under the
			// lock; closing happens later on a separate thread in mode 1, so each session really
			// closes instead of going back to the pool.
			if (pooledSessionTimeoutInterval > 0) {
				final List pooledSessionsToClose = new ArrayList();
				synchronized (proxyMedias) {
					TelShSession session = null;
					long now = System.currentTimeMillis();
					
					for (int i = 0; i < pooledSessions.size(); i++) {
						session = (TelShSession) pooledSessions.get(i);
						// Idle time counts from the moment the session entered the pool. Example:
						// with a 30000 ms timeout, a session pooled 31 s ago is closed.
						if ((now - session.getTimestamp()) > pooledSessionTimeoutInterval) {
							pooledSessionsToClose.add(session.getId());
						}
					}
				}
				
				if (pooledSessionsToClose.size() > 0) {
					new Thread() {
						public void run() {
							for (int i = 0; i < pooledSessionsToClose.size(); i++) {
								String pooledSessionToClose = (String) pooledSessionsToClose.get(i);
								try {
									closeSession(pooledSessionToClose, 1);
								} catch (IOException e) {
									log.error("Failed to close pooled session of account " +
											getAccount().getAccountName() + " by timeout (" + pooledSessionTimeoutInterval + ")", e);
								}
							}							
						}
					}.start();
				}
			}
		}
	}
	
	public TelnetAccount getAccount() {
		return account;
	}
	
	public int getNumberOfClientMedias() {
		return clientMedias.size();
	}

	public int getNumberOfOldClientMedias() {
		return oldClientMedias.size();
	}
	
	public int getNumberOfProxyMedias() {
		return proxyMedias.size();
	}

	public int getNumberOfOldProxyMedias() {
		return oldProxyMedias.size();
	}
	
	public int getNumberOfSessions() {
		int numberOfSessions = 0;
		// The list is cloned so the count can run without the lock. The result is active sessions
		// only, since pooled sessions stay open and are counted by their medias.
		ArrayList tmp = (ArrayList) proxyMedias.clone();
		for (int i = 0; i < tmp.size(); i++) {
			numberOfSessions += ((TelShManager) tmp.get(i)).getSessionCount();
		}
		return numberOfSessions - pooledSessions.size();
	}

	public int getNumberOfOldSessions() {
		int numberOfSessions = 0;
		ArrayList tmp = (ArrayList) oldProxyMedias.clone();
		for (int i = 0; i < tmp.size(); i++) {
			numberOfSessions += ((TelShManager) tmp.get(i)).getSessionCount();
		}
		return numberOfSessions - oldPooledSessions.size();
	}

	public int getNumberOfPooledSessions() {
		return pooledSessions.size();
	}

	public int getNumberOfOldPooledSessions() {
		return oldPooledSessions.size();
	}
	
	public boolean isPoolExhausted() {
		boolean isPoolExhausted = false;
		int maxConnections = ((TelnetAccountPolicy)account.getAccountPolicy()).getMaxConnections();
		
		// -1 means unlimited connections; otherwise the pool is exhausted once the count of
		// current medias reaches the policy maximum. Old medias do not count.
		if (maxConnections != -1 && getNumberOfProxyMedias() >= maxConnections) {
			isPoolExhausted = true;
		}
		
		return isPoolExhausted;
	}
	
	public String getCurrentStatus() {
		String currentStatus = null;
		
		if (current != null) {
			currentStatus = current.getCurrentStatus();
		}
		
		return currentStatus;
	}

	public boolean isHasLessCommand() {
		return hasLessCommand;
	}

	public void setHasLessCommand(boolean hasLessCommand) {
		this.hasLessCommand = hasLessCommand;
	}

	public boolean isUsePseudoTerminal() {
		return usePseudoTerminal;
	}
	
	public void setUsePseudoTerminal(boolean usePseudoTerminal) {
		this.usePseudoTerminal = usePseudoTerminal;
	}

	public TelShManager getCurrentMedia() {
		return current;
	}
	
	public void closeCurrentMedia() {
		closeCurrentMedia(true);
	}
	
	public void closeCurrentMedia(boolean doForceClose) {
		TelShManager curMgr = current;
		if (curMgr != null) {
			if (doForceClose) {
				curMgr.forceClose();
			}
			// A blocked operation may still be running in another thread; clearing these only
			// changes what status callers see.
			current = null; // next thread which will create a media will reset lastBlockingActionStartTime in any case 
			lastBlockingActionStartTime = -1;
		}
	}
	
	public long getLastBlockingActionStartTime() {
		return lastBlockingActionStartTime;
	}
	
	protected ArrayList getProxyMedias() {
		return proxyMedias;
	}

	protected boolean isSessionCanBeUsed(String sessionId) {
		boolean result = false;
		boolean foundMedia = false;
		TelShManager proxyMedia = null;
		
		synchronized (proxyMedias) {			
			for (int i = 0; i < proxyMedias.size(); i++) {
				proxyMedia = (TelShManager)proxyMedias.get(i);
				if (proxyMedia.containsSession(sessionId)) {
					foundMedia = true;
					break;
				} else {
					proxyMedia = null;
				}
			}
		}
		
		if (proxyMedia != null) {
			result = proxyMedia.isConnected() && proxyMedia.isSshClientConnected();
		}
		
		// Old medias are searched only when no current media holds the session.
		if (!foundMedia) {
			synchronized (oldProxyMedias) {
				for (int i = 0; i < oldProxyMedias.size(); i++) {
					proxyMedia = (TelShManager) oldProxyMedias.get(i);
					if (proxyMedia.containsSession(sessionId)) {
						break;
					} else {
						proxyMedia = null;
					}
				}
			}
			if (proxyMedia != null) {
				result = proxyMedia.isConnected() && proxyMedia.isSshClientConnected();
			}
		}
		
		return result;	
	}

	public Properties getRemoteEnv() {
		return remoteEnv;
	}

	public void setRemoteEnv(Properties remoteEnv) {
		this.remoteEnv = remoteEnv;
	}

	public SshUtil getSshUtil() {
		return sshUtil;
	}

	public void setSshUtil(SshUtil sshUtil) {
		this.sshUtil = sshUtil;
	}
	
	public boolean isMarkedForClose() {
		return markedForClose;
	}

	public void setMarkedForClose(boolean markedForClose) {
		this.markedForClose = markedForClose;
	}
	
	/**
	 * On disconnect: called when a proxy media got disconnected
	 * @param proxyMedia the media that got disconnected
	 */
	public void onDisconnect(final TelShManager proxyMedia) {
		// Removal and force close run on a new thread, so the disconnect callback does not wait on
		// the pool lock; mode 2 is passed to forceClose.
		new Thread(new Runnable() {
			public void run() {
				synchronized (proxyMedias) {
					proxyMedia.handleMarkedForClose(true);
					proxyMedias.remove(proxyMedia);
					Iterator it = pooledSessions.iterator();
					while (it.hasNext()) {
						if (proxyMedia.containsSession(((TelShSession) it.next()).getId())) {
							it.remove();
						}
					}
				}
				proxyMedia.forceClose(2);
			}
		}).start();
	}

	public boolean isSupportAgent() {
		return supportAgent;
	}

	public void setSupportAgent(boolean supportAgent) {
		this.supportAgent = supportAgent;
	}

	public Properties getAgentInfo() {
		return agentInfo;
	}

	public void setAgentInfo(Properties agentInfo) {
		this.agentInfo = agentInfo;
	}

	public boolean isSupportForward() {
		return supportForward;
	}

	public void setSupportForward(boolean supportForward) {
		this.supportForward = supportForward;
	}
}
