/*
 * Translates a pattern for one log type and wizard into a JSON result through
 * PatternWizardBuilderHandler. It can first reload the handler's pattern manager, and it can wrap
 * the returned zalmerioPattern. The constructor supplies the log type, pattern and wizard id.
 * forceUpdate, wrapPattern and duplicatePatternNoDate come from setters called before
 * executeProcess. A missing log type or wizard id stops the call with
 * MiddlewareMissingArgumentException.
 */
package zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.executers;

import org.json.simple.JSONObject;

import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.addata.executers.PatternWizardBEExeceuter;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.PatternWizardBuilderHandler;

public class PatternWizardTranslatorBEExecuter extends PatternWizardBEExeceuter
{
	private String  logTypeUid;
	private String  pattern;
	/**
	 * Defaults to false, so the pattern manager is reloaded only when setForceUpdate(true) is
	 * called before execution.
	 */
	private boolean forceUpdate;
	private String  wizardUid;
	private String wrapPattern;
	private boolean duplicatePatternNoDate;

	public PatternWizardTranslatorBEExecuter(String logTypeUid, String pattern, String wizardUid)
	{
		this.logTypeUid = logTypeUid;
		this.pattern = pattern;
		this.wizardUid = wizardUid;
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		PatternWizardBuilderHandler patternHandler = new PatternWizardBuilderHandler();

		// Reload the pattern manager when an update is forced
		if (this.isForceUpdate())
		{
			patternHandler.updatePatternManager();
		}

		// Validation comes after the optional reload, so a forced update still runs even when an
		// argument is missing and the call then fails.
		if (this.logTypeUid == null || this.logTypeUid.length() == 0)
		{
			throw new MiddlewareMissingArgumentException("Log Type was not found");
		}
		if (this.wizardUid == null || this.wizardUid.length() == 0)
		{
			throw new MiddlewareMissingArgumentException("System id was not found");
		}

		// The pattern itself is not checked here; it reaches the handler as given, including null
		// or empty.
		JSONObject result = patternHandler.getPatternJSON(this.logTypeUid, this.pattern, this.wizardUid);
		String zalmerioPattern = (String) result.get("zalmerioPattern");
		// A result without an zalmerioPattern entry is returned unchanged, even when a wrap pattern
		// is set.
		if (zalmerioPattern != null)
		{
			// Wrapping needs a non-empty wrap pattern. The wrapped text replaces the entry inside
			// the same JSONObject that is returned, so no new object is built.
			if (this.wrapPattern != null && this.wrapPattern.length() > 0)
			{
				zalmerioPattern = PatternWizardBuilderHandler.wrapZalmeRioPattern(zalmerioPattern, this.wrapPattern, this.duplicatePatternNoDate);
				result.put("zalmerioPattern", zalmerioPattern);
			}

		}

		return result;
	}

	public String getLogTypeUid()
	{
		return logTypeUid;
	}

	public void setLogTypeUid(String logTypeUid)
	{
		this.logTypeUid = logTypeUid;
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	public boolean isForceUpdate()
	{
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate)
	{
		this.forceUpdate = forceUpdate;
	}

	public String getWizardUid()
	{
		return wizardUid;
	}

	public void setWizardUid(String wizardUid)
	{
		this.wizardUid = wizardUid;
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
		return this.duplicatePatternNoDate;
	}

	@Override
	public void setDuplicatePatternNoDate(boolean isDuplicatePatternNoDate)
	{
		this.duplicatePatternNoDate = isDuplicatePatternNoDate;
	}
}
