/*
 * Specialises the shared blocking queue so that consumers take adapter execution wrappers from the
 * tail of the inherited list, last in, first out. The list, the isCancel flag and the
 * maxBlockPopTime settings come from the base class. Every method synchronizes on the queue, and a
 * waiting consumer only wakes when another thread notifies this same monitor or its timed wait
 * expires.
 */
package zalmerio.eye.data.store.collection.core;

import zalmerio.eye.util.BlockingQueue;

/**
 * BlockingQueue of adapter execution wrappers, handing them out from the end of the list
 */
public class AdaptersBlockingQueue  extends BlockingQueue {

    
    
    /**
     * Cursor used only by next0; it wraps back to 0 after the last index.
     */
    protected int currPos = 0;

    public AdaptersBlockingQueue () {
        super();
    }
    
    public AdaptersBlockingQueue (int _maxSize) {
        super(_maxSize);
    }   
    
    /**
     * Blocks until an item is available, and returns null instead on cancellation, interruption or
     * timeout.
     */
    public synchronized StoreCollectionAdapterExecutionWrapper next() {
        
    
        
    
        long start = System.currentTimeMillis();
        
        while (true) {
            if (isCancel) {
                return null;
            }
            
                
    
        
            if (size() > 0) {
                StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = (StoreCollectionAdapterExecutionWrapper) list.getLast();                     
                list.removeLast();
                // Wakes any thread waiting on this queue's monitor now that the list has shrunk.
                notifyAll();
                return adapterExecutionWrapper;
            }
            else {
                // With the limit enabled and positive, the total wait is measured from start. With
                // 500 ms, a consumer woken after 300 ms with nothing to take waits again, and
                // returns null at the first check made 500 ms or more after start. Otherwise it
                // waits until notified.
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
     * Uses the same waiting rules as next and also removes the last element, while advancing
     * currPos by one and wrapping it to 0 after the final index.
     */
    public synchronized StoreCollectionAdapterExecutionWrapper next0() {
        
  
        
    
        long start = System.currentTimeMillis();
        
        int i = 0;
        while (true) {
            if (isCancel) {
                return null;
            }
            
        
            if (size() > 0) {
                
                if (currPos >= list.size()) {
                    currPos = 0;
                }
                
                StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper = (StoreCollectionAdapterExecutionWrapper) list.getLast();         
                    
                if (currPos == (list.size() - 1)) {
                    currPos = 0;
                }
                else {
                    currPos++;
                }
                
                list.remove(adapterExecutionWrapper);
                return adapterExecutionWrapper;
                
            }
            else {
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
     * Only a successful removal notifies waiters; on an empty queue it returns false without
     * touching the list.
     */
    public synchronized boolean remove(Object object) {
        if (size() > 0) {                       
            boolean removed =  list.remove(object);
            if (removed) {
                notifyAll();
            }
            return removed;            
        } 
        return false;
    }   
}
