/*
 * Serializable holder for a list of data stream over-time caches, letting the whole list be
 * written or read as one object. The setter stores the given list by reference, and the field
 * stays null until it is set. Serialization succeeds only if the list and its entries are
 * serializable themselves.
 */
package zalmerio.eye.enhancements.bridge.datastream.impl;

import java.io.Serializable;
import java.util.List;

import zalmerio.eye.data.common.prepared.types.SimpleLogDataStreamResult;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridgeLogResult;
import zalmerio.eye.enhancements.bridge.services.ServiceBridgeOverTime;

public class DataStreamBridgeDumpWrapper implements Serializable
{
    private static final long serialVersionUID = 8421853732169786406L;
    
    protected List<ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult>> overtimesCache = null;

    public List<ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult>> getOvertimesCache()
    {
        return overtimesCache;
    }

    public void setOvertimesCache(List<ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult>> overtimesCache)
    {
        this.overtimesCache = overtimesCache;
    }
}
