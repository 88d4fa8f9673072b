/*
 * Reloads the pattern manager through a fresh PatternWizardBuilderHandler and returns null, so
 * callers receive no result, only the effect of the reload.
 */
package zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.PatternWizardBuilderHandler;

public class PatternWizardUpdateBEExecuter extends BEExecuter
{

	@Override
	protected Object executeProcess() throws Exception
	{
		PatternWizardBuilderHandler patternHandler = new PatternWizardBuilderHandler();
		patternHandler.updatePatternManager();

		return null;
	}

}
