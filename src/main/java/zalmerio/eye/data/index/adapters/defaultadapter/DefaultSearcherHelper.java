/*
 * Converts search terms into the marker-based text syntax used by the default index adapter, and
 * turns parsed Lucene queries back into record-level query objects. updateSearchTerm and
 * createColumnsString encode negation, column restrictions and operation types as text markers
 * inside a term; getWrapper strips those markers again, and the create*Query methods use what it
 * finds to configure RecordQuery, RecordMultiTermQuery, RecordPhraseQuery or BooleanRecordQuery
 * objects, each paired with an inner RecordQuery on "xplgrecend". Other methods turn document hits
 * into sorted LogSearchResult lists, bucket them over time windows, build "in
 * log./folder./apptag." clauses, mark input blocks and IP-like tokens in strings, and build
 * time-range filters from date terms. Prefix lists and a few settings are read from Configuration
 * once, when the class loads.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.CalendarRangeFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.query.QueryFilterRequest;
import zalmerio.eye.data.filters.query.TimeRangeQueryFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.BooleanRecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MatchedRecordsQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.PrefixRecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.RecordMultiTermQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.RecordPhraseQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.RecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.RegExpRecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.WildcardRecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.ZalmerioRecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.DateSearchQueryWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.util.date.ScorerTimeRangeFilter;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewNode;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Constants;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class DefaultSearcherHelper {
	
    /**
     * Filled by the static block from "defaultIndexerPrefs" split on commas; updateWildCardPrefix
     * prepends each entry to tokens that start with a wildcard.
     */
    public static String[] WORD_PREF = null;
    /**
     * Filled by the static block from "defaultIndexerSpecialPrefs" split on single whitespace
     * characters; each entry is written after a backslash when used.
     */
    public static String[] SPECIAL_WORD_PREF = null;
    /**
     * Default list of 26 letters and 10 digits, so WORD_PREF holds 36 entries unless the property
     * is set.
     */
    public static String DEF_WORD_PREF = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,0,1,2,3,4,5,6,7,8,9";
    /**
     * Space-separated, unlike DEF_WORD_PREF, because several of these characters, including the
     * comma, are themselves entries.
     */
    public static String DEF_SPECIAL_WORD_PREF = "[ ] ( ) - = : ; ! ~ @ # $ % ^ + , < > { } \" ' / \\";
    
    /**
     * With optimizeNullSearch on, updateSearchTerm compares a term to this value ignoring case and
     * appends the first column number instead of adding a column marker.
     */
    public final static String XPLG_NULL = "XPLGNULL";
    public final static String XPLG_NULL_LOWER_CASE = "xplgnull";
    /**
     * XPLG_NOT is written in front of a negated single term and XPLG_GROUP_NOT in front of a
     * negated group; getWrapper finds either one ignoring case and removes its first occurrence.
     */
    public final static String XPLG_NOT = "XPLGNOT";
    public final static String XPLG_GROUP_NOT = "XPLGGROUPNOT";
    public final static String XPLG_REG_EXP = "XPLGRE";
    public final static String XPLG_REG_EXP_START = XPLG_REG_EXP + "START"; 
    public final static String XPLG_REG_EXP_END = XPLG_REG_EXP + "END"; 
    /**
     * Lowercase start marker, a lazy capture and the lowercase end marker; the match is
     * case-sensitive, so only lowercase markers are found. getWrapper reads the captured group as
     * a decimal character code.
     */
    public final static String XPLG_REG_EXP_PATTERN = (XPLG_REG_EXP_START).toLowerCase()
            																					+ "(.+?)"
            																					+ (XPLG_REG_EXP_END).toLowerCase();
    /**
     * Each pair brackets a list of column numbers joined by XPLG_COLUMN_DELIMITER;
     * createColumnsString writes one pair and getWrapper reads it back, choosing the operation
     * type by which start marker it finds.
     */
    public static final String XPLG_COLUMN_EQUALS_START = "XPLGCOLEQST";
    public static final String XPLG_COLUMN_EQUALS_END = "XPLGCOLEQEND";
    public static final String XPLG_COLUMN_CONTAINS_START = "XPLGCOLCONTAINSST";
    public static final String XPLG_COLUMN_CONTAINS_END = "XPLGCOLCONTAINSEND";
    public static final String XPLG_COLUMN_NOT_EQUALS_START = "XPLGCOLNOTEQST";
    public static final String XPLG_COLUMN_NOT_EQUALS_END = "XPLGCOLNOTEQEND";   
    public static final String XPLG_COLUMN_LESS_THAN_START = "XPLGCOLLTST";
    public static final String XPLG_COLUMN_LESS_THAN_END = "XPLGCOLLTEND";
    public static final String XPLG_COLUMN_LESS_THAN_OR_EQUALS_START = "XPLGCOLLTOREQST";
    public static final String XPLG_COLUMN_LESS_THAN_OR_EQUALS_END = "XPLGCOLLTOREQEND";
    public static final String XPLG_COLUMN_GREATER_THAN_START = "XPLGCOLGTST";
    public static final String XPLG_COLUMN_GREATER_THAN_END = "XPLGCOLGTEND";
    public static final String XPLG_COLUMN_GREATER_THAN_OR_EQUALS_START = "XPLGCOLGTOREQST";
    public static final String XPLG_COLUMN_GREATER_THAN_OR_EQUALS_END = "XPLGCOLGTOREQEND";
    public static final String XPLG_COLUMN_RANGE_START = "XPLGCOLRANGEST";
    public static final String XPLG_COLUMN_RANGE_END = "XPLGCOLRANGEEND";
    /**
     * getWrapper splits the column list on the lowercase form of this value, so
     * "xplgcoleqst3or5xplgcoleqend" yields columns {3, 5}.
     */
    public static final String XPLG_COLUMN_DELIMITER = "OR";
    public static final String XPLG_RECORD_START = "XPLGRECORDST";
    public static final String XPLG_WILDCARD_START = "XPLGWILDCARDST";
    public static final String XPLG_WILDCARD_END = "XPLGWILDCARDEND";
    /**
     * Same form as XPLG_REG_EXP_PATTERN; createRecordPhraseQueryFromPhraseQuery builds such a
     * marker with code 42 and getWrapper turns each match back into one character and sets the
     * wildcard flag.
     */
    public static final String XPLG_WILDCARD_PATTERN = (XPLG_WILDCARD_START).toLowerCase()
            																					+ "(.+?)"
            																					+ (XPLG_WILDCARD_END).toLowerCase();
    public static final String XPLG_BACKSLASH = "XPLGBACKSLASH";
    
    /**
     * Captured once at class load; updateLogSearchQuery compares each query's time zone ID with
     * it.
     */
    public static final String CURRENT_TIME_ZONE_ID = TimeZone.getDefault().getID();
    
    /**
     * Read once at class load, 20.0 when the property is absent.
     */
    public static final double INDEX_SEARCH_PERCENTAGE = Configuration.getInstance().
    						getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.indexSearchPercentage", 
    								20.0);
    
    protected static final Logger log = Logger.getLogger(DefaultSearcherHelper.class);
    
    static {
    	// Runs once, so changes to either property after the class is loaded are not seen by
    	// updateWildCardPrefix.
    	String wordPref = Configuration.getInstance().getPropertiesManager().getProperty("defaultIndexerPrefs", 
    			DEF_WORD_PREF);
    	String specialPref = Configuration.getInstance().getPropertiesManager().getProperty("defaultIndexerSpecialPrefs", 
    			DEF_SPECIAL_WORD_PREF);
    	WORD_PREF = wordPref.split(",");
    	// Splitting on a single whitespace character means two spaces in a row yield an empty
    	// entry, which then adds an alternative made of a bare backslash plus the token.
    	SPECIAL_WORD_PREF = specialPref.split("\\s");
    }
    
	/**
	 * Rewrites each whitespace-separated token into a parenthesized group. A token starting with
	 * '*' becomes an OR of the bare token and every prefix followed by the original token; a token
	 * starting with '?' becomes an OR of every prefix followed by the bare token, each marked with
	 * '+' when isUseAllwords is set; other tokens are just wrapped. With WORD_PREF {a, b} and
	 * SPECIAL_WORD_PREF {[}, "*foo" becomes "((foo)||(a*foo)||(b*foo)||(\[*foo))". Tokens are
	 * joined by " && " when isUseAllwords is set, else by a space.
	 */
	public static String updateWildCardPrefix(String searchString, boolean isUseAllwords){
		String[] tokens = searchString.split("\\s");
		for(int i =0; i<tokens.length;i++){
			StringBuffer sb = new StringBuffer();
			String token = tokens[i];
			if(token.startsWith("*")){
				String tok = token.substring(1);
				// Strips the whole leading run of wildcards, so "*?*foo" leaves "foo"; the
				// prefixed alternatives below still use the original token with its leading '*'.
				while(tok.startsWith("?") || tok.startsWith("*")){
					tok = tok.substring(1);
				}
				sb.append("(" + tok + ")");
				for(int j =0;j<WORD_PREF.length;j++){
					if(sb.length()>0){
						sb.append("||");
					}
					sb.append("(" + WORD_PREF[j] + token + ")");
				}
				// No emptiness check is needed here because the bare token was already appended
				// above.
				for(int j =0;j<SPECIAL_WORD_PREF.length;j++){
					sb.append("||");
					sb.append("(\\" + SPECIAL_WORD_PREF[j] + token + ")");
				}
				tokens[i] = "(" + sb.toString() + ")";
			}else if(token.startsWith("?")){
				String tok = token.substring(1);
				while(tok.startsWith("?") || tok.startsWith("*")){
					tok = tok.substring(1);
				}
				for(int j =0;j<WORD_PREF.length;j++){
					if(sb.length()>0){
						sb.append("||");
					}
					sb.append("(" + (isUseAllwords?"+":"")+WORD_PREF[j] + tok + ")");
					
				}
				// In this branch the buffer starts empty, so the check keeps a leading "||" from
				// appearing when WORD_PREF is empty.
				for(int j =0;j<SPECIAL_WORD_PREF.length;j++){
					if(sb.length()>0){
						sb.append("||");
					}
					sb.append("(" + (isUseAllwords?"+":"")+"\\" + SPECIAL_WORD_PREF[j] + tok + ")");
				}
				tokens[i] = "(" + sb.toString() + ")";
			}else{
				tokens[i] = "(" + tokens[i] + ")";
			}
		}
		// Tokens are joined in their original order; an input with no whitespace yields a single
		// group.
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < tokens.length; i++) {
			if(i != 0){
				result.append(isUseAllwords?" && ":" ");
			}
			result.append(tokens[i]);
		}
		return result.toString();
	}
	
	/**
	 * A leaf term is treated as a one-element child list and flagged as the root query, so a
	 * negation on it becomes a flag rather than a text marker; a composite term passes its own
	 * children and is not treated as root.
	 */
	public static SearchTerm createLuceneSearchTerm(SearchTerm searchTerm, boolean searchEngineSearch) throws Exception{
		SearchTerm[] children = null;
		if(searchTerm.hasChildren()){
			children = searchTerm.getChildren();
		}else{
			children = new SearchTerm[]{searchTerm};
		}
		
		return updateSearchTerm(searchTerm, 
				children, searchEngineSearch, searchTerm.getColumns(), !searchTerm.hasChildren());
	}
	
	/**
	 * Clones the input and rebuilds it from its children: each child is converted to the Lucene
	 * term type, nested composites are converted recursively, column and negation markers are
	 * written into the text, and all children with the same string type are folded into one string
	 * joined by AND or OR. Date children keep their own entry. The folded entries become the
	 * clone's children, or replace it when its children operator is -1. With a null child array
	 * the default search adapter converts the term instead.
	 */
	public static SearchTerm updateSearchTerm(SearchTerm searchTerm, SearchTerm[] terms, 
			boolean searchEngineSearch, int[] columns, boolean isRootQuery) throws Exception{
		// Read on every call, so a property change takes effect on the next conversion; false when
		// absent.
		boolean optimizeNullSearch = Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("index.adapters.defaultadapter.optimizeNullSearch", false);
		SearchTerm luceneSearchTerm = (SearchTerm)searchTerm.clone();
		if(terms != null){
			luceneSearchTerm.setChildren(new ArrayList());
			SearchTerm term = null;
			// Keyed by the string type as text; each put replaces the entry for that type, so
			// every type ends up with one folded term. The map is a HashMap, so the order of the
			// resulting children is not defined.
			HashMap searchTerms = new HashMap();
			int childOp = luceneSearchTerm.getChildrenOperator();
			// Children operator 1 joins folded children with " AND "; any other value joins them
			// with " OR ".
			boolean isAnd = (childOp == 1);
			String op = (isAnd?" AND ":" OR ");
			// Stays -1 until a child has been stored, which lets an all-star child at the first
			// position be handled specially below.
			int lastStringType = -1;
			boolean allStringTypesAreWord = true;
			SearchTerm prevTerm = null;
			SearchTerm luceneTerm = null;
			for (int i = 0; i < terms.length; i++) {
				boolean isBoolean = false;
				boolean isAll = false;
				String searchString = null;
				term = terms[i];
				term = (SearchTerm)term.clone();
				boolean isNot = term.isNot();
				boolean isRegExp = term.isRegExp();
				searchString = term.getTerm();
				int orgStringType = term.getStringType();
				// A child made only of '*' characters, not exact-match and not of string type 3,
				// matches everything; "***" qualifies, "*a" does not. It skips conversion and gets
				// a plain Lucene term carrying the raw text.
				isAll = orgStringType != 3
					&& searchString != null 
					&& Pattern.matches("\\*+", searchString)
					&& !term.isExactMatch();
				if(!isAll){
					// A clone is converted so the loop's own term keeps its original flags for the
					// checks that follow.
					luceneTerm = SearchTermConverter.
						convertSearchTerm((SearchTerm)term.clone(), SearchTerm.LUCENE_TERM_TYPE);
				}else{
					luceneTerm = new SearchTerm(searchString, SearchTerm.LUCENE_TERM_TYPE, term.getOpType());
				}
				// Columns passed in by the caller take precedence; a child's own columns apply
				// only when none were passed.
				int[] cols = columns;
				if(cols == null && term.getColumns() != null){
					cols = term.getColumns();
				}
				// A composite result is converted recursively as a non-root term with the resolved
				// columns, and marked boolean so it gets neither a column prefix nor phrase quotes
				// below.
				if(luceneTerm != null && luceneTerm.hasChildren()){
					term = updateSearchTerm(term, term.getChildren(), 
							searchEngineSearch, cols, false);
					luceneTerm = term;
					isBoolean = true;
				}
				String columnsPrefix = createColumnsString(cols, term.getOpType());
				// A null converted term counts as string type 1 when choosing its map key.
				int stringType = luceneTerm != null?luceneTerm.getStringType():1;
				String termKey = "" + stringType;
				// date terms are kept aside and not merged into the boolean search string
				if(stringType != SearchTerm.DATE){
					if(!isAll){
						// The term already stored for this string type supplies the left operand
						// when this child is folded in below.
						prevTerm = (SearchTerm)searchTerms.get(termKey);
						String prevString = prevTerm != null?prevTerm.getTerm():null;
						// The regular-expression flag also turns on when the child has term type
						// 2, as reported by isRegExp.
						isRegExp |= isRegExp(term);
						searchString = SearchTermConverter.getFormattedTerm(luceneTerm);
						// With the optimization on, a null search gets the first column number
						// appended instead of a column marker, so "XPLGNULL" restricted to columns
						// {4} becomes "XPLGNULL4"; a term with the force flag set goes through the
						// normal column prefixing instead.
						if(optimizeNullSearch && !term.isForceUseNonOptimizeNullSearch() 
								&& searchString != null && searchString.equalsIgnoreCase(XPLG_NULL)
								&& luceneTerm != null){
							if(luceneTerm.getColumns() != null && luceneTerm.getColumns().length > 0){
								searchString = searchString + luceneTerm.getColumns()[0];
							}
						}else{
							// For example columns {2} with op type 1 give
							// "XPLGCOLEQST2XPLGCOLEQEND" in front of the term text.
							if(columnsPrefix.length() > 0 && !isBoolean){
								searchString = columnsPrefix + searchString;
							}
						}
						// At the root level negation stays a flag on the term. Below the root a
						// simple term gets an XPLG_NOT prefix, while a group is wrapped as
						// "(XPLGGROUPNOT...)" and its flags are cleared so the negation is not
						// applied twice.
						if(isNot){
							boolean updateRoot = isRootQuery;
							// A term forced to the non-optimized null search always uses the text
							// markers, even at the root.
							if(optimizeNullSearch && term.isForceUseNonOptimizeNullSearch()
									&& luceneTerm != null){
								updateRoot = false; 
							}
							if(updateRoot){
								luceneTerm.setNot(true);
							}else{
								if(!isBoolean){
									searchString = XPLG_NOT + searchString;
								}else{
									searchString = "(" + XPLG_GROUP_NOT + searchString + ")";
									isNot = false;
									luceneTerm.setNot(false);
								}
							}
						}
						// Multi-word, whole-word, non-boolean text is quoted as a phrase, so disk
						// full becomes "disk full"; text containing " or " or " and " in any case
						// is left unquoted unless the term is exact-match, so the words still act
						// as operators.
						if(luceneTerm.isMatchWholeWords() && searchString.indexOf(" ") != -1 && !isBoolean
							&& (luceneTerm.isExactMatch() 
								|| (searchString.toLowerCase().indexOf(" or ") == -1 
									&& searchString.toLowerCase().indexOf(" and ") == -1))){
							searchString = "\"" + searchString + "\"";
						}
						// Folds this child into the one stored for its type: with children
						// operator 1, stored text "x" and new text "y" give "(x AND y)", and the
						// result is then treated as a boolean term.
						if(searchString != null && searchString.length() > 0 && prevString != null 
							&& prevString.length() > 0){
							searchString = "(" + prevString + op + searchString + ")";
							isBoolean = true;
						}
					}else if(lastStringType == -1){
						if(childOp == 2){
							return luceneTerm;
						}else if(childOp == 1){
							continue;
						}
					}
					luceneTerm.setTerm(searchString);
					luceneTerm.setBoolean(isBoolean);
					// Every non-date term is marked as whole-word matching after the quoting
					// decision above has been made.
					luceneTerm.setMatchWholeWords(true);
					if(isBoolean){
						// A folded boolean string is never treated as exact-match.
						luceneTerm.setExactMatch(false);
						// A folded term is marked negated only when the current child is negated
						// and there was no earlier term or that earlier term was negated too.
						if((prevTerm == null || prevTerm.isNot()) && isNot){
							luceneTerm.setNot(isNot);
						}
					}
					luceneTerm.setRegExp(isRegExp);
				}else{
					// A date child keeps the clone from being reset to string type 1 below.
					allStringTypesAreWord = false;
				}
				searchTerms.put(termKey, luceneTerm);
				lastStringType = stringType;
			}

			// Only when no date child was seen is the result forced to string type 1.
			if(allStringTypesAreWord){
				luceneSearchTerm.setStringType(1);
			}
			
			Iterator it = searchTerms.entrySet().iterator();
			SearchTerm subTerm = null;
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry)it.next();
				String termKey = (String)entry.getKey();
				subTerm = (SearchTerm)entry.getValue();
				String searchString = subTerm.getTerm();
				// Each stored term is flattened: its children are dropped and only its folded text
				// is kept.
				subTerm.setChildren(new ArrayList());
				if(subTerm.isBoolean()){
					subTerm.setTerm(searchString);
				}
				// A children operator of -1 means the result is no composite: the first entry the
				// iterator yields replaces it and the loop stops, so later entries are not used.
				if(luceneSearchTerm.getChildrenOperator() != -1){
					try {
						luceneSearchTerm.addSearchTerm(subTerm);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					luceneSearchTerm = subTerm;
					break;
				}
			}
			// A single child is unwrapped so the caller receives the child itself; two or more
			// children make the result a boolean-operation term.
			if(luceneSearchTerm.getNumberOfChildren() == 1){
				if(subTerm != null){
					luceneSearchTerm = subTerm;
				}
			}else if(luceneSearchTerm.getNumberOfChildren() > 1){
				luceneSearchTerm.setOpType(SearchTerm.BOOLEAN_OP_TYPE);
			}
		}else{
			// With no child array, conversion is left entirely to the default search adapter.
			luceneSearchTerm = SearchEngineManager.getInstance().
						getDefaultSearchAdapter().convertSearchTermToSearcher(luceneSearchTerm);
		}
		// The original term's negation is applied as a flag unless the final text already starts
		// with a negation marker, so negation is never encoded twice.
		if(searchTerm.isNot()){
			String searchString = luceneSearchTerm.getTerm();
			if(!searchString.startsWith(XPLG_NOT) && !searchString.startsWith(XPLG_GROUP_NOT)){
				luceneSearchTerm.setNot(true);
			}
		}
		return luceneSearchTerm;
	}

	/**
	 * Chooses the marker pair from the operation type, with the contains pair as the default, and
	 * wraps the column numbers joined by the delimiter; columns {1, 3} with op type 1 give
	 * "XPLGCOLEQST1OR3XPLGCOLEQEND". Null or empty columns give an empty string, which callers
	 * check before prefixing.
	 */
	protected static String createColumnsString(int[] columns, int opType){
		String xplgColumnStart = XPLG_COLUMN_CONTAINS_START;
		String xplgColumnEnd = XPLG_COLUMN_CONTAINS_END;
		if(opType == 1){
			xplgColumnStart = XPLG_COLUMN_EQUALS_START;
			xplgColumnEnd = XPLG_COLUMN_EQUALS_END;
		}else if(opType == 2){
			xplgColumnStart = XPLG_COLUMN_NOT_EQUALS_START;
			xplgColumnEnd = XPLG_COLUMN_NOT_EQUALS_END;
		}else if(opType == SearchTerm.SMALLER_THAN_OP_TYPE){
			xplgColumnStart = XPLG_COLUMN_LESS_THAN_START;
			xplgColumnEnd = XPLG_COLUMN_LESS_THAN_END;
		}else if(opType == SearchTerm.SMALLER_THAN_OR_EQUALS_OP_TYPE){
			xplgColumnStart = XPLG_COLUMN_LESS_THAN_OR_EQUALS_START;
			xplgColumnEnd = XPLG_COLUMN_LESS_THAN_OR_EQUALS_END;
		}else if(opType == SearchTerm.GREATER_THAN_OP_TYPE){
			xplgColumnStart = XPLG_COLUMN_GREATER_THAN_START;
			xplgColumnEnd = XPLG_COLUMN_GREATER_THAN_END;
		}else if(opType == SearchTerm.GREATER_THAN_OR_EQUALS_OP_TYPE){
			xplgColumnStart = XPLG_COLUMN_GREATER_THAN_OR_EQUALS_START;
			xplgColumnEnd = XPLG_COLUMN_GREATER_THAN_OR_EQUALS_END;
		}else if(opType == SearchTerm.RANGE_OP_TYPE){
			xplgColumnStart = XPLG_COLUMN_RANGE_START;
			xplgColumnEnd = XPLG_COLUMN_RANGE_END;
		}

		if(columns != null && columns.length > 0){
			StringBuffer sb = new StringBuffer(xplgColumnStart);
			for (int i = 0; i < columns.length; i++) {
				if(i > 0){
					sb.append(XPLG_COLUMN_DELIMITER);
				}
				sb.append(String.valueOf(columns[i]));
				
			}
			sb.append(xplgColumnEnd);
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * Only term type 2 counts as a regular expression; a null term gives false.
	 */
	public static boolean isRegExp(SearchTerm searchTerm){
		if(searchTerm == null){
			return false;
		}
		if(searchTerm.getTermType() == 2){
			return true;
		}
		return false;
	}
	
	/**
	 * Carries a built record query with the properties getWrapper decoded from its text;
	 * createBooleanRecordQuery reads isNot and groupProperties directly to move a group negation
	 * onto the enclosing boolean query.
	 */
	public static class QueryWrapper{
		
		Query query;
		boolean isNot;
		int opType;
		int[] columns;
		boolean regExp;
		boolean wildcard;
		/**
		 * Set when the query text carried the XPLG_GROUP_NOT marker.
		 */
		boolean groupProperties;
		
		public QueryWrapper(Query query, boolean isNot, int opType, int[] columns, 
				boolean regExp, boolean wildcard, boolean groupProperties){
			this.query = query;
			this.isNot = isNot;
			this.opType = opType;
			this.columns = columns;
			this.regExp = regExp;
			this.wildcard = wildcard;
			this.groupProperties = groupProperties;
		}
		
		public Query getQuery(){
			return query;
		}
		
		public void setQuery(Query query){
			this.query = query;
		}
	}
	
	/**
	 * Same as the full overload with allowSimpleRecordScorer set to false.
	 */
	public static QueryWrapper createRecordQueryFromTermQuery(TermQuery query, 
			RecordMask recordMask, int[] columns, boolean isNot, boolean exactMatch,
			DateSearchResults dateSearchResults){
		return createRecordQueryFromTermQuery(query, recordMask, columns, isNot, exactMatch, 
				dateSearchResults, false);
	}
	
	/**
	 * Decodes the markers in the term text with getWrapper; the decoded columns, negation and
	 * operation type replace the passed-in values. Numerical operations go to a multi-term query,
	 * decoded regular expressions to a RegExpRecordQuery and decoded wildcards to a
	 * WildcardRecordQuery; anything else becomes a RecordQuery on the stripped text with a
	 * matching inner query.
	 */
	public static QueryWrapper createRecordQueryFromTermQuery(TermQuery query, RecordMask recordMask, 
			int[] columns, boolean isNot, boolean exactMatch,
			DateSearchResults dateSearchResults, boolean allowSimpleRecordScorer){
		Term term = query.getTerm();		
		String field = term.field();
		String text = term.text();
		int opType = Constants.OperationTypes.CONTAINS;
		boolean groupProperties = false;
		if(text != null){
			SearchStringWrapper wrapper = getWrapper(text, false, exactMatch);
			text = wrapper.searchString;
			columns = wrapper.columns;
			isNot = wrapper.isNot;
			opType = wrapper.opType;
			groupProperties = wrapper.isGroup;
			// getWrapper turns negation on when it sees a not-equals marker, so a not-equals
			// column without a group marker becomes an equals test that is negated, for example
			// opType 2 with isNot true becomes opType 1 with isNot true.
			if(opType == 2 && isNot 
					&& !groupProperties){
				opType = 1;
			}
			if(Constants.OperationTypes.isNumericalOperationType(opType)){
				// The original query, markers included, is passed on, so the multi-term builder
				// decodes the text again itself.
				return createRecordMultiTermQueryFromTermQuery(query, recordMask, 
						columns, isNot, dateSearchResults);
			}else if(wrapper.regExp){
				// The stripped text is passed on; the decoded columns are passed as well, so that
				// builder keeps them instead of re-reading markers.
				return createRegExpRecordQueryFromTerm(new Term(term.field(), text), recordMask, 
						columns, isNot, opType, dateSearchResults);
			}else if(wrapper.wildcard){
				return createWildcardRecordQueryFromTerm(new Term(term.field(), text), recordMask, 
						columns, isNot, opType, dateSearchResults);
			}
		}
		RecordQuery recordQuery = new RecordQuery(new Term(field, text));
		recordQuery.setRecordMask(recordMask);
		recordQuery.setColumns(columns);
		// A group negation is kept off the record query itself and returned in the wrapper, where
		// createBooleanRecordQuery applies it to the enclosing boolean query instead.
		recordQuery.setNot(isNot && !groupProperties);
		recordQuery.setOpType(opType);
		recordQuery.setDateSearchResults(dateSearchResults);
		recordQuery.setAllowSimpleRecordScorer(allowSimpleRecordScorer);
		
		// Every builder in this class pairs its query with an inner RecordQuery on the
		// "xplgrecend" term that copies the mask, columns, negation, operation type and date
		// results.
		RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
		innerQuery.setRecordMask(recordMask);
		innerQuery.setColumns(columns);
		innerQuery.setNot(isNot && !groupProperties);
		innerQuery.setOpType(opType);
		innerQuery.setDateSearchResults(dateSearchResults);
		recordQuery.setInnerQuery(innerQuery);
		
		return new QueryWrapper(recordQuery, isNot, opType, columns, false, false, groupProperties);
	}
	
	/**
	 * Takes field and text from the term query and hands them to the field-and-text builder below.
	 */
	public static QueryWrapper createRecordMultiTermQueryFromTermQuery(TermQuery query, 
			RecordMask recordMask, int[] columns, 
			boolean isNot, DateSearchResults dateSearchResults){
		Term term = query.getTerm();		
		String field = term.field();
		String text = term.text();
		return createRecordMultiTermQueryFromTermQueryFieldAndText(field, text,
				recordMask, columns, isNot, dateSearchResults);
	}

	/**
	 * Decodes markers from the text, turns a negated opType 2 into a negated opType 1, and builds
	 * a RecordMultiTermQuery over the "contents" field with a matching inner query. A null text
	 * keeps the passed columns and negation with a contains operation type.
	 */
	public static QueryWrapper createRecordMultiTermQueryFromTermQueryFieldAndText(String field, String text,
			RecordMask recordMask, int[] columns, boolean isNot, DateSearchResults dateSearchResults){
		int opType = Constants.OperationTypes.CONTAINS;
		boolean groupProperties = false;
		if(text != null){
			SearchStringWrapper wrapper = getWrapper(text);
			text = wrapper.searchString;
			columns = wrapper.columns;
			isNot = wrapper.isNot;
			opType = wrapper.opType;
			if(opType == 2 && isNot){
				opType = 1;
			}
			groupProperties = wrapper.isGroup;
		}
		RecordMultiTermQuery recordQuery = new RecordMultiTermQuery("contents", new Term(field, text));
		recordQuery.setRecordMask(recordMask);
		recordQuery.setColumns(columns);
		recordQuery.setNot(isNot);
		recordQuery.setOpType(opType);
		recordQuery.setDateSearchResults(dateSearchResults);
		
		RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
		innerQuery.setRecordMask(recordMask);
		innerQuery.setColumns(columns);
		innerQuery.setNot(isNot);
		innerQuery.setOpType(opType);
		innerQuery.setDateSearchResults(dateSearchResults);
		recordQuery.setInnerQuery(innerQuery);
		
		return new QueryWrapper(recordQuery, isNot, opType, columns, false, false, groupProperties);
	}
	
	/**
	 * Decodes with regular-expression markers replaced and exact-match handling off.
	 */
	protected static SearchStringWrapper getWrapper(String searchString){
		return getWrapper(searchString, false);
	}
	
	/**
	 * Decodes with exact-match handling off.
	 */
	protected static SearchStringWrapper getWrapper(String searchString, boolean keepRegexpLiterals){
		return getWrapper(searchString, keepRegexpLiterals, false);
	}
	
	/**
	 * Strips markers from a term text in a fixed order: the group-negation marker, the negation
	 * marker, the first column marker found, then regular-expression and wildcard character-code
	 * markers. Each marker found sets its flag in the returned wrapper, and the column marker also
	 * sets the columns and operation type. With keepRegexpLiterals the code markers stay in the
	 * text though their flags are still set.
	 */
	protected static SearchStringWrapper getWrapper(String searchString, boolean keepRegexpLiterals, boolean exactMatch){
		boolean isNot = false;
		boolean regExp = false;
		boolean wildcard = false;
		boolean isGroup = false;
		int[] columns = null;
		int opType = 0;
		// Found ignoring case and removed once, wherever it occurs: "abcXPLGGROUPNOTfoo" becomes
		// "abcfoo", with both negation and group set.
		int ind = searchString.toLowerCase().indexOf(XPLG_GROUP_NOT.toLowerCase());
		if(ind != -1){
			int len = XPLG_GROUP_NOT.length();
			if(ind == 0){
				searchString = searchString.substring(len);
			}else{
				searchString = searchString.substring(0, ind) + searchString.substring(ind + len);
			}
			isNot = true;
			isGroup = true;
		}
		// Removed once the same way; both markers together still leave isNot true.
		ind = searchString.toLowerCase().indexOf(XPLG_NOT.toLowerCase());
		if(ind != -1){
			int len = XPLG_NOT.length();
			if(ind == 0){
				searchString = searchString.substring(len);
			}else{
				searchString = searchString.substring(0, ind) + searchString.substring(ind + len);
			}
			isNot = true;
		}
		// detect the column marker and derive the operation type from it
		String xplgColumnStart = XPLG_COLUMN_EQUALS_START.toLowerCase();
		String xplgColumnEnd = XPLG_COLUMN_EQUALS_END.toLowerCase();       
		// The first marker type found in this chain wins, equals first and range last; with no
		// column marker at all the operation type is contains.
		int colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
		if(colStart == -1){
			xplgColumnStart = XPLG_COLUMN_CONTAINS_START.toLowerCase();
			xplgColumnEnd = XPLG_COLUMN_CONTAINS_END.toLowerCase();
			colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
			if(colStart == -1){
				xplgColumnStart = XPLG_COLUMN_NOT_EQUALS_START.toLowerCase();
				xplgColumnEnd = XPLG_COLUMN_NOT_EQUALS_END.toLowerCase();
				colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
				if(colStart == -1){
					xplgColumnStart = XPLG_COLUMN_LESS_THAN_START.toLowerCase();
					xplgColumnEnd = XPLG_COLUMN_LESS_THAN_END.toLowerCase();
					colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
					if(colStart == -1){
						xplgColumnStart = XPLG_COLUMN_LESS_THAN_OR_EQUALS_START.toLowerCase();
						xplgColumnEnd = XPLG_COLUMN_LESS_THAN_OR_EQUALS_END.toLowerCase();
						colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
						if(colStart == -1){
							xplgColumnStart = XPLG_COLUMN_GREATER_THAN_START.toLowerCase();
							xplgColumnEnd = XPLG_COLUMN_GREATER_THAN_END.toLowerCase();
							colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
							if(colStart == -1){
								xplgColumnStart = XPLG_COLUMN_GREATER_THAN_OR_EQUALS_START.toLowerCase();
								xplgColumnEnd = XPLG_COLUMN_GREATER_THAN_OR_EQUALS_END.toLowerCase();
								colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
								if(colStart == -1){
									xplgColumnStart = XPLG_COLUMN_RANGE_START.toLowerCase();
									xplgColumnEnd = XPLG_COLUMN_RANGE_END.toLowerCase();
									colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
									if(colStart == -1){
										opType = Constants.OperationTypes.CONTAINS;
									}else{
										opType = Constants.OperationTypes.BETWEEN;
									}
								}else{
									opType = Constants.OperationTypes.GREATER_THAN_OR_EQUALS;
								}
							}else{
								opType = Constants.OperationTypes.GREATER_THAN;
							}
						}else{
							opType = Constants.OperationTypes.LESS_THAN_OR_EQUALS;
						}
					}else{
						opType = Constants.OperationTypes.LESS_THAN;
					}
				}else{
					// A not-equals marker toggles negation, so together with an XPLG_NOT marker
					// the two cancel and isNot ends false while opType stays 2.
					opType = 2;
					isNot = !isNot;
				}
			}else{
				opType = Constants.OperationTypes.CONTAINS;
			}
		}else{
			opType = 1;
		}
		if(colStart != -1){
			int colEnd = searchString.toLowerCase().indexOf(xplgColumnEnd);
			// Columns are read only when the end marker lies after the start marker; each entry
			// between them must parse as an int, otherwise Integer.parseInt throws
			// NumberFormatException.
			if(colEnd > colStart){
				String colPrefix = searchString.substring(colStart + xplgColumnStart.length(), colEnd);
				String[] colsArr = colPrefix.split(XPLG_COLUMN_DELIMITER.toLowerCase());
				columns = new int[colsArr.length];

				for (int i = 0; i < colsArr.length; i++) {
					columns[i] = Integer.parseInt(colsArr[i]);
				}
				if(colStart > 0){
					searchString = searchString.substring(0, colStart) + searchString.substring(colEnd + 1);
				}else{
					// A marker at the front is cut through the end of its end marker:
					// "xplgcoleqst2xplgcoleqendfoo" leaves "foo" with columns {2} and opType 1.
					searchString = searchString.substring(colEnd + xplgColumnEnd.length());
				}
			}
		}
        // Each "xplgrestart<n>xplgreend" is replaced by the single character whose code is the
        // decimal number n; the pattern is compiled on every call.
        Pattern p = Pattern.compile(XPLG_REG_EXP_PATTERN);        
        Matcher m = p.matcher(searchString);
        StringBuffer sb = new StringBuffer();
        boolean matchFound = false;
        while (m.find()) {
            String g = m.group(1);
            // The lazy group must be all digits; anything else makes Integer.parseInt throw out of
            // this method.
            int cValue = Integer.parseInt(g);
            char c = (char)cValue;
            String replacement = String.valueOf(c);
            // appendReplacement treats a backslash or dollar sign specially, so it is escaped here to be
            // emitted as a literal. The wildcard loop below does not do this.
            if (replacement.equals("\\") || replacement.equals("$")) { // needs extra escaping for m.appendReplacement
                replacement = "\\" + replacement;
            }
            m.appendReplacement(sb, replacement);
            if (!matchFound) {
            	matchFound = true;
            }
        }
        m.appendTail(sb);
        // The regular-expression flag is set even when keepRegexpLiterals keeps the marker text.
        if (matchFound){
        	if(!keepRegexpLiterals){
        		searchString = sb.toString();
        	}
            regExp = true;
        }
        
        p = Pattern.compile(XPLG_WILDCARD_PATTERN);        
        m = p.matcher(searchString);
        sb = new StringBuffer();
        matchFound = false;
		// For an exact match containing a wildcard marker, Lucene special characters are escaped
		// first and a fresh matcher is built, because the old one is bound to the previous text
		// and has already advanced past a match.
		if(exactMatch && m.find()){
			searchString = SearchTermConverter.updateLuceneSpecialChars(
				searchString, true
			);
			m = p.matcher(searchString);
		}
        while (m.find()) {
            String g = m.group(1);
            int cValue = Integer.parseInt(g);
            char c = (char)cValue;
            m.appendReplacement(sb, String.valueOf(c));
            if (!matchFound) {
            	matchFound = true;
            }
        }
        m.appendTail(sb);
        if (matchFound){
        	if(!keepRegexpLiterals){
        		searchString = sb.toString();
        	}
            wildcard = true;
        }
		// When no marker is present the text comes back unchanged with opType 1 for equals
		// markers, contains otherwise, and no columns.
		return new SearchStringWrapper(searchString, isNot, columns, opType, regExp, wildcard, isGroup);
	}
	
	/**
	 * Holds what getWrapper decoded from a term text; callers read its package-visible fields
	 * directly.
	 */
	static class SearchStringWrapper {
		String searchString;
		boolean isNot;
		int opType;
		int[] columns;
		boolean regExp;
		boolean wildcard;
		boolean isGroup;
		
		public SearchStringWrapper(String searchString, boolean isNot, int[] columns, 
				int opType, boolean regExp, boolean wildcard, boolean isGroup){
			this.searchString = searchString;
			this.isNot = isNot;
			this.columns = columns;
			this.opType = opType;
			this.regExp = regExp;
			this.wildcard = wildcard;
			this.isGroup = isGroup;
		}
	}
	
	/**
	 * Decodes markers from the prefix text; a decoded wildcard makes a WildcardRecordQuery, any
	 * other text a PrefixRecordQuery over "contents", each with a matching inner query. A null
	 * text leaves the wrapped query null. Unlike the term builders, opType 2 is passed on as
	 * decoded.
	 */
	public static QueryWrapper createPrefixRecordQueryFromPrefixQuery(PrefixQuery query, 
			RecordMask recordMask, int[] columns, boolean isNot, DateSearchResults dateSearchResults){
		Term term = query.getPrefix();
		String field = term.field();	
		String text = term.text();
		boolean isWildcard = false;
		int opType = Constants.OperationTypes.CONTAINS;
		boolean groupProperties = false;
		if(text != null){
			SearchStringWrapper wrapper = getWrapper(text);
			text = wrapper.searchString;
			columns = wrapper.columns;
			isNot = wrapper.isNot;
			isWildcard = wrapper.wildcard;
			groupProperties = wrapper.isGroup;
			opType = wrapper.opType;
		}
		RecordMultiTermQuery recordMultiTermQuery = null;
		if(text != null){
			if(isWildcard){
				// A trailing '*' gives the wildcard the prefix meaning, so "ab?" becomes "ab?*".
				if(!text.endsWith("*")){
					text = text + "*";
				}
				recordMultiTermQuery = new WildcardRecordQuery(new Term(field, text));
			}else{
				recordMultiTermQuery = new PrefixRecordQuery("contents", new Term(field, text));
			}
			recordMultiTermQuery.setRecordMask(recordMask);
			recordMultiTermQuery.setColumns(columns);
			recordMultiTermQuery.setNot(isNot);
			recordMultiTermQuery.setOpType(opType);
			recordMultiTermQuery.setDateSearchResults(dateSearchResults);
			
			RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
			innerQuery.setRecordMask(recordMask);
			innerQuery.setColumns(columns);
			innerQuery.setNot(isNot);
			innerQuery.setOpType(opType);
			innerQuery.setDateSearchResults(dateSearchResults);
			recordMultiTermQuery.setInnerQuery(innerQuery);
		}	
		return new QueryWrapper(recordMultiTermQuery, isNot, opType, columns, false, false, groupProperties);
	}	
	
	/**
	 * Decodes columns, negation and group from the wildcard text; the decoded operation type is
	 * not taken, so the wrapper reports contains, the wildcard query gets no operation type, and
	 * the inner query always uses op type 1.
	 */
	public static QueryWrapper createWildcardRecordQueryFromWildcardQuery(WildcardQuery query, 
			RecordMask recordMask, int[] columns, boolean isNot,
			DateSearchResults dateSearchResults){
		Term term = query.getTerm();
		String field = term.field();	
		String text = term.text();
		int opType = Constants.OperationTypes.CONTAINS;
		boolean groupProperties = false;
		if(text != null){
			SearchStringWrapper wrapper = getWrapper(text);
			text = wrapper.searchString;
			columns = wrapper.columns;
			isNot = wrapper.isNot;
			groupProperties = wrapper.isGroup;
		}
		WildcardRecordQuery wildcardRecordQuery = new WildcardRecordQuery(new Term(field, text));
		wildcardRecordQuery.setRecordMask(recordMask);
		wildcardRecordQuery.setColumns(columns);
		wildcardRecordQuery.setNot(isNot);
		wildcardRecordQuery.setDateSearchResults(dateSearchResults);
		
		RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
		innerQuery.setRecordMask(recordMask);
		innerQuery.setColumns(columns);
		innerQuery.setNot(isNot);
		innerQuery.setOpType(1);
		innerQuery.setDateSearchResults(dateSearchResults);
		wildcardRecordQuery.setInnerQuery(innerQuery);
		
		return new QueryWrapper(wildcardRecordQuery, isNot, opType, columns, false, true, groupProperties);
	}
	
	/**
	 * Converts each clause of a Lucene boolean query into the matching record query and collects
	 * them in a BooleanRecordQuery. Clause queries get no date results of their own; only the
	 * combined query receives them. Numerical clauses on the same column are merged into one
	 * range, a group negation found in a clause moves to the whole query, and a negated result is
	 * rewritten by reformatBooleanRecordQuery. Null clauses give null.
	 */
	public static QueryWrapper createBooleanRecordQuery(BooleanQuery booleanQuery, 
			RecordMask recordMask, int[] columns, boolean isNot, boolean exactMatch, 
			DateSearchResults dateSearchResults){
		BooleanRecordQuery booleanRecordQuery = new BooleanRecordQuery();
		BooleanClause[] clauses = booleanQuery.getClauses();
		if (clauses == null){
			return null;
		}else{
			int opType = Constants.OperationTypes.CONTAINS;
			boolean groupProperties = false;
			// A single TermQuery clause without negation is converted directly; other single
			// clauses go through the loop below.
			if(clauses.length == 1 && clauses[0].getQuery() instanceof TermQuery && !isNot
					&& !BooleanClause.Occur.MUST_NOT.equals(clauses[0].getOccur())){
				Query q = clauses[0].getQuery();
				clauses[0].getOccur();
				return createRecordQueryFromTermQuery(
						(TermQuery)q, recordMask, columns, false, 
						exactMatch, dateSearchResults, true);
			}else{
				// Maps a column number to the first clause holding a multi-term query on that
				// column, so later clauses on it can be merged into that clause.
				HashMap columnClauses = new HashMap();
				for (int i = 0; i<clauses.length; i++) {
					Query q = clauses[i].getQuery();
					BooleanClause.Occur o = clauses[i].getOccur();
					QueryWrapper qw = null;
					if (q instanceof TermQuery) {
						qw = createRecordQueryFromTermQuery((TermQuery)q, recordMask, columns, 
								false, exactMatch, null, false);
					} else if (q instanceof PrefixQuery) {
						qw = createPrefixRecordQueryFromPrefixQuery((PrefixQuery)q, 
								recordMask, columns, false, null);
					} else if (q instanceof WildcardQuery) {
						qw = createWildcardRecordQueryFromWildcardQuery((WildcardQuery)q, 
								recordMask, columns, false, null);
					} else if (q instanceof BooleanQuery) {
						qw = createBooleanRecordQuery((BooleanQuery)q, recordMask, 
								columns, isNot, exactMatch, null);
					} else if (q instanceof PhraseQuery) {
						qw = createRecordPhraseQueryFromPhraseQuery((PhraseQuery)q, 
								recordMask, columns, false, exactMatch, null);
					}
					int col = -1;
					RecordMultiTermQuery mergedQuery = null;
					boolean addClauseToMap = false;
					if(qw != null && qw.query != null){
						// numerical queries on the same column are merged into a single range query
						if(qw.query instanceof RecordMultiTermQuery){
							RecordMultiTermQuery multiTermQuery = (RecordMultiTermQuery)qw.query;
							col = multiTermQuery.getColumn();
							// A column of -1 means the query is not tied to one column, so it is
							// never merged or recorded.
							if(col != -1){
								BooleanClause prevColClause = (BooleanClause)columnClauses.get(new Integer(col));
								if(prevColClause != null){
									RecordMultiTermQuery prevColQuery = (RecordMultiTermQuery)prevColClause.getQuery();
									if(prevColQuery != null){
										// On success the earlier clause now holds the merged range
										// and this clause is not added: "col 3 > 10" and "col 3 <
										// 20" become one BETWEEN clause "10 - 20".
										mergedQuery = mergeNumericalQueries(prevColQuery, multiTermQuery);
										if(mergedQuery != null){
											prevColClause.setQuery(mergedQuery);
										}
									}
								}else{
									addClauseToMap = true;
								}
							}
						}
						// When merging fails, for example two lower bounds on one column, the
						// clause is added separately, but the map keeps the first clause for later
						// merges.
						if(mergedQuery == null){
							BooleanClause bc = new BooleanClause(qw.query, o);
							booleanRecordQuery.add(bc);
							if(addClauseToMap){
								columnClauses.put(new Integer(col), bc);
							}
							
							// A clause negated by a group marker loses its own flag and negates
							// the whole boolean query instead.
							if(qw.groupProperties && qw.isNot){
								qw.isNot = false;
								isNot = true;
							}
						}
					}
				}
			}
			booleanRecordQuery.setNot(isNot);
			booleanRecordQuery.setDateSearchResults(dateSearchResults);
			// A negated query with several clauses is rewritten so that no negation flag remains
			// on the boolean query itself.
			if(booleanRecordQuery.isNot()){
				reformatBooleanRecordQuery(booleanRecordQuery);
			}
			return new QueryWrapper(booleanRecordQuery, isNot, opType, columns, false, false, groupProperties);
		}
	}

	/**
	 * Updates a BooleanQuery with isNot=true to a BooleanQuery that
	 * returns the same result as the original, but with isNot=false.
	 * All MUST clauses are replaced with SHOULD clauses and vice
	 * versa, and the isNot attribute for all non-boolean queries are
	 * flipped.
	 * 
	 * @param booleanQuery
	 */
	protected static void reformatBooleanRecordQuery(BooleanRecordQuery booleanQuery){
		if(!booleanQuery.isNot()){
			return;
		}
		BooleanClause[] clauses = booleanQuery.getClauses();
		if (clauses == null){
			return;
		}else{
			// A single clause is left as is, and the query keeps its negation flag.
			if(clauses.length == 1){
				return;
			}else{
				for (int i = 0; i < clauses.length; i++) {
					Query q = clauses[i].getQuery();
					BooleanClause.Occur o = clauses[i].getOccur();
					// MUST_NOT clauses keep their occurrence; only MUST and SHOULD are swapped.
					if(BooleanClause.Occur.MUST.equals(o)){
						clauses[i].setOccur(BooleanClause.Occur.SHOULD);
					}else if(BooleanClause.Occur.SHOULD.equals(o)){
						clauses[i].setOccur(BooleanClause.Occur.MUST);
					}
					
					// The recursive call returns at once unless the nested boolean query is itself
					// negated.
					if(q instanceof BooleanRecordQuery){
						BooleanRecordQuery brq = (BooleanRecordQuery)q;
						reformatBooleanRecordQuery(brq);
					}else if(q instanceof RecordQuery){
						RecordQuery rq = (RecordQuery)q;
						rq.setNot(!rq.isNot());
					}else if(q instanceof MatchedRecordsQuery){
						MatchedRecordsQuery mrq = (MatchedRecordsQuery)q;
						mrq.setNot(!mrq.isNot());
					}
				}
			}
		}
		// The flag is cleared only after a multi-clause rewrite.
		booleanQuery.setNot(false);
	}
	
	/**
	 * Merges a lower bound and an upper bound on the same column into one BETWEEN query whose text
	 * is "min - max": a GREATER_THAN_OR_EQUALS "5" with a LESS_THAN "9" gives "5 - 9" with the
	 * minimum included and the maximum excluded. Mask, columns, negation, date results and inner
	 * query come from the first query. Any other combination gives null.
	 */
	protected static RecordMultiTermQuery mergeNumericalQueries(RecordMultiTermQuery query, 
			RecordMultiTermQuery queryToMerge){
		int queryColumn = query.getColumn();
		int queryToMergeColumn = queryToMerge.getColumn();
		int queryOpType = query.getOpType();
		int queryToMergeOpType = queryToMerge.getOpType();
		if(queryColumn != -1 
				&& Constants.OperationTypes.isNumericalOperationType(queryOpType)
				&& queryToMergeColumn == queryColumn
				&& Constants.OperationTypes.isNumericalOperationType(queryToMergeOpType)){
			String minValue = null;
			String maxValue = null;
			boolean includeMinValue = true;
			boolean includeMaxValue = true;
			// The first query supplies the lower bound when it has one, and then the second must
			// supply the upper; otherwise the roles are reversed. Two lower or two upper bounds
			// leave one value null and end in null.
			if(queryOpType == Constants.OperationTypes.GREATER_THAN 
					|| queryOpType == Constants.OperationTypes.GREATER_THAN_OR_EQUALS){
				minValue = query.getTerm().text();
				includeMinValue = queryOpType == Constants.OperationTypes.GREATER_THAN_OR_EQUALS;
				if(queryToMergeOpType == Constants.OperationTypes.LESS_THAN 
						|| queryToMergeOpType == Constants.OperationTypes.LESS_THAN_OR_EQUALS){
					maxValue = queryToMerge.getTerm().text();
					includeMaxValue = queryToMergeOpType == Constants.OperationTypes.LESS_THAN_OR_EQUALS;
				}
			}else if(queryToMergeOpType == Constants.OperationTypes.GREATER_THAN 
					|| queryToMergeOpType == Constants.OperationTypes.GREATER_THAN_OR_EQUALS){
				minValue = queryToMerge.getTerm().text();
				includeMinValue = queryToMergeOpType == Constants.OperationTypes.GREATER_THAN_OR_EQUALS;
				if(queryOpType == Constants.OperationTypes.LESS_THAN 
						|| queryOpType == Constants.OperationTypes.LESS_THAN_OR_EQUALS){
					maxValue = query.getTerm().text();
					includeMaxValue = queryOpType == Constants.OperationTypes.LESS_THAN_OR_EQUALS;
				}
			}
			if(minValue != null && minValue.length() > 0 && maxValue != null && maxValue.length() > 0){
				String text = minValue + " - " + maxValue;
				RecordMultiTermQuery recordMultiTermQuery = new RecordMultiTermQuery("contents", 
						new Term(query.getTerm().field(), text));
				
				recordMultiTermQuery.setRecordMask(query.getRecordMask());
				recordMultiTermQuery.setColumns(query.getColumns());
				recordMultiTermQuery.setNot(query.isNot());
				recordMultiTermQuery.setOpType(Constants.OperationTypes.BETWEEN);
				recordMultiTermQuery.setDateSearchResults(query.getDateSearchResults());
				recordMultiTermQuery.setIncludeMinValue(includeMinValue);
				recordMultiTermQuery.setIncludeMaxValue(includeMaxValue);
				recordMultiTermQuery.setInnerQuery(query.getInnerQuery());
				
				return recordMultiTermQuery;
			}
		}
		return null;
	}
	
	/**
	 * Builds a multi-term query only for a numerical operation type; the opType argument is not
	 * passed on, since the builder derives it from the markers in the text. Other types or null
	 * text give null.
	 */
	public static QueryWrapper createNumericalQuery(String field, String text, int opType, 
			RecordMask recordMask, int[] columns, boolean isNot, boolean exactMatch,
			DateSearchResults dateSearchResults){
		if(text != null && SearchTerm.isNumericalOpType(opType)){
			return createRecordMultiTermQueryFromTermQueryFieldAndText(
					field, text, recordMask, columns, isNot,
					dateSearchResults);
		}
		return null;
	}
	
	/**
	 * Columns passed by the caller win over decoded ones, and negation comes from the argument
	 * rather than the decoded text; a negated opType 2 becomes a negated opType 1. The wrapper is
	 * flagged as a regular expression.
	 */
	public static QueryWrapper createRegExpRecordQueryFromTerm(Term term, RecordMask recordMask,
			int[] columns, boolean isNot, int opType,
			DateSearchResults dateSearchResults){
		String field = term.field();	
		String text = term.text();
		boolean groupProperties = false;
		if(text != null){
			SearchStringWrapper wrapper = getWrapper(text);
			text = wrapper.searchString;
			if(columns == null){
				columns = wrapper.columns;
			}
			if(opType == 2 && isNot){
				opType = 1;
			}
			groupProperties = wrapper.isGroup;
		}
		RegExpRecordQuery recordQuery = new RegExpRecordQuery("contents", new Term(field, text));
		recordQuery.setRecordMask(recordMask);
		recordQuery.setColumns(columns);
		recordQuery.setNot(isNot);
		recordQuery.setOpType(opType);
		recordQuery.setDateSearchResults(dateSearchResults);
		RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
		innerQuery.setRecordMask(recordMask);
		innerQuery.setColumns(columns);
		innerQuery.setNot(isNot);
		innerQuery.setOpType(opType);
		innerQuery.setDateSearchResults(dateSearchResults);
		recordQuery.setInnerQuery(innerQuery);
		return new QueryWrapper(recordQuery, isNot, opType, columns, true, false, groupProperties);
	}
	
	/**
	 * Same flow as the regular-expression builder, but the operation type is not set on the
	 * wildcard query, the inner query always uses op type 1, and the group flag stays false.
	 */
	public static QueryWrapper createWildcardRecordQueryFromTerm(Term term, RecordMask recordMask,
			int[] columns, boolean isNot, int opType,
			DateSearchResults dateSearchResults){
		String field = term.field();	
		String text = term.text();
		boolean groupProperties = false;
		if(text != null){
			SearchStringWrapper wrapper = getWrapper(text);
			text = wrapper.searchString;
			if(columns == null){
				columns = wrapper.columns;
			}
			if(opType == 2 && isNot){
				opType = 1;
			}
		}
		WildcardRecordQuery wildcardRecordQuery = new WildcardRecordQuery(new Term(field, text));
		wildcardRecordQuery.setRecordMask(recordMask);
		wildcardRecordQuery.setColumns(columns);
		wildcardRecordQuery.setNot(isNot);
		wildcardRecordQuery.setDateSearchResults(dateSearchResults);
		RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
		innerQuery.setRecordMask(recordMask);
		innerQuery.setColumns(columns);
		innerQuery.setNot(isNot);
		innerQuery.setOpType(1);
		innerQuery.setDateSearchResults(dateSearchResults);
		wildcardRecordQuery.setInnerQuery(innerQuery);
		return new QueryWrapper(wildcardRecordQuery, isNot, opType, columns, false, true, groupProperties);
	}
	
	/**
	 * Turns the terms of a phrase into one record query. Each term is decoded with code markers
	 * kept; terms led by a special character get a wildcard marker at the phrase start or end, and
	 * a lone "*" or "?" after a word term is glued onto it together with the word that follows.
	 * Two or more resulting terms give a RecordPhraseQuery, one gives a RecordQuery, none gives
	 * null.
	 */
	public static QueryWrapper createRecordPhraseQueryFromPhraseQuery(PhraseQuery query, RecordMask recordMask,
			int[] columns, boolean isNot, boolean exactMatch, DateSearchResults dateSearchResults){
		SearchEngineConfiguration searchEngineConfig = SearchEngineManager.getInstance().getConfiguration(); 
		Term[] terms = query.getTerms();
		String field = null;
		String text = null;
		String lastText = null;
		ArrayList termsToAdd = new ArrayList();
		Term term = null;
		Term lastTerm = null;
		int[] lastColumns = null;
		boolean appendToLastTerm = false;
		int opType = Constants.OperationTypes.CONTAINS;
		boolean groupProperties = false;
		// Both settings are read on every call and default to true.
		boolean addWcPrefix = Configuration.getInstance().
			getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.addSpecialCharsWildCardPrefix", true);
		boolean addWcSuffix = Configuration.getInstance().
			getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.addSpecialCharsWildCardSuffix", true);
		// Lowercase wildcard marker for code 42, in the form getWrapper decodes.
		String wc = (XPLG_WILDCARD_START + String.valueOf(42) + XPLG_WILDCARD_END).toLowerCase();
		if(terms != null){
			for (int i =0; i < terms.length ;i++){
				field = terms[i].field();	
				text = terms[i].text();
				if(text != null && text.length() > 0){
					// The prefix check applies only to the first term and the suffix check only to
					// the last; with the prefix setting on, a one-term phrase can only get the
					// prefix.
					if(addWcPrefix && i == 0){
						if(searchEngineConfig.isSpecialChar(text.charAt(0))){
							text = wc + text;
						}
					}else if(addWcSuffix && i == terms.length -1){
						if(searchEngineConfig.isSpecialChar(text.charAt(0))){
							text = text + wc;
						}
					}
					// Code markers stay in the text here, so only raw "*" and "?" terms trigger
					// the gluing below.
					SearchStringWrapper wrapper = getWrapper(text, true);
					text = wrapper.searchString;
					boolean wasExactMatch = exactMatch;
					// Once a lone wildcard follows a word term, exact matching stays on for the
					// rest of the phrase; wasExactMatch holds the value from before this term.
					if(!exactMatch){
						if(lastText != null && lastText.length() > 0 
								&& !searchEngineConfig.isSpecialChar(lastText.charAt(0)) && text != null 
								&& (text.equals("*") || text.equals("?"))){
							exactMatch = true;
						}
					}
					// Glues a lone wildcard onto the previous term and removes that term from the
					// list: "err", "*", "or" first give "err*" and, since appendToLastTerm is then
					// set, the next word term joins too, giving "err*or".
					if((!wasExactMatch && lastText != null && lastText.length() > 0 
							&& !searchEngineConfig.isSpecialChar(lastText.charAt(0)) && text != null 
							&& (text.equals("*") || text.equals("?")))){
						if(lastTerm != null){
							text = lastTerm.text() + text;
							termsToAdd.remove(lastTerm);
							appendToLastTerm = true;
						}
					}else if(text != null && appendToLastTerm && !searchEngineConfig.isSpecialChar(text.charAt(0))){
						if(lastTerm != null){
							text = lastTerm.text() + text;
							termsToAdd.remove(lastTerm);
							appendToLastTerm = false;
						}
					}else{
						appendToLastTerm = false;
					}
					// Overwritten by every term, possibly with null; lastColumns keeps the last
					// non-null value as a fallback.
					columns = wrapper.columns;
					// Operation type and group flag come from the first term only.
					if(i == 0){
						opType = wrapper.opType;
						groupProperties = wrapper.isGroup;
					}
					// Once any term or the caller sets negation, later terms cannot clear it.
					if(!isNot){
						isNot = wrapper.isNot;
					}
					term = new Term(field, text);
				}
				// An empty or null text adds nothing, so an empty term cannot reappear through the
				// term kept from an earlier iteration.
				if(term != null && text != null && text.length() > 0){
					termsToAdd.add(term);
					lastTerm = term;
					lastText = term.text();
				}
				if(columns != null){
					lastColumns = columns;
				}
			}
			// Same conversion as elsewhere: a negated not-equals becomes a negated equals.
			if(opType == 2 && isNot){
				opType = 1;
			}
			
			if(termsToAdd.size() > 1){
				RecordPhraseQuery recordPhraseQuery = new RecordPhraseQuery();
				for (int i =0; i < termsToAdd.size() ;i++){
					term = (Term)termsToAdd.get(i);
					recordPhraseQuery.add(term);
				}
				if(columns == null && lastColumns != null){
					columns = lastColumns;
				}
				recordPhraseQuery.setRecordMask(recordMask);
				recordPhraseQuery.setColumns(columns);
				recordPhraseQuery.setNot(isNot);
				recordPhraseQuery.setOpType(opType);
				recordPhraseQuery.setExactMatch(exactMatch);
				recordPhraseQuery.setDateSearchResults(dateSearchResults);
				
				// The inner query uses the field of the last term processed.
				RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
				innerQuery.setRecordMask(recordMask);
				innerQuery.setColumns(columns);
				innerQuery.setNot(isNot);
				innerQuery.setOpType(opType);
				innerQuery.setExactMatch(exactMatch);
				innerQuery.setDateSearchResults(dateSearchResults);
				recordPhraseQuery.setInnerQuery(innerQuery);
				
				return new QueryWrapper(recordPhraseQuery, isNot, opType, columns, false, false, groupProperties);
			}else if(termsToAdd.size() == 1){
				// A single remaining term becomes a plain RecordQuery; the exact-match flag is not
				// set on it.
				RecordQuery recordQuery = new RecordQuery((Term)termsToAdd.get(0));
				if(columns == null && lastColumns != null){
					columns = lastColumns;
				}
				recordQuery.setRecordMask(recordMask);
				recordQuery.setColumns(columns);
				recordQuery.setNot(isNot);
				recordQuery.setOpType(opType);
				recordQuery.setDateSearchResults(dateSearchResults);
				
				RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
				innerQuery.setRecordMask(recordMask);
				innerQuery.setColumns(columns);
				innerQuery.setNot(isNot);
				innerQuery.setOpType(opType);
				innerQuery.setDateSearchResults(dateSearchResults);
				recordQuery.setInnerQuery(innerQuery);
				
				return new QueryWrapper(recordQuery, isNot, opType, columns, false, false, groupProperties);
			}
		}
		return null;
	}
	
	/**
	 * Returns {start, end} in time values when a date term's formatted text is exactly "[<digits>
	 * TO <digits>]", for example "[123 TO 456]", converting each side with the default index
	 * adapter; any other term, or text of another shape, gives {-1, -1}.
	 */
	public static long[] getStartAndEndTimeFromDateSearchTerm(SearchTerm searchTerm){
		long[] result = new long[]{-1l,-1l};
		if(searchTerm.getStringType() == SearchTerm.DATE){
			String searchString = SearchTermConverter.getFormattedTerm(searchTerm);
	        Pattern p = Pattern.compile("\\[(\\d+)\\s+TO\\s+(\\d+)\\]");        
	        Matcher m = p.matcher(searchString);
	        if(m.matches()){
	        	IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
	        	String lowerTerm = m.group(1);
	        	String upperTerm = m.group(2);
	        	if(lowerTerm != null && lowerTerm.length() > 0){
	        		result[0] = adapter.transformStringToTime(lowerTerm);
	        	}
	        	if(upperTerm != null && upperTerm.length() > 0){
	        		result[1] = adapter.transformStringToTime(upperTerm);
	        	}
	        }
		}
		return result;
	}
	
	/**
	 * Returns one deep clone per DateSearchResults, each carrying its own results. Entries stay
	 * null when the query is not an ZalmerioRecordQuery. Returns null only for a null query.
	 */
	public static Query[] splitQuery(Query query, DateSearchResults[] results){
		if(query == null){
			return null;
		}
		
		// With no date results the original query is returned in a one-element array, not a clone.
		if(results == null || results.length == 0){
			return new Query[]{query};
		}else{
			Query[] queries = new Query[results.length];
			for (int i = 0; i < queries.length; i++) {
				if(query instanceof ZalmerioRecordQuery){
					queries[i] = (Query)((ZalmerioRecordQuery)query).deepClone();
					if(queries[i] instanceof ZalmerioRecordQuery){
						((ZalmerioRecordQuery)queries[i]).setDateSearchResults(results[i]);
					}
				}
			}
			return queries;
		}
	}
	
	/**
	 * Builds a date term covering the range between the two fixed timestamps parsed below,
	 * formatted by the default index adapter. Equal formatted bounds give a date-equals term,
	 * otherwise a range term "[start TO end]". An empty formatted bound gives null, and any
	 * Throwable is logged and also gives null.
	 */
	public static SearchTerm createAllDateSearchTerm(){
		SearchTerm result = null;
		try{
			SimpleDateFormat sdf;
			Date d;
			String startDate;
			String endDate;
			IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
			
			// SimpleDateFormat parses in the JVM default time zone, so the resulting millisecond
			// values depend on that zone.
			sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			d = sdf.parse("01/01/1970 00:00:00");
			startDate = adapter.transformToDateString(d.getTime());
			
			d = sdf.parse("12/31/9999 23:59:59");
			endDate = adapter.transformToDateString(d.getTime());

			boolean hasStartDate = startDate != null && startDate.length() > 0; 
			boolean hasEndDate = endDate != null && endDate.length() > 0;
			
			if(!hasStartDate || !hasEndDate){
				return null;
			}
			
			int op = -1;
			String str = null;
			
			if(hasStartDate && hasEndDate){
				if(startDate != null && startDate.equals(endDate)){
					op = SearchTerm.DATE_EQUALS_OP_TYPE;
					str = startDate;
				}else{
					op = SearchTerm.RANGE_OP_TYPE;
					str = "[" + startDate + " TO " + endDate + "]";
				}
			}else{
				if(hasStartDate){
					op = SearchTerm.DATE_EQUALS_OP_TYPE;
					str = startDate;
				}else{
					op = SearchTerm.DATE_EQUALS_OP_TYPE;
					str = endDate;
				}
			}
			result = SearchTermConverter.createSearchTerm(str, 1, op, false, SearchTerm.DATE, false);
			
		}catch(Throwable t){
			log.error("Failed to create all date search term", t);
		}
		
		return result;
	}
	
	/**
	 * End references are read from the index files through the mapper first; when that gives null
	 * they are computed from the log and data source, and if both fail the info carries no end
	 * references.
	 */
	public static LogSearchInfo createLogSearchInfo(LinearBrowsingManager lbm, LinearDataSource ds,
			SearcherWrapper searchWrapper, VersionFileNamesMapper fileNamesMapper){
		LogSearchInfo result = new LogSearchInfo(lbm.getId());
		DataReference[] maxRefs = DefaultIndexingHelper.getMaxDataRefFromFile(lbm.getId(), ds, searchWrapper, fileNamesMapper);
		if(maxRefs == null){
			maxRefs = DefaultIndexingHelper.getMaxDataRef(lbm, ds);
		}
		if(maxRefs != null){
			result.setEndRefs(maxRefs);
		}
		
		return result;
	}
	
	/**
	 * Loads the stored fields for each scored document, builds one LogSearchResult per score,
	 * drops duplicates, sorts by the data source's reference order, and reverses for descending
	 * order. A missing index directory, searcher wrapper, searcher or score list gives null. The
	 * searcher wrapper is released in the finally block, even on an early return.
	 */
	public static LogSearchResults createLogSearchResults(LinearBrowsingManager lbm, DocScores docScores, LogSearchInfo info,boolean isAscend){
		String path = DefaultIndexingHelper.getIndexDirectory(lbm.getId());
		if(path != null && new File(path).exists()){
			VersionFileNamesMapper fileNamesMapper = new VersionFileNamesMapper(path);
			File f = new File(path);
			// The directory's last-modified time is stored on every result as its indexing date.
			long indexDate = f.lastModified();
			SearcherWrapper searcherWrapper = null;
			LogSearchResults logSearchResults = new LogSearchResults();
			try {
				searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(lbm.getId());
				if(searcherWrapper == null){
					return null;
				}
				IndexSearcherWrapper searcher = (IndexSearcherWrapper)searcherWrapper.getSearcher();
				if(searcher == null){
					return null;
				}
				List docScoresList = docScores.getDocScoresList();
				if(docScoresList == null){
					return null;
				}
				HashMap dsNamesMap = new HashMap();
				LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
				// A HashSet drops results that are equal but loses their order, which is why the
				// list is sorted afterwards.
				HashSet resultSet = new HashSet();
				LogSearchResult result = null;
				String searchString = null;
				HashSet<String> selector = ZalmerioUtil.newHashSet(new String[]{"path", "fileName", "startRefKey", "lastRefKey",
						"length", "fileNameVersion"});
				String docScoreSegmentId = null;
				String lastSegmentId = null;
				IndexSearcherWrapper segmentIndexSearcher = null;
				IndexSearcherWrapper indexSearcher = null;
				for (int i = 0; i < docScoresList.size(); i++) {
					DocScore docScore = (DocScore)docScoresList.get(i);
					docScoreSegmentId = docScore.getSegmentId();
					searchString = docScore.searchString;
					try {
						// Only a multi-segment searcher is handled here; with any other searcher
						// type indexSearcher stays null and every score is skipped by the check
						// below.
						if(searcher instanceof MultiSegmentIndexSearcher){
							// The segment searcher is looked up only when the segment ID changes,
							// so consecutive scores from one segment share a single lookup.
							if(lastSegmentId == null || !docScoreSegmentId.equals(lastSegmentId)){
								segmentIndexSearcher = ((MultiSegmentIndexSearcher)searcher).getIndexSearcher(docScoreSegmentId);
								lastSegmentId = docScoreSegmentId;
							}
							indexSearcher = segmentIndexSearcher;
						}
						if(indexSearcher == null){
							continue;
						}
					}catch (Exception e) {
						log.error("Failed to update result set for query " + searchString + " in log " 
								+ lbm.getName() + " (" + lbm.getId() + ")", e);
						// A failed segment lookup abandons the whole result with null rather than
						// skipping one score.
						return null;
					}
					result = createLogSearchResult(indexSearcher, 
							selector, docScore, indexDate, dsNamesMap, lbm, lds, fileNamesMapper);
					if(result != null){
						resultSet.add(result);
					}
				}
				List list = new ArrayList(resultSet);
				if(lds != null){
					final Comparator dsComparator = lds.getDataRefComparator();
					// Null results sort first and identical references compare equal; everything
					// else is ordered by the data source's comparison of start references.
					Comparator comparator = new Comparator() {
						public int compare(Object o1, Object o2) {
							if(o1 == o2){
								return 0;
							}
							if(o2 == null){
								return 1;
							}
							if(o1 == null){
								return -1;
							}
							LogSearchResult lsr1 = (LogSearchResult)o1;
							LogSearchResult lsr2 = (LogSearchResult)o2;
							return dsComparator.compare(lsr1.getStartRef(), lsr2.getStartRef());
						}
					};
					Collections.sort(list, comparator);
					list = DefaultSearcher.updateList(list, lds, false);
				}
				if(!isAscend){
					Collections.reverse(list);
				}
				logSearchResults.setList(list);
				// Search info is built only when the caller did not pass one.
				if(info == null){
					info = createLogSearchInfo(lbm, lds, searcherWrapper, fileNamesMapper);
				}
				logSearchResults.addLogsSearchInfo(info);
			}finally{
				try {
					if(searcherWrapper != null){
						SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(searcherWrapper);
					}
				}catch (Exception e) {
					log.error("Failed to close searcher for " + lbm.getName() + " (" + lbm.getId() + ")", e);
				}
			}
			return logSearchResults;
		}
		return null;
	}
	
	/**
	 * A range score is resolved by building results for both of its ends: when both exist, the
	 * start result takes the end reference of the end result; when one is missing the other is
	 * returned. For a plain score, the document is read, limited to the selector's fields, only
	 * when the score carries no start reference. Exceptions are logged and give null.
	 */
	protected static LogSearchResult createLogSearchResult(IndexSearcherWrapper indexSearcher, 
			HashSet<String> selector, DocScore docScore, long indexDate, HashMap dsNamesMap,
			LinearBrowsingManager lbm, LinearDataSource lds, VersionFileNamesMapper fileNamesMapper){
		try{
			if(docScore instanceof DocScoreRange){
				LogSearchResult resultFrom = null;
				LogSearchResult resultTo = null;
				DocScoreRange docScoreRange = (DocScoreRange)docScore;
				DocScore fromDocScore = docScoreRange.getFrom();
				resultFrom = createLogSearchResult(indexSearcher, selector, fromDocScore, indexDate, dsNamesMap, lbm, lds, fileNamesMapper);
				DocScore toDocScore = docScoreRange.getTo();
				resultTo = createLogSearchResult(indexSearcher, selector, toDocScore, indexDate, dsNamesMap, lbm, lds, fileNamesMapper);
				if(resultFrom != null && resultTo != null){
					resultFrom.setEndRef(resultTo.getEndRef());
					return resultFrom;
				}
				if(resultFrom == null){
					return resultTo;
				}
				if(resultTo == null){
					return resultFrom;
				}
				return null;
			}
			Document doc = null;
			if(docScore.getStartRef() == null){
				doc = indexSearcher.getIndexReader().document(docScore.getDocId(), selector);
			}
			return createLogSearchResult(doc, docScore, indexDate, dsNamesMap, lbm, lds, fileNamesMapper);
		}catch(Exception e){
			log.error("Failed to create log search result from document " + docScore.getDocId(), e);
		}
		return null;
	}
	
	/**
	 * References carried by the score win; only when it has neither are they rebuilt from the
	 * document's "startRefKey" and "lastRefKey" fields. Without a start reference no result is
	 * created and null is returned.
	 */
	protected static LogSearchResult createLogSearchResult(Document doc, DocScore docScore, long indexDate, HashMap dsNamesMap,
			LinearBrowsingManager lbm, LinearDataSource lds, VersionFileNamesMapper fileNamesMapper){
		LogSearchResult result = null;
		String segmentId = docScore.getSegmentId();
		float score = docScore.getScore();
		long frequency = docScore.getFrequency();
		String startRefKey = null;
		String endRefKey = null;
		if(doc != null){
			startRefKey = doc.get("startRefKey");
			endRefKey = doc.get("lastRefKey");
		}
		DataReference endRef = docScore.getEndRef();
		DataReference ref = docScore.getStartRef();
		if(ref == null && endRef == null){
			if(startRefKey != null && startRefKey.length() > 0){
				ref = DataReference.createInstanceFromKey(startRefKey);
			}
			if(endRefKey != null && endRefKey.length() > 0){
				endRef = DataReference.createInstanceFromKey(endRefKey);
			}
		}

		if(ref != null){
			if(endRef != null){
				result = new LogSearchResult(ref, endRef);
			}else{
				result = new LogSearchResult(ref);
			}
			result.setHit(score);
			result.setLogName(lbm.getName());
			result.setLogId(lbm.getId());
			result.setIndexingDate(indexDate);
			result.setSearchTermFrequency(frequency);
			result.setSegmentId(segmentId);
		}
		return result;
	}
	
	/**
	 * Tries the data source found by the metadata's name first and accepts it only if it is a file
	 * data source whose metadata matches; otherwise it scans all data sources from last to first,
	 * skipping the one already tried, and returns the first match or null.
	 */
	protected static DataSource getDataSource(DataSourceMetaData meta, LinearMultiDataSourceManager lmdsm){
		DataSource ds = null;
		int fileDsCount = lmdsm.getDataSourceCount();
		int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
		if(index >= 0){
			ds = lmdsm.getDataSourceAt(index);
			if(ds instanceof FileDataSource){
				if(((FileDataSource)ds).metaDataMatches(meta)){
					return ds;
				}
			}
		}
		for (int i = fileDsCount - 1; i >= 0; i--) {
			if(index < 0 || i != index){
				ds = lmdsm.getDataSourceAt(i);
				if(ds instanceof FileDataSource){
					if(((FileDataSource)ds).metaDataMatches(meta)){
						return ds;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds an "in ..." clause from the health view path, an optional parent, and the visible
	 * logs. Nodes from index 1 on add "in apptag.<name>" or "in folder.<name>". For nodes [root,
	 * Module "Web (Storage)", MetaData "prod"] and logs a and b the result is "in folder.storage
	 * in folder.Web in apptag.prod in log.a,log.b".
	 */
	public static String getLogsAndFoldersInClause(HealthViewModel model, 
			String[] lbmIds, UserContext userContext, String parentInfo) throws Exception{
		List nodesList = model.getNodesList();
		StringBuffer sb = new StringBuffer();
		if(nodesList.size() > 1){
			HealthViewNode node = (HealthViewNode)nodesList.get(1);
			String name = null;
			String type = null;
			boolean foundStorageModule = false;
			for (int i = 1; i < nodesList.size(); i++) {
				node = (HealthViewNode)nodesList.get(i);
				name = node.getName();
				type = node.getType();
				if(type.equals("MetaData")){
					if(sb.length() > 0){
						sb.append(" ");
					}
					sb.append("in apptag." + name);
				}else if(type.equals("Module")){
					if(sb.length() > 0){
						sb.append(" ");
					}
					// The " (Storage)" suffix is stripped from the folder name and recorded so a
					// single "in folder.storage " is put in front after the loop, however many
					// storage modules appear.
					if(name.endsWith(" (Storage)")){
						name = name.substring(0, name.length() - " (Storage)".length());
						foundStorageModule = true;
					}
					sb.append("in folder." + name);
				}
			}
			if(foundStorageModule){
				sb.insert(0, "in folder.storage ");
			}
		}
		if(parentInfo != null && parentInfo.length() > 0){
			boolean foundStorageModule = false;
			String[] parentInfoArr = parentInfo.split(",");
			// parentInfo is used only when it splits on commas into exactly a type and a name; any
			// other shape is ignored.
			if(parentInfoArr != null && parentInfoArr.length == 2){
				String parentType = parentInfoArr[0];
				String parentName = parentInfoArr[1];
				if(parentType.equals("MetaData")){
					if(sb.length() > 0){
						sb.append(" ");
					}
					sb.append("in apptag." + parentName);
				}else if(parentType.equals("Module")){
					if(sb.length() > 0){
						sb.append(" ");
					}
					if(parentName.endsWith(" (Storage)")){
						parentName = parentName.substring(0, parentName.length() - " (Storage)".length());
						foundStorageModule = true;
					}
					if(foundStorageModule){
						sb.insert(0, "in folder.storage ");
					}
					sb.append("in folder." + parentName);
				}else if(parentType.equals("Host")){
					if(sb.length() > 0){
						sb.append(" ");
					}
					sb.append("in host." + parentName);
				}
			}
		}
		SiteManagment mgmt = SiteManagment.getInstance();
		StringBuffer logs = new StringBuffer();
		ModuleMember mm;
		String name;
		HashSet names = new HashSet();
		for (int i = 0; i < lbmIds.length; i++) {
			// A null user context makes every log visible.
			if(userContext == null || userContext.isModuleMemberVisible(lbmIds[i])){
				mm = mgmt.getModuleMember(lbmIds[i]);
				if(mm != null){
					name = mm.getName();
					// Logs with the same name are listed once; the first one opens with "in " and
					// later ones follow a comma with no space.
					if(!names.contains(name)){
						if(logs.length() == 0){
							if(sb.length() > 0){
								logs.append(" ");
							}
							logs.append("in ");
						}else{
							logs.append(",");
						}
						logs.append("log." + name);
						names.add(name);
					}
				}
			}
		}
		if(logs.length() > 0){
			sb.append(logs);
		}
		return sb.toString();
	}
	
	/**
	 * For each log ID, records every module from the user's module list that holds a member with
	 * the same name and type, and returns "in log.x, log.y" from the recorded log names. IDs whose
	 * member is in none of those modules are left out, and the order follows HashMap iteration.
	 */
	public static String getLogsAndFoldersInClause(String[] lbmIds, 
			UserContext userContext) throws Exception{
		SiteManagment mgmt = SiteManagment.getInstance();
		zalmerio.eye.Module[] allModules = mgmt.getAllModules(userContext, false);
		HashMap logsToFolders = new HashMap();
		ModuleMember mm;
		String name;
		String type;
		for (int i = 0; i < lbmIds.length; i++) {
			mm = mgmt.getModuleMember(lbmIds[i]);
			if(mm != null){
				name = mm.getName();
				type = mm.getType();
				for (int j = 0; j < allModules.length; j++) {
					mm = allModules[j].getMemberByNameAndType(name, type);
					if(mm != null){
						List folders = (List)logsToFolders.get(name);
						if(folders == null){
							folders = new ArrayList();
							logsToFolders.put(name, folders);
						}
						folders.add(allModules[j]);
					}
				}
			}
		}
		StringBuffer inLogs = new StringBuffer();
		StringBuffer inFolders = new StringBuffer();
		Iterator it = logsToFolders.entrySet().iterator();
		Map.Entry entry;
		String logName;
		List folders;
		while(it.hasNext()){
			entry = (Map.Entry)it.next();
			logName = (String)entry.getKey();
			folders = (List)entry.getValue();
			if(inLogs.length() == 0){
				inLogs.append("in ");
			}else{
				inLogs.append(", ");
			}
			inLogs.append("log." + logName);
			if(folders.size() == 1){
				
			}
		}
		String inLogsClause = inLogs.toString();
		if(inFolders.length() > 0){
			inLogsClause += " " + inFolders.toString();
		}
		
		return inLogsClause;
	}

	/**
	 * Uses computed window sizes and sorts the merged list.
	 */
	public static List<LogSearchResult> mergeLogSearchResultsOverTime(List<LogSearchResult> logSearchResults){
		return mergeLogSearchResultsOverTime(logSearchResults, -1l, true);
	}

	/**
	 * Groups results into time windows and merges the results in each window into one. Fewer than
	 * two results, or no result with a valid time range, give the input back unchanged. The window
	 * size is the given steps or, when that is zero or less, DateUtil.getDataSteps over the span
	 * from the first to the last valid result; the merged results are returned in a new list,
	 * sorted when requested.
	 */
	public static List<LogSearchResult> mergeLogSearchResultsOverTime(List<LogSearchResult> logSearchResults, 
			long steps, boolean sort){
		// Holds the last window computed, so a following result that falls inside it reuses the
		// window without recomputing it.
		long[] lastWindow = new long[]{-1, -1};
		if(logSearchResults != null && logSearchResults.size() > 1){
			LogSearchResult firstResult = logSearchResults.get(0);
			// Scans forward for the first result in a valid time range; firstResult ends null when
			// none is found.
			if(!firstResult.isInValidTimeRange() && logSearchResults.size() > 1){
				for (int i = 1; i < logSearchResults.size(); i++) {
					firstResult = logSearchResults.get(i);
					if(firstResult.isInValidTimeRange()){
						break;
					}else{
						firstResult = null;
					}
				}
			}
			if(firstResult == null){
				return logSearchResults;
			}
			DataReference dataRef = firstResult.getStartRef();
			Comparator dataRefComp = null;
			// Store references get a dedicated comparator for merging; for other references the
			// merge receives null.
			if(dataRef instanceof StoreFileDataReference){
				dataRefComp = new StoreDataSourceComparator();
			}
			LogSearchResult lastResult = logSearchResults.get(logSearchResults.size() - 1);
			// Scans backward the same way for the last result in a valid time range.
			if(!lastResult.isInValidTimeRange() && logSearchResults.size() > 1){
				for (int i = (logSearchResults.size() - 2); i >= 0; i--) {
					lastResult = logSearchResults.get(i);
					if(lastResult.isInValidTimeRange()){
						break;
					}else{
						lastResult = null;
					}
				}
			}
			if(lastResult == null){
				return logSearchResults;
			}
			
			long dataStartTime = firstResult.getStartTime(); 
			long dataEndTime = lastResult.getEndTime();
			boolean updateSteps = steps > 0;
			if(steps <= 0){
				steps = DateUtil.
					getDataSteps(dataStartTime, dataEndTime);
			}
			long startTime = -1;
			long startTimeByStep = -1;
			long endTimeByStep = -1;
			HashMap resultsOverTimeMap = new HashMap();
			LogSearchResult lsr = null;
			for (int i = 0; i < logSearchResults.size(); i++) {
				lsr = logSearchResults.get(i);
				startTime = lsr.getStartTime();
				// For a window [1000, 1600), a result starting at 1200 lands in the bucket keyed
				// 1000 without recomputing.
				if(startTime >= lastWindow[0] && startTime < lastWindow[1]){
					startTimeByStep = lastWindow[0];
					endTimeByStep = lastWindow[1]; 
				}else if(lsr.isInValidTimeRange() 
						&& (startTime == -1 || startTime >= dataStartTime)){
					startTimeByStep = DateUtil.
						getStartTimeByStep(dataStartTime, startTime, steps);
					endTimeByStep = startTimeByStep + steps; 
					if(startTimeByStep < dataStartTime){
						startTimeByStep = dataStartTime;
					}
					if(endTimeByStep > dataEndTime){
						endTimeByStep = dataEndTime;
					}
				}else{
					// All remaining results share one bucket keyed 0.
					startTimeByStep = 0;
					endTimeByStep = startTimeByStep + steps; 
				}
				// Only windows with a positive start are remembered, so the 0 bucket is never
				// reused through lastWindow.
				if(startTimeByStep > 0){
					lastWindow[0] = startTimeByStep;
					lastWindow[1] = endTimeByStep;
				}
				// Buckets are keyed by the window start as text; a later result is merged into the
				// first result of its bucket, which stays the stored object.
				LogSearchResult r = (LogSearchResult)resultsOverTimeMap.get(String.valueOf(startTimeByStep));
				if(r != null){
					r.mergeLogSearchResult(lsr, dataRefComp);
					lsr = r;
				}else{
					// Steps are written only on the first result of each bucket and only when the
					// caller supplied them.
					if(updateSteps){
						lsr.setSteps(steps);
					}
				}
				resultsOverTimeMap.put(String.valueOf(startTimeByStep), lsr);
			}
			// HashMap values come back in no defined order, so without sorting the list order is
			// arbitrary.
			List<LogSearchResult> resultsList = new ArrayList<LogSearchResult>
					(resultsOverTimeMap.values());
			if(sort && resultsList.size() > 1){
				Collections.sort(resultsList, DefaultSearcher.logSearchResultComparator);
			}
			return resultsList;
		}
		return logSearchResults;
	}

	/**
	 * Sorts the caller's list in place, copies the header fields of the first result into a new
	 * result, and adds every entry, the first included, to it as an over-time entry. The returned
	 * list always has exactly one element; an empty input yields a list holding a single null.
	 */
	public static List mergeLogSearchResults(List list){
		LogSearchResult result = null;
		List resultList = new ArrayList();
		if(list.size() > 1){
			Collections.sort(list, DefaultSearcher.logSearchResultComparator);
		}
		LogSearchResult tmp = null;
		for (int i = 0; i < list.size(); i++) {
			tmp = (LogSearchResult)list.get(i);
			if(result == null){
				result = copyLogSearchResult(tmp);
			}
			result.addLogSearchResultOverTime(tmp);
		}
		resultList.add(result);
		
		return resultList;
	}
	
	/**
	 * Copies only identity and descriptive fields: log, host, steps, indexing date, search term
	 * and source. References, hit score and frequency are not copied.
	 */
	public static LogSearchResult copyLogSearchResult(LogSearchResult tmp){
		LogSearchResult result = new LogSearchResult();
		result.setLogId(tmp.getLogId());
		result.setLogName(tmp.getLogName());
		result.setHostId(tmp.getHostId());
		result.setHostName(tmp.getHostName());
		result.setSteps(tmp.getSteps());
		result.setIndexingDate(tmp.getIndexingDate());
		result.setSearchTerm(tmp.getSearchTerm());
		result.setSourceDate(tmp.getSourceDate());
		result.setSourceName(tmp.getSourceName());
		
		return result;
	}
	
	/**
	 * Returns the query unchanged when the current zone ID is unknown or the query's zone ID
	 * equals it. Otherwise it clones the query and rebuilds any date term from the query's start
	 * and end times, at the top level or among the top-level children; when there is no date term
	 * the original query is returned. A failed clone is logged and gives null.
	 */
	public static LogSearchQuery updateLogSearchQuery(LogSearchQuery query){
		if(query == null){
			return null;
		}
		
		String queryTimeZoneId = query.getTimeZoneId();
		if(CURRENT_TIME_ZONE_ID == null 
				|| (queryTimeZoneId != null 
					&& (queryTimeZoneId == null 
						|| (queryTimeZoneId != null && queryTimeZoneId.equals(CURRENT_TIME_ZONE_ID))))){
			return query;
		}else{
			try{
				LogSearchQuery result = (LogSearchQuery)query.clone();
				SearchTerm searchTerm = result.getSearchTerm();
				SearchTerm[] searchTerms;
				boolean hasDateSearchTerm = false;
				if(searchTerm != null){
					searchTerm = (SearchTerm)searchTerm.clone();
					if(searchTerm != null){
						if(searchTerm.getStringType() == SearchTerm.DATE){
							// The rebuilt term is null when both times are 0, which leaves the
							// clone with no search term.
							searchTerm = updateDateSearchTerm(query.getStartTime(), query.getEndTime());
							result.setSearchTerm(searchTerm);
							hasDateSearchTerm = true;
						}else if(searchTerm.hasChildren()){
							// The new parent copies only the term type and children operator;
							// other properties of the original parent are not carried over.
							SearchTerm tmp = new SearchTerm();
							tmp.setTermType(searchTerm.getTermType());
							int op = searchTerm.getChildrenOperator();
							tmp.setChildrenOperator(op);
							searchTerms = searchTerm.getChildren();
							if(searchTerms.length > 0){
								SearchTerm st;
								for (int i = 0; i < searchTerms.length; i++) {
									st = searchTerms[i];
									if(st.getStringType() == SearchTerm.DATE){
										st = updateDateSearchTerm(query.getStartTime(), query.getEndTime());
										hasDateSearchTerm = true;
									}
									tmp.addSearchTerm(st, op);
								}
							}
							result.setSearchTerm(tmp);
						}
					}
				}
				if(!hasDateSearchTerm){
					return query;
				}
				return result;
			}catch(CloneNotSupportedException e){
				log.error("Failed to clone query " + query.getSearchTerm(), e);
				return null;
			}
		}
	}
	
	/**
	 * Both times 0 give null; only positive times set a bound, so a zero or negative value leaves
	 * that side open.
	 */
	protected static SearchTerm updateDateSearchTerm(long startTime, long endTime){
		if(startTime == 0 && endTime == 0){
			return null;
		}
		DateFilter df = new DateFilter();
		if(startTime > 0){
			df.setMinDate(new Date(startTime));
		}
		if(endTime > 0){
			df.setMaxDate(new Date(endTime));
		}
		return df.getFilterEntriesAsSearchTerm();
	}
	
	/**
	 * The expression is read and compiled on every call; without a configured expression the value
	 * is returned unchanged.
	 */
	public static String updateStringWithInputBlocks(String value){
        String inputBlockExpression = Configuration.getInstance().getPropertiesManager().
    		getProperty("index.adapters.defaultadapter.searchInputBlockExpression", null);
        if(inputBlockExpression != null && inputBlockExpression.length() > 0){
        	Pattern inputBlockPattern = Pattern.compile(inputBlockExpression);
	    	return updateStringWithInputBlocks(value, inputBlockPattern);
        }
        return value;
	}
	
	public static String updateStringWithInputBlocks(String value, Pattern inputBlockPattern){
		if(inputBlockPattern != null){
			Matcher m = inputBlockPattern.matcher(value);
			// "$0" inserts each whole match, so with pattern "\\d+" the text "id 42" becomes "id "
			// followed by the start marker, "42" and the end marker.
			value = m.replaceAll(DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_START + "$0" + 
					DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_END);
		}
		return value;
	}
	
	public static String updateStringWithInputIpBlocks(String value){
		int len = value.length();
		StringBuilder sb = new StringBuilder();
		StringBuilder currIpToken = new StringBuilder();
		StringBuilder currIpNumToken = new StringBuilder();
		boolean currIpTokenValid = false;
		int numIpTokens = 0;
		char c;
		boolean isInIpToken = false;
		for (int i = 0; i < len; i++) {
			c = value.charAt(i);
			if(c >= '0' && c <= '9'){
				if(isInIpToken){
					if(currIpNumToken.length() == 0){
						// A digit right after a dot starts a new group; the fourth group marks the
						// run valid and any other group count marks it invalid.
						if(++numIpTokens == 4){
							currIpTokenValid = true;
						}else{
							currIpTokenValid = false;
						}
					}else if(currIpNumToken.length() > 2){
						currIpTokenValid = false;
					}
					currIpNumToken.append(c);
				}else{
					if(currIpNumToken.length() > 0){
						currIpToken.append(currIpNumToken);
						currIpNumToken.delete(0, currIpNumToken.length());
					}
					numIpTokens++;
					currIpNumToken.append(c);
					if(numIpTokens == 4){
						currIpTokenValid = true;
					}else{
						currIpTokenValid = false;
					}
					isInIpToken = true;
				}
			}else if(c == '.'){
				if(isInIpToken){
					currIpToken.append(currIpNumToken);
					currIpNumToken.delete(0, currIpNumToken.length());
					currIpToken.append(c);
					if(numIpTokens == 4){
						currIpTokenValid = false;
					}
				}else{
					sb.append(currIpToken);
					sb.append(c);
				}
			}else{
				// Any other character ends the run: it is copied, wrapped only when valid, then
				// the pending digits, the character itself, and all counters are reset.
				if(currIpTokenValid){
					currIpToken.append(currIpNumToken);
					currIpNumToken.delete(0, currIpNumToken.length());
				}
				if(currIpToken.length() > 0){
					if(currIpTokenValid){
						sb.append(DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_START_CHAR);
					}
					sb.append(currIpToken);
					if(currIpTokenValid){
						sb.append(DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_END_CHAR);
					}
				}
				if(currIpNumToken.length() > 0){
					sb.append(currIpNumToken);
					currIpNumToken.delete(0, currIpNumToken.length());
				}
				sb.append(c);
				isInIpToken = false;
				if(currIpToken.length() > 0){
					currIpToken.delete(0, currIpToken.length());
				}
				numIpTokens = 0;
				currIpTokenValid = false;
			}
		}
		// The same flush runs at the end of the input, so a run ending the text is wrapped too.
		if(currIpTokenValid){
			currIpToken.append(currIpNumToken);
			currIpNumToken.delete(0, currIpNumToken.length());
		}
		if(currIpToken.length() > 0){
			if(currIpTokenValid){
				sb.append(DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_START_CHAR);
			}
			sb.append(currIpToken);
			if(currIpTokenValid){
				sb.append(DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_END_CHAR);
			}
		}
		if(currIpNumToken.length() > 0){
			sb.append(currIpNumToken);
		}
		return sb.toString();
	}
	
	/**
	 * Returns [start, end) pairs for each match of the configured input-block expression, or null
	 * when no expression is set or nothing matches.
	 */
	public static int[][] getInputBlocksPositions(String value){
        String inputBlockExpression = Configuration.getInstance().getPropertiesManager().
    		getProperty("index.adapters.defaultadapter.searchInputBlockExpression", null);
        if(inputBlockExpression != null && inputBlockExpression.length() > 0){
        	Pattern inputBlockPattern = Pattern.compile(inputBlockExpression);
        	Matcher m = inputBlockPattern.matcher(value);
        	List<int[]> list = new ArrayList<int[]>();
        	while (m.find()) {
        		list.add(new int[]{m.start(), m.end()});
        	}
        	if(list.size() > 0){
        		return list.toArray(new int[list.size()][]);
        	}
        }
        return null;
	}
	
	/**
	 * Uses the same group counting as updateStringWithInputIpBlocks but treats '*' and '?' as
	 * digits and returns [start, end) spans of valid runs instead of rewriting the text. "a
	 * 10.*.0.1" gives {{2, 10}}; null when no run is valid.
	 */
	public static int[][] getInputIpBlocksPositions(String value){
		int len = value.length();
		StringBuilder currIpToken = new StringBuilder();
		StringBuilder currIpNumToken = new StringBuilder();
		boolean currIpTokenValid = false;
		int numIpTokens = 0;
		char c;
		boolean isInIpToken = false;
		int i;
		int ipTokenStart = -1;
		List<int[]> list = new ArrayList<int[]>();
		for (i = 0; i < len; i++) {
			c = value.charAt(i);
			if(c >= '0' && c <= '9' 
					|| c == '*' || c == '?'){
				if(isInIpToken){
					if(currIpNumToken.length() == 0){
						if(++numIpTokens == 4){
							currIpTokenValid = true;
						}else{
							currIpTokenValid = false;
						}
					}else if(currIpNumToken.length() > 2){
						currIpTokenValid = false;
					}
					currIpNumToken.append(c);
				}else{
					if(currIpNumToken.length() > 0){
						currIpToken.append(currIpNumToken);
						currIpNumToken.delete(0, currIpNumToken.length());
					}
					numIpTokens++;
					currIpNumToken.append(c);
					if(numIpTokens == 4){
						currIpTokenValid = true;
					}else{
						currIpTokenValid = false;
					}
					isInIpToken = true;
					ipTokenStart = i;
				}
			}else if(c == '.'){
				// A dot outside a run is simply passed over; nothing is written here.
				if(isInIpToken){
					currIpToken.append(currIpNumToken);
					currIpNumToken.delete(0, currIpNumToken.length());
					currIpToken.append(c);
					if(numIpTokens == 4){
						currIpTokenValid = false;
					}
				}
			}else{
				if(currIpTokenValid){
					list.add(new int[]{ipTokenStart, i});
				}
				isInIpToken = false;
				ipTokenStart = -1;
				if(currIpToken.length() > 0){
					currIpToken.delete(0, currIpToken.length());
				}
				numIpTokens = 0;
				currIpTokenValid = false;
			}
		}
		if(currIpTokenValid){
			// A valid run reaching the end of the input ends at the input length.
			list.add(new int[]{ipTokenStart, i});
		}
		if(list.size() > 0){
			return list.toArray(new int[list.size()][]);
		}
		return null;
	}
	
	/**
	 * Builds a wrapper for a date term. A null or "*" date text is replaced in place on the
	 * caller's term by a range over the index start and end, and either bound being -1 gives null.
	 * When the term has a sub-term, a time-range filter is built over the query window; a null
	 * date term gives null.
	 */
	public static DateSearchQueryWrapper getDataSearchQueryWrapper(SearchTerm dateSearchTerm, 
			long indexStartDate, long indexEndDate){
		DateSearchQueryWrapper dateSearchQueryWrapper = null;
		if(dateSearchTerm != null){
			boolean dateSearchQueryCreated = false;
			String dateSearchString = SearchTermConverter.getFormattedTerm(dateSearchTerm);
			dateSearchQueryWrapper = new DateSearchQueryWrapper(dateSearchString);
			IndexAdapter adapter = null;
			if(dateSearchString == null || dateSearchString.equals("*")){
				adapter = SearchEngineManager.getInstance().getGlobalIndexAdapter();
				if(indexStartDate == -1 || indexEndDate == -1){
					return null;
				}
				String startDate = adapter.transformToDateString(indexStartDate);
				String endDate = adapter.transformToDateString(indexEndDate);
				// The caller's term object is changed here, not a copy.
				dateSearchTerm.setOpType(SearchTerm.RANGE_OP_TYPE);
				dateSearchTerm.setTerm("[" + startDate + " TO " + endDate + "]");
				dateSearchQueryCreated = true;
			}
			SearchTerm timeRangeSearchTerm = dateSearchTerm.getSubTerm();
			if(timeRangeSearchTerm != null){
				QueryFilterRequest queryFilterRequest = new QueryFilterRequest();
				long queryStartTime = indexStartDate;
				long queryEndTime = indexEndDate;
				if(!dateSearchQueryCreated){
					try{
						Pattern p = Pattern.compile("\\[(\\d+)\\s+TO\\s+(\\d+)\\]");        
				        Matcher m = p.matcher(dateSearchString);
				        if(m.matches()){
				        	String fromStr = m.group(1);
				        	String toStr = m.group(2);
				        	long from = ZalmerioDateTools.stringToTime(fromStr);
				        	long to = ZalmerioDateTools.stringToTime(toStr);
				        	// The window starts from the index bounds and is narrowed to the
				        	// converted range bounds: index 100 to 900 with converted bounds 300
				        	// and 700 gives 300 to 700; an end of -1 always takes the range end.
				        	if(queryStartTime < from){
				        		queryStartTime = from;
				        	}
				        	if(queryEndTime == -1 || queryEndTime > to){
				        		queryEndTime = to;
				        	}
				        }
					}catch (Exception e){
						log.error("Failed to get time from date query " + dateSearchString, e);
					}
				}
				queryFilterRequest.setQueryStartTime(queryStartTime);
				queryFilterRequest.setQueryEndTime(queryEndTime);
				StringBuilder trQuerySb = new StringBuilder();
				ScorerTimeRangeFilter scorerTimeRangeFilter = null;
				try {
					scorerTimeRangeFilter = getScorerTimeRangeFilter(timeRangeSearchTerm, trQuerySb, 
							queryFilterRequest);
				} catch (Exception e) {
					log.error("Failed to get date search query wrapper", e);
					dateSearchQueryWrapper.setError(true);
				}
				dateSearchQueryWrapper.setTimeRangeSearchQuery(trQuerySb.toString());
				dateSearchQueryWrapper.setScorerTimeRangeFilter(scorerTimeRangeFilter);
			}
		}
		return dateSearchQueryWrapper;
	}
	
	/**
	 * Walks the sub-term tree, building a filter for each node and appending its time-range query
	 * text to trQuerySb. A composite joins the non-empty texts of its children in parentheses,
	 * with " AND " for children operator 1 and " OR " otherwise. A leaf carrying a
	 * TimeRangeQueryFilter adds that filter's query text and calendar filters; any other leaf
	 * yields an empty filter. A null sub-term gives null.
	 */
	protected static ScorerTimeRangeFilter getScorerTimeRangeFilter(SearchTerm subTerm, 
			StringBuilder trQuerySb, QueryFilterRequest queryFilterRequest) throws Exception{
		if(subTerm != null){
			ScorerTimeRangeFilter scorerTimeRangeFilter = new ScorerTimeRangeFilter();
			if(subTerm.hasChildren()){
				StringBuilder sb = new StringBuilder();
				int childrenOp = subTerm.getChildrenOperator();
				scorerTimeRangeFilter.setChildrenOperator(childrenOp);
				SearchTerm[] subTermChildren = subTerm.getChildren();
				for (int i = 0; i < subTermChildren.length; i++) {
					StringBuilder childTrQuerySb = new StringBuilder();
					ScorerTimeRangeFilter scorerTrFilter = getScorerTimeRangeFilter(subTermChildren[i], 
							childTrQuerySb, queryFilterRequest);
					if(scorerTrFilter != null){
						scorerTimeRangeFilter.addChild(scorerTrFilter);
					}
					String childTimeRangeQuery = childTrQuerySb.toString();
					// Empty child texts are skipped so no operator is left dangling: children "A",
					// "" and "B" with operator 2 give "(A OR B)".
					if(childTimeRangeQuery != null && childTimeRangeQuery.length() > 0){
						if(sb.length() > 0){
							if(childrenOp == 1){
								sb.append(" AND ");
							}else{
								sb.append(" OR ");
							}
						}else{
							sb.append("(");
						}
						sb.append(childTimeRangeQuery);
					}
				}
				if(sb.length() > 0){
					sb.append(")");
					trQuerySb.append(sb);
				}
			}else{
				Object data = subTerm.getData();
				if(data instanceof TimeRangeQueryFilter){
					TimeRangeQueryFilter timeRangeQueryFilter = (TimeRangeQueryFilter)data;
					TimeRangeQueryFilter.TimeRangeQueryWrapper trQueryWrapper = timeRangeQueryFilter.getTimeRangeQueryWrapper(queryFilterRequest);
					if(trQueryWrapper != null){
						String timeRangeQuery = trQueryWrapper.timeRangeQuery;
						if(timeRangeQuery != null){
							// In a recursive call the builder starts empty, so " AND " is added
							// only when a caller passes a builder that already holds text.
							if(trQuerySb.length() > 0){
								trQuerySb.append(" AND ");
							}
							trQuerySb.append(timeRangeQuery);
						}
						List<CalendarRangeFilter> rangeFiltersList = trQueryWrapper.calendarRangeFilters;
						if(rangeFiltersList != null){
							scorerTimeRangeFilter.setFilters(rangeFiltersList);
						}
						// The exception comes after the text and filters were added, so the
						// caller's builder keeps the partial text; in a composite it leaves the
						// loop and skips the remaining children.
						if(trQueryWrapper.isError){
							String errorMessage = trQueryWrapper.errorMessage;
							if(errorMessage == null 
									|| errorMessage.length() == 0){
								errorMessage = "Failed to get time range query wrapper";
							}
							throw new Exception(errorMessage);
						}
					}
				}
			}
			return scorerTimeRangeFilter;
		}
		return null;
	}
	
	/**
	 * Read on every call; false when the property is absent.
	 */
	public static boolean changeDataStepInComplex(){
		return Configuration.getInstance().getPropertiesManager().
				getPropertyAsBoolean("index.adapters.defaultadapter.changeDataStepInComplex", false);
	}
	
	/**
	 * Always the opposite of changeDataStepInComplex.
	 */
	public static boolean mergeStepInComplex(){
		return !changeDataStepInComplex();
	}
				
}
