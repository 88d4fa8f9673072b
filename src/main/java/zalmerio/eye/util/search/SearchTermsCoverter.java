/*
 * Converts search queries among four term types: simple, regular expression, search-engine and
 * Lucene. The public convertSearchTerm entry points dispatch on the source and target types to
 * string converters. These split the query text into SearchTerm objects, convert each leaf, and
 * join the results back into terms held in a SearchTermsCollection. Term trees are converted
 * recursively, with each leaf turned back into text by getFormattedTerm before dispatch. Lucene
 * output runs through supportLuceneIndexing, which re-tokenizes text around wildcards with the
 * default index analyzer, and updateLuceneSpecialChars, which backslash-escapes reserved
 * characters.
 */
package zalmerio.eye.util.search;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexer;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioAnalyzer;

public class SearchTermsCoverter {
	 /**
	  * States of the character scanner in convertFromRegExpToLucene(SearchTerm): literal text,
	  * inside a [...] class, inside a {...} quantifier, and just after a backslash.
	  */
	 private static final int REG_EXP_LITERAL_STATE = 1;
	    private static final int REG_EXP_GROUP_STATE = 2;
	    private static final int REG_EXP_CHARS_CHOICE_STATE = 3;
	    private static final int REG_EXP_CHARS_FUNC_STATE = 4;
	    private static final int REG_EXP_BACKSLASH_STATE = 5;
	    
	/**
	 * Supported pairs are simple to Lucene, regexp to Lucene, search-engine to regexp or Lucene,
	 * and Lucene to search-engine. Any other pair leaves result null.
	 */
	public static SearchTermsCollection convertSearchTerm(String terms, int fromTermType, int toTermType){
		SearchTermsCollection result = null;
		switch(fromTermType){
		case SearchTerm.SIMPLE_TERM_TYPE:
			switch(toTermType){
			case SearchTerm.LUCENE_TERM_TYPE:
				result = convertFromSimpleToLucene(terms);
				break;
			}
			break;
		case SearchTerm.REG_EXP_TERM_TYPE:
			switch(toTermType){
			case SearchTerm.LUCENE_TERM_TYPE:
				result = convertFromRegExpToLucene(terms);
				break;
			}
			break;
		case SearchTerm.SEARCH_ENGINE_TERM_TYPE:
			switch(toTermType){
			case SearchTerm.REG_EXP_TERM_TYPE:
				result = convertFromSearchEngineToRegExp(terms);
				break;
			case SearchTerm.LUCENE_TERM_TYPE:
				result = convertFromSearchEngineToLucene(terms);
				break;
			}
			break;
		case SearchTerm.LUCENE_TERM_TYPE:
			switch(toTermType){
			case SearchTerm.SEARCH_ENGINE_TERM_TYPE:
				result = convertFromLuceneToSearchEngine(terms);
				break;
			}
			break;
		}
		// Every converter reached above returns a collection, possibly empty, so null here means
		// no case matched the pair.
		if (result==null)
			throw new UnsupportedOperationException("Not supported convert from type " +fromTermType + " to " + toTermType);
		return result;
	}
	
	/**
	 * A tree's converted root becomes the collection's only term, or the collection stays empty
	 * when conversion yields null. A leaf is first rendered by getFormattedTerm, so its op type
	 * turns into quotes or "*" wrappers, and that text is parsed again by the string converters.
	 */
	public static SearchTermsCollection convertSearchTerm(SearchTerm term, int toTermType){
		if (term.hasChildren()){
			SearchTerm newTerm = convertSearchTermTree(term, toTermType);
			SearchTermsCollection col = new SearchTermsCollection(toTermType);
			if (newTerm!=null)
				col.addSearchTerm(newTerm);
			return col;
		}else
			return convertSearchTerm(getFormattedTerm(term), term.getTermType(), toTermType);
	}
	
	/**
	 * Convert in a SearchTerm children tree to another search engine type.
	 */
	public static SearchTerm convertSearchTermTree(SearchTerm term, int toTermType){
		SearchTerm result = null;
		if (term.hasChildren()){
			// The new parent copies operator, columns and flags from the source parent; only the
			// term type changes.
			result = new SearchTerm();
			result.setTermType(toTermType);
			result.setOpType(term.getOpType());
			result.setChildrenOperator(term.getChildrenOperator());
			result.setColumns(term.getColumns());
			result.setNot(term.isNot());
			result.setRegExp(term.isRegExp());
			result.setExactMatch(term.isExactMatch());
			SearchTerm[] terms = term.getChildren();
			SearchTerm childTerm = null;
			for (int i=0; i<terms.length; i++){
				childTerm = convertSearchTermTree(terms[i], toTermType);
				if (childTerm!=null){
					// With exactly one child, the converted child replaces the parent outright, so
					// the settings copied onto the new parent are discarded.
					if (terms.length==1)
						result = childTerm;
					else				
						try {
							result.addSearchTerm(childTerm);
						} catch (Exception e) {
						}
				}
			}
			// Returns null when nothing converted: no children added from zero or several
			// children, or a single child that converted to null. A single converted child is kept
			// even if it has no children of its own.
			if (!result.hasChildren() && (terms.length!=1 || childTerm==null))
				return null;
		}else{
			// Only the first term of the converted collection is kept for a leaf.
			SearchTermsCollection col = convertSearchTerm(getFormattedTerm(term), term.getTermType(), toTermType);
			if (col!=null && col.getSearchTermsCount()>0)
				result = col.getSearchTermAt(0);
		}
		return result;
	}
	
