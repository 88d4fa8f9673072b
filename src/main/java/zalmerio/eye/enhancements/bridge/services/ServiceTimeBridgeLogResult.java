/*
 * Per-log result holding an ordered list of time-prepared data wrappers and two serializable
 * reference markers. addWrapper creates the list on first use, getLastWrapper reads its final
 * element, clone gives the copy its own list of cloned wrappers, and getMemorySize adds up the
 * wrappers' own estimates.
 */
package zalmerio.eye.enhancements.bridge.services;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.common.prepared.PreparedTimeDataResult;
import zalmerio.eye.data.common.prepared.TimePreparedDataWrapper;

public class ServiceTimeBridgeLogResult <T extends PreparedTimeDataResult> implements Cloneable, Serializable
{
    private static final long serialVersionUID = -890220908232248951L;
    
    /**
     * Null until the first addWrapper or setWrappers call, so callers of getWrappers must handle
     * null.
     */
    protected List<TimePreparedDataWrapper<T>> wrappers = null;
    
    protected Serializable lastFullUpdateRef = null;
    
    protected Serializable lastRef = null;

    public List<TimePreparedDataWrapper<T>> getWrappers()
    {
        return wrappers;
    }
    
    public TimePreparedDataWrapper<T> getLastWrapper()
    {
        // Returns null both for a null list and for an empty one.
        return this.wrappers != null && !this.wrappers.isEmpty() ? this.wrappers.get(this.wrappers.size()-1) : null;
    }    

    public void setWrappers(List<TimePreparedDataWrapper<T>> wrappers)
    {
        this.wrappers = wrappers;
    }
    
    public void addWrapper(TimePreparedDataWrapper<T> wrapper)
    {
        if(this.wrappers == null)
        this.wrappers = new ArrayList<TimePreparedDataWrapper<T>>();
        
        this.wrappers.add(wrapper);
    }
    
    @Override
    public ServiceTimeBridgeLogResult<T> clone() throws CloneNotSupportedException
    {
        @SuppressWarnings("unchecked")
        ServiceTimeBridgeLogResult<T> result = (ServiceTimeBridgeLogResult<T>)super.clone();
        
        if(this.wrappers != null)
        {
            // super.clone copied the list reference; resetting it here makes addWrapper build a
            // new list of clones, so appending to the copy never touches the original's list. The
            // two ref fields stay shared references, and a null list stays null.
            result.wrappers = null;
            
            for(TimePreparedDataWrapper<T> wrapper : this.wrappers)
            {
                result.addWrapper(wrapper.clone());
            }
        }
        
        return result;
    }

    public Serializable getLastFullUpdateRef()
    {
        return lastFullUpdateRef;
    }

    public void setLastFullUpdateRef(Serializable lastFullUpdateRef)
    {
        this.lastFullUpdateRef = lastFullUpdateRef;
    }

    public Serializable getLastRef()
    {
        return lastRef;
    }

    public void setLastRef(Serializable lastRef)
    {
        this.lastRef = lastRef;
    }
    
    public long getMemorySize()
    {
        // A fixed 12 bytes plus 4 per wrapper and that wrapper's own estimate; for example,
        // wrappers of 100 and 50 bytes give 12 + 104 + 54 = 170. The ref fields are not counted.
        long size = 4 + 8;
        
        if(this.wrappers != null)
        {
            for(TimePreparedDataWrapper<T> wrapper : this.wrappers)
            {
                size += 4 + wrapper.getMemorySize();
            }
        }
        
        return size;
    }
}
