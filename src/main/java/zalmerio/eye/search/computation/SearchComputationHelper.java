/*
 * Static helpers that connect search requests and events to computation functions. getColumnData
 * turns one event into a row of display values for a set of computation columns, applying column
 * formats and string truncation. updateMemoryCacheRepository builds a read-only, globally cached
 * request over a fixed time frame, resolves its global cache query and has the first non-view
 * computation query's data model fill the matching repository. createFunction turns a query's
 * priority-sorted operations into a chain of functions linked by delegation and returns the head
 * of that chain.
 */
package zalmerio.eye.search.computation;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchResultGroupByFunction;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class SearchComputationHelper {
	
    /**
     * Returns one value per column in column order, or null when every column resolved to null.
     * metaCols, when given, is matched to columns by index.
     */
    public static Object[] getColumnData(SearchDataModelEvent event,  SearchComputationColumnInfo[] columns , SearchDataMetaColumnInfo[] metaCols,int maxKeyChars)
    {
        Object[] data = new Object[columns.length];
        boolean foundColumn = false;
        
        for ( int i = 0; i < columns.length; i++)
        {
            SearchDataMetaQuery metaQuery = columns[i].getMetaQuery();
            Object obj = event.getDataByMeta(metaQuery,true);
            
            if ( metaCols != null )
            {
                if ( metaCols[i] != null  )
                    if ( metaCols[i].getColumnFormat() != null )
                    {
                       // The format receives the raw value and the whole event, and it runs before
                       // the null check, so it decides whether the cell ends up empty.
                       obj = metaCols[i].getColumnFormat().format(obj, event);
                    }
            }
            
            if ( obj == null )
            {
                data[i] = "";
            }else 
            {
                if ( obj instanceof String )
                {
                    String str =  ((String)obj).trim();
                    
                    // Trimmed strings longer than a positive maxKeyChars are cut: with 5, "
                    // abcdefg " becomes "abcde ..."; zero or less turns cutting off.
                    if ( maxKeyChars > 0 &&  str.length() > maxKeyChars)
                    {
                        obj = str.substring(0,maxKeyChars)+" ...";
                    }else
                        obj = new String(str);
                }
                
                data[i] = obj;
                foundColumn = true;
            }
        }
    
        if ( foundColumn == false )
            return null;
    
        
        return data;
    }
    
    /**
     * Returns early on a null query, no date filter, an empty global cache query or a missing
     * repository, and does nothing when there is no non-view query.
     */
    public static void updateMemoryCacheRepository(String query ,UserContext userContext)
    {
        if ( query == null )
            return;
        
        SearchDataRequest runningRequest = new SearchDataRequest();
            
        runningRequest.setQuery(query);
        DateFilter filter = DateUtil.getDateFilterFromTimeFrameKey("last#last20days",300000L,true,true);
        
        if ( filter == null ) return;
        
        runningRequest.setStartTime( filter.getMinDate().getTime() );  
        runningRequest.setEndTime( filter.getMaxDate().getTime() );
        runningRequest.setStep( DateUtil.DAY );
        
        runningRequest.setUserContext(userContext);
        runningRequest.setReadOnly(true);
        runningRequest.setGlobalCache(true);
        runningRequest.updateComplexQuery();
        
      ComplexSearchQuery complexSearchQuery = runningRequest.getComplexQuery();
      String cacheQuery = complexSearchQuery.getGlobalQueryCache();

      if ( StringUtil.isEmpty(cacheQuery))
            return;

      // A cache query that differs from the given one, ignoring case, replaces it and the complex
      // query is rebuilt, so the repository lookup and data model below work from the cache query.
      if ( cacheQuery.equalsIgnoreCase(query) == false)
      {
          runningRequest.setQuery(cacheQuery);
          runningRequest.updateComplexQuery();
      }       
        
      ComputationComplexQuery complexQuery =  runningRequest.getComplexQuery().getFirstNonViewQuery();
      
      if ( complexQuery != null )
      {
    	 SearchDataRepository  searchDataRepository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(runningRequest); 
              
         if ( searchDataRepository == null )
             return;
         
        SearchComputationDataModel dataModel =  complexQuery.createComputationDataModel();
        
        if ( dataModel!=null)
        {
            
            SearchDataResult dataResult = new SearchDataResult();
            dataResult.setRequest(runningRequest);
            
            dataModel.setDataResult(dataResult);
            
            System.out.println(searchDataRepository.getPath());
            System.out.println("run complex query "+complexQuery.getComputationTerm());
            
            dataModel.updateMemoryCacheRepository( runningRequest , searchDataRepository);
           
        }
      }
        
    }
    
    /**
     * Walks operations from last to first; each function built delegates to the one built before
     * it, and the last one built is returned as the head. With three operations, op2 is built
     * first, op1 delegates to op2, op0 delegates to op1, and op0's function is returned; the
     * result is null when nothing is built.
     */
    public static SearchDataComputationFunction createFunction(ComputationComplexQuery computationQuery,SearchResultDataModel inputModel, SearchDataResult dataResult, double cpuLimitation,SearchDataComputationFunction parentFunction)
    {
        SearchDataComputationFunction function = null;
        SearchComputationOperation[] operations = computationQuery.getPrioritySortedOperations();
       
        if ( operations != null )
        {
            SearchDataComputationFunction lastFunc = null;
            boolean hasGroupBy = false;
            
            // Detects any group-by operation, which decides below whether functions that need
            // group-by keys get wrapped.
            for (  int i = operations.length ; --i>=0; )
            {
        	SearchComputationOperation op = operations[i];
                if ( op.getType() == "groupBy" )
                    hasGroupBy = true;            		
            }
            
            for (  int i = operations.length ; --i>=0; )
            {
                
                SearchComputationOperation op = operations[i];
                SearchDataComputationFunction func = op.createSearchDataComputationFunction();
                
                
               if ( func != null )
               {
                   
                   // Without a group-by operation, a function that needs group-by keys is
                   // configured and then replaced by whatever SearchResultGroupByFunction returns
                   // for it.
                   if ( func.getFunctionGroupByKeyCount() > 0 && hasGroupBy == false )
                   {
                       func.setDataResult(dataResult);
                       func.setInputModel(inputModel);
                       func.setCpuLimit(cpuLimitation);
                       func = SearchResultGroupByFunction.updateGroupByIfNeededByDelegateFunction(func);
                   }
                   
                   function = func;
                   
                   // Configuration is repeated on the function actually kept, which may be the
                   // wrapper.
                   if ( func != null )
                   {
                      func.setDataResult(dataResult);
                      func.setInputModel(inputModel);
                      func.setCpuLimit(cpuLimitation);
                   }
                    
                   if ( lastFunc != null )
                   {
                       func.setDelegateFunction(lastFunc);
                   }
                   
                   lastFunc = func;
               }
            }
            
            // Only the head of the chain takes state from the parent function.
            if ( function != null )
                if ( parentFunction != null)
                { 
                    function.updateFromParentFunction(parentFunction);
                }
        }

        return function;
    }

}