	/**
	 * return formatted leaf term or tree of terms
	 */
	public static String getFormattedTerm(SearchTerm term){
		if (!term.hasChildren()){
			return getFormattedLeafTerm(term);
		}
		// Children are formatted recursively. For children operator 1 or 2 with any of the four
		// term types, the separator is one space; otherwise children are concatenated with nothing
		// between them. Example: children a and "b c" under operator 2 give a "b c".
		SearchTerm[] terms = term.getChildren();
		StringBuffer sb = new StringBuffer("");
		for (int i=0; i< terms.length ; i++){
			if (i>0){
				switch(term.getChildrenOperator()){
				case 1:
					switch(term.getTermType()){
					case SearchTerm.SIMPLE_TERM_TYPE:
					case SearchTerm.REG_EXP_TERM_TYPE:
					case SearchTerm.SEARCH_ENGINE_TERM_TYPE:
					case SearchTerm.LUCENE_TERM_TYPE:
						sb.append(" ");
						break;
					}
					break;
				case 2:
					switch(term.getTermType()){
					case SearchTerm.SIMPLE_TERM_TYPE:
					case SearchTerm.REG_EXP_TERM_TYPE:
					case SearchTerm.LUCENE_TERM_TYPE:
						sb.append(" ");
						break;
					case SearchTerm.SEARCH_ENGINE_TERM_TYPE:
						sb.append(" ");
						break;
					}
					break;
				}
			}
			
			sb.append(getFormattedTerm(terms[i]));
			
		}
		return sb.toString();
	}
	
	
	public static String getFormattedLeafTerm(SearchTerm term){
		String result = term.getTerm();
		// A null or empty term yields "" for every term type, before any wrapping.
		if (result==null || result.length()==0)
			return "";
		//Add "*" for simple search contains
		switch(term.getTermType()){
		// Example: a simple or regexp term abc with CONTAIN becomes *abc*, while a search-engine
		// or Lucene term a b with EQUALS becomes "a b".
		case SearchTerm.REG_EXP_TERM_TYPE:
		case SearchTerm.SIMPLE_TERM_TYPE:
			if (term.getOpType()==SearchTerm.CONTAIN_OP_TYPE)
				result = "*"+result+"*";
			break;
		case SearchTerm.SEARCH_ENGINE_TERM_TYPE:
		case SearchTerm.LUCENE_TERM_TYPE:
			 // Add "" if EQUALS
            if (term.getOpType()==SearchTerm.EQUALS_OP_TYPE)
                result = "\"" + result + "\"";
			break;
		}
		return result;
	}
	
	/**
	 * Each term is converted on its own and all results are merged into one collection of the
	 * target type. A tree that converts to null adds nothing, and an unsupported leaf pair throws
	 * from convertSearchTerm.
	 */
	public static SearchTermsCollection convertSearchTerm(SearchTermsCollection col, int toTermType){
		SearchTermsCollection result = new SearchTermsCollection(toTermType);
		SearchTerm term;
		for (int i=0; i< col.getSearchTermsCount(); i++){
			term = col.getSearchTermAt(i);
			result.addSearchTerms(convertSearchTerm(term, toTermType));
		}
		return result;
	}
	
	
	/**
	 * Simple and regexp strings become one term carrying defaultOpType. Search-engine and Lucene
	 * strings are split on whitespace and quotes, and defaultOpType is not used for them. Any
	 * other type gives an empty collection.
	 */
	public static final SearchTermsCollection createSearchTerms(String terms, int termType, int defaultOpType){
		SearchTermsCollection result = new SearchTermsCollection(termType);
		
		switch(termType){
		case SearchTerm.SIMPLE_TERM_TYPE:
			result.addSearchTerm(new SearchTerm(terms, termType, defaultOpType));
			break;
		case SearchTerm.REG_EXP_TERM_TYPE:
			result.addSearchTerm(new SearchTerm(terms, termType, defaultOpType));
			break;
		case SearchTerm.SEARCH_ENGINE_TERM_TYPE:
		case SearchTerm.LUCENE_TERM_TYPE:
			result.addSearchTerms(splitSearchStringToTerms(terms, termType));
			break;
		}
		return result;
	}
	
	public static String convertCollectionToString(SearchTermsCollection col){
		if (col==null)
			return "";
		if (col.getSearchTermsCount()==0)
			return "";
		// Only the first term's type is checked. For the four known types, the terms are joined
		// with one space; a null or empty collection, or an unknown first type, gives "".
		SearchTerm term = col.getSearchTermAt(0);
		int type = term.getTermType();
		switch(type){
		case SearchTerm.SIMPLE_TERM_TYPE:
		case SearchTerm.REG_EXP_TERM_TYPE:
		case SearchTerm.SEARCH_ENGINE_TERM_TYPE:
		case SearchTerm.LUCENE_TERM_TYPE:
			return convertCollectionToString(col, " ");
		}
		return "";
	}
	
