package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.middleware.bl.manager.addata.executers.pattern.AddLogPatternView;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

/**
 * Pattern wizard update result, it include the new log params, and the new pattern state as pattern view
 *
 */
public class PatternWizardUpdateResult {

	protected AddLogPatternView patternsView;
	
	protected AddLogParams logParams;

	/**
	 * @return the addLogParams
	 */
	public AddLogParams getLogParams() {
		return logParams;
	}

	/**
	 * @param addLogParams the addLogParams to set
	 */
	public void setLogParams(AddLogParams addLogParams) {
		this.logParams = addLogParams;
	}

	/**
	 * @param patternsView the patternsView to set
	 */
	public void setPatternsView(AddLogPatternView patternsView) {
		this.patternsView = patternsView;
	}

	/**
	 * @return the patternsView
	 */
	public AddLogPatternView getPatternsView() {
		return patternsView;
	}
	
}
