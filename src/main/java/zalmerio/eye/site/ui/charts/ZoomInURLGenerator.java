/*
 * Builds the link strings that CustomXYPlot attaches to its zoom-in and previous/next icons. Each
 * string is a javascript: call followed by onMouseOver and onMouseOut handlers, separated by '|'.
 * Each main call passes modelTimeStamp as its last or only argument. Clearing showZoomIn or
 * showNextPrev makes the matching methods return null, and CustomXYPlot then draws no such icon.
 */
package zalmerio.eye.site.ui.charts;

import java.io.Serializable;

public class ZoomInURLGenerator implements Serializable {

	private static final long serialVersionUID = -8079264511190563879L;
	/**
	 * Stays -1 until a constructor or the setter supplies a value.
	 */
	protected long modelTimeStamp = -1;
	protected boolean showZoomIn = true;
	protected boolean showNextPrev = true;
	/**
	 * Inserted unquoted into the scripts and indexed with one key per icon, e.g.
	 * dashboardTooltips['zoomInGraph'].
	 */
	protected String tooltips = "dashboardTooltips";

	public ZoomInURLGenerator() {
		
	}
	
	public ZoomInURLGenerator(long modelTimeStamp) {
		this.modelTimeStamp = modelTimeStamp;
	}

	public ZoomInURLGenerator(long modelTimeStamp, boolean showZoomIn, boolean showNextPrev) {
		this.modelTimeStamp = modelTimeStamp;
		this.showZoomIn = showZoomIn;
		this.showNextPrev = showNextPrev;
	}

	/**
	 * x0 is rounded up and x1 rounded down, e.g. 12.3 becomes 13 and 40.7 becomes 40, while the y
	 * values are truncated.
	 */
	public String generateURL(long startTime, long endTime, double x0, double y0, double x1, double y1) {
		return showZoomIn ? "javascript:zoomInGraph(this," + startTime + "," + endTime + "," + modelTimeStamp + ")"
				+ "| onMouseOver=\"javascript:onMouseOverZoomInGraphImage("
				+ (long)Math.ceil(x0) + "," + (long)y0 + "," + (long)Math.floor(x1) + "," + (long)y1 + ", " + startTime + "," + endTime + "," + modelTimeStamp + ");showTooltip(" + tooltips + "['zoomInGraph'])\""
				+ "| onMouseOut=\"javascript:onMouseOutZoomInGraphImage();hideTooltip()\""
				: null;
	}

	public String generateNextURL() {
		return showNextPrev ? "javascript:nextGraphTime(" + modelTimeStamp + ")"
				+ "| onMouseOver=\"javascript:showTooltip(" + tooltips + "['nextGraphTime'])\""
				+ "| onMouseOut=\"javascript:hideTooltip()\""
				: null;
	}

	public String generatePrevURL() {
		return showNextPrev ? "javascript:previousGraphTime(" + modelTimeStamp + ")"
				+ "| onMouseOver=\"javascript:showTooltip(" + tooltips + "['previousGraphTime'])\""
				+ "| onMouseOut=\"javascript:hideTooltip()\""
				: null;
	}

	public long getModelTimeStamp() {
		return modelTimeStamp;
	}

	public void setModelTimeStamp(long modelTimeStamp) {
		this.modelTimeStamp = modelTimeStamp;
	}

	public boolean isShowZoomIn() {
		return showZoomIn;
	}

	public void setShowZoomIn(boolean showZoomIn) {
		this.showZoomIn = showZoomIn;
	}

	public boolean isShowNextPrev() {
		return showNextPrev;
	}

	public void setShowNextPrev(boolean showNextPrev) {
		this.showNextPrev = showNextPrev;
	}

	public String getTooltips() {
		return tooltips;
	}

	public void setTooltips(String tooltips) {
		this.tooltips = tooltips;
	}

}
