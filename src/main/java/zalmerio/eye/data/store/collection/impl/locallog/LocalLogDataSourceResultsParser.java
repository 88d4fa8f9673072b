/*
 * Rebuilds collected log records so they hold only a chosen set of columns from a source log.
 * initLogRecordBuilder finds the source log through the main log's store data source and maps the
 * store's filtered column names to source mask indexes. It also borrows the source log's record
 * builder, feeds it from a new DataPacketsDataSource, and takes the log data manager from the main
 * log. updateRecord relies on the mask and indexes set there, so initLogRecordBuilder must run
 * first.
 */
package zalmerio.eye.data.store.collection.impl.locallog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.MultiLinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.collection.DataSourceResultsParser;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;

public class LocalLogDataSourceResultsParser extends DataSourceResultsParser {

	protected LogBrowsingManager sourceLbm;
	protected RecordMask sourceLbmRecordMask;
	//mask column index for each filtered column (-1 if not found)
	protected int[] columns;

	/**
	 * Read once per instance from configuration, defaulting to "*;*"; it joins the formatted
	 * column texts in updateRecord.
	 */
	protected String fiteredColumnsSeparator = Configuration.getInstance().getPropertiesManager().getProperty("data.store.collection.filteredColumnsSeparator", "*;*");

	@Override
	protected void initLogRecordBuilder() throws Exception {
		LinearRecordBuilder recordBuilder = ((DefaultLinearDataBuilder) lbm.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
		LinearDataSource ds = recordBuilder.getLinearDataSource();
		String sourceLbmId = null;
		if(ds instanceof MultiLogDataSource mlds){
			ds = mlds.getOnlineDataSource();
		}
		StoreDataSource sds = null;
		if(ds instanceof StoreDataSource){
			sds = (StoreDataSource)ds;
			sourceLbmId = sds.getLbmId();
			if(sourceLbmId != null){
				SiteManagment mgmt = SiteManagment.getInstance();
				sourceLbm = mgmt.getLogBrowserManager(sourceLbmId);
			}
		}
		if(sourceLbm != null && sds != null){
			sourceLbmRecordMask = sourceLbm.getRecordMask();
			MaskColumn[] maskColumns = sourceLbmRecordMask.getMaskColumns();
			String filteredCols = sds.getFilteredColumns();
			if(filteredCols != null){
				// Names are split on commas without trimming and matched case-insensitively, first
				// match wins; e.g. "time,LEVEL" over mask columns [level, time, msg] gives [1, 0],
				// and an unknown name keeps -1.
				String[] filteredColsArr = filteredCols.split(",");
				int[] columnIndexes = new int[filteredColsArr.length];
				Arrays.fill(columnIndexes, -1);
				for(int i=0;i<filteredColsArr.length;i++){
					String column = filteredColsArr[i];
					for(int j = 0; j<maskColumns.length;j++){
						if(maskColumns[j].getName().equalsIgnoreCase(column)){
							columnIndexes[i] = j;
							break;
						}
					}
				}
				columns = columnIndexes;
			}
			// The source log's builder is used, not the main log's, so field positions line up
			// with the source mask indexes found above; a multi builder is replaced by its store
			// builder.
			linearRecordBuilder = ((DefaultLinearDataBuilder) sourceLbm.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
			if (linearRecordBuilder instanceof MultiLinearRecordBuilder) {
				MultiLinearRecordBuilder multiLinearRecordBuilder = (MultiLinearRecordBuilder) linearRecordBuilder;
				linearRecordBuilder = multiLinearRecordBuilder.getStoreRecordBuilder();
			}
			if (linearRecordBuilder instanceof LogRecordBuilder) {
				logRecordBuilder = (LogRecordBuilder) linearRecordBuilder;
				// Both branches feed the builder from a fresh DataPacketsDataSource kept in
				// dataPacketsDs; any other builder type leaves it unset.
				dataPacketsDs = new DataPacketsDataSource();
				logRecordBuilder.setDataSource(dataPacketsDs);
				logRecordBuilder.setAddOrigDataToResult(true);
			}else if(linearRecordBuilder instanceof XMLRecordBuilder){
				XMLRecordBuilder xmlRecordBuilder = (XMLRecordBuilder)linearRecordBuilder;
				XMLElementDataSource xmlDs = xmlRecordBuilder.getDataSource();
				dataPacketsDs = new DataPacketsDataSource();
				xmlDs.setDataSource(dataPacketsDs);
				xmlRecordBuilder.setAddOrigDataToResult(true);
			}
			// The log data manager comes from the main log's store data source, or from the store
			// part of a multi-log source; otherwise it is not assigned.
			LinearRecordBuilder mainLogLinearRecordBuilder = ((DefaultLinearDataBuilder) lbm.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
			if (mainLogLinearRecordBuilder instanceof MultiLinearRecordBuilder) {
				MultiLinearRecordBuilder multiLinearRecordBuilder = (MultiLinearRecordBuilder) mainLogLinearRecordBuilder;
				mainLogLinearRecordBuilder = multiLinearRecordBuilder.getStoreRecordBuilder();
			}
			if (mainLogLinearRecordBuilder instanceof LogRecordBuilder) {
				LinearDataSource lds = mainLogLinearRecordBuilder.getLinearDataSource();
				if(lds instanceof StoreDataSource storeDataSource){
					logDataManager = storeDataSource.getLogDataManager();
				}else if(lds instanceof MultiLogDataSource multiLogDs){
					StoreDataSource multiStoreDs = multiLogDs.getStoreDataSource();
					  if(multiStoreDs != null){
						  logDataManager = multiStoreDs.getLogDataManager();
					  }
				}
			}
		}else{
			// Reached when the data source is not a StoreDataSource, in which case the id in the
			// message is null, or when no log is registered for its id.
			throw new Exception("No source log found for lbm id "+sourceLbmId);
		}
	}

	@Override
	protected void updateRecord(LogRecord logRecord) {
		if(columns != null){
			List<Object> dataList = new ArrayList<Object>();
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i<columns.length;i++){
				int columnIndex = columns[i];
				// An unmatched column (-1) or a null field becomes an empty string, so there is
				// one field per filtered column.
				Object obj = columnIndex != -1 ? logRecord.getFieldAt(columnIndex) : null;
				if(obj == null){
					obj = "";
				}
				dataList.add(obj);
				MaskColumn maskColumn = sourceLbmRecordMask.getMaskColumn(columnIndex);
				Object formattedObj  = null;
				if(maskColumn != null){
					formattedObj = maskColumn.format(obj);
				}
				if(formattedObj == null){
					formattedObj = "";
				}
				// Only String results join the text, e.g. "ERROR" and "12:00" give "ERROR*;*12:00"
				// with the default separator.
				if(formattedObj instanceof String formattedText){
					if(i>0){
						sb.append(fiteredColumnsSeparator);
					}
					sb.append(formattedText);
				}
			}
			Object[] data = dataList.toArray(new Object[dataList.size()]);
			// The joined formatted text becomes the original data, while the raw values become the
			// fields.
			logRecord.setOriginalData(sb.toString());
			logRecord.setAllFields(data);
		}
	}
}
