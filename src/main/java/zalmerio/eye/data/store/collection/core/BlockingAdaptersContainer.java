/*
 * Holds adapter execution wrappers in a bounded list: producers block or fail when it is full, and
 * consumers take from the head. When allowIteration is set, a second list tracks the registered
 * wrappers that are free to run. next takes one from it without unregistering it, and
 * releaseAvailableAdapterExecutionWrapper puts it back, so a wrapper can be served repeatedly
 * until pop or remove unregisters it. User-priority wrappers go to the front of both lists and may
 * use extra capacity. Methods lock the container before availableWrappers; next in iteration mode
 * locks and waits only on availableWrappers.
 */
package zalmerio.eye.data.store.collection.core;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import zalmerio.eye.data.store.collection.engine.StoreCollectionRunner;

/**
 * Blocking indexing adapters container
 */
public class BlockingAdaptersContainer  extends AdaptersContainer{
	 /**
	  * Registered wrappers in service order; its size is what the capacity checks measure.
	  */
	 protected LinkedList<StoreCollectionAdapterExecutionWrapper> adapterExecutionWrappers = new LinkedList<StoreCollectionAdapterExecutionWrapper>();	
	 /**
	  * Used only when allowIteration is true. It holds the registered wrappers not currently
	  * handed out by next and is guarded by its own monitor, on which next waits.
	  */
	 protected LinkedList<StoreCollectionAdapterExecutionWrapper> availableWrappers = new LinkedList<StoreCollectionAdapterExecutionWrapper>();
	 
	 
	 
	 /**
	  * Default capacity, kept by the one-argument constructor.
	  */
	 protected int maxSize = StoreCollectionRunner.MAX_NUMBER_OF_RUNNING_ADAPTERS;
	 /**
	  * Extra slots beyond maxSize that only user-priority wrappers may fill.
	  */
	 protected int maxAdditionalUserAdapters = 0;	 
	 /**
	  * Checked at the top of each add, pop and next loop, which then return false or null.
	  */
	 protected boolean isCancel = false;
	 
	 /**
	  * When true, a full container makes add wait until notified; when false, add polls for
	  * timeoutWithoutBlock milliseconds or fails.
	  */
	 protected boolean blockOnMax = true;
	 /**
	  * Time of the last full-container error; it starts at 0, so the first failure is logged.
	  */
	 protected long lastErrorTime = 0;
	 
	 /**
	  * With -1, add fails at once when the container is full and blocking is off; any other value
	  * is split into 100 ms polls.
	  */
	 protected long timeoutWithoutBlock = -1;
	    
	 /**
	  * The wait in pop and next is bounded only when maxBlockPopTimeEnable is true and this value
	  * is positive; with the default -1 they wait until notified.
	  */
	 protected long maxBlockPopTime = -1;
	 protected boolean maxBlockPopTimeEnable = true;
	 protected boolean allowIteration = false;
	 
	
	 /**
	  * Optional filter consulted by next in iteration mode; when null, every wrapper is accepted.
	  */
	 protected AdaptersSelector adaptersSelector;
	
	 
	 protected final static Logger log = Logger.getLogger(BlockingAdaptersContainer.class);

	
	 public BlockingAdaptersContainer(boolean allowIteration) {	
		 this.allowIteration = allowIteration;		 
	 }
	 
	public BlockingAdaptersContainer(int maxSize, boolean allowIteration) {
		this(maxSize, 0, allowIteration);
	}
	
	public BlockingAdaptersContainer(int maxSize, int maxAdditionalUserAdapters, boolean allowIteration) {
		this.maxSize = maxSize;
		this.maxAdditionalUserAdapters = maxAdditionalUserAdapters;
		this.allowIteration = allowIteration;
	}
		

