package zalmerio.wizardsExt.jboss;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

/**
 * JBoss log pattern info
 */
public class JBossInfo extends WizardConfigurationPatternInfo {

	/**
	 * Return parser according to repository pattern
	 */
	public ZalmerioParser getParser() {
		// The boot.log pattern set on this info is handed to the parser as is, so each call builds
		// a fresh parser.
		return new DefaultZalmerioParser(pattern);
	}
}
