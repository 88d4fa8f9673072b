/*
 * Base for builders that produce one Record at a time, moving forward or backward, with an
 * optional hook to adjust a LinearDataQuery; subclasses report the RecordBuilder tag.
 */
package zalmerio.eye.data;

import org.apache.log4j.Logger;

import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.util.Configurator;

public abstract class AbstractRecordBuilder extends Configurator
{
    public static final String RECORD_BUILDER_TAG = "RecordBuilder";
    protected Logger log = Logger.getLogger(getClass());

    public AbstractRecordBuilder()
    {
    }

    // build the next record only !
    public abstract Record buildNextRecord();

    // build the prev record only !
    public abstract Record buildPrevRecord();

    /**
     * Default leaves the query unchanged.
     */
    public void optimizeQuery(LinearDataQuery query)
    {
        // do nothing ...
    }

    @Override
    public String getTagName()
    {
        return RECORD_BUILDER_TAG;
    }
}