	public static String convertCollectionToString(SearchTermsCollection col, String sep){
		// Unlike the one-argument version, a null collection returns null here rather than "".
		if (col==null) 
			return null;
		String result  = "";
		
		for(int i=0; i< col.getSearchTermsCount(); i++){
			SearchTerm term =  col.getSearchTermAt(i);
			if (i==0)
				result = getFormattedTerm(term);
			else{
				// Example: Lucene terms a (CONTAIN) and b c (EQUALS) joined with " " give a "b c".
				result+=(sep) + getFormattedTerm(term);
			}
		}
		
		return result;
	}

	
	public static SearchTermsCollection convertFromSearchEngineToRegExp(String terms){
		SearchTermsCollection tmp = new SearchTermsCollection(SearchTerm.REG_EXP_TERM_TYPE);
		//split string to search terms
		SearchTermsCollection searchTermsCol = splitSearchStringToTerms(terms, SearchTerm.SEARCH_ENGINE_TERM_TYPE);
		// splitSearchStringToTerms always returns exactly one term, a parent when there are
		// several words. Its children are joined inside
		// convertFromSearchEngineToRegExp(SearchTerm).
		for (int i=0; i< searchTermsCol.getSearchTermsCount(); i++){
			SearchTerm term = convertFromSearchEngineToRegExp(searchTermsCol.getSearchTermAt(i));
			if (term!=null)
				tmp.addSearchTerm(term);
		}
		SearchTermsCollection result = new SearchTermsCollection(SearchTerm.REG_EXP_TERM_TYPE);
		String str = null;
		SearchTerm searchTerm = new SearchTerm();
		searchTerm.setTerm("");
		searchTerm.setTermType(SearchTerm.REG_EXP_TERM_TYPE);
		searchTerm.setChildrenOperator(2);
		// With more than one converted term, the terms become one CONTAIN alternation. Example: x
		// and y give (x)|(y), and a, b, c give (a)|(b)|(c).
		if (tmp.getSearchTermsCount()>1){
			for (int i=0; i< tmp.getSearchTermsCount(); i++){
				SearchTerm term = tmp.getSearchTermAt(i);
				if (i==0)
					str = "(" + term.getTerm();
				else{
					str += ")|(" + term.getTerm() ;
					if (i== tmp.getSearchTermsCount()-1)
						str += ")";		
				}
			}
			result.addSearchTerm(new SearchTerm(str, SearchTerm.REG_EXP_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE));
		}else{
			//if only one term
			result = tmp;
		}
		
		return result;
	}
	
	public static SearchTerm convertFromSearchEngineToRegExp(SearchTerm searchTerm){
		if (searchTerm==null){
			return null;
		}
		
		if (searchTerm.hasChildren()){
			SearchTerm[] searchTerms = searchTerm.getChildren();
			String str = "";
			for (int i=0; i< searchTerms.length; i++){
				// The child results are SearchTerm objects, so their text in this concatenation
				// comes from SearchTerm.toString().
				if (i==0)
					str = "(" + convertFromSearchEngineToRegExp(searchTerms[i]);
				else{
					str += ")|(" + convertFromSearchEngineToRegExp(searchTerms[i]) ;
					if (i== searchTerms.length-1)
						str += ")";		
				}
			}
			// The alternation term keeps the parent's op type, columns and flags.
			SearchTerm result = new SearchTerm(str, SearchTerm.REG_EXP_TERM_TYPE, searchTerm.getOpType());
			result.setColumns(searchTerm.getColumns());
			result.setNot(searchTerm.isNot());
			result.setRegExp(searchTerm.isRegExp());
			result.setExactMatch(searchTerm.isExactMatch());
			return result;
		}
		SearchTerm result = null;
		String term = searchTerm.getTerm();
		// Every punctuation character except * and ? is backslash-escaped first, so the dots added
		// by the two wildcard replacements below stay unescaped. Example: a.b* becomes a\.b*, then
		// a\.b.*, and f?o becomes f.o.
		term = term.replaceAll("[\\p{Punct}&&[^*?]]", "\\\\$0");
		term = term.replaceAll("\\*", ".*");
		term = term.replaceAll("[?]", ".");
		// Unlike the parent branch, a converted leaf does not copy columns or flags.
		result = new SearchTerm(term, SearchTerm.REG_EXP_TERM_TYPE, searchTerm.getOpType());
		
		return result;
	}
	
