package zalmerio.eye;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.ColumnQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.StringQueryFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.QueryResultFilter;
import zalmerio.eye.knowledge.common.filters.TextResultFilter;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.search.FilterTermsConverter;
import zalmerio.eye.util.text.TextFormatter;
import zalmerio.eye.util.text.html.HtmlFormatter;

/**
 * The instance state is a term array plus the tags and flags used to mark matches. The class
 * implements Cloneable, and clone gives the copy its own term array while the FilterField elements
 * stay shared.
 */
public class SearchManager implements Cloneable {
  /**
   * Opening tag placed before each match by default and closed by DEFAULT_END_STRING; it is also
   * the MARKER_TYPE value in markings.
   */
  public static final String DEFAULT_BEGINING_STRING =
     "<span class=\"SEARCH_AND_FILTER_COLOR\">";
  public static final String DEFAULT_END_STRING = "</span>";
  
  /**
   * Default value of inactiveFilterBegin and the LIGHT_MARKER_TYPE value in markings.
   */
  public static final String INACTIVE_FILTER_BEGINING_STRING =
    "<span class=\"INACTIVE_FILTER_COLOR\">";

  /**
   * The string-marking risk paths wrap high-risk matches with this tag.
   */
  public static final String HIGH_KNOWLEDGE_FILTER_BEGINING_STRING =
    "<span class=\"KNOWLEDGE_HIGH_FILTER_COLOR\">"; 

  /**
   * The string-marking risk paths wrap medium-risk matches with this tag.
   */
  public static final String MEDIUM_KNOWLEDGE_FILTER_BEGINING_STRING =
    "<span class=\"KNOWLEDGE_MEDIUM_FILTER_COLOR\">"; 

  /**
   * The string-marking risk paths wrap low-risk matches with this tag.
   */
  public static final String LOW_KNOWLEDGE_FILTER_BEGINING_STRING =
    "<span class=\"KNOWLEDGE_LOW_FILTER_COLOR\">"; 

  public static final String DEFAULT_KNOWLEDGE_FILTER_BEGINING_STRING =
    "<span class=\"KNOWLEDGE_"; 

  /**
   * Bare CSS class names used by the formatter methods, which attach a class to a range instead of
   * inserting a tag.
   */
  public static final String DEFAULT_MARKING_CLASS = 
    "SEARCH_AND_FILTER_COLOR";
  public static final String INACTIVE_FILTER_CLASS =
    "INACTIVE_FILTER_COLOR";
  public static final String HIGH_KNOWLEDGE_FILTER_CLASS =
    "KNOWLEDGE_HIGH_FILTER_COLOR";
  public static final String MEDIUM_KNOWLEDGE_FILTER_CLASS =
    "KNOWLEDGE_MEDIUM_FILTER_COLOR";
  public static final String LOW_KNOWLEDGE_FILTER_CLASS =
    "KNOWLEDGE_LOW_FILTER_COLOR";
  public static final String DEFAULT_KNOWLEDGE_FILTER_CLASS =
    "KNOWLEDGE_";

  /**
   * User marking classes. markings maps MARKER1 to MARKER3 to these bare class names, but maps
   * MARKER and LIGHT_MARKER to complete opening tags, so the kind of value a lookup returns
   * depends on the key.
   */
  public static final String USER_MARKING_1_CLASS = 
    "USER_SEARCH_AND_FILTER_1_COLOR";
  public static final String USER_MARKING_2_CLASS = 
    "USER_SEARCH_AND_FILTER_2_COLOR";
  public static final String USER_MARKING_3_CLASS = 
    "USER_SEARCH_AND_FILTER_3_COLOR";
  
  /**
   * Terms that indexOfSearch scans. It is null only until a constructor runs, because every
   * constructor goes through setSearchString, which always assigns an array.
   */
  protected FilterField[] searchList = null;
  /**
   * Last non-null string given to setSearchString. A null argument empties searchList but leaves
   * this value unchanged.
   */
  protected String searchString = "";
  
  /**
   * Only the two-argument constructor sets this. Parsing uses the flag passed to it, not this
   * field.
   */
  protected boolean isRegExp = false;
  
  /**
   * Start and end tags used by updateStringWithSearch(String) and highlightString(String). The end
   * tag is used even when a caller supplies its own start string.
   */
  protected String searchFindingBegin =
    DEFAULT_BEGINING_STRING; 
  protected String searchFindingEnd = DEFAULT_END_STRING;
  
  protected String inactiveFilterBegin = INACTIVE_FILTER_BEGINING_STRING;             
  
  /**
   * When true, indexOfSearch HTML-encodes each term before matching it. parseSearchString already
   * encodes its terms, so the flag is for lists taken from filters. The helpers set it to true and
   * no shown code sets it back.
   */
  protected boolean isFilterAction = false; 
  
  /**
   * Puts longer entries first. setSearchList and sortByStrLength sort with it, so that at equal
   * start positions the longer term is tried first.
   */
  public static final FilterLengthComparator comp = new FilterLengthComparator();

	/**
	 * Keys into markings, passed as markType or used as the keys of the colour-marking map.
	 */
	public static final String MARKER_TYPE = "MARKER";
	public static final String LIGHT_MARKER_TYPE = "LIGHT_MARKER";
	
	public static final String USER_MARKER_1_TYPE = "MARKER1";
	public static final String USER_MARKER_2_TYPE = "MARKER2";
	public static final String USER_MARKER_3_TYPE = "MARKER3";

  /**
   * When true, updateStringWithSearch puts one space on each side of both tags. removeExtraSpaces
   * strips exactly those spaces again.
   */
  protected boolean addTagsSpaces = false;	
	
	/**
	 * Static and shared by all instances. It is filled once in the static block and only read in
	 * the shown code.
	 */
	protected static final HashMap markings = new HashMap();
	static {
		markings.put(MARKER_TYPE,DEFAULT_BEGINING_STRING);
		markings.put(LIGHT_MARKER_TYPE,INACTIVE_FILTER_BEGINING_STRING);
		markings.put(USER_MARKER_1_TYPE,USER_MARKING_1_CLASS);
		markings.put(USER_MARKER_2_TYPE,USER_MARKING_2_CLASS);
		markings.put(USER_MARKER_3_TYPE,USER_MARKING_3_CLASS);
	}
	
	protected static final Logger log = Logger.getLogger(SearchManager.class);

  /**
   * Read once when the instance is created. indexOfSearch takes the word-delimiter characters from
   * it on every call.
   */
  SearchEngineConfiguration searchEngineConfig = SearchEngineManager.getInstance().getConfiguration();

  /**
   * A null search string gives an empty term list and leaves searchString as "".
   */
  public SearchManager() {
    this(null);
  }
 
  /**
   * Terms are matched as plain text unless a term contains '|' after its first character.
   */
  public SearchManager(String searchStr) {
   setSearchString(searchStr, false);
  }

  /**
   * The flag is stored before parsing, but parsing itself uses the useRegExp argument.
   */
  public SearchManager(String searchStr, boolean useRegExp) {
    isRegExp = useRegExp;
    setSearchString(searchStr, useRegExp);
  }
  
  /**
   * Null clears the terms but keeps the previous searchString. Any other value, "" included,
   * replaces both the string and the terms.
   */
  public void setSearchString(String searchStr, boolean useRegExp) {
  if (searchStr != null) {
      searchString = searchStr;
      parseSearchString(searchStr, useRegExp);
    } else {
      searchList = new FilterField[]{};
    }
  }
  
  public String getSearchString() {
    return searchString;
  }
  
  public void setSearchFindingBeginWith(String beginWith) {
    searchFindingBegin = beginWith;
  }
  
  public String getSearchFindingBeginWith() {
    return searchFindingBegin;
  }
  
  public void setSearchFindingEndWith(String endWith) {
    searchFindingEnd = endWith;
  }
  
  public String getSearchFindingEndWith() {
    return searchFindingEnd;
  }


    public String getInactiveFilterBegin() {
        return inactiveFilterBegin;
    }

