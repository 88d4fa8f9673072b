/*
 * Represents a single log's element: it renders the same eight grid cells as a group row but
 * attaches no links, and builds a log-level status object when merging needs one.
 */
package zalmerio.eye.system.health.repository.collection;

import java.util.List;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.repository.collection.status.SystemHealthRepositoryCollectionLogDataStatus;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionDataUIRequest;
import zalmerio.eye.system.health.ui.collection.SystemHealthCollectionDataUIRequestFilter;

public class SystemHealthRepositoryCollectionLogData extends SystemHealthRepositoryCollectionAbstractData {

	private static final long serialVersionUID = 3523802489223413023L;
	
	public SystemHealthRepositoryCollectionLogData() {
		super();
	}

	public SystemHealthRepositoryCollectionLogData(String key) {
		super(key);
	}
	
	public SystemHealthRepositoryCollectionLogData(String key, Object data) {
		super(key, data);
	}
	
	/**
	 * businessHoursType stays 0, meaning totals, unless the request is a collection request with a
	 * filter. The chosen value drives the today, hourly, average and maximum cells.
	 */
	@Override
	public void addGridTableModelRow(GridTableModel gridTableModel, List<GridValue[]> gridTableRows, SystemHealthUIRequest uiRequest) {
		int businessHoursType = 0;
		if (uiRequest instanceof SystemHealthCollectionDataUIRequest) {
			SystemHealthCollectionDataUIRequestFilter collectionDataFilter = ((SystemHealthCollectionDataUIRequest)uiRequest).getCollectionDataFilter();
			if (collectionDataFilter != null) {
				businessHoursType = collectionDataFilter.getBusinessHoursType();
			}
		}

		// Eight cells are filled: name, size, today, hourly, 7-day average, 7-day maximum, latest
		// date and status. The model needs at least that many columns.
		String[] strings = new String[gridTableModel.getColumnsCount()];
		String[] styles = new String[gridTableModel.getColumnsCount()];
		int index = 0;

		strings[index++] = doHTMLEncoding(this.getName());
		strings[index++] = this.getSizeDisplay();
		strings[index++] = getTodayDisplay(businessHoursType);
		strings[index++] = getHourlyDisplay(businessHoursType);
		strings[index++] = getAvgLast7DaysDisplay(businessHoursType);
		strings[index++] = getMaxLast7DaysDisplay(businessHoursType);
		strings[index++] = this.getMaxDateDisplay();

		String severityColor = SystemHealthRepositoryData.getSeverityHtmlColor(this.getSeverity(), false);
		String statusSummary = this.getStatusSummaryDisplay(uiRequest.getBaseDirectory());		
		styles[index] = "color:" + severityColor + ";";
		strings[index++] = statusSummary;
		
		// This overload is called without style-independent links, since a log row has nothing to
		// open.
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);

	}

	/**
	 * The inherited addData calls this the first time a merged element carries a status.
	 */
	@Override
	public void createDataStatus() {
		this.dataStatus = new SystemHealthRepositoryCollectionLogDataStatus();
	}
	
}
