/*
 * Base for configurable objects that build a LogDataSourceHeader for a given LogDataSource;
 * subclasses supply createHeader, and the configuration tag is HeaderBuilder.
 */
package zalmerio.eye.data.log;

import org.apache.log4j.Logger;

import zalmerio.eye.util.Configurator;

/**
 * Base log data source header builder
 */
public abstract class AbstractLogDSHeaderBuilder extends Configurator {
	public static final String TAG_NAME = "HeaderBuilder";
	protected Logger log = Logger.getLogger(getClass());

	public abstract LogDataSourceHeader createHeader(LogDataSource dataSource);

	public String getTagName() {
		return TAG_NAME;
	}
}