    public void setInactiveFilterBegin(String inactiveFilterBegin) {
        this.inactiveFilterBegin = inactiveFilterBegin;
    }

  
  /**
   * Builds one FilterField per term that FilterTermsConverter returns, keeping the converter's
   * order. This list is not length-sorted, unlike the one setSearchList stores, so at equal start
   * positions the earlier term wins.
   */
  protected void parseSearchString(String searchStr, boolean useRegExp) {
    if (searchStr != null && !searchStr.equals("")) {
      LinkedList fieldsList = new LinkedList();
      List list = FilterTermsConverter.getFormattedTermAsList(searchStr);
      Iterator iter = list.iterator();
      while(iter.hasNext())
      {
    	  boolean isCaseSensitive = false;
    	  String term = (String)iter.next();
    	  // A term that carries the literal marker text has every occurrence of the marker removed
    	  // and is flagged case-sensitive.
    	  if(term!=null && term.indexOf("CASE_SENSITIVE_TERM_PREFIX")>-1)
    	  {
    		  term = term.replaceAll("CASE_SENSITIVE_TERM_PREFIX", "");
    		  isCaseSensitive = true;
    	  }
    	  // useRegExp is reassigned inside the loop, so once one term turns it on, every later
    	  // term in the same call is also built as a regex. For example, "err|warn" has '|' at
    	  // index 3, which is greater than 0, so it becomes a regex term; "|x" has '|' at index 0,
    	  // so it does not.
    	  useRegExp = useRegExp ? true : term.indexOf("|")>0;
          if (useRegExp) {
              // Reorders the alternatives longest first; for example, "ab|abc" becomes "abc|ab".
              term = sortByStrLength(term);
          }
          // The stored entry is HTML-encoded, so it matches against encoded text such as &lt;
          // rather than <.
          FilterField field = new FilterField(WebUtil.doHTMLEncoding(term), false, useRegExp);
          if(isCaseSensitive)
          {
        	  field.setCaseSensitive(true);
          }
          fieldsList.add(field);
      }
      // Replaces the whole previous list; terms from earlier calls are not kept.
      searchList = (FilterField[])fieldsList.toArray(new FilterField[fieldsList.size()]);
      
    } else {
      searchList = new FilterField[]{};
    }
  }

  public String updateStringWithSearch(String text) {
    return updateStringWithSearch(text, searchFindingBegin);
  }
  
  /**
   * Precondition: text and searchList are non-null. Each pass asks indexOfSearch for the earliest
   * match in the remaining text, copies the text before it, wraps the match in stringStart and
   * searchFindingEnd, and drops everything up to the match end. For example, with terms {"err"}
   * and text "an err and err", the first match is [3,6]; the remainder " and err" matches at
   * [5,8]; the remainder is then empty and the loop stops. The result is "an " + tag + "err" + end
   * + " and " + tag + "err" + end.
   */
  public String updateStringWithSearch(String text, String stringStart) {
    StringBuffer result = new StringBuffer();
    if (searchList.length  > 0 && text.length() > 0) {
      int[] indexes =  indexOfSearch(searchList, text);
      // The loop ends when there is no match, when the text is used up, or when a zero-length
      // match sits at position 0 (an empty term or an empty regex match), which would otherwise
      // repeat forever.
      while(indexes[0] >= 0 && text.length() > 0 && !(indexes[0] == 0 && indexes[0] == indexes[1])) {
        result.append(text.substring(0, indexes[0]));
        if(addTagsSpaces) {
        	result.append(" ");
        }
        result.append(stringStart);
        if(addTagsSpaces) {
        	result.append(" ");
        }
        result.append(text.substring(indexes[0], indexes[1]));
        if(addTagsSpaces) {
        	result.append(" ");
        }
        result.append(searchFindingEnd);
        if(addTagsSpaces) {
        	result.append(" ");
        }
        // Cuts the text at indexes[1]. The next indexOfSearch then reports offsets relative to the
        // shorter text.
        text = text.substring(indexes[0] + (indexes[1] - indexes[0]), text.length());
        indexes = indexOfSearch(searchList, text);
        
      }
      // The text after the last match is appended unchanged. With no terms or empty text, the
      // input is returned as it is.
      result.append(text);
    } else {
      result.append(text);
    }
    return result.toString();
  }
	
	/**
	 * Uses the searchList argument, not the field, but still takes isFilterAction and the
	 * delimiter configuration from this instance. Returns a linked chain of ranges [start,end)
	 * into the original text, or null when nothing matches. For example, on "an err and err" the
	 * chain is (3,6) then (11,14): pos is 6 after the first match, and the remainder " and err"
	 * matches at 5..8, which becomes 11..14.
	 */
	public TextFormatter getStringFormatter(FilterField[] searchList, String text, String cssClass, String type, int priority) {
		HtmlFormatter head = null;
		HtmlFormatter formatter = null;

		if (searchList.length  > 0 && text.length() > 0) {
			int[] indexes =  indexOfSearch(searchList, text);
			int pos = 0;
			while(indexes[0] >= 0 && text.length() > 0 && !(indexes[0] == 0 && indexes[0] == indexes[1])) {

				HtmlFormatter nextFormatter = new HtmlFormatter(pos+indexes[0],pos+indexes[1]);			
				nextFormatter.setCssClass(cssClass);
				nextFormatter.setType(type);
				nextFormatter.setPriority(priority);
				if(head == null) {
					head = nextFormatter;
					formatter = head;
				}
				else {
					// formatter is non-null whenever head is set, so each new range is linked at
					// the tail and the chain stays in text order.
					if (formatter != null) {
						formatter.setNext(nextFormatter);
						formatter = nextFormatter;
					}	
				}
		
				// positions are relative to the remaining text, so track the consumed offset
				pos = pos + indexes[1];
				text = text.substring(indexes[1], text.length());
				indexes = indexOfSearch(searchList, text);
			}
		}
		return head;
	}

	/**
	 * Searches the whole text once per map entry, each entry's single field on its own, so ranges
	 * from different entries may overlap. Each non-empty chain is collected; one chain is returned
	 * as it is, several are combined by TextFormatter.merge, and none gives null. All ranges share
	 * the given class, type and priority. Entries are visited in HashMap order, which is
	 * unspecified.
	 */
	public TextFormatter getColorMarkingFormatter(HashMap<String, FilterField> searchMap, String text,  String cssClass, String type, int priority) {
		TextFormatter colorMarkingFormatter = null;
		List formatters = new ArrayList();

		if (searchMap.size() > 0  && text.length() > 0) {
			Iterator it = searchMap.entrySet().iterator();
			String key = null;
			FilterField filterField = null;
			String fullText = text;
			while(it.hasNext()) {
				HtmlFormatter head = null;
				HtmlFormatter formatter = null;
				Map.Entry entry = (Map.Entry)it.next();
				key = (String)entry.getKey();
				filterField = (FilterField)entry.getValue();
				FilterField[] searchList = {filterField};
				// text is reset for each entry, so every entry searches the whole text with pos
				// starting at 0.
				text = fullText;
				int[] indexes =  indexOfSearch(searchList, text);
				int pos = 0;
				while(indexes[0] >= 0 && text.length() > 0 && !(indexes[0] == 0 && indexes[0] == indexes[1])) {
					HtmlFormatter nextFormatter = new HtmlFormatter(pos+indexes[0],pos+indexes[1]);
					nextFormatter.setCssClass(cssClass);
					nextFormatter.setType(type);
					nextFormatter.setPriority(priority);
					if(head == null) {
						head = nextFormatter;
						formatter = head;
					}
					else {
						if (formatter != null) {
							formatter.setNext(nextFormatter);
							formatter = nextFormatter;
						}
					}
					pos = pos + indexes[1];
					text = text.substring(indexes[1], text.length());

					indexes = indexOfSearch(searchList, text);
				}
				if(head != null)
				{
					formatters.add(head);
				}
			}
		}

		if(formatters.size() > 0) {
			if(formatters.size() == 1) {
				colorMarkingFormatter= (TextFormatter)formatters.get(0);
			}
			else {
				// The collected heads are all HtmlFormatter instances built above, so this array
				// cast holds.
				HtmlFormatter[] formattersArr = (HtmlFormatter[])formatters.toArray(new HtmlFormatter[formatters.size()]);
				colorMarkingFormatter = TextFormatter.merge(formattersArr);
			}
		}
		return colorMarkingFormatter;
	}
  
  
  public String highlightString(String text) {
    return highlightString(text, searchFindingBegin);
  }
  