	/**
	 * Whitespace tokens are classified here. A token that starts with a quote opens a phrase,
	 * which collects tokens until one ends with a quote and then becomes an EQUALS child. Any
	 * other token becomes a CONTAIN child. Example: foo "bar baz" qux gives children foo, bar baz
	 * and qux. All children hang under one parent with children operator 2.
	 */
	public static SearchTermsCollection splitSearchStringToTerms(String str, int type){
		SearchTermsCollection result = new SearchTermsCollection(type);
        SearchTerm searchTerm = new SearchTerm();
        searchTerm.setChildrenOperator(2);
        searchTerm.setTermType(type);
        
        if (str!=null){
			StringTokenizer tokens;
			tokens = new StringTokenizer(str.trim());
	
			boolean inTerm = false;
			String word = null;
			
			String token;
			int i=0;
			while (tokens.hasMoreTokens()){
				token = tokens.nextToken();
				if (inTerm){
					// The closing token loses its trailing quote and is appended after a space.
					// Phrases closed over several tokens get the requested type; the other
					// children are typed as search-engine terms.
					if (token.endsWith("\"")){
						//if end of string token word - add to collection
						token = token.substring(0, token.length()-1);
						word+=" "+token;
						try {
							searchTerm.addSearchTerm(new SearchTerm(word, type, SearchTerm.EQUALS_OP_TYPE));
						} catch (Exception e) {}
						inTerm = false;
					}else{
						word+=" "+token;
					}
				}else{
					if (token.startsWith("\"")){
						//if start of string token word - create term
						inTerm = true;
						token = token.substring(1);
						// A token such as "abc" both opens and closes a phrase, giving abc with
						// EQUALS. A lone " token opens an empty phrase.
						if (token.endsWith("\"")){
							//string token word - add to collection
							inTerm = false;
							token = token.substring(0, token.length()-1);
							word = token;
							try {
								searchTerm.addSearchTerm(new SearchTerm(word, SearchTerm.SEARCH_ENGINE_TERM_TYPE, SearchTerm.EQUALS_OP_TYPE));
							} catch (Exception e) {}
						}else{
							word=token;
						}
					}else{
						//add simple term to collection
						try {
							searchTerm.addSearchTerm(new SearchTerm(token, SearchTerm.SEARCH_ENGINE_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE));
						} catch (Exception e) {}
					}
				}
				i++;
			}
        }
		
        // A single child replaces the parent. If input ends inside an open phrase, those words are
        // never added, and null or blank input leaves a childless parent, so the collection always
        // receives exactly one term.
        if (searchTerm.hasChildren() && searchTerm.getChildren().length==1)
        	searchTerm = searchTerm.getChildren()[0];
        
        result.addSearchTerm(searchTerm);
        
		return result; 
	}
	
	/**
	 * Each split term is converted, then all converted terms are joined with spaces into one
	 * CONTAIN Lucene term. The collection stays empty if nothing converts.
	 */
	public static SearchTermsCollection convertFromSearchEngineToLucene(String terms){
		SearchTermsCollection tmp = new SearchTermsCollection(SearchTerm.LUCENE_TERM_TYPE);
		//split string to search terms
		SearchTermsCollection searchTermsCol = splitSearchStringToTerms(terms, SearchTerm.SEARCH_ENGINE_TERM_TYPE);
		for (int i=0; i< searchTermsCol.getSearchTermsCount(); i++){
			SearchTerm term = convertFromSearchEngineToLucene(searchTermsCol.getSearchTermAt(i));
			if (term!=null)
				tmp.addSearchTerm(term);
		}
		
		SearchTermsCollection result = new SearchTermsCollection(SearchTerm.LUCENE_TERM_TYPE);
		String str = null;
		for (int i=0; i< tmp.getSearchTermsCount(); i++){
			SearchTerm term = tmp.getSearchTermAt(i);
			String termStr = term.getTerm();
			// EQUALS terms are re-quoted so their phrase boundaries survive in the joined string.
			if (term.getOpType()==SearchTerm.EQUALS_OP_TYPE)
				termStr = "\"" + termStr + "\"";
			if (i==0)
				str = termStr;
			else
				str +=  " " + termStr;
		}
		if (str!=null)
			result.addSearchTerm(new SearchTerm(str, SearchTerm.LUCENE_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE));
		
		return result;
	}
	
	// A parent term has no text of its own: its children, each converted the same way, are
	// joined with spaces, an EQUALS child in quotes.
	private static SearchTerm joinConvertedChildren(SearchTerm searchTerm, boolean toLucene){
		SearchTerm[] searchTerms = searchTerm.getChildren();
		String str = null;
		for (int i=0; i< searchTerms.length; i++){
			// Children that convert to null are skipped. When all are null, the result is null,
			// and in both directions the joined term is typed Lucene with CONTAIN.
			SearchTerm childTerm = toLucene ? convertFromSearchEngineToLucene(searchTerms[i]) : convertFromLuceneToSearchEngine(searchTerms[i]);
			if (childTerm==null)
				continue;
			String termStr = childTerm.getTerm();
			if (childTerm.getOpType()==SearchTerm.EQUALS_OP_TYPE)
				termStr = "\"" + termStr + "\"";
			str = str==null ? termStr : str + " " + termStr;
		}
		return str==null ? null : new SearchTerm(str, SearchTerm.LUCENE_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE);
	}
	
