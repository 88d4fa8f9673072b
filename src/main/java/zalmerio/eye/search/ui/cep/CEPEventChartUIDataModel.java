/*
 * A UI data model pairing a chart data model with a search data result, plus a bar-chart flag and
 * an optional info object, all set and read through plain accessors.
 */
package zalmerio.eye.search.ui.cep;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;

public class CEPEventChartUIDataModel extends UIDataModel {

    private static final long serialVersionUID = 7898713675087711560L;

    protected SearchResultDataModel chartDataModel;
	protected SearchDataResult searchDataResult;

    /**
     * Defaults to false, and info stays null until setInfo is called, so readers must handle a
     * missing info object.
     */
    protected boolean isBarchart = false;
	protected CepEventChartInfo info = null;
	
	public SearchResultDataModel getChartDataModel() {
		return chartDataModel;
	}

	public void setChartDataModel(SearchResultDataModel chartDataModel) {
		this.chartDataModel = chartDataModel;
	}

	public SearchDataResult getSearchDataResult() {
		return searchDataResult;
	}

	public void setSearchDataResult(SearchDataResult searchDataResult) {
		this.searchDataResult = searchDataResult;
	}

    public boolean isBarchart() {
        return isBarchart;
    }

    /**
     * The parameter is named barchart, but it assigns the isBarchart field, giving the bean
     * property name "barchart".
     */
    public void setBarchart(boolean barchart) {
        isBarchart = barchart;
    }

	public CepEventChartInfo getInfo() {
		return info;
	}

	public void setInfo(CepEventChartInfo info) {
		this.info = info;
	}
	

}
