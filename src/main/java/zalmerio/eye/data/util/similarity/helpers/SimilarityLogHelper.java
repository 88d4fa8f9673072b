/*
 * Turns a similarity result bucket into a transient filter collection, optionally bounded by a
 * time range. getFilterForResult walks the bucket's text filters and cuts each into fragments at
 * <TEXT> placeholders and at runs of <NUMBER> placeholders. Every fragment goes through
 * createTextFilter, which trims it, checks it against the lexical filter, strips leading
 * punctuation and wraps what is left in a StringFilter. When a mask and a start or end time are
 * given, a DateFilter on the mask's date column is appended, and the collection is created if no
 * text filter produced one. convertTextFilter is a separate path that wraps a whole text filter as
 * it is.
 */
package zalmerio.eye.data.util.similarity.helpers;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.util.similarity.admin.filters.SimilarityResultsBucketFilter;
import zalmerio.eye.data.util.similarity.admin.filters.SimilarityTextResultFilter;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioLexicalFilter;
import zalmerio.eye.util.ZalmerioUtil;

public class SimilarityLogHelper {

    public SimilarityLogHelper() {
    }
    
    /**
     * Text filters only: with no mask and both times -1, the date branch never runs.
     */
    public static FilterCollection getFilterForResult(SimilarityResultsBucket result) {
        return getFilterForResult(result, null, -1, -1);
    }

    /**
     * Returns null when result is null, or when it has no filters and no date constraint applies;
     * -1 for either time means unset.
     */
    public static FilterCollection getFilterForResult(SimilarityResultsBucket result, 
            RecordMask mask, long startTime, long endTime) {
        FilterCollection col = null;
        if (result != null) {
            SimilarityResultsBucketFilter[] filters = result.getFilters();
            if (filters != null && filters.length > 0) {
                col = new FilterCollection();
                col.setTransientFilter(true);
                String name = result.getName();
                // The name is cut to its first 30 characters plus "...", then placeholders become
                // spaces and the text is HTML-encoded, so the encoding works on the already
                // shortened name.
                if (name != null && name.length() > 30) {
                    name = name.substring(0,30) + "...";
                }
                name = ZalmerioUtil.replaceAll(name, "<TEXT>", " ");
                name = WebUtil.doHTMLEncoding(name);
                col.setName(name);
                // Group 1 is a leading run of punctuation blocks, each optionally followed by
                // whitespace, and group 3 is the rest; "-- : connection lost" gives "connection
                // lost". It is compiled once and reused for every fragment.
                Pattern p = Pattern.compile("(^(\\p{Punct}+\\s*)+)(.*)");
                for (int i = 0; i < filters.length; i++) {
                    // Only filters of type "text" contribute, and the cast relies on that type
                    // string.
                    if (filters[i].getType().equals("text")) {
                        String filterString = ((SimilarityTextResultFilter)filters[i]).getFilter();
                        if (filterString != null) {
                            // Numbers become split points too: a run such as "<NUMBER> <NUMBER>"
                            // collapses into one <TEXT>, so "user <NUMBER> <NUMBER> logged
                            // in<TEXT>at" splits into "user ", " logged in" and "at".
                            filterString = filterString.replaceAll("\\<NUMBER\\>(\\s\\<NUMBER\\>)*", "<TEXT>");
                            String[] filterStrings = filterString.split("<TEXT>");
                            for (int j = 0; j < filterStrings.length; j++) {
                                // Fragments that are too short or rejected come back null and are
                                // dropped.
                                Filter f = createTextFilter(filterStrings[j], p);
                                if (f != null) {
                                    col.addFilter(f);
                                }
                            }
                        }
                    }
                }                
            }
            
            // A date filter is built when either time differs from -1, but each bound is set only
            // when it is positive, so a time of 0 yields a date filter with no bound on that side.
            if (mask != null && (startTime != -1 || endTime != -1)) {
                DateFilter df = new DateFilter();
                df.setColInd(mask.getDateColumnIndex());
                df.setIndexing(mask);
                df.setTimeOpType(0);
                df.setTimeGap(-1L);
                df.setTimeType(-1);
                if (startTime > 0) {
                    df.setMinDate(new Date(startTime));
                }
                if (endTime > 0) {
                    df.setMaxDate(new Date(endTime));
                }
                df.updateMinTime();
                // With no text filters there is no collection yet, so the date-only collection is
                // named "report".
                if (col == null) {
                    col = new FilterCollection();
                    col.setName("report");
                    col.setTransientFilter(true);
                }
                col.addFilter(df);
            }
        }
        return col;
    }

    /**
     * Keeps the filter string whole and passes its regular-expression flag through; unlike
     * createTextFilter, it does no trimming, splitting or lexical check.
     */
    public static Filter convertTextFilter(SimilarityTextResultFilter resultFilter) {
        String str = resultFilter.getFilter();
        StringFilter filter = new StringFilter();
        FilterField field = new FilterField(str, false, resultFilter.isRegExp());
        filter.addField(field);
        
        return filter;
    }

    /**
     * Returns null for null input, for fragments of one character or less, and for fragments the
     * lexical filter rejects. The lexical check sees the trimmed fragment before leading
     * punctuation is stripped, and the length is checked again afterwards: "- a" passes the first
     * check at length 3 if accepted, strips to "a" and is dropped.
     */
    public static Filter createTextFilter(String filterStr, Pattern p) {
        if (filterStr == null) {
            return null;
        }
        //removing leading and trailing whitespace
        filterStr = filterStr.trim();
        
        ZalmerioLexicalFilter lexicalFilter = ZalmerioLexicalFilter.getInstance();
        if (filterStr.length() > 1 && lexicalFilter.isWordAccepted(filterStr)) {
            Matcher m = p.matcher(filterStr);
            if (m.matches()) {
                filterStr = m.group(3);
            }
            if (filterStr.length() <= 1) {
                return null;
            }
            StringFilter filter = new StringFilter();
            // The argument that convertTextFilter fills from isRegExp() is false here.
            FilterField field = new FilterField(filterStr, false, false);
            filter.addField(field);
            
            return filter;
        }
        return null;
    }    
}
