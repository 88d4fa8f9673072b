package zalmerio.wizardsExt.jetty;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

/**
 * Pattern info for a Jetty log whose parser is built from the stored ZalmeRio pattern.
 */
public class JettyInfo extends WizardConfigurationPatternInfo {

	/**
	 * A new parser is made on every call.
	 */
	public ZalmerioParser getParser() {
		return new DefaultZalmerioParser(pattern);
	}

}
