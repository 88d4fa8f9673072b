/*
 * Bridges the log browser and the knowledge service in two directions. Outgoing,
 * createKnowledgeRequest builds a request from a LinearBrowsingManager: createMetaData describes
 * the mask columns and repository, and upadteRequestData copies each record's parsed fields and
 * raw data. Incoming, the getFilterForResult overloads turn KnowledgeResultFilter arrays into a
 * transient FilterCollection of browser filters through the convert methods.
 * getSearchQueryForResult turns the same array into one search string. All members are static, and
 * the only shared state is the columnTransformTypes table.
 */
package zalmerio.eye.knowledge.helpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeMetaDataColumn;
import zalmerio.eye.knowledge.common.KnowledgeRequestData;
import zalmerio.eye.knowledge.common.KnowledgeRequestMetaData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;
import zalmerio.eye.knowledge.common.filters.QueryResultFilter;
import zalmerio.eye.knowledge.common.filters.TextResultFilter;
import zalmerio.eye.repository.RepositoryInfo;

public class KnowledgeLogHelper
{
     /**
      * Lists the mask column types that keep their own name in the metadata; any type not listed
      * is reported as "text".
      */
     public static HashMap columnTransformTypes = new HashMap();
     
     static
     {
         columnTransformTypes.put("date", "date");
         columnTransformTypes.put("priority", "priority");
     }      
     
     public KnowledgeLogHelper()
     {
     }
     
     public static KnowledgeRequestMetaData createMetaData(LinearBrowsingManager lbm)
     {
         KnowledgeRequestMetaData result = new KnowledgeRequestMetaData();
         if(lbm == null)
         {
             return result;
         }
         
         RecordMask mask = lbm.getRecordMask();
         // Example: mask columns of types date, priority and message become metadata types date,
         // priority and text, keeping the mask's column names and order.
         MaskColumn[] columns = mask.getMaskColumns();
         ArrayList list = new ArrayList();
         for(int i=0; i<columns.length; i++)
         {
             KnowledgeMetaDataColumn column = new KnowledgeMetaDataColumn();
             String type = (String) columnTransformTypes.get(columns[i].getType()); 
             if(type == null) type = "text";
             column.setType(type);
             column.setName(columns[i].getName());
             list.add(column); 
         }    
         result.setColumns(list);
         
         RepositoryInfo repInfo = lbm.getRepositoryInfo();
         if(repInfo != null)
         {
             String repId = repInfo.getId();
             // An empty id is treated like a missing one and leaves the repository id unset.
             if(repId != null && repId.length() > 0)
             {
                 result.setRepositoryId(repId);
             }
         }
         
         return result;
     }
    
     /**
      * Replaces the request's data with one entry per non-null row of the model, in row order. A
      * null model leaves the request untouched, and lbm is not read.
      */
     public static void upadteRequestData(KnowledgeDataRequest request, LinearBrowsingManager lbm, RecordsMaskTableModel model)
     {
         if(model == null)
         {
             return;
         }
         
         List list = new ArrayList();
         for(int i=0; i<model.getRowCount(); i++)
         {
             Record rec = model.getRecordAt(i);
             if(rec == null)
             {
                 continue;
             }
             KnowledgeRequestData data = new KnowledgeRequestData();
             data.setParsedData(rec.getAllFields());
             data.setOrigData(rec.getOriginalData());
             list.add(data);
         }
         
         request.setRequestData(list);
     }
     
     /**
      * Unlike the model variant, this appends a single record to the request's existing data
      * instead of replacing it.
      */
     public static void upadteRequestData(KnowledgeDataRequest request, LinearBrowsingManager lbm, Record rec)
     {
         if(rec == null )
         {
             return;
         }
         
         KnowledgeRequestData data = new KnowledgeRequestData();
         data.setParsedData(rec.getAllFields());
         data.setOrigData(rec.getOriginalData());
         request.addRequestData(data);    
     }
     
     public static KnowledgeDataRequest createKnowledgeRequest(LinearBrowsingManager lbm, RecordsMaskTableModel model)
     {
         KnowledgeDataRequest request = new KnowledgeDataRequest();
         // Without a browsing manager, the request is returned bare, with neither metadata nor
         // data.
         if(lbm == null) 
         {
            return request;
         }
         
         KnowledgeRequestMetaData meta = createMetaData(lbm);
         request.setRequestMetData(meta);
         upadteRequestData(request, lbm, model);
         return request;
     }
     
     public static FilterCollection getFilterForResult(KnowledgeResult result)
     {
         // Passing -1 for both times means no date filter is added.
         return getFilterForResult(result, null, -1, -1);
     }
     
