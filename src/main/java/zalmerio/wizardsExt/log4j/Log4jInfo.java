/*
 * Describes one log written through a log4j pattern layout. Parsers are built from its conversion
 * pattern, log pattern override is turned off, and two instances are equal when their names match.
 */
package zalmerio.wizardsExt.log4j;

import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

public class Log4jInfo extends WizardConfigurationPatternInfo  {

	public Log4jInfo() {
		super();
		allowLogPatternOverride = false;
	}
	
	public ZalmerioParser getParser() {
		return new Log4jPatternParser(pattern);
	}
	
	protected ZalmerioParser getParser(String pattern) {
		return new Log4jPatternParser(pattern);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof Log4jInfo) {
			Log4jInfo tmp = (Log4jInfo)obj;
			return getName().equals(tmp.getName());
		}
		return false;
	}
	
}
