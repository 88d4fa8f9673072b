/*
 * Turns one column term of a search computation, such as a quoted name, an ext key, or
 * result.column.name followed by an "as" name and an "in ... format" clause, into a tree of column
 * infos, and from that into the meta query and meta column objects the search uses.
 * parseColumnInfo trims the term and removes "opt.". It hands the display suffix to
 * parseDisplayColumnInfo, splits the rest on '|' into alternatives and, when setCheckForAnd(true)
 * was called first, on '+' into parts. Each piece then goes to parseDefaultColumnInfo.
 * setDefaultParse must likewise be called before parsing to affect how a bare suffix is read. When
 * a marker is given, syntax words are marked on it and the parse errors raised by
 * parseDefaultColumnInfo are marked instead of thrown; updateAutoSuggestions separately proposes
 * columns and the "as"/"in" keywords while a term is typed.
 */
package zalmerio.eye.search.computation.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.query.parser.PositionsQueryMarkeOperation;
import zalmerio.eye.search.query.parser.QueryMarkerSearchComputationOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * One parsed column: its own fields describe the first alternative, orColumns holds the others and
 * andColumns the '+' parts, while the display fields hold what the as/in suffix or the
 * name:/type:/format: properties gave.
 */
public class SearchComputationColumnInfo implements Serializable {

    private static final long serialVersionUID = -872668185626581062L;

    /**
     * Matches a display suffix that starts with "as"; group 1 is the text after it, e.g. "as
     * Total" gives "Total".
     */
    protected static final Pattern asPattern = Pattern.compile("\\s*as\\s+(.+)");

    /**
     * Splits display text at " in " followed by a word and "format": "Total in number format"
     * gives "Total" and "number format". It is applied to the text in its original case.
     */
    protected static final Pattern formatPattern = Pattern.compile("(.*)\\s+in\\s+(\\S+\\s+format.*)");

    /**
     * A display suffix with no name, only the format clause: "in number format" gives "number
     * format".
     */
    protected static final Pattern startFormatPattern = Pattern.compile("in\\s+(\\S+\\s+format.*)");

    /**
     * A whole term with an as-suffix; group 1 ends at the last non-blank before " as ", which is
     * where parseColumnInfo cuts the column part off.
     */
    protected static final Pattern fullAsPattern = Pattern.compile("(.+\\S)\\s+as\\s+.+");

    /**
     * A whole term with a format suffix but no "as"; group 1 is the column part, e.g. "count in
     * number format" gives "count".
     */
    protected static final Pattern fullFormatPattern = Pattern.compile("(.+\\S)\\s+in\\s+(\\S+)\\s+format(.*)");

    protected static final Logger log = Logger.getLogger(SearchComputationColumnInfo.class);

    /**
     * Names that a lowercased piece is compared with before any other rule in
     * parseDefaultColumnInfo.
     */
    static protected final Set<String> predefinedSet = new HashSet();

    /**
     * Maps each external entity key, and several aliases of it, to the lowercased key it stands
     * for; it is filled once in the static block and shared by every instance.
     */
    static protected final HashMap<String, String> extMap = new HashMap<String, String>();

    static {
        predefinedSet.add("logName");
        predefinedSet.add("hostName");
        predefinedSet.add("appName");

        // maps external entity keys and their aliases to the normalized key
        extMap.put(SearchConstants.getExtDataKey("Log").toLowerCase(), SearchConstants.getExtDataKey("Log").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("log name"), SearchConstants.getExtDataKey("Log").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("Log ID").toLowerCase(), SearchConstants.getExtDataKey("Log ID").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("Folder").toLowerCase(), SearchConstants.getExtDataKey("Folder").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("Host").toLowerCase(), SearchConstants.getExtDataKey("Host").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("server"), SearchConstants.getExtDataKey("Host").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("Apps").toLowerCase(), SearchConstants.getExtDataKey("Apps").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("app"), SearchConstants.getExtDataKey("Apps").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("application"), SearchConstants.getExtDataKey("Apps").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("applications"), SearchConstants.getExtDataKey("Apps").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("apptag"), SearchConstants.getExtDataKey("Apps").toLowerCase());

        extMap.put(SearchConstants.getExtDataKey("LogTypes").toLowerCase(), SearchConstants.getExtDataKey("LogTypes").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("sourceTypes"), SearchConstants.getExtDataKey("LogTypes").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("logtype"), SearchConstants.getExtDataKey("LogTypes").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("sourcetype"), SearchConstants.getExtDataKey("LogTypes").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("system"), SearchConstants.getExtDataKey("Systems").toLowerCase());
        
        extMap.put(SearchConstants.getExtDataKey("Filters").toLowerCase(), SearchConstants.getExtDataKey("Filters").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("filter").toLowerCase(), SearchConstants.getExtDataKey("Filters").toLowerCase());
        
        extMap.put(SearchConstants.getExtDataKey("EndTime").toLowerCase(), SearchConstants.getExtDataKey("EndTime").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("end time"), SearchConstants.getExtDataKey("EndTime").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("StartTime").toLowerCase(), SearchConstants.getExtDataKey("StartTime").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("start time"), SearchConstants.getExtDataKey("StartTime").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("EventsCount").toLowerCase(), SearchConstants.getExtDataKey("EventsCount").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("events count"), SearchConstants.getExtDataKey("EventsCount").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("Time").toLowerCase(), SearchConstants.getExtDataKey("Time").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("TimeDiff").toLowerCase(), SearchConstants.getExtDataKey("TimeDiff").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("DistTime").toLowerCase(), SearchConstants.getExtDataKey("DistTime").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("geoip").toLowerCase(), SearchConstants.getExtDataKey("geoip").toLowerCase());
        extMap.put(SearchConstants.getExtDataKey("Representative").toLowerCase(), SearchConstants.getExtDataKey("Representative").toLowerCase());
    }

