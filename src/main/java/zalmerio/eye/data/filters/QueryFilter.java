/*
 * Wraps a query string that is parsed on first use into an AbstractQueryFilter, which then answers
 * record acceptance, search terms, mark filters and sub-filters. Parsing runs once under a lock in
 * updateFilter, using the record mask and user context when they are present, and each delegating
 * method calls updateFilter first. Only the query and the regExp flag are written to and read from
 * XML. When no parsed filter exists, records are rejected and the list and search-term methods
 * return null.
 */
package zalmerio.eye.data.filters;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

public class QueryFilter extends AbstractFilter implements Cloneable
{
   private static final long serialVersionUID = -6358857506263066887L;

   protected static final Logger log = Logger.getLogger(QueryFilter.class);
   
   public static final String QUERY_FILTER_ELE = "QueryFilter";
   
   public static final String QUERY_ATT = "query";
   
   public static final String REG_EXP_ATT = "regExp";
   
   /**
    * Calling setQuery does not trigger a new parse once filterParsed is set; resetFilterParsed has
    * to clear it first.
    */
   protected String query = "";
   
   protected AbstractQueryFilter filter = null;
   
   /**
    * Set once parsing has finished, even when it failed, so a query that fails to parse is not
    * retried until resetFilterParsed is called.
    */
   protected volatile boolean filterParsed = false;
   
   protected boolean regExp = false;
   
   /**
    * Transient, so it is left out of serialization; it is passed to the parser, so it has to be
    * set before the first parse to have an effect.
    */
   protected transient UserContext userContext = null;
   
   public QueryFilter()
   {
      // colInd -1 marks that no single column is bound, the same value the query-based constructor
      // passes.
      colInd = -1;
   }
   
   public QueryFilter(Indexing indexing, int colInd)
   {
      super (indexing, colInd);
   }
   
   public QueryFilter(String query, Indexing indexing)
   {
      super(indexing, -1);
      setQuery(query);
   }

   public List getMarkFilters()
   {
      updateFilter();
      if (filter != null)
      {
         return filter.getMarkFilters();
      }
      else
      {
         return null;
      }
   }

   public List<AbstractQueryFilter> getQueryFilters()
   {
      updateFilter();
      if (filter != null)
      {
         return filter.getQueryFilters();
      }
      else
      {
         return null;
      }
   }

   public String getName()
   {
      return QUERY_FILTER_ELE;
   }

   /**
    * Names every mask type this filter can be applied to.
    */
   public String[] forMaskType()
   {
      return new String[] {"string", 
                           "date",
                           "priority",
                           "number",
                           "choice", "ip"};
   }
   
   public Element getConfiguration(Document doc)
   {
      Element e = doc.createElement("Filter");
      e.setAttribute("class", getName());
      e.setAttribute(QUERY_ATT, getQuery());
      e.setAttribute(REG_EXP_ATT, String.valueOf(isRegExp()));
      return e;
   }

   public void setConfiguration(Element elem, Indexing indexing, FilterManager fman)
   {
      setIndexing(indexing);
      // A missing query attribute becomes the empty string and a missing regExp attribute becomes
      // false; the column index is not read.
      setQuery(XMLUtil.getAttribute(elem, QUERY_ATT, ""));
      setRegExp(XMLUtil.getAttribute(elem, REG_EXP_ATT, false));
   }
   
   /**
    * Clears both the parsed filter and the flag, so the next delegating call parses the current
    * query again.
    */
   public void resetFilterParsed()
   {
      filterParsed = false;
      filter = null;
   }
   
   public void updateFilter()
   {
      // The unsynchronized check skips the lock once parsed; inside the lock the flag and null
      // checks keep two threads from both parsing.
      if (!filterParsed && query != null && query.length() > 0)
      {
         synchronized (this)
         {
            if (!filterParsed && filter == null)
            {
               QueryFilterParser parser = new QueryFilterParser();
               try
               {
                  // The mask is passed only when the indexing is a RecordMask; otherwise the
                  // parser runs without one.
                  if (indexing instanceof RecordMask)
                  {
                     parser.setMask((RecordMask) indexing);
                  }
                  parser.setUserContext(getUserContext());
                  // If parseQuery throws, filter stays null; if update throws afterwards, filter
                  // keeps the parsed object.
                  this.filter = parser.parseQuery(query);
                  this.filter.update();
               }
               catch (Exception e)
               {
                  log.error("Failed to parse query " + query, e);
               }
               finally
               {
                  filterParsed = true;
               }
            }
         }
      }
   }

   public boolean isRecordAccepted(zalmerio.eye.data.Record rec)
   {
      // With an empty query or a failed parse there is no filter, and every record is rejected.
      updateFilter();
      if (filter != null)
      {
         return filter.isRecordAccepted(rec);
      }
      else
      {
         return false;
      }
   }
    
   public SearchTerm getFilterEntriesAsSearchTerm()
   {
      updateFilter();
      if (filter != null)
      {
         return filter.getFilterEntriesAsSearchTerm();
      }
      else
      {
         return null;
      }
   }

   public String toString()
   {
      StringBuffer stbf  = new StringBuffer();
      stbf.append("super "+ super.toString());
      stbf.append(" query "+query);
      return stbf.toString();
   }

   public String getQuery()
   {
      return query;
   }
    
   public void setQuery(String query)
   {
      this.query = query;
   }
   
   /**
    * Return true if <code>obj</code> equals this object
    */
   public boolean equals(Object obj)
   {
      if (obj != null && (obj instanceof QueryFilter))
      {
         QueryFilter f = (QueryFilter)obj; 
         // Only the query text is compared; regExp, indexing and column are ignored, which matches
         // hashCode below.
         return (f.getQuery() == query || f.getQuery().equals(query));
      }
      
      return false;
   }

   public AbstractQueryFilter getFilter()
   {
      return filter;
   }

   public void setFilter(AbstractQueryFilter filter)
   {
      this.filter = filter;
   }

   public boolean isRegExp()
   {
      return regExp;
   }

   public void setRegExp(boolean regExp)
   {
      this.regExp = regExp;
   }

   public UserContext getUserContext()
   {
      return userContext;
   }

   public void setUserContext(UserContext userContext)
   {
      this.userContext = userContext;
   }
   
   public Object clone()
   {
      QueryFilter result = null;
      result = (QueryFilter)super.clone();
      try
      {
         // The parsed filter is cloned so the copy does not share it; a CloneNotSupportedException
         // from that clone makes the whole method return null.
         if (filter != null)
         {
            result.filter =
               (AbstractQueryFilter)filter.clone();
         }
         
         return result;
      }
      catch (CloneNotSupportedException e)
      {
         return null;
      }
   }
   
   public String toDisplayString()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(query);
      return buffer.toString();      
   }
   
   @Override
   public int hashCode()
   {
      // Objects.hashCode gives 0 for a null query, and hashing only the query keeps this
      // consistent with equals.
      return Objects.hashCode(query);
   }
}