  /**
   * Removes one space before and one after each opening or closing span tag, and only where both
   * spaces are present. For example, "a <span class=\"X\"> err </span> b" becomes "a<span
   * class=\"X\">err</span>b", which undoes the padding added when addTagsSpaces is set.
   */
  public String removeExtraSpaces(String value) { 
	  if(value != null) {
		  value = value.replaceAll(" (<[/]?span[^>]*>) ","$1");
	  }
	  return value;
  }
  
  /**
   * Wraps the whole text without searching. The end tag is always this instance's
   * searchFindingEnd.
   */
  public String highlightString(String text, String stringStart) {
    StringBuffer result = new StringBuffer();
    result.append(stringStart);
    result.append(text);
    result.append(searchFindingEnd);
    return result.toString();
  }
  
  /**
   * Returns {start, end} of the earliest match of any field in text, or {-1, 0} when nothing
   * matches. A later field replaces a found match only when it starts strictly earlier, so at
   * equal starts the first field in the array wins; that is why setSearchList sorts longest first.
   * Plain terms use indexOf, lowercasing both sides unless the field is case-sensitive. Fields
   * with a display pattern are matched against the lowercased text whatever their case flag says.
   */
  public int[] indexOfSearch(FilterField[] searchList, String text) {
  
    int result[] = new int[2];
    result[0] = -1;
    
    // look for special chars
    String indexSpecialChars = searchEngineConfig.getIndexSpecialChars();
    // Without configured characters, only space, tab, CR and LF delimit words.
    if (indexSpecialChars == null) {
		indexSpecialChars = " \t\r\n";
	} else {
		indexSpecialChars += " \t\r\n";
	}
    
    
    for (int i=0; i<searchList.length; i++) {
      FilterField field = searchList[i];
      String term = field.getEntry();
      if (isFilterAction) {
        // The term is encoded on every call, and the encoded length sets the match end.
        term = WebUtil.doHTMLEncoding(term);
      }
      
      int sLength = term.length();
      
      boolean isCaseSensitive = field.isCaseSensitive();
      
      boolean matchWholeWords = field.isMatchWholeWords();
      
      Pattern pattern = field.getDisplayPattern();
      if (pattern == null) {
        int index = !isCaseSensitive ? text.toLowerCase().indexOf(term.toLowerCase()) :  text.indexOf(term);
        if (index >= 0 && (result[0] == -1 || index < result[0])) {
        	// check if needs to match whole words
            if(matchWholeWords) {
                // Walks the occurrences from the start, but only while they begin before the best
                // match so far. An occurrence counts as a whole word when the character before it
                // is the text start or a delimiter, and the character after it is the text end or
                // a delimiter. For example, term "err" in "terror err": the occurrence at 1
                // follows 't' and is skipped; the one at 7 follows a space and ends the text, so
                // the result is [7,10].
                String delim, endDelim;
                for (int fromIndex=0, indStart;
          	     (indStart = !isCaseSensitive ?
          	             text.toLowerCase().indexOf(term.toLowerCase(), fromIndex)
          	             : text.indexOf(term, fromIndex) 
          	      ) != -1 && (result[0] == -1 || indStart < result[0]);
          	     fromIndex = indStart + 1
                 ) {
          	  // null stands for the start of the text.
          	  delim = indStart == 0 ? null : text.substring(indStart-1, indStart);
          	  if (delim == null 
          	      || indexSpecialChars.indexOf(delim) != -1
                  || indexSpecialChars.indexOf(text.charAt(indStart)) != -1 //it's not a term without previous delimiter if a term starts with delimiter
          	  ) {
          		  int indEnd = indStart + sLength;
          		  // null stands for the term reaching the end of the text. Otherwise indEnd is
          		  // below the length, so the one-character substring is in range.
          		  endDelim = indEnd == text.length() ? null : text.substring(indEnd, indEnd+1);
          		  if (endDelim == null 
          				  || indexSpecialChars.indexOf(endDelim) != -1 
                          || indexSpecialChars.indexOf(text.charAt(indEnd-1)) != -1//it's not a term without following delimiter if a term ends with delimiter
          		  ) {
          			  // This can replace a result set earlier by another field only because the
          			  // scan above stops once an occurrence no longer starts before result[0].
          			  result[0] = indStart;
          			  result[1] = indStart + sLength;
          			  break;
          		  }
          	  }
            }
          } else {
            // Without whole-word matching, the first occurrence is taken as soon as it beats the
            // current best.
            result[0] = index;
            result[1] = index + term.length();
          }
        }
      } else {
        // matcher offsets come from the lowercased text and are applied to the original text.
        Matcher matcher = pattern.matcher(text.toLowerCase());
        if (matcher.find() && (result[0] == -1 || matcher.start() < result[0])) {
          result[0] = matcher.start();
          result[1] = matcher.end();
        }
      }
    }
    
    return result;
  }

  public static void main(String[] args) {
  }
  
  public FilterField[] getSearchList() {
    return searchList;
  }
  
  /**
   * Sorts the caller's array in place, longest entry first, and stores that same array, so the
   * caller sees the new order and later changes to it.
   */
  public void setSearchList(FilterField[] searchList) {
    Arrays.sort(searchList, comp);
    this.searchList = searchList;
  }
  
  public boolean isFilterAction() {
    return isFilterAction;
  }
  
  public void setFilterAction(boolean isFilterAction) {
    this.isFilterAction = isFilterAction;
  }
  
  
  /**
   * Marks with the default MARKER tag.
   */
  public String updateFilterTermStr(FilterManager filterManager, SearchManager searchManager, String value, int colIndx) { 
  	return updateFilterTermStr(filterManager,searchManager,value,colIndx,MARKER_TYPE,false);
  }