    /**
     * Returns the shared static map itself, so a caller that changes it changes the lookups of
     * every later parse.
     */
    public static HashMap<String, String> getExtMap() {
        return extMap;
    }

    /**
     * Keys that already start with "ext" are looked up as given; any other name is first turned
     * into an external key by SearchConstants.getExtDataKey. Yields null when the result is
     * neither a key nor an alias in the map.
     */
    public static String getNormalizedExtKey(String origKey) {
        if (origKey.startsWith("ext")) {
            return extMap.get(origKey);
        }
        return extMap.get(SearchConstants.getExtDataKey(origKey));
    }

    /**
     * The term as kept after "opt." and the display suffix are removed, with surrounding quotes
     * still in place; lowerTerm is its lowercased form and is what equals compares.
     */
    protected String term = null;
    protected String lowerTerm = null;

    /**
     * Parts found by parseDefaultColumnInfo; each stays null when its qualifier is absent from the
     * term.
     */
    protected String columnName = null;
    protected String logName = null;
    protected String folderName = null;
    protected String hostName = null;
    protected String appName = null;

    /**
     * resultName is the lowercased text before "column." without its last character;
     * predefinedName is set only for a piece found in predefinedSet.
     */
    protected String resultName = null;
    protected String predefinedName = null;

    /**
     * Built lazily by getMetaQuery and then reused; setMetaQuery replaces or clears the cached
     * one.
     */
    protected SearchDataMetaQuery metaQuery = null;

    /**
     * Decides how a bare display suffix with no name:/type:/format: properties is read: "format",
     * "type", or, for any other value or null, the display name.
     */
    protected String defaultParse = null;

    /**
     * When true, each '|' alternative is further split on '+' into andColumns.
     */
    protected boolean checkForAnd = false;
    
    protected String groupTypeKey = null;

    /**
     * orColumns holds only the alternatives after the first, because the first is parsed into this
     * object; andColumns holds the '+' parts of the object it belongs to.
     */
    protected SearchComputationColumnInfo[] orColumns = null;
    protected SearchComputationColumnInfo[] andColumns = null;

    protected String displayName = null;
    protected String displayFormat = null;
    protected String displayType = null;
    
    /**
     * Set when the term contains "opt."; inputColumnName is the lowercased term that
     * getColumnToVerify returns for plain columns, with the display suffix, quotes and the first
     * "column." removed.
     */
    protected boolean isOptional;
    protected String inputColumnName;
    

    public SearchComputationColumnInfo() {       
        
    }
    
    /**
     * Parses without a marker, so any syntax error is thrown as an exception.
     */
    public void parseColumnInfo(String term, Collection keys) throws Exception {
        parseColumnInfo(term, keys, null);
    }