     /**
      * Returns null when result is null, or when it has no filters and no date range applies.
      */
     public static FilterCollection getFilterForResult(KnowledgeResult result, RecordMask mask, long startTime, long endTime)
     {
         FilterCollection col = null;
         
         if(result != null)
         {
             KnowledgeResultFilter[] filters = result.getFilters();
             if(filters != null && filters.length>0)
             {
                 col = new FilterCollection();
                 col.setTransientFilter(true);
                 col.setName(result.getName());  
                 for(int i=0; i<filters.length; i++)
                 {
                     // Only text filters are converted in this overload, and entries of other
                     // types are skipped.
                     if(filters[i].getType().equals(TextResultFilter.TEXT_TYPE))
                     {
                         Filter f = convertTextFilter((TextResultFilter)filters[i]);
                         if(f != null)
                         {
                             col.addFilter(f);
                         }
                     }
                 }
             }
             
             // A date range applies only when there is a mask and at least one bound differs from
             // -1, and each bound is set only when positive. Example: startTime 1000 and endTime
             // -1 give a filter with a minimum date and no maximum.
             if(mask != null && ( startTime != -1 || endTime != -1))
             {
                 DateFilter df = new DateFilter();
                 df.setColInd(mask.getDateColumnIndex());
                 df.setIndexing(mask);
                 df.setTimeOpType(0);
                 df.setTimeGap(-1);
                 df.setTimeType(-1);
                 if(startTime > 0)
                 {
                     df.setMinDate(new Date(startTime));
                 }
                 if(endTime > 0)
                 {
                     df.setMaxDate(new Date(endTime));
                 }
                 df.updateMinTime();
                 
                 // With a date range but no result filters, the collection holds only the date
                 // filter and is named "report".
                 if(col == null)
                 {
                     col = new FilterCollection();
                     col.setName("report");
                     col.setTransientFilter(true);
                 }
                 col.addFilter(df);
             }
         }
         
         return col;
     }
     
     public static FilterCollection getFilterForResult(String name, KnowledgeResultFilter[] filters)
     {
         return getFilterForResult(name, filters, null);
     }
     
     /**
      * Unlike the result-based overload, this converts both text and query filters and passes mask
      * to query filters for indexing. Null or empty filters give null.
      */
     public static FilterCollection getFilterForResult(String name, KnowledgeResultFilter[] filters, RecordMask mask)
     {
         FilterCollection col = null;
         
         if(filters != null)
         {
             if(filters != null && filters.length>0)
             {
                 col = new FilterCollection();
                 col.setTransientFilter(true);
                 col.setName(name);
                 for(int i=0; i<filters.length; i++)
                 {
                     if(filters[i].getType().equals(TextResultFilter.TEXT_TYPE))
                     {
                         Filter f = convertTextFilter((TextResultFilter)filters[i]);
                         if(f != null)
                         {
                             col.addFilter(f);
                         }
                     }else if(filters[i].getType().equals(QueryResultFilter.QUERY_TYPE))
                     {
                         Filter f = convertQueryFilter((QueryResultFilter)filters[i], mask);
                         if(f != null)
                         {
                             col.addFilter(f);  
                         }
                     }
                 }
             }
         }
        
         return col;
     }
     
     /**
      * Wraps the single field built from the text filter in a StringFilter, so each text result
      * filter becomes its own filter in the collection.
      */
     public static Filter convertTextFilter(TextResultFilter resultFilter)
     {
         StringFilter filter = new StringFilter();
         FilterField field = convertTextFilterField(resultFilter);
         filter.addField(field);
         return filter;
     }
     
     public static FilterField convertTextFilterField(TextResultFilter resultFilter)
     {
         String filterText = resultFilter.getFilter();
         return new FilterField(filterText, false, resultFilter.isRegExp());
     }

     /**
      * The query string is handed over unparsed. The mask, which is null when called from the
      * two-argument overload, supplies the indexing.
      */
     public static Filter convertQueryFilter(QueryResultFilter resultFilter, RecordMask mask)
     {
         QueryFilter filter = new QueryFilter();
         filter.setIndexing(mask);
         filter.setQuery(resultFilter.getFilter());
         return filter;
     }
     
     /**
      * Builds one query by joining converted filters with " AND ", skipping unknown types and
      * empty results. Null or empty input gives an empty string.
      */
     public static String getSearchQueryForResult(KnowledgeResultFilter[] filters)
     {
         StringBuffer sb = new StringBuffer();
         
         if(filters != null)
         {
             if(filters != null && filters.length>0)
             {
                 String filterText = null;
                 for(int i=0; i<filters.length; i++)
                 {
                     if(filters[i].getType().equals(TextResultFilter.TEXT_TYPE))
                     {
                         filterText = ((TextResultFilter)filters[i]).getFilter();
                         boolean isRegExp = ((TextResultFilter)filters[i]).isRegExp();
                         // Example: the regex a.*b becomes regexp:a.*b, and plain error becomes
                         // "error" in quotes. Text that already starts with a quote is kept as is.
                         if(isRegExp)
                         {
                             filterText = "regexp:" + filterText;
                         } else
                         {
                             boolean exactMatch = filterText.startsWith("\"");
                             if(!exactMatch)
                             {
                                 filterText = "\"" + filterText + "\"";
                             }                           
                         }
                     }else if(filters[i].getType().equals(QueryResultFilter.QUERY_TYPE))
                     {
                         filterText = ((QueryResultFilter)filters[i]).getFilter();
                         boolean exactMatch = filterText.startsWith("\"");
                         if(!exactMatch)
                         {
                             // Quotes only the value after the first '='. Example: level=WARN
                             // becomes level="WARN", while text with no '=' or ending in '='
                             // (level=) is quoted whole as "level=".
                             int index = filterText.indexOf("=");
                             if(index != -1 && index<filterText.length()-1)
                             {
                                 String colName = filterText.substring(0, index + 1);
                                 String colValue = filterText.substring(index + 1);
                                 filterText = colName + "\"" + colValue + "\"";
                             } else
                             {
                                 filterText = "\"" + filterText + "\"";
                             }
                         }
                     }else
                     {
                         continue;
                     }
                     
                     // The AND separator is added only before a non-empty part when something is
                     // already in the buffer, so it never leads or doubles.
                     if(filterText != null && filterText.length()>0)
                     {
                         if(sb.length()>0)
                         {
                             sb.append(" AND ");
                         }
                         sb.append(filterText);
                     }
                 }
             }
         }
        
         return sb.toString();
     }
}
