/*
 * IIS-specific type for the pattern settings built by the IIS configurators, adding no members.
 */
package zalmerio.wizardsExt.microsoft.iis;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

public class IISInfo extends WizardConfigurationPatternInfo {
}
