/*
 * Holds the routine paradigm id that a routine-level aggregation adds to the inherited log
 * aggregation settings; RoutineAggregationConfBuilder fills and writes it.
 */
package zalmerio.logic.ui.aggregators.admin;

import zalmerio.eye.data.aggregate.admin.LogAggregationConf;

/**
 * This class defined metadata for conversation(transaction) analysis
 * 
 *
 */
public class RoutineAggregationConf extends LogAggregationConf{
	
	protected String routineParadigmId;
	
	public RoutineAggregationConf(){
	}

	public String getRoutineParadigmId() {
		return routineParadigmId;
	}

	public void setRoutineParadigmId(String routineParadigmId) {
		this.routineParadigmId = routineParadigmId;
	}

}