	/**
	 * Registers the wrapper in the list, in the id map and, in iteration mode, in the available
	 * list, then wakes threads waiting on both monitors. A null wrapper or cancellation gives
	 * false.
	 */
	public synchronized boolean add(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper) {
      
        if (adapterExecutionWrapper == null) {       
           return false;
        }		
       
        boolean userPriority = adapterExecutionWrapper.isUserPriority();
		

		while (true) {
			
			if (isCancel) {			
				return false;
			}
			
			int size = adapterExecutionWrappers.size();		
			
			
	
			// With maxSize 10 and maxAdditionalUserAdapters 2, a normal wrapper is refused once 10
			// are registered. A user-priority wrapper is still accepted at sizes 10 and 11, so the
			// list can reach 12.
			if ((size >= maxSize) && 			
			   (!userPriority || (size >= maxSize + maxAdditionalUserAdapters))) {
				
				 
				 // wait releases the container lock so that pop or remove can make room; the loop
				 // then checks capacity again.
				 if (blockOnMax) {
					
					try {
						wait();
					} 
					catch (InterruptedException ie) {			
						return false;
					}					
				 }
				 else {
					 // A timeoutWithoutBlock of 1000 gives 10 waits of 100 ms, while a value under
					 // 100 gives none and add fails at once. Each poll compares against maxSize
					 // only, so the extra user slots are not used on this path.
					 if (timeoutWithoutBlock != -1){
						 long iterations = timeoutWithoutBlock / 100;
						 for (int i=0; i<iterations; i++) {
							 try {
									wait(100);
								} 
								catch (InterruptedException ie) {				
									return false;
								}
							
							if (adapterExecutionWrappers.size() < maxSize) {
								if (userPriority) {
									adapterExecutionWrappers.addFirst(adapterExecutionWrapper);
								}
								else {
									adapterExecutionWrappers.addLast(adapterExecutionWrapper);
								}
								addToMap(adapterExecutionWrapper);
								
								if (allowIteration) {
							        synchronized (availableWrappers) {
									    if (userPriority) {
										   availableWrappers.addFirst(adapterExecutionWrapper);
									    }
									    else {
										   availableWrappers.addLast(adapterExecutionWrapper);
									    }
									    availableWrappers.notifyAll();
							      }
								}
								
								notifyAll();
								
								return true;
							 }
						 }
					 }
					 
					 // log at most once every 10 minutes
					 if ((System.currentTimeMillis() - lastErrorTime) > 10 * 60 * 1000) {
						 lastErrorTime = System.currentTimeMillis();	
						 log.error("Blocking queue is full (" + maxSize + ")", new Throwable());
						 
					 }
					 
					 // Reached when blocking is off and no room appeared, so the caller must
					 // handle the refusal.
					 return false;
					 
				 }
				
			}			
			else 
			{			
				// User-priority wrappers go to the head, so pop serves them before earlier normal
				// wrappers.
				if (userPriority) {									 
					 adapterExecutionWrappers.addFirst(adapterExecutionWrapper);
				}
				else {
					adapterExecutionWrappers.addLast(adapterExecutionWrapper); 						
				}		
				addToMap(adapterExecutionWrapper);
				
				if (allowIteration) {
			        // Taken while the container lock is held, which keeps the lock order of
			        // container first, then availableWrappers.
			        synchronized (availableWrappers) {
					    if (userPriority) {
						   availableWrappers.addFirst(adapterExecutionWrapper);
					    }
					    else {
						   availableWrappers.addLast(adapterExecutionWrapper);
					    }
					    availableWrappers.notifyAll();
			      }
				}
				
				// Wakes consumers blocked in pop, which wait on the container.
				notifyAll();
							
				return true;
			}
		}
	}
	
	
   /**
    * Applies the same capacity rule as add, without waiting. addIfPossible calls it under the
    * container lock, so the add that follows does not block.
    */
   protected boolean canAdd(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper) {
	        
	        if (adapterExecutionWrapper == null) {       
	           return false;
	        }		
	       
	        boolean userPriority = adapterExecutionWrapper.isUserPriority();
			

	
				
				
		
				int size = adapterExecutionWrappers.size();		
				
				
		
				return (size < maxSize) ||
				       ((size < maxSize + maxAdditionalUserAdapters) && userPriority); 
					 				 	
	 
	}
	
	
	

	/**
	 * Takes the oldest wrapper from the head and unregisters it completely, from the list, the id
	 * map and the available list.
	 */
	public synchronized StoreCollectionAdapterExecutionWrapper pop() {
		
	
		
		long start = System.currentTimeMillis();
		
		while (true) {
			if (isCancel) {
				return null;
			}
			
				

		
			if (adapterExecutionWrappers.size() > 0) {
				StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = adapterExecutionWrappers.getFirst();							
				adapterExecutionWrappers.remove(adapterExecutionWrapper);
				removeFromMap(adapterExecutionWrapper.getId());
				
				if (allowIteration) {
			        synchronized (availableWrappers) {
					  availableWrappers.remove(adapterExecutionWrapper);
					  availableWrappers.notifyAll();
			        }
				}
				
				// Wakes producers blocked in add now that a slot is free.
				notifyAll();
				
				return adapterExecutionWrapper;
			}
			else {
				// With maxBlockPopTime 500, a consumer waits again after early wakeups and returns
				// null at the first check made 500 ms or more after start.
				if (maxBlockPopTimeEnable && maxBlockPopTime > 0) {
					
					if ((System.currentTimeMillis() - start) >= maxBlockPopTime) {
						return null;
					}
					
					try {
						wait(maxBlockPopTime);
					}
					catch(InterruptedException ie) {
						return null;
					}
				}
				else {
					try {
						wait();
					}
					catch(InterruptedException ie) {
						return null;
					}					
				}
			}
		}		
	}
	
	
	
