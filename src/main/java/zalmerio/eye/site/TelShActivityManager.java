/*
 * Keeps a two-level map of per-log activity records (session id, then log id) that callers refresh
 * through markSessionActivity, plus a background handler thread that periodically scans the map
 * and disposes the data sources of records idle longer than their account policy's session timeout
 * plus POST_TIMEOUT_INTERVAL. The handler thread is started on a marked activity and stopped when
 * removeSessionActivityData empties the map. The outer map is guarded by locking the map itself,
 * while each record's fields are read and written under a lock on that record. The class also
 * keeps a cached default telnet account policy, loaded from an XML file, handed out as clones,
 * saved back on request and reloaded when the file changes, with built-in constants used when the
 * file cannot be read.
 */
package zalmerio.eye.site;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.media.telsh.TelnetAccountPolicy;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * Tracks activity of telnet/ssh session logs and disposes the data sources of
 * logs that stayed inactive longer than their session timeout interval plus
 * POST_TIMEOUT_INTERVAL.
 */
public class TelShActivityManager {

	static Logger log = Logger.getLogger(TelShActivityManager.class);
	
	/**
	 * Poll interval in milliseconds, for timeout handler to check session timeout candidate 
	 */
	public static final long TIMEOUT_HANDLER_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.ssh.timeoutHandlerCheckInterval", 1000 * 60);

	/**
	 * Minimum time interval in milliseconds to close inactive log telnet connections automatically
	 */
	public static final long MINIMUM_SESSION_TIMEOUT_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.ssh.minimumSessionTimeoutInterval", 1000 * 60 * 5);

	/**
	 * Poll interval in milliseconds
	 */
	public static final long POLL_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.ssh.pollInterval", 1000 * 60);

	/**
	 * Interval in milliseconds applied before a timeout
	 */
	public static final long PRE_TIMEOUT_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.ssh.preTimeoutInterval", 1000 * 60 + 1000 * 30);

	/**
	 * Additional span in milliseconds added to the session timeout interval before a data source is disposed
	 */
	public static final long POST_TIMEOUT_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.ssh.postTimeoutInterval", 1000 * 60);

	/**
	 * Default pool timeout interval
	 */
	public static final long DEFAULT_POOL_TIMEOUT_INTERVAL = 300000L;

	/**
	 * Value type of default pool timeout interval
	 */
	public static final String DEFAULT_POOL_TIMEOUT_INTERVAL_VALUE_TYPE = "min";

	/**
	 * Default duration of inactivity on telnet session logs after which
	 * telnet session could be closed due to the inactivity
	 */
	public static final long DEFAULT_SESSION_TIMEOUT_INTERVAL = -1L;

	/**
	 * Value type of default session timeout interval
	 */
	public static final String DEFAULT_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE = "min";

	/**
	 * Default number of connections, -1 - unlimited
	 */
	public static final int DEFAULT_MAX_CONNECTIONS = -1;

	/**
	 * Default number of sessions per connection
	 */
	public static final int DEFAULT_MAX_SESSIONS_PER_CONNECTION = 7;
	
	/**
	 * Singleton instance, created lazily by getInstance under the class lock.
	 */
	public static TelShActivityManager current;
	
	/**
	 * Cached default policy: getDefaultTelnetAccountPolicy hands out clones of it, while
	 * checkForChanged and saveDefaultTelnetAccountPolicy replace it.
	 */
	private TelnetAccountPolicy defaultTelnetAccountPolicy = null;
	
	/**
	 * Watches the default policy file so that checkForChanged can decide whether to reload the
	 * cached policy.
	 */
	private FileWatcher fileWatcher = new FileWatcher(TelnetAccountPolicy.DEFAULT_TELNET_ACCOUNT_POLICY_PATH);
	
	/**
	 * Telnet session activity data, keyed by telnet session id and then by log id
	 */
	private HashMap sessionActivitiesData;
	
	/**
	 * Set together with timeoutHandler in startTimeoutHandler; stopTimeoutHandler interrupts this
	 * thread to cut its sleep short.
	 */
	private Thread timeoutHandlerThread = null;
	
	/**
	 * A null value means no handler is running, which is what lets startTimeoutHandler create a
	 * fresh thread after a stop.
	 */
	private TelShTimeoutHandler timeoutHandler = null;
	
