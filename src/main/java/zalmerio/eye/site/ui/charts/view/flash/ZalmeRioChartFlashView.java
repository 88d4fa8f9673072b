package zalmerio.eye.site.ui.charts.view.flash;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;

/**
 * Result of a flash chart build: the chart as the XML the flash client reads.
 */
public class ZalmeRioChartFlashView extends ZalmeRioChartView {

	protected String xml = null;

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}
}
