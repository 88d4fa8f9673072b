/*
 * Reads pages of records forward or backward through a MultiLogBrowsingDataSource and applies the
 * query's filter to each record. Before each read, updateFilters gives every child log source its
 * own clone of the active filter, with column indexes and date bounds adjusted to that source, and
 * registers the clone with the source's filter manager. After a normal read, cleanFilters removes
 * each source's active collection. Both page readers switch the merged source to data view mode 4
 * and restore the earlier mode in a finally block. They also throttle CPU use when the query's
 * FilterManager has no active filter. cancel stops the merged source and every child source's
 * browsing manager.
 */
package zalmerio.eye.merge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.ColumnQueryFilter;
import zalmerio.eye.data.filters.query.StringQueryFilter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.CPULimitation;

/***
 * This class extends the LinearRecordsBuilder and implements the functions to do the merge through the MultiLogBrowsingDataSource
 *
 */
public class MergeLinearRecordsBuilder extends LinearRecordsBuilder {
    /**
     * Returns the data reference of the given date, limited by the given references
     * @param from -- minimum data reference, used when checkForBigger is true. can be null
     * @param to -- maximum data reference, used when checkForBigger is false. can be null
     * @param filter -- the date filter (not used here)
     * @param refDate -- the date to go to
     * @param checkForBigger -- if true the result is the bigger of the date reference and from, otherwise the smaller of the date reference and to
     * @param count -- current search count (not used here)
     * @return the limited data reference, or null if refDate is null
     * @throws Exception 
     */
	protected DataReference getReferenceByTime(DataReference from, DataReference to, DateFilter filter, Date refDate, boolean checkForBigger, int count) throws Exception{
		if (refDate == null){
			return null;
		}
		MultiLogBrowsingDataSource  ds =((MultiLogBrowsingDataSource)this.getLinearDataSource());
		// Asks the merged source for the position of refDate. The second argument is true when an
		// upper bound is wanted, that is, when checkForBigger is false.
		DataReference ref = ds.goToByDate(refDate, !checkForBigger);
		if (ref == null){
			// With no position for the date, the unchanged bound on the requested side is
			// returned.
			return (checkForBigger ? from : to);
		}
		if (checkForBigger){
			if (from != null){
				// ref is used only when compare returns exactly 1 against from. A tie or any other
				// result keeps from.
				return (ds.compare(ref, from) == 1 ? ref : from); 
			}
			return ref;		
		}
		if (to != null){
			// ref is used only when to compares as exactly 1 against it. Otherwise to is kept as
			// the upper bound.
			return (ds.compare(to, ref) == 1 ? ref : to); 
		}
		return ref;		
	}
    
