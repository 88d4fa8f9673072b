/*
 * Mutable holder of a key, a total, the start and end values of a step, and an end-of-step flag;
 * the two constructors differ only in whether that flag is given.
 */
package zalmerio.eye.site.statistics.admin;

public class StatisticsTimeUnitInfo
{
	protected String key;
	protected long total;
	protected long startOfStep;
	protected long endOfStep;
	/**
	 * Stays false unless the five-argument constructor or setEndOfStep(boolean) sets it.
	 */
	protected boolean isEndOfStep = false;
	
	public StatisticsTimeUnitInfo(String key,long total,long startOfStep,long endOfStep) {
		
		this.key = key;
		this.total = total;
		this.startOfStep = startOfStep;
		this.endOfStep = endOfStep;
	}
	
	public StatisticsTimeUnitInfo(String key,long total,long startOfStep,long endOfStep,boolean isEndOfStep) {
		
		this.key = key;
		this.total = total;
		this.startOfStep = startOfStep;
		this.endOfStep = endOfStep;
		this.isEndOfStep = isEndOfStep;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public long getTotal() {
		return total;
	}
	public void setTotal(long total) {
		this.total = total;
	}
	public long getStartOfStep() {
		return startOfStep;
	}
	public void setStartOfStep(long startOfStep) {
		this.startOfStep = startOfStep;
	}
	public long getEndOfStep() {
		return endOfStep;
	}
	public void setEndOfStep(long endOfStep) {
		this.endOfStep = endOfStep;
	}

	public boolean isEndOfStep() {
		return isEndOfStep;
	}

	/**
	 * Shares its name with setEndOfStep(long), so the argument type picks the field: a boolean
	 * sets the flag, a long sets endOfStep.
	 */
	public void setEndOfStep(boolean isEndOfStep) {
		this.isEndOfStep = isEndOfStep;
	}
}