	/**
	 * Reached only through getInstance; the policy is loaded before the activity map exists.
	 */
	private TelShActivityManager() {
		//load default telnet account policy
		initDefaultAccountPolicy();

		//initialize activity data map
		sessionActivitiesData = new HashMap();
	}
	
	private void initDefaultAccountPolicy() {
		initDefaultAccountPolicy(loadDefaultTelnetAccountPolicy());
	}

	/**
	 * @param defaultAccountPolicy the defaultAccountPolicy to set
	 */
	private void initDefaultAccountPolicy(
			TelnetAccountPolicy defaultAccountPolicy) {
		this.defaultTelnetAccountPolicy = defaultAccountPolicy;
	}

	/**
	 * Synchronized on the manager and does nothing while a handler exists, so markSessionActivity
	 * can call it on every activity without starting extra threads.
	 */
	private synchronized void startTimeoutHandler() {
		if(timeoutHandler == null) {
			timeoutHandler = new TelShTimeoutHandler();
			timeoutHandlerThread = new Thread(timeoutHandler);
			timeoutHandlerThread.start();
		}		
	}
	
	/**
	 * Setting the stop flag alone would leave the thread asleep for up to
	 * TIMEOUT_HANDLER_CHECK_INTERVAL, so the interrupt wakes it and the loop condition then ends
	 * run.
	 */
	private synchronized void stopTimeoutHandler() {
		if(timeoutHandler != null) {
			timeoutHandler.dispose();
			timeoutHandlerThread.interrupt();
			timeoutHandler = null;
		}
	}
	
	public static synchronized TelShActivityManager getInstance() {
		if(current == null) {
			current = new TelShActivityManager();
		}
		return current;
	}
	
	/**
	 * Creates the session map and log record on first use, so the data source is stored only then
	 * and mfds passed on later calls for the same ids is ignored. Example: a first call for
	 * session "s1", log "a" yields {s1:{a:record}} and starts the handler.
	 */
	public void markSessionActivity(String sessionId, String logId, SshMediaMultiFilesDataSource mfds) {
		synchronized (this.sessionActivitiesData) {
			HashMap sessionActivites = getSessionActivitiesData(sessionId);
			if(sessionActivites == null) {
				sessionActivites = new HashMap();
				this.sessionActivitiesData.put(sessionId, sessionActivites);
			}
			TelShSessionActivityData sessionActivityData = (TelShSessionActivityData) sessionActivites.get(logId);
			if(sessionActivityData == null) {
				sessionActivityData = new TelShSessionActivityData();
				sessionActivityData.setLogId(logId);
				sessionActivityData.setDataSource(mfds);
				sessionActivites.put(logId, sessionActivityData);
			}
			// Refreshing the timestamp restarts the inactivity count that the handler compares
			// with the session timeout.
			sessionActivityData.setLastActivity(System.currentTimeMillis());
			// A fresh activity withdraws any candidate mark, so the record is again eligible for
			// disposal once it goes idle.
			removeTimeoutCandidate(sessionId, logId);
			// The map holds at least the entry put above, so this test passes on every call.
			if(this.sessionActivitiesData.size() > 0) {
				startTimeoutHandler();
			}
		}
	}
	
	/**
	 * Unknown ids are ignored. Empty session maps are dropped so that an empty outer map reliably
	 * signals that no activity is being tracked, which stops the handler. The handler thread
	 * itself calls this method, so it can end its own loop here.
	 */
	public void removeSessionActivityData(String sessionId, String logId) {
		synchronized (this.sessionActivitiesData) {
			HashMap sessionActivites = getSessionActivitiesData(sessionId);
			if(sessionActivites != null) {
				sessionActivites.remove(logId);
				if(sessionActivites.size() == 0) {
					this.sessionActivitiesData.remove(sessionId);
					if(this.sessionActivitiesData.size() == 0) {
						stopTimeoutHandler();
					}
				}
			}
		}		
	}

	/**
	 * Returns the live inner map without taking the map lock; markSessionActivity and
	 * removeSessionActivityData call it while holding that lock.
	 */
	public HashMap getSessionActivitiesData(String sessionId) {
		return (HashMap) sessionActivitiesData.get(sessionId);
	}
	
	/**
	 * Returns null when either the session or the log id is unknown.
	 */
	public TelShSessionActivityData getSessionActivityData(String sessionId, String logId) {
		TelShSessionActivityData sessionActivityData = null;
		HashMap sessionActivites = getSessionActivitiesData(sessionId);
		if(sessionActivites != null) {
			sessionActivityData = (TelShSessionActivityData) sessionActivites.get(logId);
		}		
		return sessionActivityData;
	}
	
