/*
 * Defines the contract for containers of adapter execution wrappers: subclasses implement adding,
 * removing, handing out and releasing wrappers, plus a text snapshot. The base keeps a map from
 * wrapper id to wrapper, which subclasses fill through addToMap and removeFromMap. All map access
 * is synchronized on the container. addIfPossible runs canAdd and add under that same lock, so no
 * other thread can act between the capacity check and the insertion.
 */
package zalmerio.eye.data.store.collection.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Functionality of adapters container
 */
public abstract class AdaptersContainer {
    
    protected HashMap<String, StoreCollectionAdapterExecutionWrapper> wrappersMap;    
    /**
     * BlockingAdaptersContainer declares its own isCancel, which hides this field in that class.
     */
    boolean isCancel = false;

    public AdaptersContainer() {
        wrappersMap = new HashMap<String, StoreCollectionAdapterExecutionWrapper>();
    }

    public abstract boolean add(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper);  
    public abstract boolean remove(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper);
    public abstract StoreCollectionAdapterExecutionWrapper next();  
    public abstract void releaseAvailableAdapterExecutionWrapper(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper);
    
 
    public abstract String getSnapshot();

    
   
    
    
    public synchronized StoreCollectionAdapterExecutionWrapper get(final String id) {
            return wrappersMap.get(id);        
    }
    
    /**
     * Keyed by getId(), so a second wrapper with the same id replaces the first.
     */
    public synchronized void addToMap(final StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper) {            
      wrappersMap.put(adapterExecutionWrapper.getId(),adapterExecutionWrapper);        
    }
    
    public synchronized StoreCollectionAdapterExecutionWrapper removeFromMap(final String id) {            
    	return wrappersMap.remove(id);        
    }
    
    public synchronized boolean contains(final String id) {            
      return wrappersMap.containsKey(id);      
    }
    
    /**
     * Returns a shallow copy of the map, so callers can iterate it without holding the container
     * lock; the wrappers themselves are shared.
     */
    public synchronized HashMap<String, StoreCollectionAdapterExecutionWrapper> getWrappers() {            
       return (HashMap<String, StoreCollectionAdapterExecutionWrapper>)wrappersMap.clone();        
    }   
    
    /**
     * The default allows every wrapper; subclasses override it to apply a capacity rule.
     */
    protected boolean canAdd(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper) {
        return true;        
    }
    
    /**
     * Null is rejected before canAdd, so overrides need not handle it. When canAdd refuses, add is
     * never called.
     */
    public synchronized boolean addIfPossible(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper) {
        if (adapterExecutionWrapper == null) {
            return false;
        }
        
        if (canAdd(adapterExecutionWrapper)) { 
            return add(adapterExecutionWrapper);
        }
        return false;
    }
    
    /**
     * Lists each wrapper by its adapter's string form, or by its id when it has no adapter; the
     * order follows HashMap iteration and is not defined.
     */
    protected synchronized String getWrappersMapDescription() {
        List<StoreCollectionAdapterExecutionWrapper> wrappers = (List)new ArrayList(this.wrappersMap.values());
        StringBuffer sb = new StringBuffer();
        int size = wrappers.size();
        
        if (size > 0) {
            sb.append(size + " wrappers in map:\n");
            for (int i=0; i<size; i++) {
                if (i>0) {
                    sb.append("\n");
                }
                
                if (wrappers.get(i).getStoreCollectionAdapter() == null) {
                    sb.append(wrappers.get(i).getId());                 
                }
                else {
                    sb.append(wrappers.get(i).getStoreCollectionAdapter() );
                }
                
                
            }
        }
        else {
            sb.append("Wrappers map in EMPTY");
        }
        return sb.toString();
    }
    
}
