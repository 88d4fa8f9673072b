/*
 * Log pattern info for Tomcat files; getParser builds a new DefaultZalmerioParser from the
 * inherited pattern on each call.
 */
package zalmerio.wizardsExt.tomcat;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

public class TomcatInfo extends WizardConfigurationPatternInfo {
	
	public ZalmerioParser getParser() {
		return new DefaultZalmerioParser(pattern);
	}
}
