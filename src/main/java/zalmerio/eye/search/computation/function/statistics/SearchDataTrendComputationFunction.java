/*
 * Statistics function whose rows form a three-column trend table of key, description and time.
 * initStatisticsColumns builds the columns once, and getStatisticsColumnsData turns each
 * SearchDataStatisticsData into a row, caching the row on the data object so later calls return
 * the stored array.
 */
package zalmerio.eye.search.computation.function.statistics;

import java.util.Arrays;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.util.DateUtil;

public class SearchDataTrendComputationFunction extends SearchDataStatisticsComputationFunction { 
	
	private static final long serialVersionUID = 4859018167064993551L;
	
	@Override
	protected void initStatisticsColumns() {
		
		// Columns already set are kept, so the parse runs only once.
		if (columns != null) return;
		initTrendColumns();
	}
	
	public void initTrendColumns() {

		String[] colsKeys = new String[] { 
			"Trend Key", "Trend Description", "Trend Time"
		};
	
		columns = new SearchComputationColumnInfo[colsKeys.length];

		for(int i = 0; i < colsKeys.length; i ++){
			columns[i] = new SearchComputationColumnInfo();
			try {
				// A column that fails to parse is logged and stays an unparsed
				// SearchComputationColumnInfo.
				columns[i].parseColumnInfo(colsKeys[i], null);
			} catch (Exception e) {
				log.error("Failed to parse column key " + colsKeys[i], e);
			}
		}
	}
	
	/**
	 * Indexes 0 to 2 assume at least three columns, as initTrendColumns makes; null data gives a
	 * row of empty strings that is not cached.
	 */
	protected String[] getStatisticsColumnsData(SearchDataStatisticsData data) {
		
		String[] result = new String[columns.length];
		
		if(data ==  null){
			Arrays.fill(result, "");
			
		} else {
				
			// Returns the cached array itself, so a caller's changes show in later rows for this
			// data.
			if (data.getFixedData() != null) return data.getFixedData();
			
			result[0] = data.getStatisticsKey();
			result[1] = data.getTimeFrameKey() ==  null ? "" : data.getTimeFrameKey();
			if (data.getDescription() != null && data.getDescription().length() > 0) {
				result[1] = data.getDescription();
			}
			
			// Times of 0 or below count as unset; the end is shown only after a start, giving
			// 'start - end' or just 'start'.
			if(data.getResultStartTime() > 0){
				StringBuilder  builder  = new StringBuilder();
				builder.append(DateUtil.formatDate(data.getResultStartTime()));
				if(data.getResultEndTime() > 0){
					builder.append(" - ");
					builder.append(DateUtil.formatDate(data.getResultEndTime()));
				}
				result[2] = builder.toString();
			} else {
				result[2] = "";
			}
			
			data.setFixedData(result);
		}
		
		return result;
	}
	
	@Override 
	public Object clone() throws CloneNotSupportedException{
		SearchDataTrendComputationFunction result  = (SearchDataTrendComputationFunction) super.clone();
		return result;
	}
	
	public void init(){
		super.init();
	}
	
	@Override 
	protected boolean doFinalAllStatistics() {
		return true;
	}
	
	public boolean isMultiEvents() {
		return true;
	}
}