    /**
     * Collects up to query.getRecordsNumber() records after the current position, in forward
     * order, in a LinkedList.
     */
    @Override
    protected List getNextRecordsList( LinearDataQuery query, DataReference limitRef ){
    	DataReference startRef = null;
		DataReference endRef = null;
		DataReference [] refs = null;
		boolean usingTextSearch =false;
		DataReference endTimeRef = null;
		DataReference[] maxIndexRef =  new DataReference[2];
		boolean inUnindexedBlock = false;
		Comparator dsComp =  getLinearDataSource().getDataRefComparator();
		LogSearchResults searchResults =null;
    	MultiLogBrowsingDataSource  ds =((MultiLogBrowsingDataSource)this.getLinearDataSource());

	   	 // useFilter stays true when the query has no filter. With a FilterManager it is true only
	   	 // for a non-empty active id, and setWorkInCoorlateMode receives the opposite value.
	   	 boolean useFilter = true;
		 if (query.isUsingFilter()){
			 updateFilters( query, ds);
			 if (query.getFilter() instanceof FilterManager){
				 String activeId = ((FilterManager)query.getFilter()).getActiveFilterId();
				 useFilter = (activeId != null && activeId.length() > 0);
			 }
			 ds.setWorkInCoorlateMode(!useFilter);
		 }	  
    	  int orgDataViewMode=ds.getDataViewMode();
 		 // Without an active filter, the CPU limiter uses the shared "globalLinear" key, and it is
 		 // disposed in the finally block only in that case.
 		 CPULimitation cpuLimit  = this.createCpuLimitation();
 		 if (!useFilter){
 			cpuLimit.setGlobalKey("globalLinear");
 		 }
 		 
		 try{
	        // View mode 4 holds only for this read. The finally block restores orgDataViewMode,
	        // even on the early empty return below.
	        ds.setDataViewMode(4);
		
		recordBuilder.setAddOrigDataToResult(query.isAddingOriginalDataToResult());
	    int number=query.getRecordsNumber();
	    LinkedList records=new LinkedList();
	    // A zero or negative count returns an empty list without building any record.
	    if (number<=0)
	    	return records;
	    Record rec=null;
	    
    	boolean isUseTimeEventsFilter = isUseTimeFilter(query);
	    // With the time-events filter and more than 20 records requested, an odd count is rounded
	    // up to even, for example 21 becomes 22. Counts of 20 or fewer are left as they are.
	    if (isUseTimeEventsFilter && number > 20){
		   	 if (number % 2 ==1){
		   		 number++;
		   	 }    			
	    }
	  
	    int i=0;
	    while (i<number && !isCancel){
	    	try{
	    		 if (!useFilter){
	    			 // Throttling happens only when no filter is active. An interrupt while
	    			 // throttling is ignored and reading goes on.
	    			 cpuLimit.processCPU();
	    		 }	
	        }catch(InterruptedException ex){}
	        rec=recordBuilder.buildNextRecord();
			// check timeline search
	        if (rec == null){
	        	// A null record ends the page early, so the list may hold fewer than number
	        	// records.
	        	break;
	        }
			if (usingTextSearch && refs == null && !inUnindexedBlock){
				break;
			}
			
			if (endRef != null && !isRecordSmallerThanLimit(dsComp, rec, endRef)  && !inUnindexedBlock){
				try{
					refs = getNextSearchResult(searchResults);
					if (refs != null && refs.length == 2){
						startRef = refs [0];
						endRef = refs[1];
						recordBuilder.reset();
						recordBuilder.getLinearDataSource().goToByRef(startRef);
						
					}else{
						// if check if we are in unindexed data block
						if (maxIndexRef[0] == null || maxIndexRef[1] == null){
							break;
						}
						inUnindexedBlock  = true;
						if (isRefBiggerThanCurrent(maxIndexRef[1])){
							recordBuilder.getLinearDataSource().goToByRef(maxIndexRef[0]);
							recordBuilder.getLinearDataSource().goToByRef(maxIndexRef[1]);							
						}
					}
				}catch (Exception e1){
					log.error("error going to text serch result data reference", e1);
				}				
			}
			
			 // A record is split into its sub-records only when the query keeps split records and
			 // its type is "MultiLogRecord". Such a record skips the outer filter test, and each
			 // sub-record is tested on its own instead.
			 boolean isMulti = !query.isIgnoreSplitRecords()   && rec.getType() != null && rec.getType().equals("MultiLogRecord");
			 
			 // Records that are not past limitRef or endTimeRef are taken and reading continues.
			 // The first record past a limit falls through to the block below, is still added if
			 // accepted, and then ends the loop.
			 if ((limitRef == null || !isRecordBiggerThanLimit(rec, limitRef))
						&& (endTimeRef == null || !isRecordBiggerThanLimit(rec, endTimeRef))){
				 if (!isRecordShouldBeIgnore(rec) && (!query.isUsingFilter() || 
				    			isMulti  || query.getFilter().isRecordAccepted(rec))){
					if (isMulti){
						Record recs[] = ((MultiLogRecord)rec).getRecords();
						for (int ri=0; ri<recs.length; ri++){
							if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])){
								records.addLast(recs[ri]);
				            	// i counts every added sub-record, so one multi record can push i
				            	// above number. For example, with number 10 and i 9, three
				            	// accepted sub-records make i 12, but the read counter rises only
				            	// once.
				            	if (++i<=number)
				            		query.getQueryStatus().addRecordsReaded();
							}
						}
					}else{
						records.addLast(rec);
		            	++i;
						query.getQueryStatus().addRecordsReaded();
					}
				 }
				 // When i reaches number exactly, the time-events filter runs over the whole list.
				 // If it returns a new list, that list replaces records and i drops to its size,
				 // so the loop reads more to refill. If it returns the same list, the loop ends.
				 if (isUseTimeEventsFilter && query.isUsingFilter() && i == number){
		    		 List list = query.getFilter().filter(records);
		    		 if (list != records){
		    			 records.clear();
		    			 records.addAll(list);
		    			 i = records.size();
		    			 query.getQueryStatus().setRecordsReaded(i); 	    			 
		    		 }
				 }					 
				 continue;
			 }
			 // The single record that crossed the limit goes through the same acceptance and
			 // splitting as above.
			 if (!isRecordShouldBeIgnore(rec) && (!query.isUsingFilter() || 
				    			isMulti  || query.getFilter().isRecordAccepted(rec))){
					if (isMulti){
						Record recs[] = ((MultiLogRecord)rec).getRecords();
						for (int ri=0; ri<recs.length; ri++){
							if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])){
								records.addLast(recs[ri]);
				            	if (++i<=number)
				            		query.getQueryStatus().addRecordsReaded();
							}
						}
					}else{
						records.addLast(rec);
		            	++i;
						query.getQueryStatus().addRecordsReaded();
					}
			 }
			 break;	            
	        
	    }
	   	 // A final filter pass covers pages that ended before the in-loop check, such as on a null
	   	 // record, a limit, cancellation, or i passing number.
	   	 if (isUseTimeEventsFilter && query.isUsingFilter()){
	 		 List list = query.getFilter().filter(records);
	 		 if (list != records){
	 			 records.clear();
	 			 records.addAll(list);
				 query.getQueryStatus().setRecordsReaded(records.size());	    			 
	 		 }
	   	 }
	   	 
	   	 // Removes each child source's active filter collection and sets the coorlate mode again
	   	 // from useFilter.
	   	 if (query.isUsingFilter()){
	   		 cleanFilters( ds);
	   		 ds.setWorkInCoorlateMode(!useFilter);
	   	 }	   	 

	    return records;

		 }finally{
			 if (ds != null){
				 ds.setDataViewMode(orgDataViewMode);
			 }
			 if (!useFilter){
				cpuLimit.dispose();
			 }
		 }	    
    }
    
    /**
     * Reads up to number records backward, collecting them newest-first in an ArrayList, then
     * returns them reversed into forward order in a LinkedList.
     */
    @Override
    protected List getPrevRecordsList( LinearDataQuery query, DataReference limitRef ){
    	DataReference startRef = null;
		DataReference endRef = null;
		DataReference [] refs = null;
		boolean usingTextSearch =false;
		DataReference startTimeRef = null;
		DataReference[] maxIndexRef =  new DataReference[2];
		boolean inUnindexedBlock = false;
    	LogSearchResults searchResults = null;
    	MultiLogBrowsingDataSource  ds =((MultiLogBrowsingDataSource)this.getLinearDataSource());

   	 boolean useFilter = true;
	 if (query.isUsingFilter()){
		 updateFilters( query, ds);
		 if (query.getFilter() instanceof FilterManager){
			 String activeId = ((FilterManager)query.getFilter()).getActiveFilterId();
			 useFilter = activeId != null && activeId.length() > 0;
		 }
		 ds.setWorkInCoorlateMode(!useFilter);
	 }	
	 
	 int orgDataViewMode=ds.getDataViewMode();
	 CPULimitation cpuLimit  = this.createCpuLimitation();
	 if (!useFilter){
		cpuLimit.setGlobalKey("globalLinear");
	 }	    	
		 
		 try{
	        ds.setDataViewMode(4);
	    recordBuilder.setAddOrigDataToResult(query.isAddingOriginalDataToResult());
	    ArrayList records=new ArrayList();
	    Record rec=null;
	    int number=query.getRecordsNumber();
	   	boolean isUseTimeEventsFilter = isUseTimeFilter(query);
	   	// Rounds the count up in the same way as the forward read, for example 21 becomes 22 when
	   	// the time-events filter is in use.
	   	if (isUseTimeEventsFilter && number > 20){
	   		 if (number % 2 ==1){
	   			 number++;
	   		 }    			
	   	 }	    	
	    int i=0;
	    Comparator dsComp =  ds.getDataRefComparator();
	    // A zero or negative number skips the loop and yields an empty result.
	    while (i<number && !isCancel){    	
	    	try{
	    		 if (!useFilter){
	    			 cpuLimit.processCPU();
	    		 }	
	        }catch(InterruptedException ex){}
	        rec=recordBuilder.buildPrevRecord();
	        if (rec == null){
	        	break;
	        }
			// check timeline search
			if (usingTextSearch && refs == null && !inUnindexedBlock){
				break;
			}
			if (startRef != null && isRecordSmallerThanLimit(dsComp, rec, startRef)  && !inUnindexedBlock){
				try{
					refs = getPrevSearchResult(searchResults);
					if (refs != null && refs.length == 2){
						startRef = refs [0];
						endRef = refs[1];
						recordBuilder.reset();
						recordBuilder.getLinearDataSource().goToByRef(endRef);						
					}else{
						break;
					}
				}catch (Exception e1){
					log.error("error going to text serch result data reference", e1);
				}					
			}
	        // Unlike the forward read, a record before limitRef or startTimeRef is not added. The
	        // loop stops at it.
	        if ((limitRef != null && isRecordSmallerThanLimit(dsComp, rec, limitRef)) || 
	        		(startTimeRef != null && isRecordSmallerThanLimit(dsComp, rec, startTimeRef))){
	            break;	            
	        }
	        if (maxIndexRef[1] != null && !isRefSmallerThanCurrent(maxIndexRef[1])){
	        	inUnindexedBlock = false;
	        }
	        boolean isMulti = !query.isIgnoreSplitRecords()   && rec.getType() != null && rec.getType().equals("MultiLogRecord");
	        if (!isRecordShouldBeIgnore(rec) && (!query.isUsingFilter() || 
	    			isMulti  || query.getFilter().isRecordAccepted(rec))){
				if (isMulti){
					Record recs[] = ((MultiLogRecord)rec).getRecords();
					// Sub-records are added last-to-first so the list stays newest-first, and the
					// final reversal gives them their stored order.
					for (int ri=recs.length-1; ri>=0; ri--){
						if (!query.isUsingFilter() || query.getFilter().isRecordAccepted(recs[ri])){
							records.add(recs[ri]);
			            	if (++i<=number)
			            		query.getQueryStatus().addRecordsReaded();
						}
					}
				}else{
					records.add(rec);
					++i;
					query.getQueryStatus().addRecordsReaded();
				}
	        }
	   	 // The filter is run on a forward-ordered copy, and its result is written back to records
	   	 // in reverse order; i is then set to its size.
	   	 if (isUseTimeEventsFilter && query.isUsingFilter() && i == number){
	   		 List list = query.getFilter().filter(records);
	   		 if (list != records){
	   			 ArrayList tmp =  new ArrayList();
	   		     int length = records.size();
	   		     for (int j = 0 ;  j < length; j++){
	   		    	 tmp.add(records.get(length - 1 - j));
	   		     }
	   		     // call again :(
	   		     list = query.getFilter().filter(tmp);
	   		     // reorder it
	   		     records.clear();
	   		     length = list.size();
	   		     for (int j = 0 ;  j < length; j++){
	   		    	 records.add(list.get(length - 1 - j));
	   		     }	   			 
	    			 i = records.size();
	    			 query.getQueryStatus().setRecordsReaded(i); 	    			 
	    		 }
			 }					
	    }
	    // Reversal back to forward order happens before the final filter pass below, which then
	    // runs on the forward-ordered result.
	    LinkedList result = new LinkedList();
	    int length = records.size();
	    for (int i1 = 0 ;  i1 < length; i1++){
	   		result.add(records.get(length - 1 - i1));
	     }
	   	 if (isUseTimeEventsFilter && query.isUsingFilter()){
	 		 List list = query.getFilter().filter(result);
	 		 if (list != result){
	 			 result.clear();
	 			 result.addAll(list);
				 query.getQueryStatus().setRecordsReaded(result.size());	    			 
	 		 }
	   	 }
	   	 
	   	 // Removes each child source's active filter collection, as in the forward read.
	   	 if (query.isUsingFilter()){
	   		 cleanFilters( ds);
	   		 ds.setWorkInCoorlateMode(!useFilter);
	   	 }	   	 

	    return result;

		 }finally{
			 if (ds != null){
				 ds.setDataViewMode(orgDataViewMode);
			 }
			 if (!useFilter){
				cpuLimit.dispose();
			 }
		 }	    
   }
    
    /**
     * For a filtered query, first refreshes the date filter's minimum time and sets its time gap
     * to -1, then builds one transient filter collection per child log source.
     */
    protected void updateFilters(LinearDataQuery query, MultiLogBrowsingDataSource  ds){
    	// clone the active filters for each source and adjust them to its indexing
       if (!query.isUsingFilter()){
    	   return;
       }
   	   RecordFilter filter = query.getFilter();
   	   DateFilter dateFilter = getDateFilter(filter);
   	   if (dateFilter != null){
	   		 dateFilter.updateMinTime();
			 dateFilter.setTimeGap(-1L);
   	   }
   	   
   	   if (ds != null){
         for (int i = 0 ;  i <  ds.getLogBrowingDataSourceCount(); i++){
         	LogBrowsingDataSource logDs =ds.getLogBrowsingDataSourceAt(i);
		    	FilterCollection col = new FilterCollection();
		    	// A FilterManager supplies a clone of its active collection, and a source is
		    	// skipped when no collection has that id. Any other filter is cloned into a new
		    	// collection.
		    	if (filter instanceof FilterManager){
		    		FilterManager fman = (FilterManager) filter;
		    		col = fman.getFilterCollectionById(fman.getActiveFilterId());
		    		if (col == null){
		    			continue;
		    		}
		    		col = (FilterCollection) col.clone();
		    	}else{
		    		Filter newFilter = (Filter)filter.clone();
		    		col.addFilter(newFilter);
		    	}
		    	col.setTransientFilter(true);
		    	// The collection is adapted to this source before it is added to the source's own
		    	// filter manager.
		    	updateFilters(col, logDs, ds);
		    	logDs.getLogBrowsingManager().getFilterManager().addFilterCollection(col);
         }
   	   }
    }
    
    /**
     * Walks a collection recursively. FilterManager entries descend into their active collection
     * and MultiFilter entries into each of their collections, while other filters are rewritten in
     * place to suit this source.
     */
    protected void updateFilters(FilterCollection col, LogBrowsingDataSource logDs, MultiLogBrowsingDataSource  ds){
    	List list = col.getFilters();
    	if (list != null){
    		RecordMask indexing = logDs.getLogBrowsingManager().getRecordMask();
    		for (int i =0 ; i < list.size(); i++){
    			Filter filter = (Filter)list.get(i);
    			if (filter instanceof FilterManager){
    				FilterCollection newCol =  ((FilterManager)filter).getFilterCollectionById(((FilterManager)filter).getActiveFilterId());
    				if (newCol!= null){
    					updateFilters(newCol, logDs, ds);
    				}
    			}else if (filter instanceof MultiFilter){
    				MultiFilter multi = (MultiFilter) filter;
    				FilterCollection cols[] = multi.getFilterCollections();
    				if (cols != null && cols.length > 0){
    					for (int j = 0; j < cols.length; j++){
    						updateFilters(cols[j], logDs, ds);
    					}
    				}
    			}else{
    				if (filter instanceof AbstractFilter){
    					AbstractFilter absFilter = (AbstractFilter)filter;
    					absFilter.setIndexing(indexing);
    					// Merged column numbers are mapped to this source's real numbers through
    					// its ID. A negative colIndex is left unchanged.
    					if (absFilter.getColIndex() >= 0 ){
    						absFilter.setColIndex(ds.getMergeIndexing().getRealIndex(logDs.getID(), absFilter.getColIndex()));
    					}
    				}  

    				if (filter instanceof DateFilter){
    					DateFilter dateFilter = (DateFilter) filter;
    					long gaptimezone = logDs.getGapTimeZone();
    					// Both date bounds are shifted back by the source's time-zone gap. For
    					// example, a gap of 3600000 ms turns a 12:00 minimum into 11:00. A null
    					// bound stays null, and a zero gap changes nothing.
    					if (gaptimezone != 0){
    						Date minDate = dateFilter.getMinDate();
    						if (minDate !=null){
    							long time = minDate.getTime();
    							time -= gaptimezone;
    							dateFilter.setMinDate(new Date(time));
    						}
    						Date maxDate = dateFilter.getMaxDate();
    						if (maxDate != null){
    							long time = maxDate.getTime();
    							time -= gaptimezone;
    							dateFilter.setMaxDate(new Date(time));
    						}    						
    					}
    				}
 
    				if (filter instanceof StringFilter){
    					StringFilter strFilter = (StringFilter) filter;
    					int colIndexes[] = strFilter.getColumnsIndexes();
    					if (colIndexes != null){
    						int newIndexes[] = new int[colIndexes.length];
    						
    						// Each column index is remapped, keeping the array's length and order.
    						for (int j = 0; j < colIndexes.length; j++){
    							newIndexes[j] = ds.getMergeIndexing().getRealIndex(logDs.getID(), colIndexes[j]);
    						}
    						strFilter.setForColumns(newIndexes);
    					}
    				}
    				
    				if (filter instanceof QueryFilter){
    					QueryFilter queryFilter = (QueryFilter) filter;
    					List filtersList = queryFilter.getQueryFilters();
    					if (filtersList != null){
    						for (int j = 0; j < filtersList.size(); j++){
    							AbstractQueryFilter f =  (AbstractQueryFilter)filtersList.get(j);
    							if (f instanceof ColumnQueryFilter){
    								ColumnQueryFilter colQueryFilter = (ColumnQueryFilter) f;
    								int colIndexes[] = colQueryFilter.getFilterColumns();
    		    					if (colIndexes != null){
    		    						int newIndexes[] = new int[colIndexes.length];
    		    						
    		    						for (int k = 0; k < colIndexes.length; k++){
    		    							newIndexes[k] = ds.getMergeIndexing().getRealIndex(logDs.getID(), colIndexes[k]);
    		    						}
    		    						colQueryFilter.setFilterColumns(newIndexes);
    		    						// The inner string filter of a StringQueryFilter receives
    		    						// the same remapped columns, so both select the same
    		    						// fields.
    		    						AbstractQueryFilter innerFilter =  colQueryFilter.getFilter();
    		    						if (innerFilter instanceof StringQueryFilter){
    		    							StringQueryFilter strQueryFilter =(StringQueryFilter)innerFilter; 
    		    							AbstractFilter f0 =  strQueryFilter.getFilter();
    		    							if (f0 instanceof StringFilter ){
    		    								((StringFilter)f0).setForColumns(newIndexes);
    		    							}
    		    						}
    		    					}    								
    							}
    						}
    					}
    				}    				
    				
    			}
    		}
    		
    	}
    }
    
    /**
     * Removes, from each child source's filter manager, the collection whose id is active, when
     * that id is non-empty.
     */
    protected void cleanFilters(MultiLogBrowsingDataSource  ds){
    	if (ds != null){
            for (int i = 0 ;  i <  ds.getLogBrowingDataSourceCount(); i++){
            	LogBrowsingDataSource logDs =ds.getLogBrowsingDataSourceAt(i);
            	FilterManager fman = logDs.getLogBrowsingManager().getFilterManager();
            	if (fman.getActiveFilterId() != null && fman.getActiveFilterId().length() > 0 ){
            		fman.removeFilterCollection(fman.getActiveFilterId());
            	}
            }    		
    	}
    }
   
    /**
	 * cancel the current operation on the merged data source and on each of its log sources
	 */
	@Override
	public void cancel() {
		// The builder's own cancel runs first, then the sources are told to stop.
		super.cancel();
		// iterate all data source and cancel the action for each one
		MultiLogBrowsingDataSource ds = (MultiLogBrowsingDataSource)this.getLinearDataSource();
		if (ds != null) {
			// tell ds to cancel operation
			ds.cancel();
			for (int i = 0; i < ds.getLogBrowingDataSourceCount(); i++) {
				LogBrowsingDataSource logDs = ds.getLogBrowsingDataSourceAt(i);
				// tell browsing manager to cancel operation
				logDs.getLogBrowsingManager().cancelOperation();				
			}
		}
	}
}
