package zalmerio.eye.media.telsh;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * 
 * This singelton class is responsible for creating, maintaining and removing the artefacts TelSh connection pools
 *
 */
public class TelShMediaPoolManager {

	/** the logger for this class **/
	static Logger log = Logger.getLogger(TelShMediaPoolManager.class);
	
	/**
	 * Values are read once at class load as int properties in milliseconds; -1 disables the
	 * blocking and keep-alive checks.
	 */
	public static final long POOL_TIMEOUT_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.ssh.poolTimeoutCheckInterval", 30*1000); 
	public static final long EMPTY_POOL_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.ssh.emptyPoolTimeout", 5*60*1000);
	public static final long BLOCKING_POOL_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.ssh.blockingPoolTimeout", 60*1000);
	
	public static final long POOL_KEEP_ALIVE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.ssh.poolKeepAliveInterval", 5*60*1000);
	
	/** if keep alive fails, close media **/
	public static final boolean CLOSE_MEDIA_ON_KEEP_ALIVE_FAILURE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.ssh.closeOnKeepALiveFailure", true);
	
	// singelton
	public static TelShMediaPoolManager current = null;
	
	/** a mapping between a pool id and the pool itself **/
	private HashMap mediaPools = null;
	
	/** a mapping between a pool id and the pool's last activity timestamp **/
	private HashMap mediaPoolTimestamps = null;
	
	private Thread cleanerThread = null;
	private Thread keepAliveThread = null;
	
	private TelShMediaPoolCleaner cleaner = null;
	private TelShMediaPoolKeepAlive keepAlive = null;
	
	/**
	 * private constructor
	 */
	private TelShMediaPoolManager() {
		this.mediaPools = new HashMap();
		this.mediaPoolTimestamps = new HashMap();
		this.cleaner = new TelShMediaPoolCleaner();
		this.cleanerThread = new Thread(this.cleaner);
		this.cleanerThread.start();
		
		// A keep-alive interval of -1 means no keep-alive thread is created, so keepAlive stays
		// null.
		if (POOL_KEEP_ALIVE_INTERVAL > -1) {
			this.keepAlive = new TelShMediaPoolKeepAlive();
			this.keepAliveThread = new Thread(this.keepAlive);
			this.keepAliveThread.start();
		}
	}
	
	
	/**
	 * Synchronized so that only one instance, and one pair of background threads, is ever created.
	 */
	public synchronized static TelShMediaPoolManager getInstance() {
		if (current == null) {
			current = new TelShMediaPoolManager();
		}
		return current;
	}
	
	/**
	 * returns (and creates if doesnt exists) a pool
	 * @param account
	 */
	public TelShMediaPool getPool(TelnetAccount account) {
		TelShMediaPool pool = null;
		synchronized (this.mediaPools) {
			pool = (TelShMediaPool) this.mediaPools.get(account.getId());
			// A pool marked for close is never handed out again; it is replaced under the same
			// account id, and the cleaner closes the old one on its own thread.
			if (pool == null || pool.isMarkedForClose()) {
				if (log.isDebugEnabled()) log.debug("Creating pool for account " + account.getAccountName()); 
				pool = new TelShMediaPool(account);
				if (log.isDebugEnabled()) log.debug("Created pool for account " + account.getAccountName());
				this.mediaPools.put(account.getId(), pool);	
			} 
		}
		return pool;
	}
	
	/**
	 * refreshes an existing pool to the specified account's policy changes
	 * @param account
	 */
	public void updatePool(TelnetAccount account) {
		TelShMediaPool pool = null;
		synchronized (this.mediaPools) {
			pool = (TelShMediaPool) this.mediaPools.get(account.getId());
			if (pool != null) {
				// The same pool object is kept so its live medias survive a policy change; the put
				// is redundant but harmless.
				pool.updateAccount(account); // passing the account enables to refresh db conf in the pool
				this.mediaPools.put(account.getId(), pool);
			}
		}
	}
	