  /**
   * Marks value in column colIndx according to the active filter collection. The loop collects
   * into activeFiltersColIndx the column numbers, as strings, of filters that bear on the cell.
   * activeStringFiltersColIndx keeps the column array of the last string filter seen. If colIndx
   * was collected and that array contains it, term matches are wrapped. If colIndx was collected
   * for another reason, the whole value is wrapped. If it was not collected, terms are wrapped
   * only when no string-filter columns are known or they include colIndx.
   */
  public String updateFilterTermStr(FilterManager filterManager, SearchManager searchManager, String value, int colIndx, String markType, boolean forceTextMatch) { 
	
	// An unknown markType falls back to this instance's begin tag.
	String strStart = (String)markings.get(markType);
	if(strStart == null) {
		strStart = searchFindingBegin;
	}
	
	 HashSet activeFiltersColIndx = new HashSet();
	 int[] activeStringFiltersColIndx = null;
	 FilterCollection fc = filterManager.getFilterCollectionById(filterManager.getActiveFilterId());
	 Filter filter = null;
	 if(fc != null)
	 {
		 List activeFilters = fc.getFilters();
		 Iterator iter = activeFilters.iterator();
		 while(iter.hasNext())
		 {
	
			 filter = (Filter)iter.next();
			 StringFilter strFilter = null;
			 NumberFilter numberFilter = null;
			 if(filter!=null)
			 {
				 // Date filters never contribute to marking.
				 if(filter instanceof DateFilter) {
			 			continue;
				 }
			 		
			 		
			 	if(filter instanceof StringFilter)
				{
					strFilter = (StringFilter)filter;					
				}
				else
				{
					// Only a string query, whether direct or wrapped in a column query, is
					// unwrapped. Other query shapes leave both strFilter and numberFilter null and
					// reach the generic branch, which adds the filter's own column.
					if(filter instanceof QueryFilter)
					{
						QueryFilter qf = (QueryFilter)filter;
						AbstractQueryFilter aqf = null;
						StringQueryFilter sqf = null;
						
						qf.updateFilter();
						aqf = qf.getFilter();
						
						if(aqf instanceof StringQueryFilter)
						{
							sqf = (StringQueryFilter)aqf;
						}
						else
						{
							if(aqf instanceof ColumnQueryFilter)
							{
								ColumnQueryFilter cqf = (ColumnQueryFilter)aqf;
								AbstractQueryFilter aqf0 = cqf.getFilter();
								if(aqf0 instanceof StringQueryFilter) {
									sqf = (StringQueryFilter)aqf0;
								}
							}
						}
						
						
						if(sqf != null)
						{
							AbstractFilter af = sqf.getFilter();
							if(af instanceof StringFilter)
							{
								strFilter = (StringFilter) af;
							}
							else if(af instanceof NumberFilter) {
								numberFilter = (NumberFilter) af;
							}
						}
					}
				}
			 	if(strFilter!=null)
			 	{
			 		// Overwritten for each string filter, so the decision below sees the columns
			 		// of the last one.
			 		activeStringFiltersColIndx = strFilter.getColumnsIndexes();
			 		for (int x = 0; activeStringFiltersColIndx != null && x < activeStringFiltersColIndx.length; x++) {
			 			if(activeStringFiltersColIndx[x] == colIndx) {
			 				// Only colIndx itself can be added here, so its presence means some
			 				// string filter names this column.
			 				activeFiltersColIndx.add(String.valueOf(activeStringFiltersColIndx[x]));	
			 			}
						
					}	
			 	}
			 	else {
			 		if(numberFilter!=null) {
				 		// Number filters add their column whatever colIndx is, so a number filter
				 		// on this column leads to the whole value being wrapped.
				 		activeFiltersColIndx.add(String.valueOf(numberFilter.getColIndex()));
				 	}
				 	else
				 	{
				 		if(filter instanceof MultiFilter)
				 		{
				 			MultiFilter multiFilter = ((MultiFilter)filter);
				 			List filtersList = multiFilter.getFilterCollectionList();
				 			FilterCollection multiFc = null;
				 			List _activeFilters = null;
				 			Iterator _iter = null;
				 			// Walks each referenced collection by id; ids with no collection are
				 			// ignored.
				 			for (int i = 0; filtersList != null && i < filtersList.size(); i++) {
								String id = (String)filtersList.get(i);
								multiFc = filterManager.getFilterCollectionById(id);
								if(multiFc!=null) 
								 {
									_activeFilters = multiFc.getFilters();
									_iter = _activeFilters.iterator();
									while(_iter.hasNext()) {
										filter = (Filter)_iter.next();
										
										if(filter!=null) {
											if(filter instanceof StringFilter)
											{
												strFilter = (StringFilter)filter;
												activeStringFiltersColIndx = strFilter.getColumnsIndexes();
												// A nested string filter without a column list
												// clears everything collected so far, including
												// entries from earlier filters, and leaves
												// activeStringFiltersColIndx null.
												if(activeStringFiltersColIndx == null) {
													activeFiltersColIndx.clear();
													continue;
												}
										 		for (int x = 0; activeStringFiltersColIndx != null && x < activeStringFiltersColIndx.length; x++) {
										 			if(activeStringFiltersColIndx[x] == colIndx) {
										 				activeFiltersColIndx.add(String.valueOf(activeStringFiltersColIndx[x]));	
										 			}
													
												}
											}
											else {
												// Nested date and multi filters are skipped; any
												// other nested filter adds its column.
												if(!(filter instanceof DateFilter) && !(filter instanceof MultiFilter)) {
													activeFiltersColIndx.add(String.valueOf(filter.getColIndex()));
												}
											}
										}
									}
								 }
								
							}
				 		}
				 		else {
				 			activeFiltersColIndx.add(String.valueOf(filter.getColIndex()));
				 		}
				 		
				 		
			 		}
			 	}
			 }
		 }
	 }
	 if(activeFiltersColIndx.contains(String.valueOf(colIndx)))
	 {
		 if(activeStringFiltersColIndx!=null && isContain(activeStringFiltersColIndx,colIndx)) {
			 // The manager's list is loaded, used and then reset to empty, so no terms stay on it
			 // afterwards, while its filter-action flag stays true.
			 List filtersList = filterManager.createSearchList();
			 if(filtersList!=null) {			 
			     searchManager.setSearchList(
				 	(FilterField[])filtersList.toArray(
			             new FilterField[filtersList.size()]));
			 	searchManager.setFilterAction(true);
			 	value = searchManager.updateStringWithSearch(value,strStart);
			 	searchManager.setSearchList(new FilterField[]{});
			 }
			
		 }
		 else {
	         // The whole value is wrapped; for example, "42" becomes the start tag + "42" + the
	         // end tag.
	         value = searchManager.highlightString(
	             value, strStart);	
		 }
	 }
	 else {
		 // The list is checked for null and for emptiness before loading; with an empty list the
		 // value would come back unchanged anyway.
		 if(activeStringFiltersColIndx==null || activeStringFiltersColIndx.length == 0 || isContain(activeStringFiltersColIndx,colIndx)) {
			 List filtersList = filterManager.createSearchList();
			 if(filtersList!=null && filtersList.size()> 0) {
				 searchManager.setSearchList(
						 	(FilterField[])filtersList.toArray(
					             new FilterField[filtersList.size()]));
				 	searchManager.setFilterAction(true);
				 	value = searchManager.updateStringWithSearch(value,strStart);
				 	searchManager.setSearchList(new FilterField[]{});
			 }

		 }
	 }
	return value;
	}
  
