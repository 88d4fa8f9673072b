package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;

/**
 * Holds the wrapper pattern and the duplicate-without-date flag that PatternWizardHelper sets.
 */
public abstract class PatternWizardBEExeceuter extends BEExecuter {
	private String wrapPattern;
	private boolean duplicatePatternNoDate;

	/**
	 * @return the wrapPattern
	 */
	public String getWrapPattern() {
		return wrapPattern;
	}

	/**
	 * @param wrapPattern the wrapPattern to set
	 */
	public void setWrapPattern(String wrapPattern) {
		this.wrapPattern = wrapPattern;
	}

	/**
	 * @return the duplicatePatternNoDate
	 */
	public boolean isDuplicatePatternNoDate() {
		return duplicatePatternNoDate;
	}

	/**
	 * @param duplicatePatternNoDate the duplicatePatternNoDate to set
	 */
	public void setDuplicatePatternNoDate(boolean duplicatePatternNoDate) {
		this.duplicatePatternNoDate = duplicatePatternNoDate;
	}	
	

}
