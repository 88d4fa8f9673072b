/*
 * Builds the pattern wizard group listing. executeProcess creates a fresh
 * PatternWizardBuilderHandler and copies this executer's wrap pattern and duplicate-no-date flag
 * into it. It then returns whatever getPatternWizardsGroups yields. Both settings must be set
 * before execution, because the handler only sees the values present when executeProcess runs.
 */
package zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.executers;

import zalmerio.middleware.bl.manager.addata.executers.PatternWizardBEExeceuter;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.PatternWizardBuilderHandler;

public class PatternWizardBuilderBEExecuter extends PatternWizardBEExeceuter
{
	private String wrapPattern;
	private boolean duplicatePatternNoDate;

	@Override
	protected Object executeProcess() throws Exception
	{
		// A new handler is created on every call, so settings from an earlier execution never
		// carry over to it.
		PatternWizardBuilderHandler patternHandler = new PatternWizardBuilderHandler();
		patternHandler.setWrapPattern(this.wrapPattern);
		patternHandler.setDuplicatePatternNoDate(this.duplicatePatternNoDate);
		
		return patternHandler.getPatternWizardsGroups();
	}

	@Override
	public void setWrapPattern(String wrapPattern)
	{
		this.wrapPattern = wrapPattern;
	}

	@Override
	public String getWrapPattern()
	{
		return this.wrapPattern;
	}

	@Override
	public boolean isDuplicatePatternNoDate()
	{
		return duplicatePatternNoDate;
	}

	@Override
	public void setDuplicatePatternNoDate(boolean duplicatePatternNoDate)
	{
		this.duplicatePatternNoDate = duplicatePatternNoDate;
	}

}