  /**
   * Turns each filter in the knowledge results into at most one FilterField and groups the fields
   * by the risk type of their result: 2 low, 3 medium, 4 high; other types are dropped. Marking
   * then runs as low, medium, high, each pass on the output of the one before, so later passes
   * search text that already contains the earlier tags. A query that fails to parse adds nothing,
   * because the exception is dropped and filter stays null.
   */
  public String updateKnowledgeTermStr(KnowledgeResponse res, SearchManager searchManager, String value, int colIndx, SearchResultRecord searchResultRecord, UISearchDataModelRecordEventWrapper recordEventWrapper) { 
	    List dataList = res.getDataResults();
	    FilterField filter;
	    ArrayList filtersListHigh = new ArrayList();
	    ArrayList filtersListMedium = new ArrayList();
	    ArrayList filtersListLow = new ArrayList();
	    KnowledgeResponseData data;
	    List list;
	    KnowledgeResult result;
	    List filters;
	    HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
	    int riskLevel = -1;
	    int type;
	    
	    int maxRiskLevel = -1;
	    
	    for (int i = 0; dataList != null && i < dataList.size(); i++) {
			data = (KnowledgeResponseData)dataList.get(i);
			list = data.getAllResponseResults();
			for (int j = 0; list != null && j < list.size(); j++) {
				result = (KnowledgeResult)list.get(j);
				filters = result.getFiltersList();
				if(filters != null) {
					for (int k = 0; k < filters.size(); k++) {
						
						Object object = filters.get(k);
						
						filter = null;
						
						if(object instanceof TextResultFilter) {
							filter = KnowledgeLogHelper.convertTextFilterField((TextResultFilter)object);
						}
						else {
							if(object instanceof QueryResultFilter) {
								QueryResultFilter queryFilter  = (QueryResultFilter)object;
								String query = queryFilter.getFilter();
								QueryFilterParser parser = new QueryFilterParser();
								try {
									 // The record mask is passed only when both the record and its
									 // lbm are present; otherwise null is passed.
									 AbstractQueryFilter aqf = parser.parseQuery(query, searchResultRecord!=null && searchResultRecord.getLbm()!=null ? searchResultRecord.getLbm().getRecordMask() : null);
									 StringQueryFilter sqf = null;
									 
									if(aqf instanceof StringQueryFilter) {
										sqf = (StringQueryFilter)aqf;
									} else {
										if(aqf instanceof ColumnQueryFilter) {
											ColumnQueryFilter cqf = (ColumnQueryFilter)aqf;
											AbstractQueryFilter aqf0 = cqf.getFilter();
											if(aqf0 instanceof StringQueryFilter) {
												sqf = (StringQueryFilter)aqf0;
											}
										}
									} 
	
									if(sqf != null) {
										int[] cols = sqf.getFilterColumns();
										// A colIndx of -1, or a query with no column list, counts
										// as matching every column.
										boolean foundCols = (colIndx ==-1 || cols == null || cols.length == 0 ? true : false);
										if(!foundCols) {
											for (int l = 0; l < cols.length; l++) {
												if(colIndx == cols[l]) {
													foundCols = true;
													break;
												}
											}
										}
										
										AbstractFilter strFil = foundCols ? sqf.getFilter() : null;
										if(strFil != null && strFil instanceof StringFilter) {		
											StringFilter stringFilter = (StringFilter)strFil;
											Collection col = stringFilter.getFilterFields();
											if(col != null) {
												Iterator iter = col.iterator();
												// Only the first field of the string filter is used.
												if(iter.hasNext()) {
													filter = (FilterField)iter.next();
												}
											}
										}
									}
									
								}
								catch(Exception e) {
								}
							}
						}
						if(filter != null) {
							// maxRiskLevel takes the level of every accepted field, including
							// fields whose type falls outside 2 to 4.
							riskLevel = result.getRiskLevel();
							if(riskLevel > maxRiskLevel) {
								maxRiskLevel = riskLevel;
							}
							type = riskModel.getRiskType(riskLevel);
		
							switch(type) {
								case 3:
									filtersListMedium.add(filter);
									break;
									
								case 4:
									filtersListHigh.add(filter);
									break;
									
								case 2:
									filtersListLow.add(filter);
									break;
							}
						}
					}
				}
			}
	    } 
	    
		if(filtersListLow!=null && !filtersListLow.isEmpty())
		{		
			searchManager.setSearchList(
			 	(FilterField[])filtersListLow.toArray(
		             new FilterField[filtersListLow.size()]));
		 	searchManager.setFilterAction(true);
		 	value = searchManager.updateStringWithSearch(value,LOW_KNOWLEDGE_FILTER_BEGINING_STRING);
		 	searchManager.setSearchList(new FilterField[]{}); 
		}	    
	    
		if(filtersListMedium!=null && !filtersListMedium.isEmpty())
		{		
			searchManager.setSearchList(
			 	(FilterField[])filtersListMedium.toArray(
		             new FilterField[filtersListMedium.size()]));
		 	searchManager.setFilterAction(true);
		 	value = searchManager.updateStringWithSearch(value,MEDIUM_KNOWLEDGE_FILTER_BEGINING_STRING);
		 	searchManager.setSearchList(new FilterField[]{}); 
		}
 	    
	    

		if(filtersListHigh!=null && !filtersListHigh.isEmpty())
		{		
			searchManager.setSearchList(
			 	(FilterField[])filtersListHigh.toArray(
		             new FilterField[filtersListHigh.size()]));
		 	searchManager.setFilterAction(true);
		 	value = searchManager.updateStringWithSearch(value,HIGH_KNOWLEDGE_FILTER_BEGINING_STRING);
		 	searchManager.setSearchList(new FilterField[]{}); 
		}
	
		
	    
		// A top level of 0 is treated as none. For example, with the wrapper at -1, a maximum of 0
		// would otherwise raise the wrapper to 0. The wrapper's level is only ever raised, never
		// lowered.
		if(maxRiskLevel == 0) {
			maxRiskLevel = -1;
		}
		if(maxRiskLevel > recordEventWrapper.getRiskLevel()) {
			recordEventWrapper.setRiskLevel(maxRiskLevel);	
		}		
		
    return value;
  }

  
  
  /**
   * Each risk filter collection is rated by the highest weight among its definition units, cast to
   * int. For example, weights 2.7 then 5.0 give 2, then 5. Collections with no units, or with no
   * weight above -1, are skipped. The fields of a rated collection, from
   * fman.createSearchList(col), all go into the bucket for its risk type, and marking and wrapper
   * handling then follow updateKnowledgeTermStr.
   */
  public String updateFilterRiskTermStr(SearchManager searchManager, String value, int colIndx,  UISearchDataModelRecordEventWrapper recordEventWrapper, FilterManager fman, ArrayList eventRiskFiltersList) { 
		  
	    ArrayList filtersListHigh = new ArrayList();
	    ArrayList filtersListMedium = new ArrayList();
	    ArrayList filtersListLow = new ArrayList();
	    HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
	    int riskLevel = -1;
	    int type;
	    
	    int maxRiskLevel = -1;
	    
	    if(eventRiskFiltersList != null && eventRiskFiltersList.size() > 0) {
	    	for (int i = 0; i < eventRiskFiltersList.size(); i++) {
				FilterCollection col = (FilterCollection)eventRiskFiltersList.get(i);
				FilterComputationDefUnit[] units = col.getDefUnits();
				riskLevel = -1;
				if(units != null) {
					for(int j = 0; j  <units.length; j++) {
						FilterComputationDefUnit filterComputationDefUnit = units[j];
						if(filterComputationDefUnit.getWeight() > riskLevel) {
							riskLevel = (int)filterComputationDefUnit.getWeight();
						}
					}
					
				}
				if(riskLevel != -1) {
					if(riskLevel > maxRiskLevel) {
						maxRiskLevel = riskLevel;
					}
		
					List filtersList = fman.createSearchList(col);
					if(filtersList != null) {
						// Each collection is classified separately, so one event can fill several
						// buckets.
						type = riskModel.getRiskType(riskLevel);
						switch(type) {
							case 3:
								filtersListMedium.addAll(filtersList);
								break;
								
							case 4:
								filtersListHigh.addAll(filtersList);
								break;
								
							case 2:
								filtersListLow.addAll(filtersList);
								break;
						}
					}
				}
			}
	    }	    
	    

		if(filtersListLow!=null && !filtersListLow.isEmpty())
		{		
			searchManager.setSearchList(
			 	(FilterField[])filtersListLow.toArray(
		             new FilterField[filtersListLow.size()]));
		 	searchManager.setFilterAction(true);
		 	value = searchManager.updateStringWithSearch(value,LOW_KNOWLEDGE_FILTER_BEGINING_STRING);
		 	searchManager.setSearchList(new FilterField[]{}); 
		}	    
	    
		if(filtersListMedium!=null && !filtersListMedium.isEmpty())
		{		
			searchManager.setSearchList(
			 	(FilterField[])filtersListMedium.toArray(
		             new FilterField[filtersListMedium.size()]));
		 	searchManager.setFilterAction(true);
		 	value = searchManager.updateStringWithSearch(value,MEDIUM_KNOWLEDGE_FILTER_BEGINING_STRING);
		 	searchManager.setSearchList(new FilterField[]{}); 
		}
 	    
	    

		if(filtersListHigh!=null && !filtersListHigh.isEmpty())
		{		
			searchManager.setSearchList(
			 	(FilterField[])filtersListHigh.toArray(
		             new FilterField[filtersListHigh.size()]));
		 	searchManager.setFilterAction(true);
		 	value = searchManager.updateStringWithSearch(value,HIGH_KNOWLEDGE_FILTER_BEGINING_STRING);
		 	searchManager.setSearchList(new FilterField[]{}); 
		}
	
		
	    
		if(maxRiskLevel == 0) {
			maxRiskLevel = -1;
		}
		if(maxRiskLevel > recordEventWrapper.getRiskLevel()) {
			recordEventWrapper.setRiskLevel(maxRiskLevel);	
		}		
    return value;
  }
  
  /**
   * Uses the default MARKER type.
   */
  public TextFormatter getFilterTermStrTextFormatter(FilterManager filterManager, SearchManager searchManager, String value, int colIndx) { 
	    return getFilterTermStrTextFormatter(filterManager,searchManager,value,colIndx,MARKER_TYPE,false);
	  }