    /**
     * Example "  opt.Total as Sum" with a marker: the two leading blanks wrap the marker at offset
     * 2, and trimming and removing "opt." leave "Total as Sum". fullAsPattern ends group 1 at 5,
     * so " as Sum" goes to parseDisplayColumnInfo and "Total" is parsed as the column. A null term
     * leaves every field untouched.
     */
    public void parseColumnInfo(String term, Collection keys, QueryMarkerSearchComputationOperation marker) throws Exception {
        if (term == null) {
            return;
        }        

        int spacePos = 0;

        // The blanks in front of the term are folded into a wrapping marker so that later offsets
        // count from the first non-blank character of the trimmed term; spacePos is reset because
        // the wrapper already holds the shift.
        if (marker != null) {
            spacePos = ZalmerioUtil.getFirstNonEmptyPosition(term);
            if (spacePos > 0) {
                marker = new PositionsQueryMarkeOperation(spacePos, marker);
                spacePos = 0;
            }
            
        }
        
        term = term.trim();
        
        // Starts as the whole lowercased term, including any "opt." and display suffix; it is
        // narrowed below once those parts are split off.
        inputColumnName = term.toLowerCase();
        
        // "opt." marks the column as optional and is removed from the term
        isOptional = term.contains("opt.");
        // replace removes every occurrence, not only a leading one, so "opt." anywhere in the term
        // is dropped.
        if (isOptional) {
            term = term.replace("opt.", "");
        }
        
        String lowerTerm = term.toLowerCase();
        
        // The as-form is tried first, so in "x as Name in number format" the whole tail from " as
        // " becomes the display part; the format form applies only when no " as " is present.
        Matcher matcher = fullAsPattern.matcher(lowerTerm);
        if (!matcher.matches()) {
            matcher = fullFormatPattern.matcher(lowerTerm);
            if (!matcher.matches()) {
                matcher = null;
            }
        }
        
        if (matcher != null) {
            // ind is the length of the column part; the display part keeps its leading blanks,
            // which parseDisplayColumnInfo counts for its marker positions.
            int ind = matcher.end(1);
            lowerTerm = lowerTerm.substring(0, ind);
            
            PositionsQueryMarkeOperation positionsParker = marker == null ? null : new PositionsQueryMarkeOperation(spacePos + ind , marker);
            parseDisplayColumnInfo(term.substring(ind), keys, positionsParker);
            term = term.substring(0, ind);
            
            inputColumnName = lowerTerm;

            // An optional ftype column keeps its optional mark right after "ftype." in
            // inputColumnName, e.g. "opt.ftype.size as S" gives "ftype.opt.size".
            if (isOptional && inputColumnName.contains("ftype.")) {
                inputColumnName = inputColumnName.replace("ftype.", "ftype.opt.");
            }
        }
        
        // The fields keep the quotes and any '|' or '+' separators; only the local copies below
        // are unquoted.
        this.term = term;
        this.lowerTerm = lowerTerm;        
        
        
        int markerStartPos = 0;
        // A term wrapped in double quotes is parsed without them, and marks start one character
        // later to skip the opening quote.
        if (term.startsWith("\"") && term.endsWith("\"")) {
            term = term.substring(1, term.length()-1);
            lowerTerm = lowerTerm.substring(1, lowerTerm.length()-1);
            markerStartPos = 1;
            
            inputColumnName = lowerTerm;
            
            if (isOptional && inputColumnName.contains("ftype.")) {
                inputColumnName = inputColumnName.replace("ftype.", "ftype.opt.");
            }
        }
        
        // Marks the column part as a column reference before the pieces are parsed, so the mark is
        // made even if a piece later gets an error mark.
        if (marker != null && term.length() > 0) {
            marker.markWithInfo(markerStartPos, term.length(), term, AutoCompleteSearchQueryMark.COMPLEX_COLUMN_TYPE);
        }
        
               
        inputColumnName = inputColumnName.replaceFirst("column.", "");
        
        

        // String.split drops trailing empty pieces, and a term made only of bars yields no pieces,
        // which leaves every column field unset. With one piece the whole term goes to
        // parseOrColumnInfo.
        String[] cols = term.split("\\|");
        if (cols.length > 0) {
            
            if (cols.length == 1) {
                parseOrColumnInfo(this, term, lowerTerm, keys, marker);
            } else {
                // For "ab|cd" the first piece is parsed at position 0 and position becomes 2; for
                // the second, position++ skips the bar and the shared wrapper is set to 3 before
                // "cd" is parsed.
                PositionsQueryMarkeOperation positionsParker = marker == null ? null : new PositionsQueryMarkeOperation(0, marker);
                
                // One slot fewer than the pieces, since piece 0 fills this object.
                orColumns = new SearchComputationColumnInfo[cols.length - 1];
                int position = 0;
                for (int j = 0; j < cols.length; j++) {
                    if (j == 0) {
                        parseOrColumnInfo(this, cols[j], cols[j].toLowerCase(), keys, positionsParker);
                    } else {
                        position++;
                        if (positionsParker != null) {
                            positionsParker.setPosition(position);
                        }
                        
                        orColumns[j-1] = new SearchComputationColumnInfo();
                        parseOrColumnInfo(orColumns[j-1], cols[j], cols[j].toLowerCase(), keys, positionsParker);
                    }
                    
                    position += cols[j].length();
                }
            }
        }        
    }

    /**
     * Parses one '|' alternative into info, splitting it on '+' into info.andColumns only when
     * checkForAnd is set on the object doing the parsing. With a single '+' piece, or checkForAnd
     * false, the alternative is parsed directly into info.
     */
    protected void parseOrColumnInfo(SearchComputationColumnInfo info, String term, String lowerTerm, Collection keys, QueryMarkerSearchComputationOperation marker) throws Exception {
        if (isCheckForAnd()) {
            String[] cols = term.split("\\+");
            if (cols.length > 0) {
                int position = 0;
                if (cols.length == 1) {
                    parseDefaultColumnInfo(info, term, lowerTerm, keys, marker);
                } else {
                    PositionsQueryMarkeOperation positionsParker = marker == null ? null : new PositionsQueryMarkeOperation(0, marker);
                    // Every '+' piece gets its own object, so info's own column fields stay unset
                    // and the parts live only in andColumns; createMetaQuery later attaches them
                    // as and-queries.
                    info.andColumns = new SearchComputationColumnInfo[cols.length];
                    for (int j = 0; j < cols.length; j++) {
                        if (j < 0) {
                            position++;
                        }
                        if (positionsParker != null) {
                            positionsParker.setPosition(position);
                        }

                        info.andColumns[j] = new SearchComputationColumnInfo();
                        parseDefaultColumnInfo(info.andColumns[j], cols[j], cols[j].toLowerCase(), keys, marker);
                        
                        position += cols[j].length();
                    }
                }
            }
        } else {
            parseDefaultColumnInfo(info, term, lowerTerm, keys, marker);
        }
    }