	/**
	 * Closes the specified pool if it is currently active
	 * and removes it from the active pools holder.
	 * 
	 * @param poolAccountId
	 */
	public void destroyPool(String poolAccountId) {
		// The maps are read and changed under the mediaPools lock, as in getPool and the
		// cleaner; the close itself runs outside the lock.
		TelShMediaPool pool = null;
		synchronized (this.mediaPools) {
			pool = (TelShMediaPool) this.mediaPools.get(poolAccountId);
			if (pool != null) {
				// Marking before close makes getPool create a new pool instead of returning this one
				// while it closes.
				pool.setMarkedForClose(true);
			}
			this.mediaPools.remove(poolAccountId);
			this.mediaPoolTimestamps.remove(poolAccountId);
		}
		if (pool != null) {
			pool.close(true);
		}
	}
	
	/**
	 * returns true if the specified pool is currenlty managed (was created)
	 * @param poolAccountId
	 */
	public boolean isPoolActive(String poolAccountId) {
		return this.mediaPools.containsKey(poolAccountId);
	}
	
	/**
	 * returns the holder of all pools (accountId -> TelShMediaPool pairs)
	 * @return hashmap
	 */
	public HashMap getMediaPools() {
		// The live map is returned; callers must synchronize on it as this class does.
		return this.mediaPools;
	}
	
	public int getNumberOfPools() {
		return this.mediaPools.size();
	}
	
	/**
	 * destroys the singelton
	 */
	public static void destroy() {
		if (current != null) {
			current.dispose();
		}
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
		this.dispose();
	}
	
	/**
	 * disposes the singelton
	 */
	public void dispose() {
		cleaner.dispose();
		this.cleanerThread.interrupt();
		// keepAlive is null when keep-alive was disabled at construction.
		if (this.keepAlive != null) {
			keepAlive.dispose();
			this.keepAliveThread.interrupt();	
		}
	}
	
	class TelShMediaPoolCleaner implements Runnable {
		
		/**
		 * Set from another thread by dispose; visibility relies on the interrupt and sleep, as the
		 * field is not volatile.
		 */
		private boolean isStopped = false;
		
