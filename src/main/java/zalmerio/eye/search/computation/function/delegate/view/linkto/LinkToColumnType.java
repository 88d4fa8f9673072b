/*
 * Two modes for whether a link-to applies per column; getDefault picks WITH_COLUMN when the
 * configuration boolean, read with true as its fallback, is true.
 */
package zalmerio.eye.search.computation.function.delegate.view.linkto;

import zalmerio.config.Configuration;

public enum LinkToColumnType
{
    WITH_COLUMN,
    WITHOUT_COLUMN;


    public static LinkToColumnType getDefault()
    {
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.linkto.handleColumn.withAsDefault", true))
        {
            return WITH_COLUMN;
        }

        return WITHOUT_COLUMN;
    }
}