	public static SearchTerm convertFromSearchEngineToLucene(SearchTerm searchTerm){
		if (searchTerm==null){
			return null;
		}
		
		SearchTerm result = null;

		if (searchTerm.hasChildren()){
			return joinConvertedChildren(searchTerm, true);
		}
		// The quote test below runs after supportLuceneIndexing. With isContain false and no
		// wildcard, that call quotes text the analyzer splits into several tokens, so such a term
		// is then treated as an exact phrase.
		String term = searchTerm.getTerm();
		//support for indexing words
		term = supportLuceneIndexing(term, false);
		// A quoted or EQUALS term is kept as an exact phrase; any other term is wrapped in "*" unless it
		// already has a wildcard, and terms of one char or less are dropped.
		boolean isEquals = term.startsWith("\"") && term.endsWith("\"");
		if (isEquals){
			term = term.substring(1, term.length()-1);
		}else if (searchTerm.getOpType()==SearchTerm.EQUALS_OP_TYPE){
			isEquals = true;
		}else{
			//if just * simbol
			if (term.length()<=1)
				return null;
			//if no wildcard add to begin and end *
			if (term.length()>0 && term.indexOf("*")==-1 && term.indexOf("?") == -1)
				term = "*" + term + "*";
		}
		//update lucene special charactes
		term = updateLuceneSpecialChars(term);
		
		// updateLuceneSpecialChars skips * and ?, so the added wildcards stay unescaped. Since the
		// quotes were already removed, createLuceneSearchTerm keeps the op chosen here.
		result = createLuceneSearchTerm(term,isEquals?SearchTerm.EQUALS_OP_TYPE: SearchTerm.CONTAIN_OP_TYPE);
		return result;
	}
	
	
	/**
	 * Mirrors the search-engine-to-Lucene string path, splitting as Lucene text and returning at
	 * most one CONTAIN search-engine term of space-joined, EQUALS-quoted parts.
	 */
	public static SearchTermsCollection convertFromLuceneToSearchEngine(String terms){
		SearchTermsCollection tmp = new SearchTermsCollection(SearchTerm.SEARCH_ENGINE_TERM_TYPE);
		//split string to search terms
		SearchTermsCollection searchTermsCol = splitSearchStringToTerms(terms, SearchTerm.LUCENE_TERM_TYPE);
		for (int i=0; i< searchTermsCol.getSearchTermsCount(); i++){
			SearchTerm term = convertFromLuceneToSearchEngine(searchTermsCol.getSearchTermAt(i));
			if (term!=null)
				tmp.addSearchTerm(term);
		}
		
		SearchTermsCollection result = new SearchTermsCollection(SearchTerm.SEARCH_ENGINE_TERM_TYPE);
		String str = null;
		for (int i=0; i< tmp.getSearchTermsCount(); i++){
			SearchTerm term = tmp.getSearchTermAt(i);
			String termStr = term.getTerm();
			if (term.getOpType()==SearchTerm.EQUALS_OP_TYPE)
				termStr = "\"" + termStr + "\"";
			if (i==0)
				str = termStr;
			else
				str +=  " " + termStr;
		}
		if (str!=null)
			result.addSearchTerm(new SearchTerm(str, SearchTerm.SEARCH_ENGINE_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE));
		return result;
	}
	
	public static SearchTerm convertFromLuceneToSearchEngine(SearchTerm searchTerm){
		if (searchTerm==null){
			return null;
		}
		SearchTerm result = null;
		if (searchTerm.hasChildren()){
			return joinConvertedChildren(searchTerm, false);
		}
		String term = searchTerm.getTerm();
		// Surrounding wildcards are removed only from CONTAIN terms longer than one character.
		// Example: *foo* becomes foo, while a lone * is left as is.
		if (searchTerm.getOpType()==SearchTerm.CONTAIN_OP_TYPE && 
				term.length()>1 && term.startsWith("*") && term.endsWith("*"))
			term = term.substring(1,term.length()-1);
		
		//remove lucene special char before conversion into search engine format
		term =  term.replaceAll("\\\\([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:&&[^*?]])|\\\\(\\&\\&)|\\\\(\\|\\|)", "$1$2$3");
		
		// The result keeps the Lucene term type and the source op, with columns and flags copied.
		result = new SearchTerm(term, SearchTerm.LUCENE_TERM_TYPE, searchTerm.getOpType());
		result.setColumns(searchTerm.getColumns());
		result.setNot(searchTerm.isNot());
		result.setRegExp(searchTerm.isRegExp());
		result.setExactMatch(searchTerm.isExactMatch());
		
		return result;
	}
	
	public static SearchTermsCollection splitRegExpStringToTerms(String str){
		// A leading * marks a CONTAIN expression, and then both the first and last characters are
		// dropped.
		boolean isContain = str.startsWith("*");
		if (isContain)
			str = str.substring(1, str.length()-1);
		SearchTermsCollection result = new SearchTermsCollection(SearchTerm.REG_EXP_TERM_TYPE);
		if (str!=null){
			// Pieces are trimmed, and a piece ending in a backslash is rejoined with the next
			// piece so an escaped pipe does not split. Example: *a\|b|c* gives a\|b and c, both
			// CONTAIN.
			String[] terms = str.split("\\|");
			ArrayList list = new ArrayList();
			String group = "";
			for (int i=0;i<terms.length;i++){
				group+=terms[i].trim();
				if (!group.endsWith("\\")){
					list.add(group);
					group="";
				}else{
					group+="|";
				}
			}
			String[] groups = (String[])list.toArray(new String[list.size()]);
			for (int i=0;i<groups.length;i++){
				result.addSearchTerm(new SearchTerm(groups[i], SearchTerm.REG_EXP_TERM_TYPE, isContain?SearchTerm.CONTAIN_OP_TYPE:SearchTerm.EQUALS_OP_TYPE));
			}
		}
		return result;
	}
	
	
	/**
	 * Each alternative is converted to Lucene and put under a Lucene parent with children operator
	 * 2. A single child replaces the parent, so the collection always holds exactly one term.
	 */
	public static SearchTermsCollection convertFromRegExpToLucene(String terms){
		SearchTermsCollection tmp = new SearchTermsCollection(SearchTerm.LUCENE_TERM_TYPE);
		//split string to reg exp terms
		SearchTermsCollection searchTermsCol = splitRegExpStringToTerms(terms);
		SearchTerm searchTerm = new SearchTerm();
		searchTerm.setChildrenOperator(2);
		searchTerm.setTermType(SearchTerm.LUCENE_TERM_TYPE);
		for (int i=0; i< searchTermsCol.getSearchTermsCount(); i++){
			SearchTerm term = convertFromRegExpToLucene(searchTermsCol.getSearchTermAt(i));
			// Alternatives that convert to null or to text of one character or less are dropped.
			if (term!=null && term.getTerm().length()>1)
				try {
					searchTerm.addSearchTerm(term);
				} catch (Exception e) {}
		}
		
		SearchTermsCollection result = new SearchTermsCollection(SearchTerm.LUCENE_TERM_TYPE);
        if (searchTerm.hasChildren() && searchTerm.getChildren().length==1)
        	searchTerm = searchTerm.getChildren()[0];
        
		result.addSearchTerm(searchTerm);
		return result;
	}
	