  /**
   * Uses the same column analysis as updateFilterTermStr but returns ranges, with class
   * DEFAULT_MARKING_CLASS, type "backgroundColor" and priority 10, instead of a marked string.
   * Returns null when nothing applies or nothing matches.
   */
  public TextFormatter getFilterTermStrTextFormatter(FilterManager filterManager, SearchManager searchManager, String value, int colIndx, String markType, boolean forceTextMatch) { 
	
	String strStart = (String)markings.get(markType);
	if(strStart == null) {
		strStart = searchFindingBegin;
	}
	String cssCls = DEFAULT_MARKING_CLASS;
	
	
	 HashSet activeFiltersColIndx = new HashSet();
	 int[] activeStringFiltersColIndx = null;
	 FilterCollection fc = filterManager.getFilterCollectionById(filterManager.getActiveFilterId());
	 Filter filter = null;
	 if(fc != null)
	 {
		 List activeFilters = fc.getFilters();
		 Iterator iter = activeFilters.iterator();
		 while(iter.hasNext())
		 {
	
			 filter = (Filter)iter.next();
			 StringFilter strFilter = null;
			 NumberFilter numberFilter = null;
			 if(filter!=null)
			 {
				 if(filter instanceof DateFilter) {
			 			continue;
				 }
			 		
			 		
			 	if(filter instanceof StringFilter)
				{
					strFilter = (StringFilter)filter;					
				}
				else
				{
					if(filter instanceof QueryFilter)
					{
						QueryFilter qf = (QueryFilter)filter;
						AbstractQueryFilter aqf = null;
						StringQueryFilter sqf = null;
						
						qf.updateFilter();
						aqf = qf.getFilter();
						// Unlike updateFilterTermStr, the query's own column list is recorded
						// first. When no string filter is found inside, the generic branch below
						// uses it to add colIndx only if the query names that column.
						activeStringFiltersColIndx = aqf.getFilterColumns();
						
						if(aqf instanceof StringQueryFilter)
						{
							sqf = (StringQueryFilter)aqf;
						}
						else
						{
							if(aqf instanceof ColumnQueryFilter)
							{
								ColumnQueryFilter cqf = (ColumnQueryFilter)aqf;
								AbstractQueryFilter aqf0 = cqf.getFilter();
								if(aqf0 instanceof StringQueryFilter) {
									sqf = (StringQueryFilter)aqf0;
								}
							}
						}
						
						
						if(sqf != null)
						{
							AbstractFilter af = sqf.getFilter();
							if(af instanceof StringFilter)
							{
								strFilter = (StringFilter) af;
							}
							else if(af instanceof NumberFilter) {
								numberFilter = (NumberFilter) af;
							}
						}
					}
				}
			 	if(strFilter!=null)
			 	{
			 		activeStringFiltersColIndx = strFilter.getColumnsIndexes();
			 		for (int x = 0; activeStringFiltersColIndx != null && x < activeStringFiltersColIndx.length; x++) {
			 			if(activeStringFiltersColIndx[x] == colIndx) {
			 				activeFiltersColIndx.add(String.valueOf(activeStringFiltersColIndx[x]));	
			 			}
						
					}	
			 	}
			 	else {
			 		if(numberFilter!=null) {
				 		activeFiltersColIndx.add(String.valueOf(numberFilter.getColIndex()));
				 	}
				 	else
				 	{
				 		if(filter instanceof MultiFilter)
				 		{
				 			MultiFilter multiFilter = ((MultiFilter)filter);
				 			List filtersList = multiFilter.getFilterCollectionList();
				 			FilterCollection multiFc = null;
				 			List _activeFilters = null;
				 			Iterator _iter = null;
				 			for (int i = 0; filtersList != null && i < filtersList.size(); i++) {
								String id = (String)filtersList.get(i);
								multiFc = filterManager.getFilterCollectionById(id);
								if(multiFc!=null) 
								 {
									_activeFilters = multiFc.getFilters();
									_iter = _activeFilters.iterator();
									while(_iter.hasNext()) {
										filter = (Filter)_iter.next();
										
										if(filter!=null) {
											if(filter instanceof StringFilter)
											{
												strFilter = (StringFilter)filter;
												activeStringFiltersColIndx = strFilter.getColumnsIndexes();
												if(activeStringFiltersColIndx == null) {
													activeFiltersColIndx.clear();
													continue;
												}
										 		for (int x = 0; activeStringFiltersColIndx != null && x < activeStringFiltersColIndx.length; x++) {
										 			if(activeStringFiltersColIndx[x] == colIndx) {
										 				activeFiltersColIndx.add(String.valueOf(activeStringFiltersColIndx[x]));	
										 			}
													
												}
											}
											else {
												if(!(filter instanceof DateFilter) && !(filter instanceof MultiFilter)) {
													activeFiltersColIndx.add(String.valueOf(filter.getColIndex()));
												}
											}
										}
									}
								 }
								
							}
				 		}
				 		else {
				 			if(activeStringFiltersColIndx != null)
				 			{
					 			for (int x = 0; activeStringFiltersColIndx != null && x < activeStringFiltersColIndx.length; x++) {
					 				if(activeStringFiltersColIndx[x] == colIndx) {
					 					activeFiltersColIndx.add(String.valueOf(activeStringFiltersColIndx[x]));	
					 			}	
								
								}
				 			} else {
				 				// A filter with no known column list adds its single column.
				 				activeFiltersColIndx.add(String.valueOf(filter.getColIndex()));	
				 			}
				 		}
				 		
				 		
			 		}
			 	}
			 }
		 }
	 }
	 
	 TextFormatter textFormatter = null;
	 
	 if(activeFiltersColIndx.contains(String.valueOf(colIndx)))
	 {
	 
		 if(activeStringFiltersColIndx!=null && isContain(activeStringFiltersColIndx,colIndx)) {
			 List filtersList = filterManager.createSearchList();
			 if(filtersList!=null) {			 
			     FilterField[] searchList = (FilterField[])filtersList.toArray(
			             new FilterField[filtersList.size()]);
			 	searchManager.setFilterAction(true);
			 	// Passes the term array directly, so the manager's list is not loaded. It is still
			 	// reset to empty afterwards.
			 	textFormatter = searchManager.getStringFormatter(searchList,value,cssCls,"backgroundColor",10);
			 	searchManager.setSearchList(new FilterField[]{});
			 }
			
		 }
		 else {
	         // A range over the whole value; for example, "42" gives the range (0,2).
	         HtmlFormatter wholeFormatter = new HtmlFormatter(0, value.length());
	         wholeFormatter.setCssClass(cssCls);
	         wholeFormatter.setType("backgroundColor");
	         wholeFormatter.setPriority(10);
	         textFormatter = wholeFormatter;
	         value = searchManager.highlightString(
	             value, strStart);	
		 }
	 }
	 else {
		 if(activeStringFiltersColIndx==null || activeStringFiltersColIndx.length == 0 || isContain(activeStringFiltersColIndx,colIndx)) {
			 List filtersList = filterManager.createSearchList();
			 if(filtersList!=null && filtersList.size()> 0) {
				 FilterField[] searchList = (FilterField[])filtersList.toArray(
			             new FilterField[filtersList.size()]);
				 	searchManager.setFilterAction(true);
				 	textFormatter = searchManager.getStringFormatter(searchList,value,cssCls,"backgroundColor",10);
				 	searchManager.setSearchList(new FilterField[]{});
			 }

		 }
	 }
	return textFormatter;
	}
  
