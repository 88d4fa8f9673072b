/*
 * Serializable holder that pairs a drilldown flag, false by default, with optional chart data
 * info, null by default.
 */
package zalmerio.eye.search.ui.cep;

import java.io.Serializable;

public class CepEventChartInfo implements Serializable{

	private static final long serialVersionUID = -6085453234164045506L;
	
	protected boolean isDrilldown = false;
	protected CepEventChartDataInfo dataInfo = null;
	
	public boolean isDrilldown() {
		return isDrilldown;
	}
	public void setDrilldown(boolean drilldown) {
		this.isDrilldown = drilldown;
	}
	
	public CepEventChartDataInfo getDataInfo() {
		return dataInfo;
	}
	public void setDataInfo(CepEventChartDataInfo dataInfo) {
		this.dataInfo = dataInfo;
	}
	
	
	
}
