package zalmerio.eye.data;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.util.Configurator;

/**
 * An abstract layer for all data builders
 * 
 */

public abstract class DataBuilder extends Configurator {
	public static final String DATA_BUILDER_TAG="DataBuilder";

	// is the debug mode is set to true in the system properties
	public final boolean isDebugMode = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logger.isDebugMode", false);
	protected Logger log = Logger.getLogger(this.getClass());
	// indicates if we need to ignore the state "isDebugMode"
	protected boolean isActionDebugOnly = true;
	

	/**
	 * Gets record from the data given the session params ...
	 *
	 * @param request
	 *            DataQuery
	 * @return RecordsResult
	 */
	public abstract RecordsResult getRecords(DataQuery request);

	/**
	 * disposes the system resources the data builder has allocated ...
	 */
	public abstract void dispose();

	/**
	 * gets the data source the data builder is using ...
	 *
	 * @return DataSource
	 */
	public abstract DataSource getDataSource();

	public String getTagName() {
		return	DATA_BUILDER_TAG;
	}

	/**
	 * With action debugging on, nothing is built unless the logger has debug enabled, so
	 * query.toString() is skipped in that case.
	 */
	protected void logAction(String action, DataQuery query)
	{
		// query must be non-null whenever the message is built, since toString() is called on it.
		if (isActionDebugOnly && !log.isDebugEnabled())
		{
			return;
		}
		
		String output=null;
		// Debug output needs both flags; otherwise the action goes out at info level, if enabled.
		if (isActionDebugOnly && isDebugMode) {
			output="run "+action+" for query [ "+query.toString()+" ]";
			log.debug(output);
		} else {
			if (log.isInfoEnabled()) {
				output="run "+action+" for query [ "+query.toString()+" ]";
				log.info(output);
			}
		}		
	}

	/**
	 * This code enables or disables the "action debugging" regardless the status of isDebugMode variable value
	 * @param state boolean
	 */
	
	public void setActionDebugOnly(boolean state)
	{
		// Passing false sends actions to info level regardless of debug mode.
		isActionDebugOnly =state;
	}
}
