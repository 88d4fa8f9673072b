/*
 * Serializable holder for an over-time chart result: it carries the current HealthViewResult and
 * the display options (metrics flag, window size, background colour) through plain getters and
 * setters that apply no checks.
 */
package zalmerio.eye.reports.health.ui.model.result;

import zalmerio.eye.reports.health.ui.HealthViewResult;

public class UIAnalyticsOverTimeChartDataResult extends UIAnalyticsDataResult {

	private static final long serialVersionUID = 4834435394337423832L;

	protected HealthViewResult currentResult;

	protected boolean showMetrics;

	/**
	 * Width and height start at -1 until a setter is called, and no setter checks its argument, so
	 * any int, negatives included, can be stored.
	 */
	protected int windowWidth = -1;

	protected int windowHeight = -1;

	/**
	 * Null until set; the colour text is kept exactly as given, with no parsing.
	 */
	protected String backgroundColor = null;

	public HealthViewResult getCurrentResult() {
		return currentResult;
	}

	public void setCurrentResult(HealthViewResult currentResult) {
		this.currentResult = currentResult;
	}

	public boolean isShowMetrics() {
		return showMetrics;
	}

	public void setShowMetrics(boolean showMetrics) {
		this.showMetrics = showMetrics;
	}

	public int getWindowWidth() {
		return windowWidth;
	}

	public void setWindowWidth(int windowWidth) {
		this.windowWidth = windowWidth;
	}

	public int getWindowHeight() {
		return windowHeight;
	}

	public void setWindowHeight(int windowHeight) {
		this.windowHeight = windowHeight;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

}
