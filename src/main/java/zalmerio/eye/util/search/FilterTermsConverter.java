/*
 * Rewrites a search query that uses AND, OR and double quotes into a list of conditions that must
 * all hold, each a set of alternatives joined by '|'. Quoted text is masked first so its
 * separators survive splitting. The query is then cut at OR into groups and each group at AND, and
 * quoted parts come back tagged with CASE_SENSITIVE_TERM_PREFIX. The groups are folded by
 * distributing OR over AND; getFormattedTerm joins the result with ' AND ' and
 * getFormattedTermAsStrings returns it as an array.
 */
package zalmerio.eye.util.search;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FilterTermsConverter {
    
    /**
     * Matches " and " or " AND " with a space on each side, so words such as "android" do not
     * split the term.
     */
    public static final String AND_SEPARATOR_REG_EXP = " (and|AND) ";
    public static final String OR_SEPARATOR_REG_EXP = " (or|OR) ";
    public static final String AND_SEPARATOR = " AND ";
    public static final String OR_SEPARATOR = " OR ";
    /**
     * These placeholders hide ' AND ' and ' OR ' inside quotes while splitting, and
     * updateSeparatoresInTerms swaps them back.
     */
    public static final String AND_IN_COMMAS_SEPARATOR = "#and#";
    public static final String OR_IN_COMMAS_SEPARATOR = "#or#";
    
    /**
     * Prepended with no separator to text taken from between quotes.
     */
    public static final String CASE_SENSITIVE_TERM_PREFIX = "CASE_SENSITIVE_TERM_PREFIX";
    /**
     * Stands for a quote that has a non-space character on each side, as in a"b, so the masking
     * step does not treat it as opening or closing a phrase.
     */
    public static final String COMMAS_SEPARATOR = "#COMMAS#";
    
    public static List getFormattedTermAsList(String term) {
        List listOfAnds = new LinkedList();
        // AND/OR inside quotes are masked so that the splits below only see top-level separators
        term = FilterTermsConverter.updateCommasInTerms(term, false);
        term = FilterTermsConverter.updateSeparatoresInTerms(term, false);
        // For example, a AND b OR c gives the groups a AND b and c.
        String[] arrOfORs = term.split(OR_SEPARATOR_REG_EXP);
        
        String andTerm;
        for(int i=0;arrOfORs != null && i<arrOfORs.length;i++) {
            andTerm = arrOfORs[i];
            List list = new LinkedList();
            if(andTerm != null && andTerm.length() > 0) {
                String[] arrOfANDs = andTerm.split(AND_SEPARATOR_REG_EXP);
                String value;
                for(int j=0;arrOfANDs != null && j<arrOfANDs.length;j++) {
                    value = arrOfANDs[j];
                    if(value != null && value.length() > 0) {
                        value = FilterTermsConverter.updateSeparatoresInTerms(value, true);
                        // Text around a quoted part becomes separate AND entries: x "Foo" gives x
                        // with its trailing space and then the prefix plus Foo. A lone quote
                        // leaves the value whole.
                        if(value.indexOf("\"") > -1) {
                            int startIndex = value.indexOf("\"");
                            int endIndex = value.lastIndexOf("\"");
                            
                            value = updateCommasInTerms(value, true);
                            
                            if(startIndex == endIndex) {
                                list.add(value);
                            } else {
                                if(startIndex == 0) {
                                    list.add(FilterTermsConverter.CASE_SENSITIVE_TERM_PREFIX+value.substring(1, endIndex));
                                } else {
                                    list.add(value.substring(0, startIndex));
                                    list.add(FilterTermsConverter.CASE_SENSITIVE_TERM_PREFIX+value.substring(startIndex+1,endIndex));
                                }
                                if(endIndex < value.length()-1) {
                                    // The text after the closing quote is kept.
                                    list.add(value.substring(endIndex+1));
                                }
                            }
                        } else {
                            list.add(value);
                        }
                    }
                }
            }
            // One array is added per OR group, even when it is empty, as it is for an empty query.
            listOfAnds.add((String[])list.toArray(new String[list.size()]));
        }
        
        //condition here: listOfAnds contains arrays of AND conditions i.e. each string is AND condition
        List resultList = new LinkedList();
        List tempResultList = new LinkedList();
        Iterator it = listOfAnds.iterator();
        int cntr=0;int firstObj=1;
        HashSet andResultsSet = null;
        HashSet orResultsSet = null;
        
        // The first group seeds resultList, and each later group replaces it with every pairing of
        // an old entry and a new value joined by '|'. For a AND b OR c the first group gives [a,
        // b], and c then gives [a|c, b|c], read as (a or c) and (b or c).
        while(it.hasNext()) {
            cntr++;
            String[] andsArr = (String[]) it.next();
            if(cntr == firstObj) {
                andResultsSet = new HashSet();
                String andValue;
                for(int j=0;andsArr != null && j<andsArr.length;j++) {
                    andValue = andsArr[j];
                    // Prefixed values from the first group keep their spaces, while later groups
                    // trim every value; repeats within the first group are dropped.
                    andValue = andValue.indexOf(CASE_SENSITIVE_TERM_PREFIX) == -1?andValue.trim():andValue;
                    
                    if(!andResultsSet.contains(andValue)) {
                        resultList.add(andValue);
                        andResultsSet.add(andValue);
                    }
                }
            } else {
                tempResultList = new LinkedList();
                String andResultObj = "";
                String andObj;
                for(int j=0;andsArr != null && j<andsArr.length;j++) {
                    andObj = andsArr[j].trim();
                    Iterator iter = resultList.iterator();
                    orResultsSet = new HashSet();
                    while(iter.hasNext()) {
                        andResultObj = (String)iter.next();
                        if(andResultObj != null && andObj != null && !andResultObj.equalsIgnoreCase(andObj)) {
                            if(andResultObj != null && andResultObj.length() >0) {
                                andResultObj = andResultObj+"|";
                            }
                            andResultObj = andResultObj+andObj;
                            tempResultList.add(andResultObj);
                        }
                    }
                }
                resultList = tempResultList;
            }
        }
        return resultList;
    }
    
    public static String getFormattedTerm(String term) {
        String result = "";
        List list = getFormattedTermAsList(term);
        // An empty query yields an empty string: the split leaves one empty group, which adds
        // nothing to resultList.
        if(list == null || list.isEmpty()) {
            return result;
        }
        
        Iterator iter = list.iterator();
        String filterTermStr;
        while(iter.hasNext()) {
            filterTermStr = (String)iter.next();
            if(result.length()>0) {
                result = result+AND_SEPARATOR;
            }
            result = result+filterTermStr;
        }
        
        return result;
    }
    
    public static String[] getFormattedTermAsStrings(String term) {
        List list = getFormattedTermAsList(term);
        if(list == null || list.isEmpty()) {
            // Returns null rather than an empty array when there are no conditions.
            return null;
        }
        
        return (String[])list.toArray(new String[0]);
    }
    
    public static String updateSeparatoresInTerms(String term, boolean isReplaceBack) {
        if(term == null) {
            return term;
        }
        
        String result = "";
        if(isReplaceBack) {
            // Undoes both maskings; the placeholders hold no regex metacharacters, so replaceAll
            // matches them literally.
            return term.replaceAll(AND_IN_COMMAS_SEPARATOR, AND_SEPARATOR).replaceAll(OR_IN_COMMAS_SEPARATOR,OR_SEPARATOR).replaceAll(COMMAS_SEPARATOR,"\"");
        } else {
            int startIndx = term.indexOf("\"");
            int endIndx = term.lastIndexOf("\"");
            // This is also true when there is no quote at all, since both indexes are -1, so such
            // text is returned unchanged.
            if(startIndx == endIndx) {
                return term;
            }

            term = term.replaceAll("(\\S)(\")(\\S)", "$1"+COMMAS_SEPARATOR+"$3");

            // Splitting on quotes alternates outside and inside text, starting outside, and only
            // the inside parts are masked and rewrapped. For x AND "p AND q" the result is x AND
            // "p#and#q". Only the uppercase forms with single spaces are masked.
            String[] arr = term.split("\"");
            boolean isInCommas = false;
            for(int i=0;arr != null && i<arr.length;i++) {
                if(arr[i]!=null) {
                    result = result+(isInCommas?
                        "\""+arr[i].replaceAll(AND_SEPARATOR, FilterTermsConverter.AND_IN_COMMAS_SEPARATOR).replaceAll(OR_SEPARATOR,FilterTermsConverter.OR_IN_COMMAS_SEPARATOR)+"\"":
                        arr[i]);
                }
                isInCommas = !isInCommas;
            }
            return result;
        }
    }
    
    public static String updateCommasInTerms(String term, boolean isReplaceBack) {
        if(term == null) {
            return term;
        }
        if(isReplaceBack) {
            return term.replaceAll(COMMAS_SEPARATOR,"\"");
        } else {
            // Matches do not overlap, so in a"b"c only the first quote is replaced, because the b
            // after it is consumed by that match.
            return term.replaceAll("(\\S)(\")(\\S)", "$1"+COMMAS_SEPARATOR+"$3");
        }
    }
}
