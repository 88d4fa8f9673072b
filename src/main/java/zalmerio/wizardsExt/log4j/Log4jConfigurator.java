/*
 * Base for wizard configurators that read log4j setups; each construction points the shared static
 * logger at the concrete subclass's name.
 */
package zalmerio.wizardsExt.log4j;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;

public abstract class Log4jConfigurator extends WizardConfigurator {
	
	public static final String NAME_EXT_PROP = "nameExtension";
	protected static Logger logger = null;
	protected static final String GENERIC_LOG_REP_INFO_ID = "log4jLog";
	
	public Log4jConfigurator() {
    	logger = Logger.getLogger(getClass().getName());
    }
	
}
