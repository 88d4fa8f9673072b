/*
 * XY chart type holding one x axis, a list of y axes and three display flags. The x axis starts
 * null, the y list starts empty, zoom and next/previous start off, and label-step handling starts
 * on.
 */
package zalmerio.eye.site.ui.charts.view.types;

import java.util.ArrayList;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.axis.ZalmeRioChartAxis;

public class XYChart extends ZalmeRioChart
{
	protected ZalmeRioChartAxis xAxis = null;
	/**
	 * A raw ArrayList, so its elements are untyped. setyAxis replaces the list object itself and
	 * can set it to null.
	 */
	protected ArrayList yAxis = new ArrayList();
	protected boolean showZoomIn = false;
	protected boolean showNextPrev = false;
	protected boolean handleLabelStep = true;
	
	public ZalmeRioChartAxis getxAxis() {
		return xAxis;
	}
	public void setxAxis(ZalmeRioChartAxis xAxis) {
		this.xAxis = xAxis;
	}

	public ArrayList getyAxis() {
		return yAxis;
	}
	public void setyAxis(ArrayList yAxis) {
		this.yAxis = yAxis;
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
	public boolean isHandleLabelStep() {
		return handleLabelStep;
	}
	public void setHandleLabelStep(boolean handleLabelStep) {
		this.handleLabelStep = handleLabelStep;
	}
}
