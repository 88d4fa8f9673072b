/*
 * Keeps a set of accepted values for one record column and accepts a record when that column's
 * trimmed string value is in the set. Each added value is trimmed and, unless the filter is
 * case-sensitive, lowercased to form a key in values, while filteredValues keeps the trimmed value
 * as given. The same key set drives XML save and load, search-term building, equality with other
 * filters and a display string. Case sensitivity has to be set before values are added, because
 * keys are normalized with the flag as it is at that moment.
 */
package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

public class PriorityFilter extends AbstractFilter
{
   private static final long serialVersionUID = 800086842783422469L;

   private static final String PRIORITY_ATT = "PriorityFilter";
   
   private static final String PRIORITY_FILTER_TAG = "PriorityFilterValue";
   
   private static final String PRIORITY_VALUE_ATT = "PriorityValue";
   
   private static final String CASE_SENSITIVE_ATT = "caseSensitive";
   
   /**
    * Maps each normalized value to itself; the keys decide acceptance and equality, and duplicates
    * collapse into one entry. Example: adding "High " and then "high" to a case-insensitive filter
    * leaves the single key "high".
    */
   protected HashMap values = null;

   /**
    * Holds trimmed values in their given case, one entry per add call, so duplicates stay; only
    * add, remove and clear change it.
    */
   protected ArrayList filteredValues = null;
   
   protected boolean caseSensitive = false;
   
   public PriorityFilter(Indexing indexing, int _index)
   {
      super(indexing, _index);
      values = new HashMap();
      filteredValues = new ArrayList();
   }
   
   public PriorityFilter()
   {
      values = new HashMap();
      filteredValues = new ArrayList();
   }
   
   public String[] forMaskType()
   {
      return new String[] { "priority" };
   }
   
   public boolean isRecordAccepted(zalmerio.eye.data.Record rec)
   {
      if (rec == null)
         return false;
      
      // The field position comes from the indexing for this record and colInd; a null or
      // non-string field is rejected.
      int index = indexing.getRecordIndex(rec, colInd);
      Object fieldValue = rec.getFieldAt(index);
      if (fieldValue != null && fieldValue instanceof String)
      {
         String val = (String)fieldValue;
         // Field text is normalized the same way addPriority normalizes keys, so "  HIGH" matches
         // a stored "high" when the filter is case-insensitive.
         val = val.trim();
         if (!isCaseSensitive())
         {
            val = val.toLowerCase();
         }
         if (values.containsKey(val))
            return true;
         else
            return false;
      }
      else
         return false;
   }
   
   /**
    * Lowercases the argument when case-insensitive but does not trim it, so a lookup with
    * surrounding spaces misses a trimmed key.
    */
   public boolean isExsit(String _priority)
   {
      if (_priority == null) 
         return false;
      
      if (!isCaseSensitive())
      {
         _priority = _priority.toLowerCase();
      }
      return values.containsKey(_priority);
   }
   
   public int getFilterByCountPriorities()
   {
      return values.size();
   }
   
   public void addPriority(String _priority)
   {      
      if (_priority == null) 
         return;
      
      // Example: " High " is stored as "High" in filteredValues and, when case-insensitive, as the
      // key "high".
      _priority = _priority.trim();
      filteredValues.add(_priority);
      if (!caseSensitive)
      {
         _priority = _priority.toLowerCase();
      }
      values.put(_priority, _priority);
   }
   
   public void clearAllPriorities()
   {
      values.clear();
      filteredValues.clear();
   }
   
   public void setPriorities(String[] _priorities)
   {
      // A null array leaves the current values untouched; otherwise they are replaced, and null
      // entries inside the array are skipped by addPriority.
      if (_priorities == null)
         return;
       
      clearAllPriorities();
      for (int i=0; i<_priorities.length; i++)
      {
         addPriority(_priorities[i]);
      }
   }
   
   public void removePriority(String _priority)
   {
      if (_priority == null) 
         return;
      
      _priority = _priority.trim();
      // ArrayList.remove drops only the first entry equal in exact case, while the map key is
      // removed only after normalizing.
      filteredValues.remove(_priority);
      if (!isCaseSensitive())
      {
         _priority = _priority.toLowerCase();
      }
      values.remove(_priority);
   }
   
