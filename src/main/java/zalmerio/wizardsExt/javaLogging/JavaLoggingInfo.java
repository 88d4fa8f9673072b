/*
 * Pattern info for java.util.logging files. Each call to getParser returns a new
 * DefaultZalmerioParser built from the stored pattern.
 */
package zalmerio.wizardsExt.javaLogging;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

public class JavaLoggingInfo extends WizardConfigurationPatternInfo {
	
	public JavaLoggingInfo() {
		super();
	}

		public ZalmerioParser getParser(){
			return new DefaultZalmerioParser(pattern);
		}
	
}
