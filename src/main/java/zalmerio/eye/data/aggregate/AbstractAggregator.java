/*
 * Base class for aggregators. It holds the configuration, job status, filter rule and start
 * reference that subclasses work from. It turns the configured data filters (joined by OR) and the
 * time rule into one filter, joining the two by AND. Any new collections are registered with the
 * filter manager so they can be looked up by id. It also works out which column indexes those
 * filters read. Subclasses supply result creation, reset and merging.
 */
package zalmerio.eye.data.aggregate;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.DefaultNoneFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.source.DataReference;

public abstract class AbstractAggregator extends Aggregator {
	/**
	 * Formats numbers with at most two decimals, e.g. 3.14159 becomes "3.14" and 2.0 becomes "2".
	 */
	protected DecimalFormat decFormat = new DecimalFormat("#.##");

	protected FilterCollection filterRule = null;

	protected DataReference startRef = null;

	protected AggregationResult result;

	protected JobStatus status;
	
	protected AggregationConf conf;
	
	protected boolean isCancel = false;

	protected DataStatus execStatus = null;
	
	public AbstractAggregator() {
		super();
		 status = new JobStatus();
		 status.setKeepStatusChanged(false);
	}
	
	public void init(AggregationConf conf) {
		this.conf = conf;	
	}
	
	/**
	 * Returns null when neither data filters nor a time rule contribute, and returns a single
	 * contribution unchanged. Two or more are wrapped in an AND MultiFilter that refers to them by
	 * id, which is why the add methods register them with fman first.
	 */
	protected FilterCollection buildAggregationFilter(FilterManager fman) {
		ArrayList list = new ArrayList();
		
		addFiltersToList(fman,list);
		
		FilterCollection result = null;
		if(list.size() == 1) {
			result = (FilterCollection)list.get(0);
		}else if(list.size() > 1) {
			 result = new FilterCollection();
			 MultiFilter mf = new MultiFilter(fman);			
			mf.setBooleanOpAsAND();
			for(int i = 0; i < list.size();i++) {
				FilterCollection col = (FilterCollection)list.get(i);
				mf.addFilteCollection(col.getId());				
			}
			result.addFilter(mf);
		}
		return result;
	}
	
	protected void addFiltersToList(FilterManager fman, List list) {
		 addDataFiltersFiltersToList(fman,list);
		 addTimeRuleToList(fman,list);			 
	}
	
	
	protected void addTimeRuleToList(FilterManager fman,List list) {
	    if(conf.getTimeRule() != null) {
	    	// The time rule is registered when it has no id or its id is unknown to fman, so the
	    	// id lookup made by the MultiFilter can find it.
	    	if(conf.getTimeRule().getId() == null) {
	    		fman.addFilterCollection(conf.getTimeRule());
	    	}else if(fman.getFilterCollectionById(conf.getTimeRule().getId()) == null) {
	    		fman.addFilterCollection(conf.getTimeRule());
	    	}
	    	list.add(conf.getTimeRule());
	    }		
	}
	
	protected void addDataFiltersFiltersToList(FilterManager fman,List list) {
		String[] filterIds = conf.getDataFilters();
		if(filterIds != null && filterIds.length > 0) {
			// A null result means some collection accepts everything, so data filters add no
			// restriction and nothing is added to the list.
			FilterCollection rulesCol = buildMultiFilterForAll(fman,filterIds);
			if(rulesCol != null) {
			   // A collection without an id was built by buildMultiFilterForAll, either the
			   // DefaultNoneFilter case or the OR wrapper, and must be registered before it is
			   // referenced.
			   if(rulesCol.getId() == null) {
					fman.addFilterCollection(rulesCol);
				}
			   list.add(rulesCol);
			}			
		}
	}
	
	
	/**
	 * Returns null if any found collection holds a DefaultAllFilter. If no id resolves, it returns
	 * a collection holding only a DefaultNoneFilter. One id returns that collection itself.
	 * Several ids give an OR MultiFilter over all ids, including ones fman did not find, e.g.
	 * {"a","b"} gives a OR b.
	 */
	protected FilterCollection buildMultiFilterForAll(FilterManager fman,String[] filtersIds) {
		//if one of the filter include DefaultAllFilter then return null
		   boolean find = false;
		    for(int i = 0; i < filtersIds.length; i++) {
				FilterCollection col = fman.getFilterCollectionById(filtersIds[i]);
				if(col != null) {
					find = true;
					List list = col.getFilters();
					if(list != null) {
						for(int j = 0; j < list.size();j++) {
							Filter obj = (Filter)list.get(j);
							if(obj instanceof DefaultAllFilter) {
								return null;
							}
						}
					}
				}
			}
		    if(!find) {
		    	FilterCollection fc = new FilterCollection();
		    	fc.addFilter(new DefaultNoneFilter());
		    	return fc;
		    }
		    if(filtersIds.length == 1) {
		    	return fman.getFilterCollectionById(filtersIds[0]);
		    }else {
		    	FilterCollection fc = new FilterCollection();		    	
				MultiFilter mf = new MultiFilter(fman);
				for(int i = 0; i < filtersIds.length; i++) {
					mf.addFilteCollection(filtersIds[i]);
				}
				mf.setBooleanOpAsOR();
				fc.addFilter(mf);
				return fc;
		    }
		
	}
	/**
	 * Prepares the instance for a new run by resetting the job status and clearing any execution
	 * status.
	 */
	public void init() {
		status.reset();
		if (execStatus != null) {
			execStatus.clear();
		}
	}