		public void run() {
			
			Collection pools = null;
			HashMap removedPools = new HashMap();
			HashSet mediasToClose = new HashSet();
			
			TelShMediaPool pool = null;
			String poolAccountId = null;
			Iterator i = null;
			long timestamp = 0l;
			long poolTimeoutInterval = 0l;
			while (!isStopped) {
				
				try {
					
					removedPools.clear();
					mediasToClose.clear();
					
					synchronized (mediaPools) {
						
						pools = mediaPools.values();
						i = pools.iterator();
					
						while (i.hasNext()) {
							
							pool = (TelShMediaPool) i.next();
							
							boolean markedForClose = false;
							
							poolAccountId = pool.getAccount().getId();
							
							/* check if the pool has any use and if exeeded its timeout */
							if (pool.getNumberOfClientMedias() > 0) {
								// Any client use refreshes the activity timestamp, so the idle
								// timeout counts from the last cleaner pass that saw a client.
								mediaPoolTimestamps.put(poolAccountId, new Long(System.currentTimeMillis())); // need to update
							} else if (mediaPoolTimestamps.get(poolAccountId) != null) {
								timestamp = ((Long) mediaPoolTimestamps.get(poolAccountId)).longValue();
								poolTimeoutInterval = ((TelnetAccountPolicy) pool.getAccount().getAccountPolicy()).getPoolTimeoutInterval();
								// A pool with no client medias is closed once its policy timeout
								// is -1 or elapsed since last activity, or once it holds no
								// proxies at all, but only if it has no pooled sessions, current
								// or old.
								if ((poolTimeoutInterval == -1 || (System.currentTimeMillis() - timestamp > poolTimeoutInterval)
										|| (pool.getNumberOfProxyMedias() == 0 && pool.getNumberOfOldProxyMedias() == 0)) && 
										pool.getNumberOfPooledSessions() == 0 && pool.getNumberOfOldPooledSessions() == 0) {
									if (log.isDebugEnabled()) log.debug("Marking pool for close for account " + pool.getAccount().getAccountName());
									pool.setMarkedForClose(true);
									markedForClose = true;
									if (log.isDebugEnabled()) log.debug("Marked pool for close for account " + pool.getAccount().getAccountName());
									removedPools.put(poolAccountId, pool);
								}
							} else {
								// First pass over an idle pool only records a timestamp; the
								// timeout check starts on the next pass, so closing takes at least
								// one check interval.
								mediaPoolTimestamps.put(poolAccountId, new Long(System.currentTimeMillis())); // need to update
							}
							
							/* check if the pool includes old proxies that can be cleaned */
							if (!markedForClose 
									&& pool.getNumberOfOldProxyMedias() > 0 
									&& pool.getNumberOfOldClientMedias() == 0) {
	
								// Old proxies without old clients can only be released by
								// recycling the whole pool; getPool replaces it with a fresh one
								// because it is marked for close.
								pool.setMarkedForClose(true);
								removedPools.put(poolAccountId, pool);
							}
							
							/* close pooled sessions of the pool if it has any medias with expired timestamps (timeout responsibility) */
							if (pool.getNumberOfPooledSessions() > 0) {
								pool.closePooledSessionsByTimestamp();
							}
							
							/* check if the pool is stuck and needs to be killed */
							if (BLOCKING_POOL_TIMEOUT > -1 && 
									pool.getLastBlockingActionStartTime() != -1 && 
									(System.currentTimeMillis() - pool.getLastBlockingActionStartTime()) > BLOCKING_POOL_TIMEOUT) {
								// the pool should be removed ! - actually restart it by closing the current media
								
								TelShManager current = pool.getCurrentMedia();
								// Medias already being force closed are skipped so the same stuck
								// media is not queued on every pass.
								if (current != null && !current.isDuringForceClose()) {
									
									try {
										log.error("Pool cleaner is force closing the current media of account " + current.getAccount().getAccountName() + " because it seems stuck for more than " + BLOCKING_POOL_TIMEOUT + " ms");
										// Marking happens under the lock; the forceClose itself is
										// deferred to a separate thread.
										current.handleMarkedForClose(true);
										mediasToClose.add(current);
										// Passing false lets the pool disconnect the current media
										// without a full close of the pool.
										pool.closeCurrentMedia(false); // make sure to disconnect the medias
									} catch (Exception e) {
										log.error("Failed to closeCurrentMedia", e);
									}
								}
							}
							
							/* check if any proxy media of the pool is stuck and needs to be killed */
							if (BLOCKING_POOL_TIMEOUT > -1) {
								try {
									List proxyMedias = pool.getProxyMedias();
									long globalSessionLastActivity = -1;
									long sshcLastActivity = -1;
									long sftpLastActivity = -1;
									for (int j=0; j<proxyMedias.size(); j++) {
										TelShManager proxyMedia = (TelShManager) proxyMedias.get(j);
										if (!proxyMedia.isDuringForceClose()) {
											globalSessionLastActivity = proxyMedia.getGlobalSessionLastActivity();
											sshcLastActivity = proxyMedia.getSshcLastActivity();
											sftpLastActivity = proxyMedia.getSftpLastActivity();
											
											// Only the first stuck component found (global
											// session, then ssh client, then sftp) triggers the
											// close; each value is -1 when no action is running.
											if (globalSessionLastActivity != -1 && 
													(System.currentTimeMillis() - globalSessionLastActivity) > BLOCKING_POOL_TIMEOUT) {
												log.error("Pool cleaner is force closing a media of account " + proxyMedia.getAccount().getAccountName() + " because the global session seems stuck for more than " + BLOCKING_POOL_TIMEOUT + " ms");
												proxyMedia.handleMarkedForClose(true);
												mediasToClose.add(proxyMedia);
											} else if (sshcLastActivity != -1 && 
													(System.currentTimeMillis() - sshcLastActivity) > BLOCKING_POOL_TIMEOUT) {
												log.error("Pool cleaner is force closing a media of account " + proxyMedia.getAccount().getAccountName() + " because the ssh client seems stuck for more than " + BLOCKING_POOL_TIMEOUT + " ms");
												proxyMedia.handleMarkedForClose(true);
												mediasToClose.add(proxyMedia);
											} else if (sftpLastActivity != -1 && 
													(System.currentTimeMillis() - sftpLastActivity) > BLOCKING_POOL_TIMEOUT) {
												log.error("Pool cleaner is force closing a media of account " + proxyMedia.getAccount().getAccountName() + " because the sftp client seems stuck for more than " + BLOCKING_POOL_TIMEOUT + " ms");
												proxyMedia.handleMarkedForClose(true);
												mediasToClose.add(proxyMedia);
											}
										}
									}
								} catch (Exception e) {}
							}
						
						}
						
						/* cleaning after empty pools */
						if (removedPools.size() > 0) {
							i = removedPools.keySet().iterator();
							while (i.hasNext()) {
								poolAccountId = (String) i.next();
								// Removal happens after iteration so the values view is not
								// modified while its iterator is open.
								mediaPools.remove(poolAccountId);
								mediaPoolTimestamps.remove(poolAccountId);
							}
						}
					}
					
					// Closing runs on a separate thread outside the lock so slow disconnects do
					// not block getPool or stall the cleaner loop.
					if (removedPools.size() > 0) {
						new Thread(new Runnable() {
							
							public void run() {
								HashSet tmp = new HashSet();
								// A copy is taken because removedPools is cleared and refilled by
								// the next cleaner pass while this thread may still be running.
								tmp.addAll(removedPools.values());
								Iterator i = tmp.iterator();
								TelShMediaPool pool = null;
								while (i.hasNext()) {
									pool = (TelShMediaPool) i.next();
									pool.close();
								}
							}
							
						}).start();
						
					}
					
					if (mediasToClose.size() > 0) {
						new Thread(new Runnable() {
							
							public void run() {
								HashSet tmp = new HashSet();
								// Same copy as above, since mediasToClose is cleared at the start
								// of every pass.
								tmp.addAll(mediasToClose);
								Iterator i = tmp.iterator();
								TelShManager proxyMedia = null;
								while (i.hasNext()) {
									proxyMedia = (TelShManager) i.next();
									proxyMedia.forceClose();
								}
							}
							
						}).start();
						
					}
					
					// Interrupt from dispose only cuts the sleep short; the loop then exits
					// because isStopped was set first.
					try { Thread.sleep(POOL_TIMEOUT_CHECK_INTERVAL); } catch (InterruptedException e) {}
					
				} catch (Exception e) {
					log.error("an error occurred in media pool cleaner", e);
				}
				
			} 
			
		}
		
