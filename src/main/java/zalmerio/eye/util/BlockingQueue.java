package zalmerio.eye.util;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Bounded queue where push blocks when full and pop blocks when empty; dispose releases every
 * waiter. With appendToEnd false it adds at the head and pops from the tail, so it stays FIFO
 * either way.
 */
public class BlockingQueue{

	protected Logger log = Logger.getLogger(BlockingQueue.class);
	public final static int MAX_QUEUE_SIZE = 200;
	@SuppressWarnings("rawtypes")
	protected LinkedList list = null;
	protected int maxSize = MAX_QUEUE_SIZE;
	protected boolean isCancel = false;
	protected boolean blockOnMax = true;
	protected long lastErrorTime = 0;
	protected long timeoutWithoutBlock = -1;
	
	protected long maxBlockPopTime = -1;
	protected boolean maxBlockPopTimeEnable = true;
	
	protected boolean appendToEnd = false;
	public BlockingQueue() {
		list = new LinkedList<>();
	}
	
	public BlockingQueue(int _maxSize) {
		list = new LinkedList<>();
		this.maxSize = _maxSize;
	}
	
	/**
	 * add new object to the queue.. if the queue is full - wait for a place
	 * @param obj
	 */
	public synchronized void push (Object obj) {
		if (obj==null) return;
		//wait till the queue is not full
		while(!isCancel) { 

			// When full and not blocking, the object is dropped, optionally after polling every
			// 100 ms for timeoutWithoutBlock; 250 ms gives 2 polls.
			if (this.size() >= maxSize) {
				if (blockOnMax) {
					try {
						wait();
					} catch (InterruptedException ie) {
						//queue will unblock in case of interruption was throw
						return;
					}
				} else {
					if (timeoutWithoutBlock!=-1){
		        		long iterations = timeoutWithoutBlock / 100;
		        		for (int i=0;i<iterations;i++){
		        			try {
								wait(100);
							} catch (InterruptedException ie) {
								return;
							}
		        			if (this.size() < maxSize) {
		        				if (appendToEnd)
		        					list.addLast(obj);
		        				else
		        					list.addFirst(obj);
			        			notifyAll();
			        			return;
		        			}
		        		}
		        	}					
					// Logs at most one full-queue error per ten minutes to avoid flooding the log.
					if ((System.currentTimeMillis() - lastErrorTime) > 600000) {
						lastErrorTime = System.currentTimeMillis();
						log.error("Blocking queue is full ("+maxSize+")",new Throwable());
					}
					//do nothing..just ignore 
					return;
				}
			} else {
				if (appendToEnd)
					list.addLast(obj);
				else
					list.addFirst(obj);
				notifyAll();
				return;
			}
		}
	}
	
	/**
	 * pop an object from the queue, if there is no object wait for it...
	 * 
	 * @return the popped object, or null if cancelled, interrupted or timed out
	 */
	public synchronized Object pop() {
		long start = System.currentTimeMillis();
		// After dispose, push silently discards and pop returns null.
		while(!isCancel) { 
			if (this.size() > 0) {
				Object o = null;
				if (appendToEnd) {
					o = list.getFirst();
					list.removeFirst();
				} else {
					o = list.getLast();
					list.removeLast();
				}
				notifyAll();
				return o;
			} else {
				// Since each wait is for the full maxBlockPopTime, any wakeup that still finds the
				// queue empty makes the next check return null.
				if (maxBlockPopTimeEnable && maxBlockPopTime>0) {
					if ((System.currentTimeMillis() - start) >= maxBlockPopTime) {
						return null;
					} else {
						try {
							wait(maxBlockPopTime);
						} catch (InterruptedException ie) {
							return null;
						}
					}
				} else {
					try {
						wait(); //if interrupted - an exception is thrown 
					} catch (InterruptedException ie) {
						return null;
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * Unsynchronized; the size call locks, but the answer may be stale at once.
	 */
	public boolean isSaturated() {
		return this.size() == this.maxSize;
	}
	
	
	/**
	 * get number of object in queue
	 * @return int
	 */
	public synchronized int size() {
		return list.size();
	}
	
	/**
	 * dispose
	 */
	public synchronized void dispose() {
		isCancel = true;
		notifyAll();
	}

	public boolean isBlockOnMax() {
		return blockOnMax;
	}

	public void setBlockOnMax(boolean blockOnMax) {
		this.blockOnMax = blockOnMax;
	}

	public long getTimeoutWithoutBlock() {
		return timeoutWithoutBlock;
	}

	public void setTimeoutWithoutBlock(long timeoutWithoutBlock) {
		this.timeoutWithoutBlock = timeoutWithoutBlock;
	}

	public long getMaxBlockPopTime() {
		return maxBlockPopTime;
	}

	public void setMaxBlockPopTime(long maxBlockPopTime) {
		this.maxBlockPopTime = maxBlockPopTime;
	}

	public boolean isMaxBlockPopTimeEnable() {
		return maxBlockPopTimeEnable;
	}

	public void setMaxBlockPopTimeEnable(boolean maxBlockPopTimeEnable) {
		this.maxBlockPopTimeEnable = maxBlockPopTimeEnable;
	}

	public boolean isAppendToEnd() {
		return appendToEnd;
	}

	public void setAppendToEnd(boolean appendToEnd) {
		this.appendToEnd = appendToEnd;
	}
	
	
	
}