    /**
     * Fills info from one piece in this order: a predefined name returns at once; an "ext." key is
     * swapped for its normalized key; a term with "column." is cut from the right into column,
     * log, folder, host and apptag names and a result prefix; any other term becomes the column
     * name as written. With a marker, each error is marked over the piece and the method returns,
     * leaving later fields unset; without one it throws.
     */
    protected void parseDefaultColumnInfo(SearchComputationColumnInfo info, String term, String lowerTerm, Collection keys, QueryMarkerSearchComputationOperation marker) throws Exception {
        if (predefinedSet.contains(lowerTerm)) {
            info.predefinedName = lowerTerm;
            info.columnName = predefinedName;
            return;
        }

        // The lowercased piece is looked up; when found, the normalized key replaces both forms of
        // the term, so the rest of the method sees it in lowercase.
        if (lowerTerm.startsWith("ext.")) {
            String extTerm = extMap.get(lowerTerm);
            if (extTerm == null) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Invalid external entity");
                if (marker != null) {
                    marker.markWithError(0, term.length(), term, "Unknown meta column");
                    return;
                } else {
                    throw new Exception(buffer.toString());
                }
            }

            term = extTerm;
            lowerTerm = extTerm;
        }

        // qualifiers are stripped from the end: column, log, folder, host, apptag, then the result name
        int index = lowerTerm.indexOf("column.");
        // Example "res.column.Status": "column." is at 4, so columnName is "Status" with its case
        // kept, and "res." is left for the checks below. The index is found in the lowercased copy
        // and applied to term, which has the same length.
        if (index >= 0) {
            info.columnName = term.substring(index + 7);
            if (info.columnName.length() == 0) {
                if (marker != null) {
                    marker.markWithError(0, term.length(), term, "Column should be followed by a column name");
                    return;
                }
                throw new Exception("Column should be followed by a column name");
            }

            term = term.substring(0, index);
            lowerTerm = lowerTerm.substring(0, index);
            
            // Each qualifier is searched in what is left after the previous cut, and its name runs
            // from after the qualifier to the end of that remainder, so "res.log.app1.column.x"
            // gives the log name "app1." with its dot.
            index = lowerTerm.indexOf("log.");
            if (index >= 0) {
                info.logName = term.substring(index + 4);
                if (info.logName.length() == 0) {
                    if (marker != null) {
                        marker.markWithError(0, term.length(), term, "Log should be followed by a log name");
                        return;
                    }
                    throw new Exception("Log should be followed by a log name");
                }

                term = term.substring(0, index);
                lowerTerm = lowerTerm.substring(0, index);
            }
            
            index = lowerTerm.indexOf("folder.");
            if (index >= 0) {
                info.folderName = term.substring(index + 7);
                if (info.folderName.length() == 0) {
                    if (marker != null) {
                        marker.markWithError(0, term.length(), term, "Folder should be followed by a folder name");
                        return;
                    }
                    throw new Exception("Folder should be followed by a folder name");
                }

                term = term.substring(0, index);
                lowerTerm = lowerTerm.substring(0, index);
            }

            index = lowerTerm.indexOf("host.");
            if (index >= 0) {
                info.hostName = term.substring(index + 5);
                if (info.hostName.length() == 0) {
                    if (marker != null) {
                        marker.markWithError(0, term.length(), term, "Host should be followed by an host name");
                        return;
                    }
                    throw new Exception("Host should be followed by an host name");
                }

                term = term.substring(0, index);
                lowerTerm = lowerTerm.substring(0, index);
            }

            index = lowerTerm.indexOf("apptag.");
            if (index >= 0) {
                info.appName = term.substring(index + 7);
                if (info.appName.length() == 0) {
                    if (marker != null) {
                        marker.markWithError(0, term.length(), term, "AppTag should be followed by an AppTag name");
                        return;
                    }
                    throw new Exception("AppTag should be followed by an AppTag name");
                }

                term = term.substring(0, index);
                lowerTerm = lowerTerm.substring(0, index);
            }
          
            
            // A remainder of one character names no result. A longer one must appear in keys
            // exactly as lowercased, trailing dot included, unless keys is null; resultName then
            // drops the last character, so "res." gives "res".
            if (lowerTerm.length() > 1) {                
                if (keys != null && !keys.contains(lowerTerm)) {
                    if (marker != null) {
                        marker.markWithError(0, term.length(), term, "Unknown result " + term);
                        return;
                    }
                    throw new Exception("Unknown result " + term);
                }

                info.resultName = term.substring(0, term.length() - 1).toLowerCase();
            }
            
            // A term with "column." never falls through to using the whole term as the column
            // name.
            return;
        }
        
