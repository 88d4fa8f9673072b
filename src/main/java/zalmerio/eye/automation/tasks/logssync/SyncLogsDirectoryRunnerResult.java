/*
 * Bounded queue of SyncLogsFileResult objects passed from producer threads calling addFileResult
 * to a reader calling readResults. The list, the size counter, the error text and the completion
 * flag are guarded by the resultsList monitor, and all waits and wake-ups go through it. Producers
 * block while the approximate byte size exceeds maxSize. With serial insert enabled, a result
 * carrying a serial id is held back until the shared counter reaches the id just before it, so
 * results enter in id order. Completion is set through setCompleted, and readResults reports it
 * only once the list is drained.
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

public class SyncLogsDirectoryRunnerResult implements Serializable {

	private static final long serialVersionUID = -6729895722010363992L;

	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * Read from configuration for each instance; when true, addFileResult numbers results and
	 * orders them by serial id.
	 */
	protected boolean isSerialInsertEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.useSerialInsert", false);
	
	/**
	 * Longest time in milliseconds a result waits for its serial turn with no progress before the
	 * queue marks itself completed; default one minute.
	 */
	protected long maxTimeToBlockBeforeInserting = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.maxTimeToBlockBeforeInserting", 60*1000);
	/**
	 * Length of each single wait in the serial loop, so the counter is rechecked about every 50 ms
	 * by default.
	 */
	protected long timeToBlockBeforeInserting = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.timeToBlockBeforeInserting", 50);
	protected boolean printToConsole = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.printToConsole", false);
	public final boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.debug", false);

	protected boolean addDeletedToQueue = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.logssync.addDeletedToQueue", true);
	
	protected String error = null;
	/**
	 * Bound on size in approximate bytes; 0 or less disables producer blocking.
	 */
	protected long maxSize = 0;
	protected long size = 0;
	/**
	 * Limit in milliseconds for one backpressure wait; 0 or less waits without limit.
	 */
	protected long maxWaitTime = -1;

	protected HashSet<String> usingFiles = new HashSet<String>();
	protected LinkedList<SyncLogsFileResult> resultsList = new LinkedList<SyncLogsFileResult>();

	protected boolean completed = false;
	protected boolean canceled = false;
	
	/**
	 * Last serial id taken; it starts at 1, so a result id of 1 or less counts as unassigned and
	 * new ids begin at 2.
	 */
	protected AtomicLong currResultSerialId = new AtomicLong(1);
	
	public String getError()
	{
		return error;
	}
	
	public void setError(String error)
	{		
		synchronized(resultsList) {
			this.error = error;
		}		
	}
	
	/**
	 * Replaces an empty error or appends on a new line, so adding a then b gives the two on
	 * separate lines.
	 */
	public void addError(String err)
	{
		synchronized(resultsList) {
			if(error == null || error.length() == 0)
				error = err;
			else
				error = error + "\n" + err;

		}
	}
	
	/**
	 * Estimates the memory a result uses: 50 base, 100 more with file meta, 500 more if that meta
	 * has blocks, plus the data length. For example, meta with blocks and 1,000 data bytes gives
	 * 1,650.
	 */
	public static long getResultSize(SyncLogsFileResult fileResult)
	{
		// approximate
		long result = 50;
		if(fileResult.getFileMeta() != null)
		{
			result += 100;
			if(fileResult.getFileMeta().getBlocks() != null)
			{
				result += (50*10);
			}
		}
		
		if(fileResult.getData() != null)
		{
			result += fileResult.getData().length;
		}
		
		return result;
		
	}
	
	/**
	 * Returns without queuing if the result is null, if the queue is already completed, if the
	 * space wait is interrupted, or if completion is set during the serial wait.
	 */
	public void addFileResult(SyncLogsFileResult fileResult, boolean useSerialInsert) throws TimeoutException
	{		
		if(fileResult == null) return;
		if(this.isCompleted()) return;
		boolean ignoreSerial = false;
		if(!addDeletedToQueue && fileResult.getType() == 4)
		{ 
			// deleted results skip serial ordering when addDeletedToQueue is off
			if(debug && log.isDebugEnabled()) log.debug("queue add deleted type to queue and change useSerialInsert to false");
			useSerialInsert = false;
			ignoreSerial = true;
		}
		
		synchronized(resultsList) {
			
			if(this.isSerialInsertEnabled)
			{			
				if(fileResult.getSerialId() <= 1 && !ignoreSerial)
				{
					fileResult.setSerialId( this.currResultSerialId.incrementAndGet());
					if(debug && log.isDebugEnabled()) log.debug("queue insert id = " + currResultSerialId.get());
				}
			}
									
			// The wait releases the monitor so readResults can drain and notify, and the loop
			// rechecks size after every wake-up.
			while(maxSize > 0 && this.size > this.maxSize)
			{
				long start = System.currentTimeMillis();
				try
				{
					if(this.maxWaitTime > 0)
					{
						resultsList.wait(maxWaitTime);					
					}
					else
						resultsList.wait();
				}
				catch (Exception e) {
					if(debug && log.isDebugEnabled()) log.error("queue return reading thread by interrupting waiting , isSerialInsertEnabled=" + isSerialInsertEnabled );
					return;
				}		
				long diff = System.currentTimeMillis() - start;
				// A single wait that lasts the whole maxWaitTime means the reader did not drain in
				// time. For example, with 5000 ms, a wait returning after 5000 ms cancels,
				// completes and empties the queue, then throws.
				if( this.maxWaitTime > 0 && diff >= this.maxWaitTime )
				{
					setError("LogSync Timeout exception cancel operation");
					this.canceled = true;
					if(debug && log.isDebugEnabled()) log.debug("queue max wait time for reading " + diff );
					this.setCompleted(true);
					this.resultsList.clear();
					throw new TimeoutException("LogSync Timeout for reading files - time:" + diff);
				}
		}
			
		// The result enters only when the counter equals its id minus one, and the successful
		// compareAndSet moves the counter to its id, which frees id+1. For example, id 7 waits for
		// 6.
		if(isSerialInsertEnabled && useSerialInsert )
		{
				boolean shouldWait = false;
				long nextSerialId = fileResult.getSerialId() - 1;			
				long start = System.currentTimeMillis();	
				long last = currResultSerialId.get();
				while(!currResultSerialId.compareAndSet(nextSerialId, nextSerialId+1) && !this.isCompleted() )
				{			
					try
					{
						// The timer restarts whenever any producer advances the counter, so only a
						// full stall with no progress ends the wait.
						shouldWait = (System.currentTimeMillis() - start) < maxTimeToBlockBeforeInserting;						
						if(shouldWait )
						{		
							resultsList.wait(timeToBlockBeforeInserting);
							long curr = currResultSerialId.get(); 
							if(last != curr)
							{
								if(debug && log.isDebugEnabled()) log.debug("queue start from " + curr + " , last " + last + " , nextSerialId " + nextSerialId );
								start = System.currentTimeMillis();
								last = curr;
							}
						}
						else
						{		
							if(debug && log.isDebugEnabled()) log.debug("queue completed on time wait " + (System.currentTimeMillis() - start) + " - " + maxTimeToBlockBeforeInserting + " , currResultSerialId " + currResultSerialId.get() + " , nextSerialId " + nextSerialId );
							// Giving up completes the whole queue, waking all waiters and stopping
							// later inserts; this result is then dropped.
							setCompleted(true);
							break;
						}
					}
					catch (Exception e) {
						if(debug && log.isDebugEnabled()) log.error("queue failed on waiting for adding result",e);
						continue;
					}
				}
				if(this.isCompleted()) return;
		}
		
			resultsList.addLast(fileResult);
			
			this.size += getResultSize(fileResult);
			
			if(debug && log.isDebugEnabled()) log.debug("queue serial: " + fileResult.getSerialId() + " isComplete = " + this.isCompleted() + " , type="+ fileResult.getType() + " , size = " + size + " , results size = " + resultsList.size());
			// Wakes the reader and any producers waiting for their serial turn.
			resultsList.notifyAll();
		
		}

	}
	
	/**
	 * Takes results from the head in insertion order, waiting once for up to wait milliseconds if
	 * the list is empty; a non-null reuse object is filled instead of a new one.
	 */
	public SyncLogsRunnerResultResponse readResults(long maxSize, long wait, SyncLogsRunnerResultResponse reuse)
	{		
		synchronized(resultsList) {					
						
			SyncLogsRunnerResultResponse response = reuse == null ? new SyncLogsRunnerResultResponse() : reuse;
						
			ArrayList<SyncLogsFileResult> list = new ArrayList<SyncLogsFileResult>();
			
			// When completed and drained, the response carries the last serial id, or -2 if
			// canceled.
			if((resultsList.size() == 0) && this.isCompleted())
			{
				response.setComplete(true);				
				long serialId = currResultSerialId.get();
				
				if(this.isCanceled())
					response.setCompletedSerialId( -2 );
				else
					response.setCompletedSerialId( currResultSerialId.get());
				if(debug && log.isDebugEnabled()) log.debug("queue read results returning with no data and completed  , serialId=" + response.getCompletedSerialId());
				return response;
			}
			else if(resultsList.size() == 0)
			{
				try
				{			
					// A wait of 0 blocks until notified; the list may still be empty afterwards,
					// giving an empty result list.
					resultsList.wait(wait);
				}
				catch (Exception e) {
					if(debug && log.isDebugEnabled()) log.error("queue failed on waiting for reading results and wait for " + wait,e);
					return response;
				}
			}
			
			if((resultsList.size() == 0) && this.isCompleted())
			{
				response.setComplete(true);				
				response.setCompletedSerialId( currResultSerialId.get());
				if(debug && log.isDebugEnabled()) log.debug("queue read results returning with no data and completed  , serialId=" + response.getCompletedSerialId());
				return response;
			}
									
			Iterator<SyncLogsFileResult> iter = resultsList.iterator();
			long currSize = 0;
			// The bound is checked before each take, so the last item can overshoot. With maxSize
			// 1000 and items of 600, two are taken (1200); with maxSize 0, none are taken.
			while(iter.hasNext() && (currSize < maxSize || maxSize == -1)) // maxSize = -1 means read all
			{
				SyncLogsFileResult r = iter.next();
				long l =  getResultSize(r);
				currSize += l;
				this.size -= l; 
				
				iter.remove();
				list.add(r);			
			}
						
			response.setResultsList(list);
			
			boolean isComplete = this.isCompleted() && (resultsList.size() == 0);
			response.setComplete(isComplete);
			if(isComplete)
			{
				response.setCompletedSerialId( currResultSerialId.get());
			}
			
			// Each error is delivered once; resetting the text to empty keeps later reads from
			// repeating it.
			if(error != null && error.length() > 0)
			{
				response.setError(error);
				error = "";
			}
			
			if(debug && log.isDebugEnabled()) log.debug("read results returning with size " + currSize + " , serialId=" + response.getCompletedSerialId() + " , error = " + error + " , results size = " + resultsList.size() + " , list size = " + list.size());
			
			// Releases producers blocked on size now that it has dropped.
			resultsList.notifyAll();
			return response;

		}
	}

	public boolean isCompleted() {
		if(!completed) return false;

		return true;
	}


	public void setCompleted(boolean completed) {
		synchronized(resultsList) {
			this.completed = completed;
			if(debug && log.isDebugEnabled()) log.debug("queue completed simple current: " + currResultSerialId.get() + " , isSerialInsertEnabled = " + this.isSerialInsertEnabled);
			resultsList.notifyAll();
		}
	}

	/**
	 * With serial insert enabled and an id other than -2, completion holds only if the counter
	 * already equals completedSerialId, since compareAndSet with equal values acts as a pure
	 * compare. An id of 10 with the counter at 8 leaves the queue open.
	 */
	public void setCompleted(boolean completed, long completedSerialId) {
		synchronized(resultsList) {
			boolean tmp = completed;
			if(completed && isSerialInsertEnabled && completedSerialId != -2)
			{
				tmp = currResultSerialId.compareAndSet(completedSerialId, completedSerialId);					
			}
										
			this.completed = tmp;
			if(debug && log.isDebugEnabled()) log.debug("completed check current: " + currResultSerialId.get() + " , check with " +completedSerialId + " isComplete = " + completed + " , tmp completed = " + tmp);
			resultsList.notifyAll();
		}
	}

	public boolean isCanceled() {
		return canceled;
	}


	public void setCanceled(boolean canceled) {
		if(debug && log.isDebugEnabled()) log.debug("queue canceled " + canceled);
		this.canceled = canceled;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public void addUsedFile(String path)
	{
		usingFiles.add(path);
	}

	/**
	 * Returns the stored set itself, so changes by callers affect this object.
	 */
	public HashSet<String> getUsingFiles() {
		return usingFiles;
	}

	public void setUsingFiles(HashSet<String> usingFiles) {
		this.usingFiles = usingFiles;
	}

	public long getMaxWaitTime() {
		return maxWaitTime;
	}

	public void setMaxWaitTime(long maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}
	
	/**
	 * Empties both collections and discards any exception.
	 */
	public void dispose()
	{
		try
		{
			if(debug && log.isDebugEnabled()) log.debug("queue dispose");
			usingFiles.clear();
			resultsList.clear();
		}
		catch (Exception e) {
		}
	}

	public boolean isSerialInsertEnabled() {
		return isSerialInsertEnabled;
	}

	public void setSerialInsertEnabled(boolean serialInsertEnabled) {
		isSerialInsertEnabled = serialInsertEnabled;
	}

	public boolean isAddDeletedToQueue() {
		return addDeletedToQueue;
	}

	public void setAddDeletedToQueue(boolean addDeletedToQueue) {
		this.addDeletedToQueue = addDeletedToQueue;
	}
	
	

}