	/**
	 * Returns -1 when no record exists, otherwise the epoch-millisecond time of the last marked
	 * activity.
	 */
	public long getLastSessionActivity(String sessionId, String logId) {		
		long lastSessionActivity = -1;
		TelShSessionActivityData sessionActivityData = getSessionActivityData(sessionId, logId);
		if(sessionActivityData != null) {
			synchronized (sessionActivityData) {
				lastSessionActivity = sessionActivityData.getLastActivity();
			}
		}
		return lastSessionActivity;
	}
	
	/**
	 * While a record is flagged, the handler skips it whatever its idle time; nothing happens for
	 * unknown ids.
	 */
	public void markTimeoutCandidate(String sessionId, String logId) {
		TelShSessionActivityData sessionActivityData = getSessionActivityData(sessionId, logId);
		if(sessionActivityData != null) {
			synchronized (sessionActivityData) {
				sessionActivityData.setTimeoutCandidate(true);
				sessionActivityData.setTimeoutCandidateTimestamp(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * A timestamp of -1 together with the cleared flag marks the record as not a candidate.
	 */
	public void removeTimeoutCandidate(String sessionId, String logId) {
		TelShSessionActivityData sessionActivityData = getSessionActivityData(sessionId, logId);
		if(sessionActivityData != null) {
			synchronized (sessionActivityData) {
				sessionActivityData.setTimeoutCandidate(false);
				sessionActivityData.setTimeoutCandidateTimestamp(-1);
			}
		}
	}
	
	/**
	 * Unknown ids report false.
	 */
	public boolean isTimeoutCandidate(String sessionId, String logId) {
		boolean isTimeoutCandidate = false;
		TelShSessionActivityData sessionActivityData = getSessionActivityData(sessionId, logId);
		if(sessionActivityData != null) {
			synchronized (sessionActivityData) {
				isTimeoutCandidate = sessionActivityData.isTimeoutCandidate();
			}
		}
		return isTimeoutCandidate;
	}
	
	/**
	 * Walks the session's live map without the outer map lock, clearing each record's flag under
	 * that record's own lock.
	 */
	public void removeAllTimeoutCandidates(String sessionId) {
		HashMap sessionActivites = getSessionActivitiesData(sessionId);
		if(sessionActivites != null) {
			Iterator it = sessionActivites.values().iterator();
			TelShSessionActivityData sessionActivityData = null;
			while (it.hasNext()) {
				sessionActivityData = (TelShSessionActivityData) it.next();
				synchronized (sessionActivityData) {
					sessionActivityData.setTimeoutCandidate(false);
					sessionActivityData.setTimeoutCandidateTimestamp(-1);
				}
			}
		}
	}
	
	/**
	 * Callers receive a clone so that changing it leaves the cached policy untouched; if cloning
	 * fails, the file is read again, which itself falls back to the built-in defaults.
	 */
	public TelnetAccountPolicy getDefaultTelnetAccountPolicy() {
		TelnetAccountPolicy cloned = null;
		try {
			cloned = (TelnetAccountPolicy) this.defaultTelnetAccountPolicy.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone default telnet account policy", e);
			cloned = loadDefaultTelnetAccountPolicy();
		}
		return cloned;
	}
	
	/**
	 * Configures a new policy from the first child node of the parsed document. Any exception
	 * (unreadable file, parse or configuration failure) yields a policy flagged as default with
	 * the class constants: session timeout -1, max connections -1 and 7 sessions per connection.
	 * If parseXML returns null without throwing, the result is null. Close errors on the stream
	 * are ignored.
	 */
	private TelnetAccountPolicy loadDefaultTelnetAccountPolicy() {
		TelnetAccountPolicy accountPolicy = null;
		FileInputStream fi = null;
		try {
			File file = new File(TelnetAccountPolicy.DEFAULT_TELNET_ACCOUNT_POLICY_PATH);
			fi = new FileInputStream(file);
	    	Document doc = XMLUtil.parseXML(fi);
	    	if(doc != null) {
	        	Element e = (Element)doc.getFirstChild();
	        	accountPolicy = new TelnetAccountPolicy();
	        	accountPolicy.setConfiguration(e);
	    	}
		} catch (Exception e) {
			log.error("Failed to load default telnet account policy, populating policy with default values", e);
			accountPolicy = new TelnetAccountPolicy();
			accountPolicy.setDefault(true);
			accountPolicy.setPoolTimeoutInterval(DEFAULT_POOL_TIMEOUT_INTERVAL);
			accountPolicy.setPoolTimeoutIntervalValueType(DEFAULT_POOL_TIMEOUT_INTERVAL_VALUE_TYPE);
			accountPolicy.setSessionTimeoutInterval(DEFAULT_SESSION_TIMEOUT_INTERVAL);
			accountPolicy.setSessionTimeoutIntervalValueType(DEFAULT_SESSION_TIMEOUT_INTERVAL_VALUE_TYPE);
			accountPolicy.setMaxConnections(DEFAULT_MAX_CONNECTIONS);
			accountPolicy.setMaxSessionsPerConnection(DEFAULT_MAX_SESSIONS_PER_CONNECTION);
		} finally {
			try {
				if (fi != null) {
					fi.close();
				}
			} catch (Exception e) {
			}
		}
		return accountPolicy;
	}
	
	/**
	 * Null is ignored. The policy's configuration element becomes the document root, and the cache
	 * is replaced with the given object only after saveXml returns, so a failed save leaves the
	 * previous policy in place.
	 */
	public void saveDefaultTelnetAccountPolicy(TelnetAccountPolicy defaultTelnetAccountPolicy) {
		if(defaultTelnetAccountPolicy == null) {
			return;
		}
		try {
        	Document doc = XMLUtil.buildXml();
        	Element elem = defaultTelnetAccountPolicy.getConfiguration(doc);
            doc.appendChild(elem);
            XMLUtil.saveXml(doc, new File(TelnetAccountPolicy.DEFAULT_TELNET_ACCOUNT_POLICY_PATH));
            this.defaultTelnetAccountPolicy = defaultTelnetAccountPolicy;
		} catch (Exception e) {
			log.error("Faild to save default telnet account policy", e);
		}
	}

	/**
	 * Synchronized on the manager so concurrent checks cannot both reload the policy.
	 */
	public synchronized void checkForChanged() {
		if(this.fileWatcher.isFileChanged(true)) {
			initDefaultAccountPolicy();
		}
	}
	
	/**
	 * Stops the handler thread when the manager is finalized.
	 */
	@Override
	protected void finalize() {
		dispose();
	}

	public void dispose() {
		stopTimeoutHandler();
	}
	
	/**
	 * Per-log record holding the data source to dispose, the last activity time and the candidate
	 * flag with its timestamp (-1 when cleared); the manager's accessors lock the record around
	 * these fields.
	 */
	public class TelShSessionActivityData {
		private String logId;
		private long lastActivity; 
		private boolean isTimeoutCandidate; 
		private long timeoutCandidateTimestamp;
		private SshMediaMultiFilesDataSource dataSource;
		public String getLogId() {
			return logId;
		}
		public void setLogId(String logId) {
			this.logId = logId;
		}
		public long getLastActivity() {
			return lastActivity;
		}
		public void setLastActivity(long lastActvity) {
			this.lastActivity = lastActvity;
		}
		public boolean isTimeoutCandidate() {
			return isTimeoutCandidate;
		}
		public void setTimeoutCandidate(boolean isTimeoutCandidate) {
			this.isTimeoutCandidate = isTimeoutCandidate;
		}
		public long getTimeoutCandidateTimestamp() {
			return timeoutCandidateTimestamp;
		}
		public void setTimeoutCandidateTimestamp(long timeoutCandidateTimestamp) {
			this.timeoutCandidateTimestamp = timeoutCandidateTimestamp;
		}
		public SshMediaMultiFilesDataSource getDataSource() {
			return dataSource;
		}
		public void setDataSource(SshMediaMultiFilesDataSource dataSource) {
			this.dataSource = dataSource;
		}
	}

	/**
	 * Each pass first collects, under the map lock, the non-candidate records whose idle time
	 * exceeds their session timeout plus POST_TIMEOUT_INTERVAL. It then disposes their data
	 * sources after the lock is released and removes their records. Example: with a 300000 ms
	 * session timeout and a 60000 ms POST_TIMEOUT_INTERVAL, a record idle 360001 ms is disposed,
	 * while one idle exactly 360000 ms is not, because the comparison is strict.
	 */
	class TelShTimeoutHandler implements Runnable {
		
		/**
		 * Tested by every loop in run, so setting it ends the current pass early as well as the
		 * thread.
		 */
		private boolean isStopped = false;
		
		public void run() {
			HashMap sessionActivites = null;
			Iterator it1 = null, it2 = null;
			Map.Entry entry1 = null;
			String sessionId = null;
			String logId = null;
			TelShSessionActivityData sessionActivityData = null;
			SshMediaMultiFilesDataSource mfds = null;
			// Both collections are reused across passes and cleared at the start of each one.
			List disposeMfds = new ArrayList();
			HashMap removeSessionActivities = new HashMap();
			HashSet tmp = null; 

			while (!isStopped) {
				try {
					disposeMfds.clear();
					removeSessionActivities.clear();
					// Only collection happens under the lock; disposal and removal come after it
					// is released, so markSessionActivity is not held up while data sources are
					// being disposed.
					synchronized (sessionActivitiesData) {
						it1 = sessionActivitiesData.entrySet().iterator();
						while (it1.hasNext() && !isStopped) {
							entry1 = (Map.Entry) it1.next();
							sessionId = (String) entry1.getKey();
							sessionActivites = (HashMap) entry1.getValue();
							it2 = sessionActivites.values().iterator();
							while (it2.hasNext() && !isStopped) {
								sessionActivityData = (TelShSessionActivityData) it2.next();
								// Records without a data source are never timed out.
								if(sessionActivityData.getDataSource() != null) {
									mfds = sessionActivityData.getDataSource();
									//check whether session is down
									long sessionTimeoutInterval = ((TelnetAccountPolicy) 
											mfds.getAccount().getAccountPolicy()).getSessionTimeoutInterval();
									// The timeout comes from the data source's account policy. A
									// session timeout of -1, as in the default policy, makes the
									// threshold POST_TIMEOUT_INTERVAL - 1, e.g. 59999 ms with the
									// 60000 ms default.
									long inactivityPeriod = System.currentTimeMillis() - sessionActivityData.getLastActivity();

									// Records flagged through markTimeoutCandidate are left alone
									// here.
									if(!sessionActivityData.isTimeoutCandidate() && inactivityPeriod > sessionTimeoutInterval + POST_TIMEOUT_INTERVAL) {
										if(log.isDebugEnabled()) {
											log.debug("Adding data source of log " + sessionActivityData.getLogId() + " to list");
										}
										disposeMfds.add(mfds);
										tmp = (HashSet) removeSessionActivities.get(sessionId);
										if(tmp == null) {
											tmp = new HashSet();
											removeSessionActivities.put(sessionId, tmp);
										}
										tmp.add(sessionActivityData.getLogId());
									}
								}
							}
						}
					}
					// Each data source is both disposed and marked closed.
					for (int i = 0; i < disposeMfds.size() && !isStopped; i++) {
						mfds = (SshMediaMultiFilesDataSource) disposeMfds.get(i);
						if(log.isDebugEnabled()) {
							log.debug("Disposing data source of log " + sessionActivityData.getLogId());
						}
						 mfds.dispose();
						 mfds.setClosed(true);
						 if(log.isDebugEnabled()) {
							 log.debug("Disposed data source of log " + sessionActivityData.getLogId());
						 }
					}					
					// Records are removed only after their data sources are disposed. Each call
					// takes the map lock on its own, and emptying the map stops this handler
					// through stopTimeoutHandler.
					it1 = removeSessionActivities.entrySet().iterator();
					while (it1.hasNext() && !isStopped) {
						entry1 = (Map.Entry) it1.next();
						sessionId = (String) entry1.getKey();
						tmp = (HashSet) entry1.getValue();
						it2 = tmp.iterator();
						while (it2.hasNext() && !isStopped) {
							logId = (String) it2.next();
							removeSessionActivityData(sessionId, logId);						
						}
					}	
					// An interrupt from stopTimeoutHandler ends this sleep early. An exception
					// thrown earlier in the pass skips the sleep, so the next pass begins at once.
					Thread.sleep(TIMEOUT_HANDLER_CHECK_INTERVAL);
				} catch (InterruptedException e) {
					//interrupted on dispose, the loop condition ends the thread
				} catch (Exception ex) {
					log.error("An error occurred in timeout handler", ex);
				}
			}
		}

		/**
		 * Only sets the flag; stopTimeoutHandler pairs it with an interrupt.
		 */
		public void dispose() {
			isStopped = true;
		}
	}
}