	public AggregationResult computeSnapShotResult() {
		return null;
	}

	protected void doFinal()
	{

	}

	public JobStatus getStatus() {
		return status;
	}

	/**
	 * Only sets the flag; the run stops only where subclass code checks isCancel.
	 */
	public void stopAggregation() {
		isCancel = true;

	}



	public FilterCollection getFilterRule() {
		return filterRule;
	}

	public void setFiltrerRule(FilterCollection filterRule) {
		this.filterRule = filterRule;
	}

	public DataReference getStartRef() {
		return startRef;
	}

	public void setStartRef(DataReference startRef) {
		this.startRef = startRef;
	}

	public AggregationResult getResult() {
		return result;
	}

	public String getKey() {
		return this.getClass().getName();
	}

	public abstract void createResult();

	public abstract void resetResult();
	
	
	/**
	 * The old result is ignored here; the base behaviour is a plain reset.
	 */
	public void resetToOldResult(AggregationResult oldResult) {				
		resetResult();
	}
	
	public void resetToOldUnitResult(AggregationResult oldResult, String unit) {}

	public abstract AggregationResult mergeResults(AggregationResult[] results);

	public AggregationResult mergeResults(AggregationResult[] results,String unit) {
		return mergeResults(results);
	}
	protected void updateResults(TimeFrameAggregatorResult[] results) {}

	protected void updateResultsList(ArrayList results) {}

	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	public DataStatus getExecStatus() {
		return execStatus;
	}

	public void setExecStatus(DataStatus execStatus) {
		this.execStatus = execStatus;
	}
	
	/**
	 * Returns null when any filter needs all columns; otherwise it returns the distinct column
	 * indexes in ascending order, e.g. filters on columns 5, 2 and 5 give [2, 5]. The set can hold
	 * the String "all" next to Integers, so the "all" check must come before the cast below.
	 */
	protected int[] getFiltersColumns(FilterManager fman) {
		HashSet set = new HashSet();
		getFilterColumnsFromConf(fman,set);

		if (set.contains("all")) {
			return null;
		}

		int[] result = new int[set.size()];
		int i = 0;
		for (Iterator iter = set.iterator(); iter.hasNext();) {
			Integer colInt = (Integer) iter.next();
			result[i++] = colInt.intValue();
		}
	 	
		Arrays.sort(result);
		return result;
	}
	
	
	protected void getFilterColumnsFromConf(FilterManager fman,Set set) {
		String[] filtersIds = conf.getDataFilters();
		
		if(filtersIds != null) {		
			for(int i = 0; i < filtersIds.length;i++) {
				FilterCollection col = fman.getFilterCollectionById(filtersIds[i]);
				if(col != null) {
				   getFilterColumnsFromConf(fman,set,col);
				   // Once "all" is present no other index matters, so the scan stops early.
				   if (set.contains("all")) {
						return;
				   }
				}
			}			
		}
	}
	
	protected void getFilterColumnsFromConf(FilterManager fman,Set set,FilterCollection col) {
		List list = col.getFilters();
		if(list != null) {
			for(int j = 0; j < list.size();j++) {
				
				Filter obj = (Filter)list.get(j);
				// An accept-everything filter reads no column, so it adds nothing.
				if(obj instanceof DefaultAllFilter) {
					continue;
				}
				// Nested collections are scanned recursively, stopping as soon as one needs all
				// columns.
				if(obj instanceof MultiFilter) {
				   MultiFilter multiFilter = (MultiFilter)obj;	
				   FilterCollection[] filters = multiFilter.getFilterCollections();
				   for(int i = 0; i < filters.length; i++) {
				         getFilterColumnsFromConf(fman,set,filters[i]);
						if (set.contains("all")) {
							return;
					   }
				   }				   
				}else if(obj instanceof StringFilter) {
				   StringFilter stringFilter = (StringFilter)obj;
				   if(stringFilter.isForAllColumns()) {
					   set.add("all");
					   return;
				   }
				   int[] indexes = stringFilter.getColumnsIndexes();
				   updateColumnFromIndexes(set,indexes);
				}else if(obj instanceof AbstractFilter) {
				   AbstractFilter abstractFilter = (AbstractFilter)obj;	
				   int colInd = abstractFilter.getColIndex();
				   // A column index of -1 means the filter reads every column.
				   if(colInd == -1) {
					   set.add("all");
					   return;
				   }
				   set.add(new Integer(colInd));
				}
			}
		}
	}

	/**
	 * A null index array adds nothing.
	 */
	protected void updateColumnFromIndexes(Set set,int[] indexes) {
		if(indexes == null) {
			return;
		}
		for(int i = 0; i < indexes.length; i++) {	
		   set.add(new Integer(indexes[i]));
		}
	}
	/**
	 * Drops the references held by the aggregator. Afterwards init() and the filter methods fail,
	 * because status and conf are null.
	 */
	public void dispose() {
		filterRule = null;
		status = null;
		conf = null;
		execStatus = null;
	}


	
}