	public static SearchTerm convertFromRegExpToLucene(SearchTerm searchTerm){
		if (searchTerm==null){
			return null;
		}
		String luceneSpecialPattern = "\\+-!(){}[]^\"~:?*|&";
		SearchTerm result = null;
		String term = searchTerm.getTerm();
		
		Pattern p = Pattern.compile("\\p{Punct}");
		Matcher m = p.matcher(term);
		
		//Map chars to Lucene chars and remove all RegExp reserved matched symbols
		int state = REG_EXP_LITERAL_STATE;
		StringBuffer buffer = new StringBuffer();
		int groupCount=0;
		// Walks the pattern character by character and builds approximate Lucene wildcard text in
		// buffer.
		for	(int i=0; i<term.length(); i++){
			char c = term.charAt(i);
			switch(state){
			case REG_EXP_LITERAL_STATE:
				switch(c){
				// Any-character dot maps to the single-character wildcard.
				case '.':
					buffer.append("?");
					break;
				// A star turns the quantified character into *, unless that character is a space.
				// Example: ab* becomes a*, and a leading * stays *.
				case '*':
					if (buffer.length()==0){
						buffer.append("*");
						break;
					}
					if (buffer.charAt(buffer.length()-1)!=' '){
						buffer.setCharAt(buffer.length()-1, '*');
					}
					break;
				// A plus keeps the character and appends *. Example: ab+ becomes ab*.
				case '+':
					if (buffer.length()==0){
						buffer.append("*");
						break;
					}
					if (buffer.charAt(buffer.length()-1)!=' '){
						buffer.append("*");
					}
					break;
				// An optional mark replaces the preceding character with ?. Example: ab? becomes
				// a?.
				case '?':
					if (buffer.length()==0){
						buffer.append("?");
						break;
					}
					if (buffer.charAt(buffer.length()-1)!=' '){
						buffer.setCharAt(buffer.length()-1, '?');
					}
					break;
				case '\\':
					state = REG_EXP_BACKSLASH_STATE;
					break;
				// Grouping parentheses are dropped and their contents are scanned as literal text.
				case '(':
					break;
				case ')':
					break;
				// groupCount tracks nested brackets so the class ends only at its balancing ].
				case '[':
					state = REG_EXP_CHARS_CHOICE_STATE;
					groupCount=1;
					break;
				case '{':
					state = REG_EXP_CHARS_FUNC_STATE;
					break;
				default:
					buffer.append(c);
					break;
				
				}
				break;
			// Class contents are skipped, and the whole class becomes one ?. After a backslash,
			// the next character is consumed so \] cannot close it. Example: a[bc]d becomes a?d.
			case REG_EXP_CHARS_CHOICE_STATE:
				switch(c){
				case '[':
					groupCount++;
					break;
				case ']':
					groupCount--;
					if (groupCount==0){
						state =REG_EXP_LITERAL_STATE;
						buffer.append("?");
					}
					break;
				case '\\':
					if (i<term.length()-1){
						i++;
						c=term.charAt(i);
					}
				default:
					
				}
				break;
			case REG_EXP_BACKSLASH_STATE:
				int j;
				char tmp;
				switch(c){
				// Character-class escapes each stand for one character, so each becomes ?.
				case 'w':
				case 'd':
				case 'S':
				case 'D':
				case 'W':
				case 'e':
				case 'a':
				case 'f':
					state = REG_EXP_LITERAL_STATE;
					buffer.append("?");
					break;
				// Whitespace escapes become one space, never doubled and never at the start.
				case 'n':
				case 't':
				case 'r':
				case 's':
					state = REG_EXP_LITERAL_STATE;
					if (buffer.length()>0 && buffer.charAt(buffer.length()-1)!=' '){
						buffer.append(' ');
					}
					break;
				// Consumes the 0 plus up to two following octal digits, then emits one ?. Example:
				// \012x becomes ?x.
				case '0':
					j=i;
					tmp = term.charAt(j);
					
					if (tmp>='0' && tmp<='3'){
						if (j<term.length()-1){
							j++;
							tmp = term.charAt(j);
							if (tmp>='0' && tmp<='7'){
								if (j<term.length()-1){
									j++;
									tmp = term.charAt(j);
									if (tmp>='0' && tmp<='7'){
										i=j;
									}else{
										i=j-1;
									}
								}else{
									i=j;
								}
							}else
								i=j-1;
						}else{
							i=j;
						}
					}else{
						if (j<term.length()-1){
							j++;
							tmp = term.charAt(j);
							if (tmp>='0' && tmp<='7')
								i=j;
							else
								i=j-1;
						}else{
							i=j;
						}
					}
					state = REG_EXP_LITERAL_STATE;
					buffer.append("?");
					
					break;
				// Skips the next two characters as hex digits, or fewer at the end of the text.
				// Example: \x41b becomes ?b.
				case 'x':
					j=0;
					while((j++)<2){
						i++;
						if (i>=term.length())
							break;
					}
					state = REG_EXP_LITERAL_STATE;
					buffer.append("?");
					break;
				// Skips the next four characters, or fewer at the end of the text, and emits one
				// ?.
				case 'u':
					j=0;
					while((j++)<4){
						i++;
						if (i>=term.length())
							break;
					}
					state = REG_EXP_LITERAL_STATE;
					buffer.append("?");
					break;
				// Copies text up to \E verbatim and moves i to the E. A backslash followed by any
				// other character is copied together with that character. Example: \Qa.b\E gives
				// a.b.
				case 'Q':
					j=i;
					state = REG_EXP_LITERAL_STATE;
					boolean stop=false;
					while(((j++)<=term.length()) && !stop){
						if (j>=term.length())
							break;
						tmp = term.charAt(j);
						if (tmp=='\\'){
							j++;
							if (j>=term.length()){
								buffer.append(tmp);
								continue;
							}
							tmp = term.charAt(j);
							if (tmp=='E'){
								i=j;
								stop=true;
								break;
							}else{
								//while not stop string append
								buffer.append("\\");
								buffer.append(tmp);
							}
						}else{
							buffer.append(tmp);
						}
					}
					break;
				// Skips spaces and reads the name inside {...}. Space or blank gives a space, and
				// any other name gives ?. When no brace follows, i is not advanced, so the next
				// character is scanned as literal text.
				case 'p':
					j=i;
					StringBuffer funcBuf = new StringBuffer(); 
					boolean beginChars=false;
					stop=false;
					char cval = Character.MAX_VALUE;
					while((!stop)){
						j++;
						if (j>=term.length())
							break;
						cval = term.charAt(j);
						if (!beginChars){
							switch(cval){
							case '{':
								beginChars=true;
								break;
							case ' ':
								break;
							default:
								stop=true;
								break;
							}
						}else{
							switch(cval){
							case '}':
								stop=true;
								i=j;
								break;
							default:
								funcBuf.append(cval);
							}
						}
					}
					state = REG_EXP_LITERAL_STATE;
					String func = funcBuf.toString().trim();
					if (func.equalsIgnoreCase("space") || func.equalsIgnoreCase("blank"))
						buffer.append(" ");
					else
						buffer.append("?");
					break;
				// Any other escaped character is copied literally. Example: \. gives a dot.
				default:
					state = REG_EXP_LITERAL_STATE;
					buffer.append(c);
					break;
				}
				break;
			// The quantifier body is skipped, and at } the preceding character becomes *. Example:
			// ab{2} becomes a*.
			case REG_EXP_CHARS_FUNC_STATE:
				switch(c){
				case '}':
					state = REG_EXP_LITERAL_STATE;
					if (buffer.length()>0 && buffer.charAt(buffer.length()-1)!=' '){
						buffer.setCharAt(buffer.length()-1, '*');
					}
					break;
				default:
					break;
				}
				break;
			}
			char oldChar = c;
		}
		String str = buffer.toString();
		
		boolean isContain = searchTerm.getOpType()==SearchTerm.CONTAIN_OP_TYPE;
		// The result stays null unless the text holds some character other than whitespace or *.
		boolean match = str.matches(".*[^\\s\\*].*");
		if (match){
			StringTokenizer tokens = new StringTokenizer(str);
			buffer = new StringBuffer();
			while (tokens.hasMoreTokens()){
				String token = tokens.nextToken();
				// Lone * tokens are dropped, and for CONTAIN so are tokens of one character.
				if(!(token.equals("*") || (isContain && token.length()<=1) ))
					buffer.append(token+" ");
			}
			
			str = buffer.toString();
			str = supportLuceneIndexing(str, isContain).trim();
			//replace lucene special chars
			str = updateLuceneSpecialChars(str);
			// CONTAIN text is wrapped in *, without doubling a trailing *.
			if (isContain){
				str = "*" + str;
				if (!str.endsWith("*"))
					str+="*";
			}
		
			result = createLuceneSearchTerm(str.trim(), searchTerm.getOpType());
			result.setColumns(searchTerm.getColumns());
			result.setNot(searchTerm.isNot());
			result.setRegExp(searchTerm.isRegExp());
			result.setExactMatch(searchTerm.isExactMatch());
		}
		return result;		
	}
	
