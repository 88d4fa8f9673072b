/*
 * Fits the generic time service bridge to data streams by supplying its display name, property
 * key, cache step setting and per-log result type. calculateDataStream returns an empty result
 * when the inherited enabled flag is off, and otherwise lets calculateTimeService fill it. The log
 * include and exclude queries come from data-stream-specific properties and fall back to the
 * parent's queries when those properties are empty.
 */
package zalmerio.eye.enhancements.bridge.datastream.impl;

import zalmerio.config.Configuration;
import zalmerio.eye.data.common.prepared.types.SimpleLogDataStreamResult;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridge;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridgeLogResult;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridgeRequest;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridgeResult;
import zalmerio.eye.enhancements.bridge.services.AbstractTimeServiceBridge;
import zalmerio.eye.util.StringUtil;

public abstract class AbstractDataStreamBridge extends AbstractTimeServiceBridge<DataStreamBridgeLogResult,SimpleLogDataStreamResult> implements DataStreamBridge
{
    @Override
    protected String getServiceName()
    {
        return "Data Stream";
    }

    @Override
    protected String getServicePropertyKey()
    {
        return "datastream";
    }

    @Override
    protected String getStepsCacheString()
    {
        // Read from configuration on every call; the built-in default applies only when
        // bridge.datastream.cacheSteps is not set.
        return Configuration.getInstance().getPropertiesManager().getProperty("bridge.datastream.cacheSteps", "5m:last7days,1h:last30days,1d:last60days");
    }

    @Override
    protected DataStreamBridgeLogResult createServiceTimeBridgeLogResult()
    {
        return new DataStreamBridgeLogResult();
    }

    @Override
    public DataStreamBridgeResult calculateDataStream(DataStreamBridgeRequest request)
    {
        DataStreamBridgeResult result = new DataStreamBridgeResult();
        
        // The disabled case still returns a result whose map is initialized and empty, so callers
        // get an empty map rather than null.
        if(!enabled)
        {
            return result;
        }
        
        calculateTimeService(result, request);

        return result;
    }
    
    @Override
    protected String getLogsInclude()
    {
        String result = Configuration.getInstance().getPropertiesManager().getProperty("bridge.datastream.logs.include.query", "");
        
        // An unset property yields the empty default, so both a missing and an empty setting fall
        // back to the parent's query.
        if(StringUtil.isEmpty(result))
        {
            result = super.getLogsInclude();
        }
        
        return result;
    }
    
    @Override
    protected String getLogsExclude()
    {
        // Same fallback as the include query: an empty or missing exclude property defers to the
        // parent.
        String result = Configuration.getInstance().getPropertiesManager().getProperty("bridge.datastream.logs.exclude.query", "");
        
        if(StringUtil.isEmpty(result))
        {
            result = super.getLogsExclude();
        }
        
        return result;
    }

}
