/*
 * Keeps, per collection policy, a wrapper that tracks which logs are live and how often their
 * collection runs, and drives those wrappers from one background thread. addLiveLogs resolves each
 * log to its own policy, or to a per-type global policy when configured, and then creates or
 * reuses the wrapper in liveWrappers and adds the log to it. addIgnoreLiveLog moves logs into a
 * special ignoreLive wrapper. The polling thread, started lazily by either add path, works on a
 * snapshot of the map every 500 ms and evicts wrappers that no longer hold live logs. isLive
 * answers from the same map.
 */
package zalmerio.eye.data.store.collection.live;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class LiveStoreCollectionManager {
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile LiveStoreCollectionManager current = null;
	public final static String IGNORE_LIVE_ID = "ignoreLive";
	/**
	 * Keyed by policy id, by log type for a global policy, or by IGNORE_LIVE_ID; a global wrapper
	 * is stored twice, under the type key and under the log's own policy id. Writes lock this map,
	 * while isLive reads it without locking.
	 */
	protected HashMap<String, LiveCollectionPolicyWrapper> liveWrappers = new HashMap<String, LiveCollectionPolicyWrapper>();
	
	protected Thread liveWrappersCollectionThread;
	protected static final Logger log = Logger.getLogger(LiveStoreCollectionManager.class);
	
	
	public static LiveStoreCollectionManager getInstance() {
		if (current == null) {
			synchronized(LiveStoreCollectionManager.class) {
				if (current == null) {
					current = new LiveStoreCollectionManager();
				}
			}
		}
		return current;
	}
	
	private LiveStoreCollectionManager() {
		
	}

	/**
	 * Snapshots and empties the map under its lock, then stops wrappers outside it so stop() never
	 * runs while holding the lock; a wrapper stored under two keys appears twice in the snapshot
	 * and is stopped twice.
	 */
	public void clearAll() {
		HashMap<String, LiveCollectionPolicyWrapper> currLiveWrappers = null;
		synchronized(liveWrappers) {
			currLiveWrappers = (HashMap<String, LiveCollectionPolicyWrapper>)liveWrappers.clone();
			liveWrappers.clear();
		}
		
		Iterator<LiveCollectionPolicyWrapper> it = currLiveWrappers.values().iterator();
		while (it.hasNext()) {
			LiveCollectionPolicyWrapper wrapper = it.next();
			wrapper.stop();
		}
	}
	
	/**
	 * Looks up the log's own policy id, which also finds global wrappers because they are aliased
	 * under that id; an unknown log or a log without a policy is not live.
	 */
	public boolean isLive(String lbmId) {
		if (lbmId != null) {
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			if (logInfo != null) {
				String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
				return (logCollectionPolicyId != null && isLive(logCollectionPolicyId, lbmId));
			}
			
		}
		return false;
	}
	
	/**
	 * The recursive call passes IGNORE_LIVE_ID, so the recursion is at most one level deep. For
	 * example, a log held only by the ignoreLive wrapper still returns true for its real policy
	 * id.
	 */
	public boolean isLive(String logCollectionPolicyId, String lbmId) {
		LiveCollectionPolicyWrapper wrapper = liveWrappers.get(logCollectionPolicyId);
		boolean result = false;
		if (wrapper != null) {
			result = wrapper.isLive(lbmId);
		}
		
		// a log marked as ignore-live is also considered live
		result = result || (!IGNORE_LIVE_ID.equals(logCollectionPolicyId)  && isLive(IGNORE_LIVE_ID, lbmId));
		
		return result;

		
	}

	/**
	 * Double-checked on this, so at most one polling thread is created and started per manager.
	 */
	protected void initLiveWrappersCollectionThread() {
		if (liveWrappersCollectionThread == null) {
			synchronized(this) {
				if (liveWrappersCollectionThread == null) {
					liveWrappersCollectionThread = new Thread() {
						
						// Loops forever; an exception in one pass is logged and the next pass
						// still runs.
						public void run() {
							while (true) {
								try {
									HashSet<String> liveWrappersToRemove = new HashSet<String>();
									long curr = System.currentTimeMillis();
									// This walks a copy of liveWrappers taken under its lock, so
									// other threads may put or remove entries meanwhile.
									HashMap<String, LiveCollectionPolicyWrapper> currLiveWrappers = null;
									synchronized(liveWrappers) {
										currLiveWrappers = (HashMap<String, LiveCollectionPolicyWrapper>)liveWrappers.clone();
									}
									Iterator<LiveCollectionPolicyWrapper> it = currLiveWrappers.values().iterator();
									while (it.hasNext()) {
										LiveCollectionPolicyWrapper wrapper = it.next();
										// A wrapper with logs either gets a job when its interval
										// has elapsed since its last run, or just refreshes its
										// log list.
										if (wrapper.hasLiveLogs()) {
											if (wrapper.shouldRun(curr)) {
												wrapper.createCollectionJob();
												wrapper.setLastExecution(curr);
											}
											else {
												wrapper.updateLiveLogs();
											}
										} else {
											// An empty wrapper is evicted under both its policy id
											// and its global id, so neither alias keeps it in the
											// map.
											liveWrappersToRemove.add(wrapper.getLogCollectionPolicyId());
											if (wrapper.getGlobalCollectionPolicyId() != null) {
												liveWrappersToRemove.add(wrapper.getGlobalCollectionPolicyId());
											}
										}
									}
									
									if (liveWrappersToRemove.size() > 0) {
										// Removal is done after the walk, under the map lock, so
										// the snapshot stays unaffected.
										removeLiveWrappers(liveWrappersToRemove);
									}
									
									
									try {
										// Poll period of 500 ms; an interrupt is swallowed, so it
										// does not end the loop.
										Thread.sleep(500);
									} catch (InterruptedException e) {
									}
									
									
								} catch (Exception e) {
									log.error("Failed to run live collection", e);
								}
								
							}
						}
					};
					
					liveWrappersCollectionThread.start();
				}
			}
		}
		
		
	}
	
	
	
	/**
	 * For each id, drops every key that maps to the same wrapper, which also removes the other
	 * alias of a global wrapper, then removes the id itself.
	 */
	protected void removeLiveWrappers(HashSet<String> liveWrappersToRemove) {
		synchronized(liveWrappers) {
			Iterator<String> it = liveWrappersToRemove.iterator();
			while (it.hasNext()) {
				String logCollectionPolicyId = it.next();
				LiveCollectionPolicyWrapper removed = liveWrappers.get(logCollectionPolicyId);
				if (removed != null) {
					liveWrappers.values().removeAll(Collections.singleton(removed));
				}
				liveWrappers.remove(logCollectionPolicyId);				
			}
			
		}
	}

	/**
	 * Live jobs are used only in a cluster, and only when the uionly property is true; the
	 * property defaults to true.
	 */
	public static boolean allowUseLiveJob() {
		return (Configuration.getInstance().isCluster() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.uionly", true));
	}

	/**
	 * With ignoreJobs set, logs go only to the ignore-live wrapper. Otherwise each log is attached
	 * to its policy wrapper, which is created when missing and only when the policy has a usable
	 * live interval.
	 */
	public void addLiveLogs(String[] lbmIds, boolean ignoreJobs) {
		if (lbmIds != null) {
			
			if (ignoreJobs) {
				addIgnoreLiveLog(lbmIds);
				return;
			}
		
			// Per-call caches: the first map avoids looking up the same policy twice, and the
			// second ensures an existing wrapper's interval is refreshed at most once per call.
			HashMap<String, LogCollectionPolicy> collectionPolicies = new HashMap<String, LogCollectionPolicy>();
			HashMap<String, Long> collectionPoliciesLiveIntervals = new HashMap<String, Long>();
			boolean useUILiveOnly = allowUseLiveJob();
			
			
			// UI-style wrappers are built only when live jobs are allowed and this node may not
			// act as master or processor.
			boolean isUI = (useUILiveOnly && !Configuration.getInstance().isAllowedMasterOrProcessor(true));
			for (int i = 0; i < lbmIds.length; i++) {
				String lbmId = lbmIds[i];
				if (lbmId != null) {
					initLiveWrappersCollectionThread();
					LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
					if (logInfo != null) {
						String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
						
						if (logCollectionPolicyId != null) {
							// a global policy per log type replaces the log's own collection policy
							boolean isGlobal = (logInfo.getLbmType() != null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.listeners.live.globalPolicy." + logInfo.getLbmType() + ".enabled", false));
							if (isGlobal) {
								// From here on the type name serves as the map key, which lets
								// logs of one type with different own policies share one wrapper.
								logCollectionPolicyId = logInfo.getLbmType(); 
							}
							LogCollectionPolicy logCollectionPolicy = collectionPolicies.get(logCollectionPolicyId);
							if (logCollectionPolicy == null) {
								if (isGlobal) {
									logCollectionPolicy = new LogCollectionPolicy();
									logCollectionPolicy.setId(logCollectionPolicyId);
									logCollectionPolicy.setName(logCollectionPolicyId);
									logCollectionPolicy.setSchedOp(new XpoScheduledOperation());
									// The synthetic global policy takes its live interval from a
									// per-type property, falling back to "1_sec".
									logCollectionPolicy.setLiveCollectionInterval(Configuration.getInstance().getPropertiesManager().getProperty("data.store.collection.listeners.live.globalPolicy." + logInfo.getLbmType() + ".units", "1_sec"));
								}
								else {
									logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
								}
								collectionPolicies.put(logCollectionPolicyId, logCollectionPolicy);
							}
							
							
							if (logCollectionPolicy != null) {
								
								XpoScheduledOperation schedOp = logCollectionPolicy.getSchedOp();
								if (schedOp != null) {
							
									String liveCollectionInterval = logCollectionPolicy.getLiveCollectionInterval();
									// Empty or "default" intervals mean no live collection for
									// this policy, so the log is skipped.
									if ((liveCollectionInterval != null && liveCollectionInterval.length() > 0 && !liveCollectionInterval.equals("default"))) {
										
										LiveCollectionPolicyWrapper liveCollectionPolicyWrapper = null;

										LiveCollectionPolicyWrapper ignoreLiveWrapper = null;
										synchronized(liveWrappers) {
											
											
											if (ignoreLiveWrapper == null) {
												ignoreLiveWrapper = liveWrappers.get(IGNORE_LIVE_ID);
											}
											
											// logs already marked as ignore-live are skipped
											if (!(ignoreLiveWrapper != null && ignoreLiveWrapper.isLive(lbmId))) {
												
												
												
												liveCollectionPolicyWrapper = liveWrappers.get(logCollectionPolicyId);
												if (liveCollectionPolicyWrapper == null) {
													long collectionInterval = DateUtil.getTimeInterval(liveCollectionInterval);
													// A non-positive interval (for example one that
													// fails to parse) leaves the policy without a
													// wrapper, and the log is not added.
													if (collectionInterval > 0) {
														// The wrapper is named after the log's own policy id
														// even when it is global; the type key is recorded
														// through setGlobalCollectionPolicyId.
														liveCollectionPolicyWrapper = (isUI ? new UILiveCollectionPolicyWrapper(logInfo.getLogCollectionPolicyId()) : new LiveCollectionPolicyWrapper(logInfo.getLogCollectionPolicyId()));
														if (isGlobal) {
															liveCollectionPolicyWrapper.setGlobalCollectionPolicyId(logCollectionPolicyId);
														}
														collectionPoliciesLiveIntervals.put(logCollectionPolicyId, collectionInterval);
														liveCollectionPolicyWrapper.setExecutionInterval(collectionInterval);
														liveWrappers.put(logCollectionPolicyId, liveCollectionPolicyWrapper);
														if (isGlobal) {
															// This alias lets isLive(lbmId) and
															// addIgnoreLiveLog, which use the log's own policy
															// id, find the global wrapper.
															liveWrappers.put(logInfo.getLogCollectionPolicyId(), liveCollectionPolicyWrapper);
														}
														if (log.isDebugEnabled()) {
															log.debug("Log collection policy " + logCollectionPolicyId + " with live collection interval " + liveCollectionInterval + " added to live wrappers");
														}
														
													}
													else {
														if (log.isDebugEnabled()) {
															log.debug("Log collection policy " + logCollectionPolicyId + " with live collection interval " + liveCollectionInterval + " not added to live wrappers");
														}
													}
												}
												else {
													// A log whose own policy differs from earlier logs
													// of the same type gets its own alias to the shared
													// global wrapper.
													if (isGlobal) {
														liveWrappers.put(logInfo.getLogCollectionPolicyId(), liveCollectionPolicyWrapper);
													}
													Long collectionIntervalObj = collectionPoliciesLiveIntervals.get(logCollectionPolicyId);
													if (collectionIntervalObj == null) {
														long collectionInterval = DateUtil.getTimeInterval(liveCollectionInterval);
														if (collectionInterval > 0) {
															collectionPoliciesLiveIntervals.put(logCollectionPolicyId, collectionInterval);
															liveCollectionPolicyWrapper.setExecutionInterval(collectionInterval);
															if (log.isDebugEnabled()) {
																log.debug("Updating live interval " + liveCollectionInterval + " for log collection policy " + logCollectionPolicyId);
															}
														}
													}
												}

											}
										}
										
										
										
										// The log and its listener source id are both added, so
										// either id reports as live.
										if (liveCollectionPolicyWrapper != null) {
											liveCollectionPolicyWrapper.addLiveLog(lbmId);
											String listenerLogSourceId = logInfo.getListenerLogSourceId();
											if (StringUtil.isNotEmpty(listenerLogSourceId)) {
												liveCollectionPolicyWrapper.addLiveLog(
														listenerLogSourceId);
											}
										}
										
										
										
									}
									else {
										if (log.isDebugEnabled()) {
											log.debug("Log collection policy " + logCollectionPolicyId + " with live collection interval " + liveCollectionInterval + " is not being added to live wrappers ");
										}
									}
								}
								
							}
							else {
								if (log.isDebugEnabled()) {
									log.debug("No log collection policy exists for id " + logCollectionPolicyId);
								}
							}
						}
						else {
							if (log.isDebugEnabled()) {
								log.debug("Log collection policy is null and is not being added to live wrappers");
							}
						}
						
					}
				}
			}
		}

	}
	
	/**
	 * Creates the ignoreLive wrapper on first use; it has ignoreJobs set and a zero interval. Each
	 * log and its listener source are added to it and removed from the wrapper under the log's own
	 * policy id, so the log stops driving that policy's jobs.
	 */
	protected void addIgnoreLiveLog(String[] lbmIds) {
		if (lbmIds.length == 0) {
			return;
		}
		
		LiveCollectionPolicyWrapper liveCollectionPolicyWrapper = null;
		synchronized(liveWrappers) {
			liveCollectionPolicyWrapper = liveWrappers.get("ignoreLive");
			if (liveCollectionPolicyWrapper == null) {
				liveCollectionPolicyWrapper = new LiveCollectionPolicyWrapper("ignoreLive");
				liveCollectionPolicyWrapper.setIgnoreJobs(true);
				liveCollectionPolicyWrapper.setExecutionInterval(0L);
				liveWrappers.put(IGNORE_LIVE_ID, liveCollectionPolicyWrapper);
				if (log.isDebugEnabled()) {
					log.debug("Create ignore log collection policy");
				}
			}
		}
		
		if (liveCollectionPolicyWrapper == null) {
			return;
		}
		
		
		
		LogsManager logsMgr = LogsManager.getInstance();
		
		boolean error = false;
		for (int i = 0; i < lbmIds.length; i++) {
			String lbmId = lbmIds[i];
			if (lbmId != null) {
				// Starts the polling thread, which also evicts the ignoreLive wrapper once it
				// holds no logs.
				initLiveWrappersCollectionThread();
				if (liveCollectionPolicyWrapper != null) {
					try {
						liveCollectionPolicyWrapper.addLiveLog(lbmId);
						LogInfo logInfo = logsMgr.getLogInfo(lbmId);
						if (logInfo != null) {
							String listenerLogSourceId = logInfo.getListenerLogSourceId();
							if (StringUtil.isNotEmpty(listenerLogSourceId)) {
								liveCollectionPolicyWrapper.addLiveLog(
										listenerLogSourceId);
							}
							String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
							if (logCollectionPolicyId != null) {
								LiveCollectionPolicyWrapper liveCollectionPolicyWrapper1 = liveWrappers.get(logCollectionPolicyId);
								
								if (liveCollectionPolicyWrapper1 != null) {
									liveCollectionPolicyWrapper1.removeLbmId(lbmId);
									if (StringUtil.isNotEmpty(listenerLogSourceId)) {
										liveCollectionPolicyWrapper1.removeLbmId(listenerLogSourceId);
									}
								}
							}
						}
					}
					catch (Exception e) {
						// Only the first failure in a call is logged, without its stack trace;
						// later failures are counted silently.
						if (!error) {
							log.error("Failed to add ignore live for log " + lbmId);
						}
						
						error = true;
						
					}
				}
			}
		}
	}
	
}
