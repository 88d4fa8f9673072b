/*
 * Holds an ordered list of case builders, and init initializes each of them in list order.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;

public class LogAggMultiCaseBuilder extends LogAggCaseBuilder {
	
	/**
	 * The init cast expects every element to be a LogAggCaseBuilder.
	 */
	protected ArrayList filtersBuilders = new ArrayList();

	public void init(){
		for(int i=0; i<filtersBuilders.size();i++){
			LogAggCaseBuilder filterBuilder = (LogAggCaseBuilder)filtersBuilders.get(i);
			filterBuilder.init();
				}
	}

	public ArrayList getFiltersBuilders() {
		return filtersBuilders;
	}

	public void setFiltersBuilders(ArrayList filtersBuilders) {
		this.filtersBuilders = filtersBuilders;
	}
	
	public void addFilterBuilder(LogAggCaseBuilder filterBuilder){
		filtersBuilders.add(filterBuilder);
	}
	
}
