/*
 * Abstract base for records builders that adds only a per-class logger and reports the
 * RecordsBuilder tag through getTagName.
 */
package zalmerio.eye.data;

import org.apache.log4j.Logger;

import zalmerio.eye.util.Configurator;

public abstract class AbstractRecordsBuilder extends Configurator
{
    public static final String RECORDS_BUILDER_TAG="RecordsBuilder";

    protected Logger log = Logger.getLogger(getClass());

    public AbstractRecordsBuilder() {
        super();
    }

    @Override
    public String getTagName() {
        return RECORDS_BUILDER_TAG;
    }
}
