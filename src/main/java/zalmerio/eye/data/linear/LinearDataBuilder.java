/*
 * Base for builders that page through a linear data source. It routes generic queries to
 * getLinearRecords and implements goTo on top of reset and the source's goToByRef. Reading,
 * positioning and configuration are left to subclasses.
 */
package zalmerio.eye.data.linear;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.DataBuilder;
import zalmerio.eye.data.DataQuery;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public abstract class LinearDataBuilder extends DataBuilder
        implements Cloneable
{
    static Logger log;

    static
    {
        log = Logger.getLogger(LinearDataBuilder.class);
    }

    /**
     * Callers must pass a LinearDataQuery; any other DataQuery fails the cast with a
     * ClassCastException.
     */
    public RecordsResult getRecords(DataQuery query)
    {
        return getLinearRecords((LinearDataQuery) query);
    }

    /**
     * reset runs first so that saved navigation state does not send the next read back to an old
     * position; getDataSource must return a LinearDataSource.
     */
    public void goTo(DataReference ref)
            throws Exception
    {
        reset();
        ((LinearDataSource) getDataSource()).goToByRef(ref);
    }

    public abstract DataReference getCurrentReference()
            throws Exception;

    public abstract void reset()
            throws Exception;

    public abstract LinearDataSource getLinearDataSource();

    public abstract RecordsResult getLinearRecords(LinearDataQuery query);

    public abstract DataReference getDataBuilderReference()
            throws Exception;

    public abstract void goToDataBuilderReference(DataReference ref)
            throws Exception;

    public abstract RecordsResult getRecordsFromData(Object obj);

    public abstract RecordsResult getRecordsFromStringData(String str, DataReference ref);

    public abstract RecordsResult getRecordsFromStringData(String str);

    public abstract void cancel();

    public abstract void setConfiguration(Element elem, LbmRequest lbmRequest);

    public Object clone()
            throws CloneNotSupportedException
    {
        LinearDataBuilder ldb = (LinearDataBuilder) super.clone();
        return ldb;
    }

    /**
     * Does nothing by default; DefaultLinearDataBuilder overrides it to delegate to its records
     * builder.
     */
    public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer) {}

    /**
     * Returns the superclass clone, or null after logging when cloning is refused; the info cache
     * is not used here.
     */
    public LinearDataBuilder cloneFromInfoCache(LogManagerInfoCache infoCache)
    {
        try
        {
            return (LinearDataBuilder) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            log.error("Failed to clone LinearDataBuilder " + this);
        }
        return null;
    }
}
