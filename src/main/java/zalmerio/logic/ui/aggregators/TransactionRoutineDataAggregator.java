/*
 * For each configured routine, finds the transaction's routine of that paradigm, turns it into a
 * LogRecord and feeds it to a list of log aggregators built from that routine's configuration.
 * Results are nested: the top FilterAggregationResult holds one AggregationResultData per routine,
 * keyed by its index as a string ("0", "1", …). Each of those maps every inner aggregator's key to
 * that aggregator's result. aggregatorsMap is keyed by Integer indices into routinesConf, so the
 * two must stay in step. Merging regroups inner results by index and key and hands each group to
 * the matching inner aggregator's mergeResults.
 */
package zalmerio.logic.ui.aggregators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.aggregate.AbstractAggregator;
import zalmerio.eye.data.aggregate.AbstractLogAggregator;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResult;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.logic.filters.TransactionWrapper;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;
import zalmerio.logic.ui.aggregators.admin.RoutineAggregationConf;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;
import zalmerio.logic.ui.data.DbRoutineHandler;

/**
 * Applies filter aggregations for routine data in transaction
 */
public class TransactionRoutineDataAggregator extends TransactionAbstractAggregator{
	
/**
 * Defines Unique String That defines this aggregator
 */
	public static final String TRAN_ROUTINE_DATA_AGGREGATOR_TYPE = "TRAN_ROUTINE_DATA_AGGREGATOR";
	
	
	/**
	 * Defines unique string key to access data in result AggregationResultData
	 */
	public static final String AGGREGATION_RESULT = "AGGREGATION_RESULT";
	
		
	/**
	 * Holds array of aggregators per routine configuration
	 */
	protected HashMap aggregatorsMap = new HashMap();
	
	/**
	 * Aggregation result that is used to derive each timeFrame result
	 */
	protected FilterAggregationResult filterResult = null;
	
	protected RoutineAggregationConf[] routinesConf;
	
	
	/**
	 * @param index
	 * @return get aggregators from current status per element id
	 */
	public ArrayList getAggregators(int index){
		// An out-of-range index, or no configuration at all, returns a new empty list. An index in
		// range returns the list that updateAggregators stored, so that must have run first.
		if (routinesConf==null || index<0 || index>=routinesConf.length){
			return new ArrayList();
		}
		return (ArrayList)aggregatorsMap.get(new Integer(index));
	}

	public void init(TransactionAggregationConf conf){
		super.init(conf);
		// The configuration must be set before updateAggregators, which reads routinesConf.
		setRoutinesConf(conf.getRoutinesDataConf());
		updateAggregators();
	}
	
	
	
	/**
	 * Creates aggregators
	 */
	protected void updateAggregators(){
		if (routinesConf == null ) return;
		AggregationManager aggMgr = null;
		// Each routine configuration gets its own AggregationManager. The list stored under index
		// i holds whatever that manager's addAggregatorsToList adds.
		for(int i=0;i<routinesConf.length;i++){	
			aggMgr = new AggregationManager(routinesConf[i]);
			ArrayList list = new ArrayList();
			aggMgr.addAggregatorsToList(list);
			aggregatorsMap.put(new Integer(i), list);	
		}
	}

	
	/* (non-Javadoc)
	 * @see zalmerio.logic.ui.aggregators.TransactionAbstractAggregator#aggregateResult(zalmerio.logic.filters.TransactionWrapper)
	 */
	public void aggregateResult(TransactionWrapper tw){
		if (routinesConf == null ) return;
		
			for(int i=0;i<routinesConf.length;i++){	
				// Each routine configuration triggers a separate getRoutine call, and each call
				// loads all of the transaction's routines again. With n routines configured, every
				// transaction is loaded n times.
				Routine routine = getRoutine(tw,routinesConf[i].getRoutineParadigmId());
				if (routine!=null){
					LogRecord record = RoutinesToLbmsConverter.getLogRecordFromRoutine(routine); 
					List aggregators =getAggregators(i);
					for(int j=0;j<aggregators.size();j++){
						AbstractLogAggregator logAgg = (AbstractLogAggregator)aggregators.get(j);
						logAgg.aggregateResult(record,null);
					}
				}
			}
	
	}
	