	/**
	 * Each map key is a marker type that markings turns into the CSS class; keys without an entry
	 * are skipped. Every StringFilter in each collection is searched with its own fields, in the
	 * collection's iteration order and without length sorting, and the non-null chains are merged.
	 * Filters of other kinds add nothing. Returns null when nothing matched.
	 */
	public TextFormatter getColoredTermStrFormatter(HashMap<String, FilterCollection> colorMarkingFilters, SearchManager searchManager, String value, int colIndx, SearchResultRecord searchResultRecord, UISearchDataModelRecordEventWrapper recordEventWrapper) {
		TextFormatter formatter = null;
		List formatters = new ArrayList();
		if(colorMarkingFilters != null && colorMarkingFilters.size() > 0) {
			Iterator it = colorMarkingFilters.entrySet().iterator();
			Map.Entry entry = null;

			String color = null;
			FilterCollection fc = null;
			String cssClass = null;
			
			while(it.hasNext()) {
				entry = (Map.Entry)it.next();
				color = (String)entry.getKey();
				cssClass = (String)markings.get(color);
				
				if(cssClass == null) {
					continue;
				}
				
				fc = (FilterCollection)entry.getValue();
	
				Filter filter = null;
				if(fc != null)
				{
					List activeFilters = fc.getFilters();
					Iterator iter = activeFilters.iterator();
					while(iter.hasNext())
					{
				
						filter = (Filter)iter.next();
						StringFilter strFilter = null;
						if(filter instanceof StringFilter)
						{
							strFilter = (StringFilter)filter;	
							Collection filterFields = strFilter.getFilterFields();
							if(filterFields != null) {
								FilterField[] searchList = (FilterField[])filterFields.toArray(
				                        new FilterField[filterFields.size()]);
								searchManager.setFilterAction(true);
								formatter = searchManager.getStringFormatter(searchList, value,cssClass,"backgroundColor",10);
								if(formatter != null) {
									formatters.add(formatter);
								}
							}
						}
					}
				}
			}
				
			
		}
	
		if(formatters.size() > 0) {
			if(formatters.size() == 1) {
				formatter= (TextFormatter)formatters.get(0);
			}
			else {
				TextFormatter[] formattersArr = (TextFormatter[])formatters.toArray(new TextFormatter[formatters.size()]);
				formatter = TextFormatter.merge(formattersArr);
			}
		}	
		
		return formatter;
	}
  
  /**
   * Collects knowledge fields into risk buckets as updateKnowledgeTermStr does, but builds a
   * "color" range chain per bucket over the unchanged value. Priority rises with risk: 10 for low,
   * 11 for medium, 12 for high. Non-null chains are merged, and the record wrapper's level is
   * raised as in the string version.
   */
  public TextFormatter getKnowledgeTermStrFormatter(KnowledgeResponse res, SearchManager searchManager, String value, int colIndx, SearchResultRecord searchResultRecord, UISearchDataModelRecordEventWrapper recordEventWrapper) { 
	    List dataList = res.getDataResults();
	    FilterField filter;
	    ArrayList filtersListHigh = new ArrayList();
	    ArrayList filtersListMedium = new ArrayList();
	    ArrayList filtersListLow = new ArrayList();
	    KnowledgeResponseData data;
	    List list;
	    KnowledgeResult result;
	    List filters;
	    HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
	    int riskLevel = -1;
	    int type;
	    
	    int maxRiskLevel = -1;
	    
	    for (int i = 0; dataList != null && i < dataList.size(); i++) {
			data = (KnowledgeResponseData)dataList.get(i);
			list = data.getAllResponseResults();
			for (int j = 0; list != null && j < list.size(); j++) {
				result = (KnowledgeResult)list.get(j);
				filters = result.getFiltersList();
				if(filters != null) {
					for (int k = 0; k < filters.size(); k++) {
						
						Object object = filters.get(k);
						
						filter = null;
						
						if(object instanceof TextResultFilter) {
							filter = KnowledgeLogHelper.convertTextFilterField((TextResultFilter)object);
						}
						else {
							if(object instanceof QueryResultFilter) {
								QueryResultFilter queryFilter  = (QueryResultFilter)object;
								String query = queryFilter.getFilter();
								QueryFilterParser parser = new QueryFilterParser();
								try {
									 AbstractQueryFilter aqf = parser.parseQuery(query, searchResultRecord!=null && searchResultRecord.getLbm()!=null ? searchResultRecord.getLbm().getRecordMask() : null);
									 StringQueryFilter sqf = null;
									 
									if(aqf instanceof StringQueryFilter) {
										sqf = (StringQueryFilter)aqf;
									} else {
										if(aqf instanceof ColumnQueryFilter) {
											ColumnQueryFilter cqf = (ColumnQueryFilter)aqf;
											AbstractQueryFilter aqf0 = cqf.getFilter();
											if(aqf0 instanceof StringQueryFilter) {
												sqf = (StringQueryFilter)aqf0;
											}
										}
									} 
	
									if(sqf != null) {
										int[] cols = sqf.getFilterColumns();
										boolean foundCols = (colIndx ==-1 || cols == null || cols.length == 0 ? true : false);
										if(!foundCols) {
											for (int l = 0; l < cols.length; l++) {
												if(colIndx == cols[l]) {
													foundCols = true;
													break;
												}
											}
										}
										
										AbstractFilter strFil = foundCols ? sqf.getFilter() : null;
										if(strFil != null && strFil instanceof StringFilter) {		
											StringFilter stringFilter = (StringFilter)strFil;
											Collection col = stringFilter.getFilterFields();
											if(col != null) {
												Iterator iter = col.iterator();
												if(iter.hasNext()) {
													filter = (FilterField)iter.next();
												}
											}
										}
									}
									
								}
								catch(Exception e) {
								}
							}
						}
						if(filter != null) {
							riskLevel = result.getRiskLevel();
							if(riskLevel > maxRiskLevel) {
								maxRiskLevel = riskLevel;
							}
							type = riskModel.getRiskType(riskLevel);
		
							switch(type) {
								case 3:
									filtersListMedium.add(filter);
									break;
									
								case 4:
									filtersListHigh.add(filter);
									break;
									
								case 2:
									filtersListLow.add(filter);
									break;
							}
						}
					}
				}
			}
	    } 
	    
	    TextFormatter lowKnowledgeFormatter = null, mediumKnowledgeFormatter = null, highKnowledgeFormatter = null;
	    TextFormatter formatter = null;
	    List formatters = new ArrayList();
	    FilterField[] searchList = null; 
		if(filtersListLow!=null && !filtersListLow.isEmpty())
		{	
			// The array keeps the order in which fields were collected; it is not length-sorted.
			searchList = (FilterField[])filtersListLow.toArray(
		             new FilterField[filtersListLow.size()]);
		 	searchManager.setFilterAction(true);
		 	lowKnowledgeFormatter = searchManager.getStringFormatter(searchList,value,LOW_KNOWLEDGE_FILTER_CLASS,"color",10);
		 	if(lowKnowledgeFormatter != null) {
		 		formatters.add(lowKnowledgeFormatter);
		 	}
		 	searchManager.setSearchList(new FilterField[]{}); 
		}	    
	    
		if(filtersListMedium!=null && !filtersListMedium.isEmpty())
		{		
			searchList = (FilterField[])filtersListMedium.toArray(
		             new FilterField[filtersListMedium.size()]);
		 	searchManager.setFilterAction(true);
		 	mediumKnowledgeFormatter = searchManager.getStringFormatter(searchList,value,MEDIUM_KNOWLEDGE_FILTER_CLASS,"color",11);
		 	if(mediumKnowledgeFormatter != null) {
		 		formatters.add(mediumKnowledgeFormatter);
		 	}
		 	searchManager.setSearchList(new FilterField[]{}); 
		}
 	    
	    

		if(filtersListHigh!=null && !filtersListHigh.isEmpty())
		{		
			searchList = (FilterField[])filtersListHigh.toArray(
		             new FilterField[filtersListHigh.size()]);
		 	searchManager.setFilterAction(true);
		 	highKnowledgeFormatter = searchManager.getStringFormatter(searchList,value,HIGH_KNOWLEDGE_FILTER_CLASS,"color",12);
		 	if(highKnowledgeFormatter != null) {
		 		formatters.add(highKnowledgeFormatter);
		 	}
		 	searchManager.setSearchList(new FilterField[]{}); 
		}
		
	    
		if(maxRiskLevel == 0) {
			maxRiskLevel = -1;
		}
		if(maxRiskLevel > recordEventWrapper.getRiskLevel()) {
			recordEventWrapper.setRiskLevel(maxRiskLevel);	
		}		

		if(formatters.size() > 0) {
			if(formatters.size() == 1) {
				formatter= (TextFormatter)formatters.get(0);
			}
			else {
				TextFormatter[] highlightedFormatters = (TextFormatter[])formatters.toArray(new TextFormatter[formatters.size()]);
				formatter = TextFormatter.merge(highlightedFormatters);
			}
		}
		
    return formatter;
  }
  
  
  
