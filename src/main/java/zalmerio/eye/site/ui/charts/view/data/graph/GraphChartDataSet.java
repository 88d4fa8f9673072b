/*
 * A series type for graph charts; the name constructor also sets the id to the name.
 */
package zalmerio.eye.site.ui.charts.view.data.graph;

import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;

public class GraphChartDataSet extends ZalmeRioChartDataSet {
	public GraphChartDataSet(){};
	
	public GraphChartDataSet(String name) {
		super(name);
	}
}