        // Plain terms, including normalized ext keys, become the column name unchanged.
        info.columnName = term;       
    }

    /**
     * Reads a display suffix in one of three forms: "as Name [in X format]", "in X format", or
     * bare text, which is split into name:/type:/format: properties when it has any and is
     * otherwise read according to defaultParse. markerPosition follows the offset of the part
     * being read, so keyword and format marks land on the original text.
     */
    public void parseDisplayColumnInfo(String term, Collection keys, QueryMarkerSearchComputationOperation marker) throws Exception {
        // Leading blanks are counted before trimming; e.g. " as Total in number format" gives 1.
        int markerPosition = ZalmerioUtil.getFirstNonEmptyPosition(term);

        int spacePos = markerPosition;
        term = term.trim();
        String lowerTerm = term.toLowerCase();
        Matcher matcher = asPattern.matcher(lowerTerm);
        String formatTerm = null;
        String displayName = null;
        // Trace of " as Total in number format": after trimming, group 1 starts at 3, so
        // markerPosition becomes 4 and term is "Total in number format". formatPattern then yields
        // name "Total" and format "number format", and markerPosition moves by 9 to 13, where the
        // format text begins.
        if (matcher.matches()) {
            if (marker != null) {
                int asIndex = lowerTerm.indexOf("as");
                marker.markWithInfo(markerPosition + asIndex, markerPosition + asIndex + 2, term.substring(asIndex, asIndex + 2), AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
            }

            int index = matcher.start(1);
            markerPosition += index;
            term = term.substring(index);
            lowerTerm = lowerTerm.substring(index);

            // The whole text after "as" is the name unless a format clause is found, which narrows
            // it to the part before " in ".
            if (term.length() > 0) {
                displayName = term;
            }

            Matcher formatMatcher = formatPattern.matcher(term);
            if (formatMatcher.matches()) {

                term = formatMatcher.group(1);

                if (term == null) {
                    term = "";
                }

                if (term.length() > 0) {
                    displayName = term;
                }

                if (marker != null) {
                    // The "in" is located with indexOf in the lowercased text, i.e. at its first
                    // occurrence, and marked as syntax.
                    int inIndex = lowerTerm.indexOf("in");
                    marker.markWithInfo(markerPosition + inIndex, markerPosition + inIndex + 2, lowerTerm.substring(inIndex, inIndex + 2), AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
                }

                lowerTerm = term.toLowerCase();
                formatTerm = formatMatcher.group(2);

                markerPosition += formatMatcher.start(2);
            }               
        } else {
            // Without "as", a suffix that is only a format clause leaves term empty, so no name is
            // taken from it.
            Matcher formatMatcher = startFormatPattern.matcher(term);
            if (formatMatcher.matches()) {

                if (marker != null) {
                    marker.markWithInfo(markerPosition, markerPosition + 2, term.substring(0, 2), AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
                }

                formatTerm = formatMatcher.group(1);
                term = "";
                lowerTerm = term.toLowerCase();

                markerPosition += formatMatcher.start(1);
            }
        }


      // Quotes around what remains are dropped, and marks shift one character to skip the opening
      // quote.
      if (term.startsWith("\"") && term.endsWith("\"")) {
            term = term.substring(1, term.length() - 1);
            lowerTerm = lowerTerm.substring(1, lowerTerm.length() - 1);
            markerPosition++;
        }
        
        // The name from an "as" clause is stored first; a property list read below can still
        // replace it.
        if (displayName != null) {
            setDisplayName(displayName);
        }

        // createSearchDataFormat is called with a marker shifted to the format text; its returned
        // object is not kept, only the format string is stored.
        if (formatTerm != null) {
            PositionsQueryMarkeOperation positionsMarker = marker == null ? null : new PositionsQueryMarkeOperation(markerPosition, marker);
            SearchDataFormat.createSearchDataFormat(formatTerm, positionsMarker);
            setDisplayFormat(formatTerm);
        } else {
            // Example "name:Total type:number": the keys are found at 0 and 11 and sorted, and
            // each slice runs to the next key, giving name "Total " with its trailing blank and
            // type "number". Keys are searched in the lowercased text but cut from term, so the
            // property names keep the typed case, and any text before the first key is ignored.
            String[] propsNames = {"name", "type", "format"};
            boolean isProp = false;
            ArrayList indexesList = new ArrayList();

            for (int i = 0; i < propsNames.length; i++) {
                String name = propsNames[i];
                // Only the first occurrence of each key is used, so a repeated key adds no second
                // entry.
                int index = lowerTerm.indexOf(name + ":");
                if (index >= 0) {
                    isProp = true;
                    indexesList.add(new Integer(index));
                }
            }

            if (isProp) {
                int[] indexes = new int[indexesList.size()];
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i] = ((Integer) indexesList.get(i)).intValue();
                }

                if (indexes.length > 0) {
                    Arrays.sort(indexes);
                }

                String tmpTerm = null;

                Properties prop = new Properties();

                for (int i = 0; i < indexes.length; i++) {
                    int index = indexes[i];
                    if (i < indexes.length - 1) {
                        tmpTerm = term.substring(index, indexes[i + 1]);
                    } else {
                        tmpTerm = term.substring(index);
                    }

                    if (tmpTerm != null) {
                        int keyIndex = tmpTerm.indexOf(":");
                        String key = tmpTerm.substring(0, keyIndex);
                        String value = tmpTerm.substring(keyIndex + 1);
                        prop.setProperty(key, value);
                    }
                }


                // All three setters run, so any property missing from the text becomes null,
                // replacing a value set earlier in this call.
                setDisplayName(prop.getProperty("name"));
                setDisplayType(prop.getProperty("type"));
                setDisplayFormat(prop.getProperty("format"));

                // Here the format is built without a marker, and any exception it throws leaves
                // this method.
                if (displayFormat != null && displayFormat.length() > 0) {
                    SearchDataFormat.createSearchDataFormat(displayFormat);
                }
            } else {
                // Bare text with no properties goes wholly to one field chosen by defaultParse,
                // compared ignoring case.
                if (defaultParse != null) {
                    if (defaultParse.equalsIgnoreCase("format")) {
                        setDisplayFormat(term);
                    } else if (defaultParse.equalsIgnoreCase("type")) {
                        setDisplayType(term);
                    } else {
                        setDisplayName(term);
                    }
                } else {
                    setDisplayName(term);
                }
            }
        }
    }

    /**
     * Works on the query text of this column term and the cursor position held in suggestionsInfo,
     * and ends with at most one kind of suggestion: columns, syntax keywords, or format
     * suggestions. The query and position are rebased as leading blanks, " as " and " in " are
     * passed, and a return without an update leaves nothing suggested at that cursor.
     */
    public void updateAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
        String str;
        String query = suggestionsInfo.getCurrentQuery();
        int spacePos = ZalmerioUtil.getFirstNonEmptyPosition(query);

        // When the first non-blank position equals the query length nothing has been typed yet,
        // and every column is offered by passing an empty prefix.
        if (spacePos == query.length()) {
            suggestionsInfo.updateColumns("");
            return;
        }

        int position = suggestionsInfo.getCurrentPosition();
        if (position < spacePos) {
            return;
        }

        // Leading blanks are cut off the query, the same offset is applied to the stored position,
        // and the rebased position is read back.
        if (spacePos > 0) {
            query = query.substring(spacePos);
            suggestionsInfo.updateCurrentPosition(spacePos);
            suggestionsInfo.setCurrentQuery(query);
            
            position = suggestionsInfo.getCurrentPosition(); 
        }
        
        
        // Suggestions are made only when the cursor is at the end or before a blank, not inside a
        // word.
        if (position < query.length() && query.charAt(position) != ' ') {
            return;
        }        

        // The text before the cursor is tried as a column prefix first; if some column begins with
        // it, columns are offered and nothing else.
        str = query.substring(0, position);
        if (suggestionsInfo.conatinsBeginWithColumn(str)) {
            suggestionsInfo.updateColumns(str);
            return;
        }

        ArrayList<String> syntaxList = new ArrayList<String>();
        String syntaxFilter = "";
        String lowerQuery = query.toLowerCase();

        ZalmerioUtil.getLastNonEmptyPosition(query);

        // " in " is searched only after " as " when there is one, so an " in " inside the column
        // part is not taken for the format keyword.
        int asIndex = lowerQuery.indexOf(" as ");
        int inIndex = asIndex > 0 ? lowerQuery.indexOf(" in ",  asIndex) : lowerQuery.indexOf(" in ");
        
        boolean hasAsName = false;
        
        // Example "count as " with the cursor at 9: asIndex is 5, so the query is cut to the text
        // after " as " and the stored position is updated with offset 9. A cursor at 8, right
        // after "as", offers the "as" keyword filtered by "as"; any other cursor up to 8 suggests
        // nothing.
        if (asIndex > 0) {
            if (position > asIndex) {
                if (position == (asIndex + 3)) {
                    syntaxList.add("as");
                    syntaxFilter = "as";
                } else if (position >= ( asIndex + 4)) {
                    query = query.substring(asIndex + 4);
                    lowerQuery = lowerQuery.substring(asIndex + 4);
                    suggestionsInfo.updateCurrentPosition(asIndex + 4);
                    position = suggestionsInfo.getCurrentPosition();
                    suggestionsInfo.setCurrentQuery(query);
                    
                    String asName = query;
                    // inIndex is made relative to the cut query; while the cursor is still within
                    // the display name before " in ", nothing is suggested.
                    if (inIndex > 0) {
                        inIndex -= asIndex + 4;                        
                        if (position <= inIndex) {
                            return;
                        }
                        
                        asName = query.substring(0, inIndex);
                    }
                    
                    // With no " in " and a blank name so far, nothing is offered; once a name is
                    // typed, the code falls through to the last-word check below, which can offer
                    // "in".
                    hasAsName = asName.trim().length() > 0;
                    
                    if (inIndex == -1 && !hasAsName) {
                        return;
                    }                    
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        // Past " in ", a cursor right after "in" offers the keyword; once in the format text, the
        // query is cut after " in " and SearchDataFormat takes over the suggestions.
        if (inIndex > 0) {
            if (position > inIndex) {
                if (position == (inIndex + 3)) {
                    syntaxList.add("in");
                    syntaxFilter = "in";
                } else if (position >= (inIndex + 4)) {
                    query = query.substring(inIndex + 4);
                    lowerQuery = lowerQuery.substring(inIndex + 4);
                    suggestionsInfo.updateCurrentPosition(inIndex + 4);
                    position = suggestionsInfo.getCurrentPosition();

                    suggestionsInfo.setCurrentQuery(query);

                    SearchDataFormat.updateAutoSuggestions(suggestionsInfo);

                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }


        // With no " in " yet, keywords are offered for the last word: "as" only when none is
        // present, and "in", both filtered by that word. A query with no blank is a single word
        // and gets nothing here.
        if (inIndex == -1) {
            int lastSpace = query.lastIndexOf(' ');
            if (lastSpace == -1) {
                return;
            }

            String posNextWord = position == query.length() ? "" : query.substring(position);
            String lastWord = query.substring(lastSpace + 1);

            // A cursor before the last blank with text after it is inside the term, so nothing is
            // offered.
            if (position <= lastSpace && posNextWord.trim().length() > 0) {
                return;
            }

            if (posNextWord.trim().length() == 0) {
                suggestionsInfo.setStartPosition(suggestionsInfo.getSearchPosition());
            } else {
                suggestionsInfo.updateCurrentPosition(lastSpace + 1);
                suggestionsInfo.setCurrentQuery(lastWord);
            }

            if (asIndex == -1) {
                syntaxList.add("as");
            }
            syntaxList.add("in");
            
            syntaxFilter = lastWord;
        }

        if (!syntaxList.isEmpty()) {
            String[] syntax = syntaxList.toArray(new String[syntaxList.size()]);
            suggestionsInfo.updateSyntax(syntax, syntaxFilter);
        }
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getLowerTerm() {
        return lowerTerm;
    }

    public void setLowerTerm(String lowerTerm) {
        this.lowerTerm = lowerTerm;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getResultName() {
        return resultName;
    }

    public void setResultName(String resultName) {
        this.resultName = resultName;
    }

    public String getPredefinedName() {
        return predefinedName;
    }

    public void setPredefinedName(String predefinedName) {
        this.predefinedName = predefinedName;
    }

    /**
     * Builds the meta query once and caches it; later changes to the parsed fields are not
     * reflected until setMetaQuery(null) clears the cache.
     */
    public SearchDataMetaQuery getMetaQuery() {
        if (metaQuery == null) {
            metaQuery = createMetaQuery();
        }

        return  metaQuery;
    }

    /**
     * Recursively builds queries for andColumns and orColumns and attaches them to this column's
     * simple query, so with checkForAnd set, "a|b+c" yields a tree mirroring the parse. Each call
     * creates new objects and leaves the cached metaQuery untouched.
     */
    public SearchDataMetaQuery createMetaQuery() {
        SearchDataMetaQuery metaQuery = createSimpleMetaQuery();

        if (andColumns != null && andColumns.length > 0) {
            SearchDataMetaQuery[] andMetaQuerues = new SearchDataMetaQuery[andColumns.length];
            for (int i = 0; i < andColumns.length; i++) {
                andMetaQuerues[i] = andColumns[i].createMetaQuery();
            }
            metaQuery.setAndMetaQueries(andMetaQuerues);
        }

        if (orColumns != null && orColumns.length > 0) {
            SearchDataMetaQuery[] orMetaQuerues = new SearchDataMetaQuery[orColumns.length];
            for (int i = 0; i < orMetaQuerues.length; i++) {
                orMetaQuerues[i] = orColumns[i].createMetaQuery();
            }

            metaQuery.setOrMetaQueries(orMetaQuerues);
        }
        return metaQuery;
    }

    /**
     * Copies only this object's own fields; the column name is lowercased while the log, host, app
     * and result names are passed as parsed.
     */
    public SearchDataMetaQuery createSimpleMetaQuery() {
        SearchDataMetaQuery metaQuery = new SearchDataMetaQuery();
        
        metaQuery.setColumnName(columnName == null ? null : columnName.toLowerCase());
        metaQuery.setLogName(logName);
        metaQuery.setHostName(hostName);
        metaQuery.setAppsName(appName);
        metaQuery.setResultName(resultName);
        
        return metaQuery;
    }

    public void setMetaQuery(SearchDataMetaQuery metaQuery) {
        this.metaQuery = metaQuery;
    }

    /**
     * The visible name is the display name when set, else the column name, and an unset or empty
     * display type defaults to "string". The source query is the cached one from getMetaQuery.
     */
    public SearchDataMetaColumnInfo createSearchMetaColumn() {
        SearchDataMetaColumnInfo column = new SearchDataMetaColumnInfo(getShowName(), displayType == null || displayType.length() == 0 ? "string" : displayType, displayFormat);
        column.setGroupTypeKey(getGroupTypeKey());
        column.setSourceMetaQuery(getMetaQuery());
        column.setRealName(getColumnName());
        return column;
    }

    /**
     * Only display values that were set override the existing column: a name also records the
     * parsed column as the real name, and a format is rebuilt from its text. A format that fails
     * to build is logged and the column keeps its previous format; a non-empty format turns
     * linking off.
     */
    public void updateSearchMetaColumn(SearchDataMetaColumnInfo colInfo) {
        if (displayName != null && displayName.length() > 0) {
            colInfo.setRealName(getColumnName());
            colInfo.setColumnName(displayName);
        }

        if (displayType != null && displayType.length() > 0) {
            colInfo.setColumnType(displayType);
        }

        if (displayFormat != null) {
            try {
                colInfo.setColumnFormat(SearchDataFormat.createSearchDataFormat(displayFormat));

                if (displayFormat.length() > 0) {
                    colInfo.setLinkable(false);
                }
            } catch (Exception e) {
                log.error("Failed to create column format " + displayFormat,  e);
            }
            
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public void setDisplayFormat(String displayFormat) {
        this.displayFormat = displayFormat;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    /**
     * Prefers a non-empty display name over the column name.
     */
    public String getShowName() {        
        return displayName != null && displayName.length() > 0 ? displayName : getColumnName();
    }

    /**
     * The column's part of a merge query, with its leading space: merged data holds the column
     * under its show name, so it is read and shown again under that name (" name as name").
     */
    public String getMergeColumnName() {
        String name = getShowName();
        return String.format(" %s as %s", name, name);
    }

    public SearchComputationColumnInfo[] getOrColumns() {
        return orColumns;
    }

    public void setOrColumns(SearchComputationColumnInfo[] orColumns) {
        this.orColumns = orColumns;
    }

    /**
     * True for every column that is not a predefined name, including ext and result columns.
     */
    public boolean isInputColumn() {
        return  predefinedName == null;
    }    
    
    /**
     * Plain columns (no result, not predefined) verify by inputColumnName; a result column with a
     * column name verifies as "result.column", e.g. "res" and "Status" give "res.Status";
     * predefined columns yield null.
     */
    public String getColumnToVerify() {
        if (resultName == null && predefinedName == null) {
            return getInputColumnName();
        }

        if (resultName != null && resultName.length() > 0 && getColumnName() != null && getColumnName().length() > 0 ) {
            return resultName + "." + getColumnName();
        }
        
        return null;
    }

    public String getDefaultParse() {
        return defaultParse;
    }

    public void setDefaultParse(String defaultParse) {
        this.defaultParse = defaultParse;
    }

    public SearchComputationColumnInfo[] getAndColumns() {
        return andColumns;
    }

    public void setAndColumns(SearchComputationColumnInfo[] andColumns) {
        this.andColumns = andColumns;
    }

    public boolean isCheckForAnd() {
        return checkForAnd;
    }

    public void setCheckForAnd(boolean checkForAnd) {
        this.checkForAnd = checkForAnd;
    }

    public boolean isOptional() {
        return isOptional;
    }
    

    public String getInputColumnName() {
        return inputColumnName;
    }
    
    /**
     * Two infos are equal only when both have been parsed (lowerTerm non-null), their lowercased
     * terms match, and their or- and and-alternatives are equal element by element, which recurses
     * through this method. Display settings and qualifier names are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        
        if(obj instanceof SearchComputationColumnInfo) {
            SearchComputationColumnInfo colInfo = (SearchComputationColumnInfo)obj;        
            boolean result = (lowerTerm != null && colInfo.lowerTerm != null && lowerTerm.equals(colInfo.lowerTerm));
            result = result && Arrays.equals(orColumns, colInfo.orColumns);
            result = result && Arrays.equals(andColumns, colInfo.andColumns);
            return result;
        }        
        return false;
    }

    public String getGroupTypeKey() {
        return groupTypeKey;
    }

    public void setGroupTypeKey(String groupTypeKey) {
        this.groupTypeKey = groupTypeKey;
    }
    
}