	public static String updateLuceneSpecialChars(String str){
		// Backslash-escapes \ + - ! ( ) { } [ ] ^ " ~ : and the pairs && and ||, but never * or ?.
		// Example: a+b&&c becomes a\+b\&&c.
		return str.replaceAll("([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:&&[^*?]])|(\\&\\&)|(\\|\\|)", "\\\\$0");
	}
	
	public static SearchTermsCollection convertFromSimpleToLucene(String terms){
		SearchTermsCollection result = new SearchTermsCollection(SearchTerm.LUCENE_TERM_TYPE);
		// Text of the form *...* is a contains search, and the outer stars are removed before
		// tokenizing.
		boolean isContain = terms.startsWith("*") && terms.endsWith("*");
		if (isContain)
			terms = terms.substring(1, terms.length()-1);
		//Remove words with length <= 1 for contains
		StringTokenizer tokens= new StringTokenizer(terms);
		StringBuffer buffer = new StringBuffer();
		while (tokens.hasMoreTokens()){
			String str = tokens.nextToken();
			// For contains, words of one character or less are dropped. Example: *a foo* keeps
			// only foo.
			if (str.length()<=1 && isContain)
				continue;
			if (buffer.length()>0)
				buffer.append(" ");
			buffer.append(str);
		}
		terms = buffer.toString();
		terms = supportLuceneIndexing(terms, isContain);
		//replace lucene special chars
		terms = updateLuceneSpecialChars(terms);
		if (isContain)
			terms = "*" + terms + "*";
		// On the EQUALS path, supportLuceneIndexing may have quoted multi-token text, and
		// createLuceneSearchTerm strips those quotes.
		result.addSearchTerm(createLuceneSearchTerm(terms, isContain?SearchTerm.CONTAIN_OP_TYPE:SearchTerm.EQUALS_OP_TYPE));
		return result;
	}
	