	/**
	 * Unregisters the wrapper from all three structures and wakes waiters on both monitors,
	 * whether or not it was present. The argument must not be null, since getId is called on it.
	 */
	public synchronized boolean remove(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper) {
		
        adapterExecutionWrappers.remove(adapterExecutionWrapper);	
        removeFromMap(adapterExecutionWrapper.getId());
        
        if (allowIteration) {
	        synchronized (availableWrappers) {
			    availableWrappers.remove(adapterExecutionWrapper);
			    availableWrappers.notifyAll();
	        }
		}
		
		notifyAll();
        
		return false;
	}


	/**
	 * Without allowIteration this is pop, so the returned wrapper is unregistered.
	 */
	public StoreCollectionAdapterExecutionWrapper next() {
		
		if (!allowIteration) {
			synchronized(this) {
				return pop();
			}
		}
		
		// Holds only availableWrappers and never the container lock, so add, pop and release can
		// run while this waits.
		synchronized (availableWrappers) {
			long start = System.currentTimeMillis();
			
			while (true) {
				if (isCancel) {					
					return null;
				}
				
				// Returns the first wrapper, in list order, that the selector accepts, and removes
				// it from the available list only. It stays registered and must be given back
				// through releaseAvailableAdapterExecutionWrapper. If the selector rejects every
				// wrapper, null is returned at once without waiting.
				if (availableWrappers.size() > 0) {
					Iterator<StoreCollectionAdapterExecutionWrapper> it = availableWrappers.iterator();
					
					while (it.hasNext()) {
						StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = it.next();
						if ((adaptersSelector != null) && !adaptersSelector.useAdapter(adapterExecutionWrapper)) {
							continue;
						}
						else {
							it.remove();
							availableWrappers.notifyAll();
							return adapterExecutionWrapper;
						}
					}
					
					return null;
				}
				else {
					// Uses the same bounded or unbounded wait as pop, but on the availableWrappers
					// monitor, which add and release notify.
					if (maxBlockPopTimeEnable && maxBlockPopTime > 0) {
						
						
						if ((System.currentTimeMillis() - start) >= maxBlockPopTime) {
							return null;
						}
						
						try {
							availableWrappers.wait(maxBlockPopTime);
						}
						catch(InterruptedException ie) {
							return null;
						}
					}
					else {
						try {
							availableWrappers.wait();
						}
						catch(InterruptedException ie) {
							return null;
						}					
					}
				}
			}
		}
	}


	/**
	 * In iteration mode the wrapper is appended to the tail of the available list only if its id
	 * is still registered, so a wrapper popped or removed while in use is not brought back.
	 * Otherwise it is added again through add, which may block or fail when the container is full.
	 */
	public synchronized void releaseAvailableAdapterExecutionWrapper(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper) {
		if (adapterExecutionWrapper != null) {
			if (allowIteration) {
				if (contains(adapterExecutionWrapper.getId())) {
			        synchronized (availableWrappers) {					
					    availableWrappers.addLast(adapterExecutionWrapper );
					    availableWrappers.notifyAll();			
			        }
				}
			}
			else {
				add(adapterExecutionWrapper);
			}
		}
		
	}
	
	

	/**
	 * Copies the available list into an array, then lists each id on its own line.
	 */
	protected String getListOfAvailableWrappersIds() {
		StringBuffer sb = new StringBuffer();
		StoreCollectionAdapterExecutionWrapper[] wrappers = null;
		
			
			
			wrappers = availableWrappers.toArray(new StoreCollectionAdapterExecutionWrapper[availableWrappers.size()]);				
		
		int size = wrappers.length;
		
		if (size > 0) {
			sb.append(size + " available adapter execution wrappers:\n");
		    for (int i=0; i<size; i++) {
		    	if (i>0) {
		    		sb.append("\n");
		    	}
		    	sb.append(wrappers[i].getId());
		    }
		}
		else {
			sb.append("Available wrappers list is EMPTY");
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Writes a header with both capacities, then the id map description, then the available list
	 * when iteration is allowed.
	 */
	public String getSnapshot() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName() + ", max size = " + maxSize + ", max additional size = " + maxAdditionalUserAdapters+"\n");
		
		sb.append(getWrappersMapDescription());
		
		if (allowIteration) {
		   sb.append("\n" + getListOfAvailableWrappersIds());
		}
					
		return sb.toString();
	}
	

 

	

}
