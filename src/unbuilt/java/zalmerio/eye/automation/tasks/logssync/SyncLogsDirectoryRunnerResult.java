/*
 * Buffers file results between producer threads calling addFileResult and a consumer draining them
 * with readResults, with every wait and notify going through the resultsList monitor. Producers
 * block while the estimated buffered size exceeds maxSize. When serial insert is on, each result
 * also waits until the shared counter reaches its serial id minus one, so results enter in serial
 * order. setCompleted marks the end of input, and readResults then reports completion with the
 * counter value, or -2 after a cancel. Errors added by any thread are passed to the next read and
 * then cleared.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.StringUtil;

public class SyncLogsDirectoryRunnerResult implements Serializable {
	private static final Logger log = Logger.getLogger(SyncLogsDirectoryRunnerResult.class);
	private static final long serialVersionUID = -6729895722010363992L;
	
	/**
	 * These defaults are read from configuration as each instance is built; the setters below can
	 * still change serial insert and deleted-result queuing afterwards.
	 */
	protected boolean isSerialInsertEnabled = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.useSerialInsert", false);
	/**
	 * Total time, 60000 ms by default, a producer may wait for its serial turn while the counter
	 * does not move; the next value, 50 ms by default, is the length of each single wait in that
	 * loop.
	 */
	protected long maxTimeToBlockBeforeInserting = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.maxTimeToBlockBeforeInserting", 60*1000);
	protected long timeToBlockBeforeInserting = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.timeToBlockBeforeInserting", 50);
	
	public final boolean debug = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug", false);
	
	protected boolean addDeletedToQueue = 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.addDeletedToQueue", true);
	
	protected String error = null;
	
	/**
	 * A maxSize of 0 turns off the size limit; size is the running sum of getResultSize for queued
	 * results, raised on add and lowered on read; a maxWaitTime of -1 means waiting with no
	 * timeout.
	 */
	protected long maxSize = 0;
	protected long size = 0;
	protected long maxWaitTime = -1;
	protected HashSet<String> usingFiles = new HashSet<String>();

	protected final LinkedList<SyncLogsFileResult> resultsList = new LinkedList<SyncLogsFileResult>();
	protected boolean completed = false;
	protected boolean canceled = false;
	/**
	 * Shared serial counter starting at 1; it hands out fresh ids and is advanced by the ordered
	 * insert step, and its value is what readResults reports as the completed serial id.
	 */
	protected AtomicLong currResultSerialId = new AtomicLong(1);
	
	public void setError(String error) {
		synchronized (resultsList) {
			this.error = error;
		}
	}
	
	/**
	 * Joins messages with a newline so errors from several producers pile up until readResults
	 * hands them out and resets the text to empty.
	 */
	public void addError(String err) {
		synchronized (resultsList) {
			if(StringUtil.isEmpty(error)) {
				error = err;
			} else {
				error += "\n"+err;
			}
		}
	}
	
	/**
	 * Estimates queue cost as a fixed overhead plus the payload: 50, then 100 more with file meta,
	 * then 500 more if that meta has blocks, plus the data length; for example, meta with blocks
	 * and 1000 data bytes counts 50+100+500+1000 = 1650.
	 */
	public static long getResultSize(SyncLogsFileResult fileResult) {
		long result = 50;
		
		if(fileResult.getFileMeta() != null) {
			result += 100;
			if(fileResult.getFileMeta().getBlocks() != null) {
				result += 500;
			}
		}
		
		if(fileResult.getData() != null) {
			result += fileResult.getData().length;
		}
		
		return result;
	}
	
	public void addFileResult(SyncLogsFileResult fileResult, boolean useSerialInsert) throws TimeoutException {
		if(fileResult == null) { return; }
		if(isCompleted()) { return; }
		
		boolean ignoreSerial = false;
		// When addDeletedToQueue is off, type 4 results get neither a fresh serial id nor ordered
		// insertion, so they enter as soon as there is room.
		if(!addDeletedToQueue && fileResult.getType() == 4) {
			if(debug && log.isDebugEnabled()) { log.debug("queue add deleted type to queue and change useSerialInsert to false"); }
			useSerialInsert = false;
			ignoreSerial = true;
		}
		
		synchronized (resultsList) {
			// Only results whose serial id is 1 or lower get a fresh id from the counter; results
			// with higher ids keep the id they carry.
			if(isSerialInsertEnabled && fileResult.getSerialId() <= 1 && !ignoreSerial) {
				fileResult.setSerialId(currResultSerialId.incrementAndGet());
				
				if(debug && log.isDebugEnabled()) { log.debug("queue insert id = "+currResultSerialId.get()); }
			}
			
			// Back-pressure loop, woken by readers after they remove items. An interrupt drops
			// this result without queuing it, while a single wait lasting maxWaitTime or longer
			// cancels the whole run, clears the queue and throws.
			while(maxSize > 0 && size > maxSize) {
				long start = System.currentTimeMillis();
				try {
					if(maxWaitTime > 0) {
						resultsList.wait(maxWaitTime);
					} else {
						resultsList.wait();
					}
				} catch(Exception e) { 
					if(debug && log.isDebugEnabled()) { log.error("queue return reading thread by interrupting waiting , isSerialInsertEnabled="+isSerialInsertEnabled); }
					return; }
				long diff = System.currentTimeMillis() - start;
				if(maxWaitTime > 0 && diff >= maxWaitTime) {
					setError("LogSync Timeout exception cancel operation");
					canceled = true;
					if(debug && log.isDebugEnabled()) { log.debug("queue max wait time for reading "+diff); }
					setCompleted(true);
					resultsList.clear();
					throw new TimeoutException("LogSync Timeout for reading files - time:"+diff);
				}
			}
			
			if(isSerialInsertEnabled && useSerialInsert) {
				long nextSerialId = fileResult.getSerialId() - 1;
				
				// wait until the result with the previous serial id was inserted
				long start = System.currentTimeMillis();
				long last = currResultSerialId.get();
				// compareAndSet succeeds only when the counter equals this id minus one, and it
				// moves the counter to this id in the same step; for example, a result with id 5
				// passes only once the counter reads 4, which leaves it at 5.
				while(!currResultSerialId.compareAndSet(nextSerialId, nextSerialId+1)) {
					if(isCompleted()) { break; }
					
					try {
						// The deadline counts from the last time the counter moved, so a producer
						// gives up only after maxTimeToBlockBeforeInserting ms without progress
						// from the others, and giving up marks the whole run completed.
						boolean shouldWait = (System.currentTimeMillis()-start) < maxTimeToBlockBeforeInserting;
						if(shouldWait) {
							resultsList.wait(timeToBlockBeforeInserting);
							long curr = currResultSerialId.get();
							if(last != curr) {
								if(debug && log.isDebugEnabled()) { log.debug("queue start from "+curr+" , last "+last+" , nextSerialId "+nextSerialId); }
								
								start = System.currentTimeMillis();
								last = curr;
							}
						} else {
							if(debug && log.isDebugEnabled()) { log.debug("queue completed on time wait "+(System.currentTimeMillis()-start)+" - "+maxTimeToBlockBeforeInserting+" , currResultSerialId "+currResultSerialId.get()+" , nextSerialId "+nextSerialId); }
							setCompleted(true);
							break;
						}
					} catch(Exception e) {
						if(debug && log.isDebugEnabled()) { log.error("queue failed on waiting for adding result", e); }
					}
				}
				
				// Once the run is completed, whether by another thread or by the timeout above,
				// this result is dropped.
				if(isCompleted()) { return; }
			}
			
			resultsList.addLast(fileResult);
			size += getResultSize(fileResult);
			
			if(debug && log.isDebugEnabled()) { log.debug("queue serial: "+fileResult.getSerialId()+" isComplete = "+isCompleted()+" , type="+fileResult.getType()+" , size = "+size+" , results size = "+resultsList.size()); }
			
			// Wakes both readers waiting for data and producers waiting for their serial turn or
			// for room.
			resultsList.notifyAll();
		}
	}
	
	/**
	 * Takes results from the head until their summed estimate reaches maxSize, where -1 means no
	 * limit. The check comes before each removal, so at least one available item is taken and the
	 * last one can overshoot; with maxSize 1000 and items of 600 each, two are taken. A non-null
	 * reuse response is filled instead of a new one.
	 */
	public SyncLogsRunnerResultResponse readResults(long maxSize, long wait, SyncLogsRunnerResultResponse reuse) {
		synchronized (resultsList) {
			SyncLogsRunnerResultResponse response = reuse == null ? new SyncLogsRunnerResultResponse():reuse;
			ArrayList<SyncLogsFileResult> list = new ArrayList<SyncLogsFileResult>();
			// With nothing queued and the run completed, completion is reported at once, using -2
			// when the run was canceled.
			if(resultsList.isEmpty() && isCompleted()) {
				response.setComplete(true);
				if(isCanceled()) {
					response.setCompletedSerialId(-2);
				} else {
					response.setCompletedSerialId(currResultSerialId.get());
				}
				if(debug && log.isDebugEnabled()) { log.debug("queue read results returning with no data and completed  , serialId="+response.getCompletedSerialId()); }
				return response;
			}
			if(resultsList.isEmpty()) {
				try {
					// Waits up to wait ms for a producer's notify; an interrupt returns the
					// response without setting a results list.
					resultsList.wait(wait);
				} catch(Exception e) { 
					if(debug && log.isDebugEnabled()) { log.error("queue failed on waiting for reading results and wait for "+wait, e); }
					return response; 
				}
			}
			if(resultsList.size() == 0 && isCompleted()) {
				response.setComplete(true);
				response.setCompletedSerialId(currResultSerialId.get());
				if(debug && log.isDebugEnabled()) { log.debug("queue read results returning with no data and completed  , serialId="+response.getCompletedSerialId()); }
				return response;
			}
			Iterator<SyncLogsFileResult> iter = resultsList.iterator();
			long currSize = 0;
			while(iter.hasNext() && (currSize < maxSize || maxSize == -1)) {
				SyncLogsFileResult r = iter.next();
				long l = getResultSize(r);
				currSize += l;
				size -= l;
				iter.remove();
				list.add(r);
			}
			response.setResultsList(list);
			
			// Completion is reported only once the queue is empty, so a reader keeps calling until
			// it sees isComplete.
			boolean isComplete = isCompleted() && resultsList.isEmpty();
			response.setComplete(isComplete);
			if(isComplete) {
				response.setCompletedSerialId(currResultSerialId.get());
			}
			if(StringUtil.isNotEmpty(error)) {
				response.setError(error);
				// The error text is handed out once and reset, so the next read does not repeat
				// it.
				error = "";
			}
			
			if(debug && log.isDebugEnabled()) {
			log.debug("read results returning with size "+currSize+" , " +
					"serialId="+response.getCompletedSerialId()+" , " +
							"error = "+error+" , results size = "+resultsList.size()+" , list size = "+list.size());
			}
			
			// Removing items lowers size, so this wakes producers blocked by the maxSize limit.
			resultsList.notifyAll();
			
			return response;
		}
	}
	
	public void setCompleted(boolean completed) {
		synchronized (resultsList) {
			this.completed = completed;
			if(debug && log.isDebugEnabled()) { log.debug("queue completed simple current: "+currResultSerialId.get()+" , isSerialInsertEnabled = "+isSerialInsertEnabled); }
			resultsList.notifyAll();
		}
	}
	
	/**
	 * In serial mode a completion request other than -2 takes effect only if the counter equals
	 * completedSerialId, since compareAndSet with equal values just tests equality; completing
	 * with 7 while the counter reads 6 sets completed to false.
	 */
	public void setCompleted(boolean completed, long completedSerialId) {
		synchronized (resultsList) {
			boolean tmp = completed;
			if(completed && isSerialInsertEnabled && completedSerialId != -2) {
				tmp = currResultSerialId.compareAndSet(completedSerialId, completedSerialId);
			}
			
			this.completed = tmp;
			if(debug && log.isDebugEnabled()) { log.debug("completed check current: "+currResultSerialId.get()+" , check with "+completedSerialId+" isComplete = "+completed+" , tmp completed = "+tmp); }
			
			resultsList.notifyAll();
		}
	}
	
	public void setCanceled(boolean canceled) {
		if(debug && log.isDebugEnabled()) { log.debug("queue canceled "+canceled); }
		this.canceled = canceled;
	}
	
	public void addUsedFile(String path) {
		usingFiles.add(path);
	}
	
	/**
	 * Clears the tracked files and any queued results but leaves the completed and canceled flags
	 * as they are.
	 */
	public void dispose() {
		try {
			if(debug && log.isDebugEnabled()) { log.debug("queue dispose"); }
			usingFiles.clear();
			resultsList.clear();
		} catch(Exception e) {
			log.debug(e.getMessage(), e);
		}
	}

	public boolean isSerialInsertEnabled() {
		return isSerialInsertEnabled;
	}

	public void setSerialInsertEnabled(boolean isSerialInsertEnabled) {
		this.isSerialInsertEnabled = isSerialInsertEnabled;
	}

	public boolean isAddDeletedToQueue() {
		return addDeletedToQueue;
	}

	public void setAddDeletedToQueue(boolean addDeletedToQueue) {
		this.addDeletedToQueue = addDeletedToQueue;
	}

	public String getError() {
		return error;
	}
	
	public long getMaxSize() {
		return maxSize;
	}
	
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public long getMaxWaitTime() {
		return maxWaitTime;
	}
	
	public void setMaxWaitTime(long maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}
	
	public HashSet<String> getUsingFiles() {
		return usingFiles;
	}
	
	public void setUsingFiles(HashSet<String> usingFiles) {
		this.usingFiles = usingFiles;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isCanceled() {
		return canceled;
	}
}
