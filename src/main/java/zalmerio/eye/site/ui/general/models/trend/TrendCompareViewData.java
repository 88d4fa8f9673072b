/*
 * A view-side bean with the same fields as TrendCompareDataModel, passed through plain getters and
 * setters. The only logic is in getSelectedTimeText, which falls back to timeText when no
 * selection text was set.
 */
package zalmerio.eye.site.ui.general.models.trend;

public class TrendCompareViewData 
{
	protected String timeKey;
	protected String timeText;
	protected String selectedTimeText;
	protected String timeDesc;
	protected double percent;
	protected String percentValue;
	protected double value;
	protected String valueText;
	protected double diff;
	protected String diffText;
	protected String group;
	/**
	 * Shared by reference with whoever called setFilters, because the getter hands back the same
	 * array.
	 */
	protected String[] filters;

	public String getTimeKey() {
		return timeKey;
	}
	
	public void setTimeKey(String timeKey) {
		this.timeKey = timeKey;
	}
	
	public String getTimeDesc() {
		return timeDesc;
	}
	
	public void setTimeDesc(String timeDesc) {
		this.timeDesc = timeDesc;
	}

	public double getPercent() {
		return percent;
	}
	
	public void setPercent(double percent) {
		this.percent = percent;
	}
	
	public String getPercentValue() {
		return percentValue;
	}
	
	public void setPercentValue(String percentValue) {
		this.percentValue = percentValue;
	}
	
	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String getTimeText() {
		return timeText;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	public String getValueText() {
		return valueText;
	}
	
	public void setValueText(String valueText) {
		this.valueText = valueText;
	}
	
	public double getDiff() {
		return diff;
	}
	
	public void setDiff(double diff) {
		this.diff = diff;
	}
	
	public String getDiffText() {
		return diffText;
	}
	
	public void setDiffText(String diffText) {
		this.diffText = diffText;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String[] getFilters() {
		return filters;
	}

	public void setFilters(String[] filters) {
		this.filters = filters;
	}

	/**
	 * Null means no separate selection label. For example, with selectedTimeText unset and
	 * timeText "Last week", this returns "Last week". Setting the field to an empty string does
	 * not trigger the fallback.
	 */
	public String getSelectedTimeText() {
		return selectedTimeText == null ? getTimeText() : selectedTimeText;
	}
	
	public void setSelectedTimeText(String selectedTimeText) {
		this.selectedTimeText = selectedTimeText;
	}

}
