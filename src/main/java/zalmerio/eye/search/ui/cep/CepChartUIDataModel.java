/*
 * UI model carrying the search result data model built for the chart, set by CEPModelChartUpdater
 * along with a timestamp.
 */
package zalmerio.eye.search.ui.cep;

import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;

public class CepChartUIDataModel extends UIDataModel {

	private static final long serialVersionUID = 7898713675087711560L;
	protected SearchResultDataModel chartDataModel;

	public SearchResultDataModel getChartDataModel() {
		return chartDataModel;
	}

	public void setChartDataModel(SearchResultDataModel chartDataModel) {
		this.chartDataModel = chartDataModel;
	}

}
