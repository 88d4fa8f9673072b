/*
 * Carries sample text with an error value; both start as null and change only through the setters.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

/**
 * Log events parsing view object.
 *
 */
public class PatternEventsView {
	
	protected String sample;
	
	protected PatternViewErrors error;

	public String getSample() {
		return sample;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}

	public PatternViewErrors getError() {
		return error;
	}

	public void setError(PatternViewErrors error) {
		this.error = error;
	}
	
	

}