   public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman)
   {
      setIndexing(indexing);
      NodeList nodeList = elem.getElementsByTagName(PRIORITY_FILTER_TAG);
      // Integer.parseInt throws NumberFormatException when colIndex is absent (an empty string) or
      // not a number.
      int index = Integer.parseInt(elem.getAttribute("colIndex"));
      setColIndex(index);
      // case sensitivity must be known before the values are added
      setCaseSensitive(XMLUtil.getAttribute(elem, CASE_SENSITIVE_ATT, false));
      // Values are added to any already held, and getElementsByTagName also finds matching
      // elements nested at any depth.
      for (int i=0; i<nodeList.getLength(); i++)
      {
         addPriority(((Element)nodeList.item(i)).getAttribute(PRIORITY_VALUE_ATT));
      }
   }
   
   public Element getConfiguration(Document doc)
   {
      Element e = doc.createElement("Filter");
      e.setAttribute("class", PRIORITY_ATT);
      e.setAttribute("colIndex", String.valueOf(getColIndex()));
      Element elem = null;
      String pval = null;
      // The normalized map values are saved, so a case-insensitive filter writes lowercased
      // values, in HashMap iteration order.
      ArrayList list = new ArrayList(values.values());
      for (int i=0; i<list.size(); i++)
      {
         pval = list.get(i).toString();
         elem = doc.createElement(PRIORITY_FILTER_TAG);
         elem.setAttribute(PRIORITY_VALUE_ATT, pval);
         e.appendChild(elem);
      }
      e.setAttribute(CASE_SENSITIVE_ATT, String.valueOf(isCaseSensitive()));
      return e;
   }
   
   public String getName()
   {
      return PRIORITY_ATT;
   }
   
   public String getFilterEntries()
   {
      StringBuffer buffer = new StringBuffer();
      Iterator iter = values.values().iterator();
      while (iter.hasNext())
      {
         String value = (String)iter.next();
         // If updateSearchEntry gives null or an empty string for any value, the whole result is
         // an empty string rather than a partial list.
         value = updateSearchEntry(value, 1, 1);
         if (value == null || value.length() == 0)
         {
            return "";
         }
         else
         {
            if (buffer.length() > 0)
            {
               buffer.append(" ");
            }
            buffer.append(value);
         }
      }
      return buffer.toString();
   }
   
   public SearchTerm getFilterEntriesAsSearchTerm()
   {
      // Each stored value becomes one child term under this parent term.
      SearchTerm searchTerm = new SearchTerm();
      searchTerm.setChildrenOperator(2);
      SearchTerm tmp = null;
      Iterator it = values.values().iterator();
      while (it.hasNext())
      {
         String value = (String)it.next();
         
         tmp = createSearchTerm(value, 1, 1);
         // An exception from addSearchTerm drops that value's term and the loop goes on with the
         // next value.
         try
         {
            searchTerm.addSearchTerm(tmp);
         }
         catch (Exception e)
         {
         }
      }
      // A single child is returned on its own instead of wrapped; with no values the childless
      // parent is returned.
      if (searchTerm.hasChildren() && searchTerm.getChildren().length == 1)
      {
         return searchTerm.getChildren()[0];
      }
      
      return searchTerm;
   }
   
   public String toString()
   {
      StringBuffer stbf = new StringBuffer();
      stbf.append("super " + super.toString());
      stbf.append(" values: " + values);
      return stbf.toString();
   }

   /**
    * Equal when the superclass check passes and both filters hold the same key set; the
    * case-sensitivity flag is not compared.
    */
   public boolean equals(Object obj)
   {
      if (obj == null || !(obj instanceof PriorityFilter))
         return false;
      else
      {
         if (super.equals(obj))
         {
            PriorityFilter pf = (PriorityFilter)obj;
            return compareByValues(pf);
         }
         else
         {
            return false;
         }
      }
   }

   public boolean matchByColumnAttributes(
      RecordMask recMask,
      Filter f,
      RecordMask fRecMask)
   {
      if (f == null || !(f instanceof PriorityFilter))
         return false;
      else
      {
         if (super.matchByColumnAttributes(recMask, f, fRecMask))
         {
            PriorityFilter pf = (PriorityFilter)f;
            return compareByValues(pf);
         }
         else
         {
            return false;
         }
      }
   }

   /**
    * The same map object matches at once; otherwise both maps must be non-null with equal key
    * sets, so the order of adding does not matter.
    */
   private boolean compareByValues(PriorityFilter pf)
   {
      HashMap vs = pf.values;
      if (values == vs)
      {
         return true;
      }
      else if (values != null && vs != null)
      {
         Set s1 = values.keySet();
         Set s2 = vs.keySet();

         return s1.equals(s2);
      }

      return false;
   }

   public boolean isCaseSensitive()
   {
      return caseSensitive;
   }

   public void setCaseSensitive(boolean caseSensitive)
   {
      this.caseSensitive = caseSensitive;
   }

   public String[] getValues()
   {
      // Returns the normalized values, or an empty array when there are none.
      if(values == null || values.isEmpty()) return new String [0];

      return (String[]) values.values().toArray(new String [values.size()]);
   }   
   
   public String toDisplayString() 
   {
      StringBuffer buffer = new StringBuffer();
      if (values != null && values.size() > 0)
      {
         // Text is built only when a column is set and the indexing is a RecordMask with a
         // MaskColumn there; otherwise the result is empty. Example: column "Priority" with keys
         // high and low gives "Priority=(high OR low)" in HashMap order, and a single key gives
         // "Priority=high".
         if (colInd != -1 && indexing instanceof RecordMask)
         {
            MaskColumn maskColumn =
               ((RecordMask)indexing).getMaskColumn(colInd);
            if (maskColumn != null)
            {
               buffer.append(maskColumn.getName());
               buffer.append("=");
               StringBuffer valuesBuffer = new StringBuffer();
               Iterator it = values.keySet().iterator();
               String value = null;
               while (it.hasNext())
               {
                  value = (String)it.next();
                  if (valuesBuffer.length() > 0)
                  {
                     valuesBuffer.append(" OR ");
                  }
                  valuesBuffer.append(value);
               }
               if (values.size() > 1)
               {
                  valuesBuffer.insert(0, "(");
                  valuesBuffer.append(")");
               }
               buffer.append(valuesBuffer);
            }
         }
      }
      return buffer.toString();
   }
}