	private static SearchTerm createLuceneSearchTerm(String term, int op){
		// A fully quoted term loses its quotes. An op of -1 becomes EQUALS for quoted text and
		// CONTAIN otherwise; any other op is kept.
		boolean isContain = !(term.startsWith("\"") && term.endsWith("\""));
		if (!isContain)
			term = term.substring(1, term.length()-1);
		
		op = op==-1?(isContain?SearchTerm.CONTAIN_OP_TYPE:SearchTerm.EQUALS_OP_TYPE):op;
		return new SearchTerm(term, SearchTerm.LUCENE_TERM_TYPE, op);
	}
	
	public static String supportLuceneIndexing(String term, boolean isContain){
		// The analyzer of the default index adapter is used when it is a DefaultIndexer; otherwise
		// a new ZalmerioAnalyzer is used.
		ZalmerioAnalyzer analyzer = new ZalmerioAnalyzer();
		IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		if (adapter instanceof DefaultIndexer){
			analyzer = ((DefaultIndexer)adapter).getAnalyzer();
		}
		Pattern wildcard = Pattern.compile("[\\*\\?]");
		Matcher matcher = wildcard.matcher(term);
		String match="";
		int end=0;
		StringBuffer buffer= new StringBuffer();
		boolean usewildcard=false;
		// Text runs between the wildcards * and ? are analyzed, and each is followed by its
		// wildcard. Once the first wildcard is found, usewildcard stays true for every later run.
		// Example: foo bar* gives the analyzed foo bar followed by *.
		while(matcher.find()){
			usewildcard=true;
			match=term.substring(end, matcher.start());
			if (match.length()>0){
				// The analyzer drops whitespace, so a leading space is re-added to keep the run
				// apart from the preceding wildcard.
				if(match.startsWith(" "))
					buffer.append(" ");
				buffer.append(parseToLuceneTokens(analyzer, match, matcher.group(), usewildcard, isContain));
			}else
				buffer.append(matcher.group());
			end=matcher.end();
		}
		match = term.substring(end, term.length());
		if (match.length()>0){
			if(match.startsWith(" "))
				buffer.append(" ");
			buffer.append(parseToLuceneTokens(analyzer, match, "", usewildcard, isContain));
		}
		return buffer.toString();
	}

	/**
	 * Parse search term to Lucene tokens using the given analyzer
	 */
	private static String parseToLuceneTokens(ZalmerioAnalyzer analyzer, String match, String group, boolean usewildcard, boolean isContain) {
		StringBuffer buffer= new StringBuffer();

		//Check if splitIpTokens is enabled, if it is not then keep IP addresses as full tokens
		boolean splitIpTokens = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.splitIpTokens", 
				false);
		// The property defaults to false, so unless it is enabled, the text is passed through
		// DefaultSearcherHelper.updateStringWithInputIpBlocks before analysis.
		if (!splitIpTokens){
			match = DefaultSearcherHelper.updateStringWithInputIpBlocks(match);
		}
		
		Reader r = new StringReader(match);
		Set termsSet = new HashSet();
		String str = null;
		int tokensCount = 0;
		TokenStream in = null;
		try {
			in = analyzer.tokenStream("", r);
			// Lucene requires reset before incrementToken, and end before close; close runs in the
			// finally block even after a failure.
			in.reset();
			CharTermAttribute termAtt = in.addAttribute(CharTermAttribute.class);
			while (in.incrementToken()) {
				tokensCount++;
				if (str!=null)
					buffer.append(" ");
				// The attribute buffer can be longer than the term, so only length characters are
				// copied.
				str = new String(termAtt.buffer(), 0, termAtt.length());
				buffer.append(str);
				termsSet.add(str);
			}
			in.end();
			// A trailing space is kept so the following wildcard stays a separate word.
			if (match.endsWith(" "))
				buffer.append(" ");
			buffer.append(group);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in!=null){
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		String result = buffer.toString(); 
		// Text with several tokens, no wildcard seen and no contains mode becomes a quoted phrase.
		// Example: foo bar with EQUALS becomes "foo bar".
		if(!isContain && !usewildcard && tokensCount>1)
			result = "\""+result+"\"";
		
		return result;
	}
}