	/**
	 * Builds a handler over the transaction's data source and returns the first loaded routine
	 * whose paradigm id equals the one given, or null if none matches.
	 */
	public Routine getRoutine(TransactionWrapper tw,String routineParadigmId){
		DbRoutineHandler rHandler = new DbRoutineHandler(tw.getDsr());		
		Routine[] routines = rHandler.getAllRoutineFromDbForTransactoin(tw.getTransaction(),new HashMap());
		for(int i=0;i<routines.length;i++){
			if (routines[i].getRoutineParadigm().getId().equals(routineParadigmId))
				return routines[i];
		}
		
		return null;
	}
	
	public FilterAggregationResult getFilterResult() {
		return filterResult;
	}

	/* (non-Javadoc)
	 * @see zalmerio.logic.ui.aggregators.TransactionAbstractAggregator#createResult()
	 */
	public void createResult() {
		// Inner aggregators also get fresh results here. Each entry stores the object returned by
		// getResult right after createResult, under that aggregator's key.
		filterResult	 = new FilterAggregationResult(getKey());
		for(int i=0;routinesConf!=null && i<routinesConf.length;i++){
			List aggregators = getAggregators(i);
			AggregationResultData aggData = new AggregationResultData();
			// The entry is first given a parameter, under its own index string, that refers back
			// to the enclosing top-level result.
			initResultWithParams(i,aggData,filterResult);
			for(int j=0;j<aggregators.size();j++){
				AbstractAggregator agg = (AbstractAggregator)aggregators.get(j);
				agg.createResult();
				aggData.addResultParameter(agg.getKey(), agg.getResult());
			}
			filterResult.put(String.valueOf(i),aggData);
		}
			
		this.result = filterResult;
	}
	
	
	public void resetResult(){
		createResult();
	}
	
	
	
	/**
	 * Stores the given result in data under the index as a string, through addResultParameterStr,
	 * and returns data for chaining.
	 */
	public AggregationResultData initResultWithParams(int index,AggregationResultData data,AggregationResult result){
		data.addResultParameterStr(String.valueOf(index),result);
		return data;
	}
	
	
	/**
	 * Returns null when the input has no entry for the index or no parameter under the key; a
	 * parameter that is not a FilterAggregationResult fails the cast.
	 */
	protected FilterAggregationResult getFilterAggregationResult(int index,FilterAggregationResult result,String key){
		AggregationResultData data = result.getResultData(String.valueOf(index));
		if(data!=null){
			return (FilterAggregationResult)data.getResultParameter(key);
		}
		
		return null;
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.logic.ui.aggregators.TransactionAbstractAggregator#mergeResults(zalmerio.eye.data.aggregate.AggregationResult[])
	 */
	public AggregationResult mergeResults(AggregationResult[] results) {
		// Built with the no-argument constructor, unlike createResult, which passes getKey().
		FilterAggregationResult result =new FilterAggregationResult();

		for(int i=0;routinesConf!=null && i<routinesConf.length;i++){
			List aggregators = getAggregators(i);
			AggregationResultData aggData = new AggregationResultData();
			initResultWithParams(i,aggData,result);
			for (int j=0;j<aggregators.size();j++){
				AbstractAggregator agg = (AbstractAggregator)aggregators.get(j);
				ArrayList list = new ArrayList();
					// Gathers the same routine index and inner key from every input, skipping
					// inputs that lack it. For example, three inputs with one missing give a merge
					// of two. When none have it, the key is left out.
					for (int t=0;t<results.length;t++){
						FilterAggregationResult aggResult = getFilterAggregationResult(i,(FilterAggregationResult)results[t], agg.getKey());
						if (aggResult!=null){
							list.add(aggResult);
						}
					}
					
					if (list.size()>0){
						AggregationResult aggResults = agg.mergeResults(
								(AggregationResult[])list.toArray(new AggregationResult [list.size()]));
						// A null merge is left out of the entry rather than stored.
						if (aggResults!=null) aggData.addResultParameter(agg.getKey(), aggResults);
					}
				
			}
			
			result.put(String.valueOf(i),aggData);
		}

		return result;
		
	}
	

	public RoutineAggregationConf[] getRoutinesConf() {
		return routinesConf;
	}

	public void setRoutinesConf(RoutineAggregationConf[] routinesConf) {
		this.routinesConf = routinesConf;
	}

	public String getKey() {
		return TRAN_ROUTINE_DATA_AGGREGATOR_TYPE;
	}
}