  /**
   * Rates and buckets the risk filter collections as updateFilterRiskTermStr does, then builds
   * "color" range chains with priorities 10, 11 and 12 as getKnowledgeTermStrFormatter does, and
   * returns them merged, or null when nothing matched.
   */
  public TextFormatter getFilterRiskTermStrFormater(SearchManager searchManager, String value, int colIndx,  UISearchDataModelRecordEventWrapper recordEventWrapper, FilterManager fman, ArrayList eventRiskFiltersList) { 
		  
	    ArrayList filtersListHigh = new ArrayList();
	    ArrayList filtersListMedium = new ArrayList();
	    ArrayList filtersListLow = new ArrayList();
	    HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
	    int riskLevel = -1;
	    int type;
	    
	    int maxRiskLevel = -1;
	    
	    if(eventRiskFiltersList != null && eventRiskFiltersList.size() > 0) {
	    	for (int i = 0; i < eventRiskFiltersList.size(); i++) {
				FilterCollection col = (FilterCollection)eventRiskFiltersList.get(i);
				FilterComputationDefUnit[] units = col.getDefUnits();
				riskLevel = -1;
				if(units != null) {
					for(int j = 0; j  <units.length; j++) {
						FilterComputationDefUnit filterComputationDefUnit = units[j];
						if(filterComputationDefUnit.getWeight() > riskLevel) {
							riskLevel = (int)filterComputationDefUnit.getWeight();
						}
					}
					
				}
				if(riskLevel != -1) {
					if(riskLevel > maxRiskLevel) {
						maxRiskLevel = riskLevel;
					}
		
					List filtersList = fman.createSearchList(col);
					if(filtersList != null) {
						type = riskModel.getRiskType(riskLevel);
						switch(type) {
							case 3:
								filtersListMedium.addAll(filtersList);
								break;
								
							case 4:
								filtersListHigh.addAll(filtersList);
								break;
								
							case 2:
								filtersListLow.addAll(filtersList);
								break;
						}
					}
				}
			}
	    }	    
	    
	    TextFormatter lowKnowledgeFormatter = null, mediumKnowledgeFormatter = null, highKnowledgeFormatter = null;
	    TextFormatter formatter = null;
	    List formatters = new ArrayList();
	    FilterField[] searchList = null; 
		if(filtersListLow!=null && !filtersListLow.isEmpty())
		{	
			searchList = (FilterField[])filtersListLow.toArray(
		             new FilterField[filtersListLow.size()]);
		 	searchManager.setFilterAction(true);
		 	lowKnowledgeFormatter = searchManager.getStringFormatter(searchList,value,LOW_KNOWLEDGE_FILTER_CLASS,"color",10);
		 	if(lowKnowledgeFormatter != null) {
		 		formatters.add(lowKnowledgeFormatter);
		 	}
		 	searchManager.setSearchList(new FilterField[]{}); 
		}	    
	    
		if(filtersListMedium!=null && !filtersListMedium.isEmpty())
		{		
			searchList = (FilterField[])filtersListMedium.toArray(
		             new FilterField[filtersListMedium.size()]);
		 	searchManager.setFilterAction(true);
		 	mediumKnowledgeFormatter = searchManager.getStringFormatter(searchList,value,MEDIUM_KNOWLEDGE_FILTER_CLASS,"color",11);
		 	if(mediumKnowledgeFormatter != null) {
		 		formatters.add(mediumKnowledgeFormatter);
		 	}
		 	searchManager.setSearchList(new FilterField[]{}); 
		}
 	    
	    

		if(filtersListHigh!=null && !filtersListHigh.isEmpty())
		{		
			searchList = (FilterField[])filtersListHigh.toArray(
		             new FilterField[filtersListHigh.size()]);
		 	searchManager.setFilterAction(true);
		 	highKnowledgeFormatter = searchManager.getStringFormatter(searchList,value,HIGH_KNOWLEDGE_FILTER_CLASS,"color",12);
		 	if(highKnowledgeFormatter != null) {
		 		formatters.add(highKnowledgeFormatter);
		 	}
		 	searchManager.setSearchList(new FilterField[]{}); 
		}
		
	    
		if(maxRiskLevel == 0) {
			maxRiskLevel = -1;
		}
		if(maxRiskLevel > recordEventWrapper.getRiskLevel()) {
			recordEventWrapper.setRiskLevel(maxRiskLevel);	
		}		

		if(formatters.size() > 0) {
			if(formatters.size() == 1) {
				formatter= (TextFormatter)formatters.get(0);
			}
			else {
				TextFormatter[] highlightedFormatters = (TextFormatter[])formatters.toArray(new TextFormatter[formatters.size()]);
				formatter = TextFormatter.merge(highlightedFormatters);
			}
		}
		
    return formatter;
  }
  
  
  /**
   * Linear scan that stops at the first hit. It returns false for a null or empty array.
   */
  private boolean isContain(int[] arr, int num) {
	  if(arr == null || arr.length == 0 ) {
		  return false;
	  }
	  boolean result = false;
	  for (int i = 0; !result && i < arr.length; i++) {
		result = (arr[i] == num);  
	}
	  return result;
  }
  
  /**
   * Orders FilterFields or Strings by length, longest first. The same reference compares as 0, and
   * null sorts before any non-null value. The cast used for both arguments is chosen by the type
   * of o1.
   */
  private static class FilterLengthComparator implements Comparator,
  Serializable {
	private static final long serialVersionUID = 7591554354381997258L;

	public int compare(Object o1, Object o2) {
        if (o1 == o2) {
            return 0;
        } else if (o1 == null) {
            return -1;
        } else if (o2 == null) {
            return 1;
        }
        
        String str1 = o1 instanceof FilterField ?
        		((FilterField)o1).getEntry() : (String)o1;
        String str2 = o1 instanceof FilterField ?
        		((FilterField)o2).getEntry() : (String)o2;
        
        // For example, "abc" against "ab" gives -1, so "abc" comes first.
        return str1.length() > str2.length() ? -1 : 1;
    }
}       
  
 /**
  * Splits on literal '|' and rejoins with the alternatives longest first; for example,
  * "ab|abcd|abc" becomes "abcd|abc|ab". String.split drops trailing empty pieces, so "a|b|" comes
  * back as two alternatives. Input without '|' is returned unchanged.
  */
 public String sortByStrLength(String term) {
      if(term!=null && term.length()!=0 && term.indexOf("|")>=0) {

          StringBuffer result = new StringBuffer();

          String[] arr = term.split("\\|");

          Arrays.sort(arr, comp);

          for (int i = 0; i < arr.length; i++) {
              if(i > 0) {
                  result.append("|");
              }
              result.append(arr[i]);
          }

          return (result==null ? term : result.toString());

      }

      return term;

    }
  
  /**
   * Shallow copy with a fresh term array. The FilterField elements and the search engine
   * configuration stay shared with the original. The class implements Cloneable, so super.clone
   * does not throw here.
   */
  public Object clone() {
      SearchManager result = null;
      try {
          result = (SearchManager)super.clone();
          FilterField[] list = new FilterField[searchList.length];
          System.arraycopy(searchList, 0, list, 0, searchList.length);
          result.searchList = list; 
      } catch (CloneNotSupportedException e) {
          log.error("Failed to clone SearchManager", e);
      }
      return result;
  }

public boolean isAddTagsSpaces() {
	return addTagsSpaces;
}

/**
 * Pair with removeExtraSpaces to strip the padding from finished output.
 */
public void setAddTagsSpaces(boolean addTagsSpaces) {
	this.addTagsSpaces = addTagsSpaces;
}


}