		public void dispose() {
			this.isStopped = true;
		}
		
	}
	

	class TelShMediaPoolKeepAlive implements Runnable {
		
		private boolean isStopped = false;
		
		public void run() {
			
			Collection pools = null;
			
			TelShMediaPool pool = null;
			ArrayList poolsList = null;
			
			ArrayList proxyMedias = null;
			TelShManager proxyMedia = null;
			boolean sent = false;
			
			while (!isStopped) {
				
				try {
					
					synchronized (mediaPools) {
						
						pools = mediaPools.values();
						poolsList = new ArrayList();
						// A snapshot is taken so keep-alive sends, which may block on the network,
						// run without holding the pool lock.
						poolsList.addAll(pools);
						
					}
					
					if (poolsList != null) {
						for (int i=0; i<poolsList.size(); i++) {
							pool = (TelShMediaPool) poolsList.get(i);
							proxyMedias = pool.getProxyMedias();
							if (proxyMedias != null) {
								for (int j=0; j<proxyMedias.size(); j++) {
									proxyMedia =  (TelShManager) proxyMedias.get(j);
									// send a keep alive message on this media if necessary
									if (proxyMedia.isConnected() && 
											proxyMedia.isSshClientConnected() && 
											proxyMedia.isUsePseudoTerminal() && !proxyMedia.isMarkedForClose()) {
										
										if (log.isDebugEnabled()) log.debug("Sending keep alive for account " + pool.getAccount().getAccountName());
										try {
											sent = proxyMedia.sendKeepAlive();
											if (sent && log.isDebugEnabled()) log.debug("Sent keep alive for account " + pool.getAccount().getAccountName());
										} catch (Exception e) {
											// Only failures whose message contains "closed" close
											// the media; other failures are ignored and retried
											// next interval.
											if (CLOSE_MEDIA_ON_KEEP_ALIVE_FAILURE && e.getMessage() != null && e.getMessage().indexOf("closed") >= 0) {
												// close this media - its connection was probably terminated
												proxyMedia.handleMarkedForClose(true);
												proxyMedia.forceClose();
											}
										} 
										
									}
								}
							}
						}
					}
					
					try { Thread.sleep(POOL_KEEP_ALIVE_INTERVAL); } catch (InterruptedException e) {}
					
					
				} catch (Exception e) {
					log.error("an error occurred in media pool keep alive", e);
				}
				
			} 
			
		}
		
		public void dispose() {
			this.isStopped = true;
		}
		
	}

}
