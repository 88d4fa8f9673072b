/*
 * Converts search terms between the term types (the numeric types 1 and 2, search-engine syntax
 * and Lucene syntax) and renders them back as display strings. convertSearchTerm walks a term tree
 * and hands each leaf to convertSearchTerm0, which picks a string converter from the source and
 * target types. The Lucene-bound converters end in supportLuceneIndexing, which splits text at *
 * and ? and runs each piece through the index analyzer, and then in updateLuceneSpecialChars,
 * which escapes query syntax; wildcards that must survive analysis are encoded as marker strings
 * holding the character code. getFormattedTerm and getFormattedLeafTerm work the other way, for
 * display. Most paths read the SearchEngineManager and Configuration singletons, so those must be
 * initialised before any call.
 */
package zalmerio.eye.util.search;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexer;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioAnalyzer;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchTermConverter {

	protected final static Logger log = Logger.getLogger(SearchTermConverter.class);

	/** regular expression states */
	private static final int REG_EXP_LITERAL_STATE = 1;
	/**
	 * State values for the scanner in convertFromRegExpToLucene; no state has the value 2, and the
	 * scanner starts and ends in the literal state.
	 */
	private static final int REG_EXP_CHARS_CHOICE_STATE = 3;
	private static final int REG_EXP_CHARS_FUNC_STATE = 4;
	private static final int REG_EXP_BACKSLASH_STATE = 5;

	/**
	 * Converts a single leaf, ignoring children. It returns null when the term string is null and
	 * throws UnsupportedOperationException when the source and target pair has no branch below or
	 * the chosen converter yields null. The result is built through createSearchTerm with
	 * whole-word matching on, so a type 2 target may come back as a tree of alternatives.
	 */
	public static SearchTerm convertSearchTerm0(SearchTerm searchTerm, int toTermType){
		String converted = null;
		String searchTermString = searchTerm.getTerm();
		if(searchTermString == null){
			return null;
		}
		int fromTermType = searchTerm.getTermType();
		// For a Lucene target, NOT_CONTAIN and op 2 become -1; every other op type passes through
		// unchanged.
		int opType = convertOpType(searchTerm.getTermType(), toTermType, searchTerm.getOpType());
		
		int stringType = searchTerm.getStringType();
		boolean matchWholeWords = searchTerm.isMatchWholeWords();
		boolean exactMatch = searchTerm.isExactMatch();
		// Every op type from NUMBER_EQUALS_OP_TYPE through RANGE_OP_TYPE inclusive counts as
		// numeric, so this relies on those constants being contiguous; numeric terms skip analysis
		// and escaping.
		boolean numericalSearch = opType >= SearchTerm.NUMBER_EQUALS_OP_TYPE && opType <= SearchTerm.RANGE_OP_TYPE; 
		boolean addWildcards = opType == SearchTerm.CONTAIN_OP_TYPE && !matchWholeWords;
		
		// These markers, with 42 (the code of '*') between them, all lowercase, replace the
		// leading star of a Lucene contain search; getWildcardPlaceholder builds the same shape
		// with uppercase markers.
		String reStart = "XPLGWILDCARDST".toLowerCase();
		String reEnd = "XPLGWILDCARDEND".toLowerCase();
				
		String re = reStart + String.valueOf((int) '*') + reEnd;
		
		switch(fromTermType){
		case 1 :
			switch(toTermType){
			case SearchTerm.SEARCH_ENGINE_TERM_TYPE :
				if(searchTerm.getStringType() == SearchTerm.DATE){
					converted = convertFromSimpleDateToLucene(searchTermString);
				}
				else if(searchTerm.isRegExp()){
					converted = convertFromRegExpToSearchEngineRegExp(searchTermString);
				}
				else{
					// For plain text, the whole-word and exact flags are forced to the inverse of
					// addWildcards, overriding the term's own settings; exactMatch is also copied
					// onto the result below.
					matchWholeWords = !addWildcards;
					exactMatch = !addWildcards;
					converted = convertFromSimpleToSearchEngine(searchTermString, exactMatch, numericalSearch);
					if(addWildcards){
						// The search-engine form keeps plain stars on both sides, so "disk"
						// becomes "*disk*" after conversion.
						converted = "*" + converted + "*";
					}
				}
				break;
			case SearchTerm.LUCENE_TERM_TYPE :
				if(searchTerm.getStringType() == SearchTerm.DATE){
					converted = convertFromSimpleDateToLucene(searchTermString);
				}
				else if(searchTerm.isRegExp()){
					converted = convertFromRegExpToLuceneRegExp(searchTermString);
				}
				else{
					matchWholeWords = !addWildcards;
					exactMatch = !addWildcards;					
					converted = convertFromSimpleToLucene(searchTermString, exactMatch, numericalSearch);
					if(addWildcards){
						// The Lucene form encodes only the leading star as a marker and keeps the
						// trailing one literal, so "disk" becomes the marker, then "disk", then
						// "*".
						converted = re + converted + "*";
					}
				}
				break;
			}
			break;
		case 2:
			switch(toTermType){
			case SearchTerm.SEARCH_ENGINE_TERM_TYPE :
				// Contain searches on expressions are padded only where needed: "err" becomes
				// ".*err.*" and ".*err" becomes ".*err.*".
				if(addWildcards){
                    if (!searchTermString.startsWith(".*")) {
                        searchTermString = ".*" + searchTermString;
                    }
                    if (!searchTermString.endsWith(".*")) {
                        searchTermString = searchTermString + ".*";
                    }					
				}
				converted = convertFromRegExpToSearchEngineRegExp(searchTermString);
				matchWholeWords = true;
				break;
			case SearchTerm.LUCENE_TERM_TYPE :
				if(addWildcards){
                    if (!searchTermString.startsWith(".*")) {
                        searchTermString = ".*" + searchTermString;
                    }
                    if (!searchTermString.endsWith(".*")) {
                        searchTermString = searchTermString + ".*";
                    }					
				}
				converted = convertFromRegExpToLuceneRegExp(searchTermString);
				matchWholeWords = true;
				break;
			}
			break;
		case SearchTerm.SEARCH_ENGINE_TERM_TYPE :
			switch(toTermType){
			case 2 :
				converted = convertFromSearchEngineToRegExp(searchTerm.getTerm());
				break;
			case SearchTerm.LUCENE_TERM_TYPE :
				if(stringType == SearchTerm.DATE){
					converted = convertFromSimpleDateToLucene(searchTermString);
				}
				else if(searchTerm.isRegExp()){
					converted = convertFromRegExpToLuceneRegExp(searchTermString);
				}
				else{
					// Only this branch forwards the term's forceIpTokensSplit flag; the type 1
					// path always passes false.
					converted = convertFromSimpleToLucene(searchTermString, exactMatch, numericalSearch, searchTerm.isForceIpTokensSplit());
				}
				break;
			}
			break;
		case SearchTerm.LUCENE_TERM_TYPE :
			switch(toTermType){
			case SearchTerm.SEARCH_ENGINE_TERM_TYPE :
				// convertFromLuceneToSearchEngine returns null for a string that becomes empty,
				// which reaches the exception below.
				converted = convertFromLuceneToSearchEngine(searchTermString);
				break;
			}
			break;
		}
		// A null here means either an unsupported pair of types or a converter that produced null.
		if(converted == null){
			throw new UnsupportedOperationException("Not supported convert from type " + fromTermType + " to " + toTermType);
		}
		SearchTerm result = createSearchTerm(converted, toTermType, opType, false, stringType, true);
		result.setExactMatch(exactMatch);
		result.setColumns(searchTerm.getColumns());
		result.setSubTerm(searchTerm.getSubTerm());
		// Whole-word search-engine text going to Lucene is switched to op 1, except for boolean
		// and numeric ops.
		if(searchTerm.getTermType() == SearchTerm.SEARCH_ENGINE_TERM_TYPE 
				&& toTermType == SearchTerm.LUCENE_TERM_TYPE 
				&& searchTerm.isMatchWholeWords()
				&& opType != SearchTerm.BOOLEAN_OP_TYPE
				&& !SearchTerm.isNumericalOpType(opType)){
			result.setOpType(1);
		}
		return result;
	}


	/**
	 * Converts a whole tree to toTermType. A term already of that type is returned as the same
	 * instance. A parent is copied into a new node and each child converted recursively; a child
	 * that throws is dropped. The method returns null when nothing survives.
	 */
	public static SearchTerm convertSearchTerm(SearchTerm term, int toTermType){
		if(term == null){
			return null;
		}
		if(term.getTermType() == toTermType){
			return term;
		}
		SearchTerm result = null;
		if(term.hasChildren()){
			result = new SearchTerm();
			result.setTermType(toTermType);
			result.setOpType(term.getOpType());
			result.setChildrenOperator(term.getChildrenOperator());
			result.setMatchWholeWords(term.isMatchWholeWords());
			result.setNot(term.isNot);
			result.setRegExp(term.isRegExp());
			result.setColumns(term.getColumns());
			result.setExactMatch(term.isExactMatch());
			SearchTerm[] terms = term.getChildren();
			for (int i=0; i<terms.length; i++) {
				try{
					String searchString = terms[i].getTerm();
					// A child made only of stars matches everything, unless the parent is an exact
					// match.
					boolean isAll = searchString != null && Pattern.matches("\\*+", searchString) && !term.isExactMatch();
					if(isAll){
						// Under operator 2, which getFormattedTerm renders as "or", a match-all
						// child makes the group match everything, so only that child is converted
						// and returned. Under operator 1, rendered as "and", the child adds
						// nothing and is skipped.
						if(term.getChildrenOperator() == 2){
							return convertSearchTerm(terms[i], toTermType);
						}
						else if(term.getChildrenOperator() == 1){
							continue;
						}
					}
					SearchTerm childTerm = convertSearchTerm(terms[i], toTermType);
					if(childTerm != null){
						// With a single child, the converted child replaces the new node, so the
						// parent's copied flags and operator are not kept.
						if(terms.length == 1){
							result = childTerm;
						}
						else{
							result.addSearchTerm(childTerm);
						}
					}
				}
				catch(Exception ex){
					// children that cannot be converted are skipped
				}				
			}
			// Returned as null when every child was skipped or failed and the node carries no term
			// string of its own.
			if(!result.hasChildren() && result.getTerm() == null){
				return null;
			}
		}
		else{
			// A leaf with a null term string makes convertSearchTerm0 return null, and setColumns
			// below then throws. Inside the child loop above, that exception drops the child.
			int opType = convertOpType(term.getTermType(), toTermType, term.getOpType());
			result = convertSearchTerm0(term, toTermType);
			result.setColumns(term.getColumns());
			if(term.getTermType() == SearchTerm.SEARCH_ENGINE_TERM_TYPE 
					&& toTermType == SearchTerm.LUCENE_TERM_TYPE 
					&& term.isMatchWholeWords()
					&& opType != SearchTerm.BOOLEAN_OP_TYPE
					&& !SearchTerm.isNumericalOpType(opType)){
				result.setOpType(1);
			}
		}
		return result;
	}

	/**
	 * Only the target type and op type decide the result; for example, op 2 going to Lucene gives
	 * -1.
	 */
	public static int convertOpType(int fromTermType, int toTermType, int opType) {
		if(toTermType == SearchTerm.LUCENE_TERM_TYPE 
				&& (opType == SearchTerm.NOT_CONTAIN_OP_TYPE 
				|| opType == 2)){
			return -1;
		}
		return opType;
	}


	/**
	 * Uses string type 1 and whole-word matching off.
	 */
	public final static SearchTerm createSearchTerm(String searchString, int toTermType, int defaultOpType){
		return createSearchTerm(searchString, toTermType, defaultOpType, false, 1, false);
	}

	public final static SearchTerm createSearchTerm(String searchString, int toTermType, int defaultOpType, int stringType){
		return createSearchTerm(searchString, toTermType, defaultOpType, false, stringType, false);
	}
	
	/**
	 * Types 1, search engine and Lucene wrap the string in a single SearchTerm. Type 2 splits it
	 * on "|" into alternatives using defaultOpType. Any other type returns null.
	 */
	public final static SearchTerm createSearchTerm(String searchString, int toTermType, int defaultOpType, boolean useAllWords, int stringType, boolean matchWholeWords){
		switch(toTermType){
		case 1 :
			return new SearchTerm(searchString, toTermType, defaultOpType, stringType, matchWholeWords);
		case 2 :
			return splitRegExpStringToTerms(searchString, defaultOpType);
		case SearchTerm.SEARCH_ENGINE_TERM_TYPE :
		case SearchTerm.LUCENE_TERM_TYPE :
			return new SearchTerm(searchString, toTermType, defaultOpType, stringType, matchWholeWords);
		}    	
		return null;
	}

	/**
	 * Splits free text on whitespace into child terms, treating double-quoted runs as one phrase
	 * with op 1. For example, the text "disk full" error (quotes included) gives the children
	 * "disk full" with op 1 and "error" with defaultOpType. A phrase whose closing quote never
	 * appears is dropped. A result with exactly one child is replaced by that child.
	 */
	public static SearchTerm splitSearchStringToTerms(String text, int termType, int childrenOperator, int defaultOpType, int stringType, boolean matchWholeWords) {
		SearchTerm searchTerm = new SearchTerm();
		searchTerm.setTermType(termType);
		searchTerm.setStringType(stringType);

		if(text != null){
			boolean inTerm = false;
			StringTokenizer tokens = new StringTokenizer(text.trim());
			String word = null;
			int numTokens = tokens.countTokens();
			int i = 0;
			while(tokens.hasMoreTokens()){
				String token = tokens.nextToken();
				if(inTerm){
					if(token.endsWith("\"")){
						token = token.substring(0, token.length()-1);
						word += " " + token;
						// The phrase ends only at a token that ends with a quote; a quote inside a
						// token is kept as text.
						searchTerm.addSearchTerm(new SearchTerm(word, termType, 1, stringType, matchWholeWords), childrenOperator);
						inTerm = false; 
					}
					else{
						word += " " + token;
					}
				}
				else{
					if(token.startsWith("\"")){
						inTerm = true;
						token = token.substring(1);
						// A token quoted on both sides, such as "err" in quotes, becomes the
						// single word err. A lone quote token becomes empty and opens a phrase.
						if(token.endsWith("\"")){
							inTerm = false;
							token = token.substring(0, token.length() - 1);
							word = token;
							searchTerm.addSearchTerm(new SearchTerm(word, termType, 1, stringType, matchWholeWords), childrenOperator);
						}
						else{
							word = token;
						}
					}
					else{
						int op = defaultOpType;
						int cop = childrenOperator;
						// numTokens and i count raw whitespace tokens, including the words inside
						// quoted phrases. For a CONTAIN search of "a b c", a becomes ENDS_WITH, b
						// becomes op 1 and c becomes STARTS_WITH, all joined with operator 1.
						if(termType == SearchTerm.LUCENE_TERM_TYPE && numTokens > 1){ //auto handle * - divide to startswith or endswith
							cop = 1;
							if(op == SearchTerm.CONTAIN_OP_TYPE){
								if(i == 0){
									op = SearchTerm.ENDS_WITH_OP_TYPE;
								}
								else if(i == numTokens - 1){
									op = SearchTerm.STARTS_WITH_OP_TYPE;
								}
								else{
									op = 1;
								}
							}
						}
						searchTerm.addSearchTerm(new SearchTerm(token, termType, op, stringType, matchWholeWords), cop);
					}
				}
				i++;
			}
		}
		// Collapsing one child means a single-word search returns a leaf rather than a parent with
		// one child.
		if(searchTerm.hasChildren() && searchTerm.getChildren().length == 1){
			searchTerm = searchTerm.getChildren()[0];
		}    	
		return searchTerm;
	}

	/**
	 * Splits an expression on unescaped "|" into alternatives joined by operator 2. A string
	 * wrapped in stars loses both stars and switches to CONTAIN_OP_TYPE. Alternatives whose
	 * constructor throws are skipped, and a single survivor replaces the parent.
	 */
	public static SearchTerm splitRegExpStringToTerms(String regExp, int opType) {
		boolean isContain = regExp.startsWith("*") && regExp.endsWith("*");
		if(isContain){
			regExp = regExp.substring(1, regExp.length() - 1);
			opType = SearchTerm.CONTAIN_OP_TYPE;
		}
		SearchTerm searchTerm = new SearchTerm();
		searchTerm.setChildrenOperator(2);
		searchTerm.setTermType(2);
		if(regExp != null){
			String[] terms = regExp.split("\\|");
			ArrayList list = new ArrayList();
			String group = "";

			/* 
			 * Fix the problems with "|" in regular expressions
			 */
			for(int i=0; i < terms.length; i++){
				// Pieces are trimmed, and a piece ending in a backslash is joined to the next one
				// with the "|" restored, so "a\|b|c" yields "a\|b" and "c".
				group += terms[i].trim();
				if(!group.endsWith("\\")){
					list.add(group);
					group = "";
				}
				else{
					group += "|";
				}
			}

			String[] groups = (String[])list.toArray(new String[list.size()]);
			for(int i=0; i < groups.length; i++){
				try{
					searchTerm.addSearchTerm(new SearchTerm(groups[i], 2, opType));
				}
				catch(Exception ex){
					// ignore
				}
			}
			if(searchTerm.hasChildren() && searchTerm.getChildren().length == 1){
				searchTerm = searchTerm.getChildren()[0];
			}
		}    	
		return searchTerm;
	}

	public static String convertFromSimpleToLucene(String terms, boolean exactMatch, boolean numericalSearch) {
		return convertFromSimpleToLucene(terms, exactMatch, numericalSearch, false);
	}

	/**
	 * Whitespace runs collapse to single spaces before analysis. isContain is read from the raw
	 * string first, so "*disk full*" counts as a contain search. Numeric searches skip analysis
	 * and escaping, but every path ends in the indexer's updateToTermSupported.
	 */
	public static String convertFromSimpleToLucene(String terms, boolean exactMatch, boolean numericalSearch, boolean forceIpTokensSplit) {
		boolean isContain = terms.startsWith("*") && terms.endsWith("*");
		StringTokenizer tokens = new StringTokenizer(terms);
		StringBuffer buffer = new StringBuffer();
		while(tokens.hasMoreTokens()){
			String token = tokens.nextToken();
			if(token.length() > 0){
				if(buffer.length() > 0){
					buffer.append(" ");
				}
				buffer.append(token);
			}
		}
		terms = buffer.toString();
		if(!numericalSearch){
			terms = supportLuceneIndexing(terms, isContain, exactMatch, forceIpTokensSplit);
			if(terms != null){
				terms = terms.trim();   			
			}
			terms = updateLuceneSpecialChars(terms, exactMatch);
		}
		terms = SearchEngineManager.getInstance().getSingeltonIndexer().updateToTermSupported(terms);
		return terms;
	}

	/**
	 * String.replaceAll takes regex patterns here, so * and ? are escaped in the pattern. These
	 * replacements run after the dot step, so that step never sees the dots they add: "err?"
	 * becomes "err.?".
	 */
	public static String convertFromSearchEngineToRegExp(String term) {
		term = ZalmerioUtil.replaceAll(term, ".", "\\.");
		term = term.replaceAll("\\*", ".*");
		term = term.replaceAll("\\?", ".?");
		term = ZalmerioUtil.replaceAll(term, "+", "\\+");
		return term;
	}

	/**
	 * Date terms are only uppercased.
	 */
	public static String convertFromSimpleDateToLucene(String terms) {
		terms = terms.toUpperCase();    	
		return terms;
	}

	public static String convertFromRegExpToSearchEngineRegExp(String term) {
		term = "regexp:" + term;
		return term;
	}

	/**
	 * Collapses whitespace, escapes Lucene syntax, then quotes a standalone lowercase " not " when
	 * not exact, so "a not b" becomes a "not" b. Escaping runs first so these inserted quotes stay
	 * unescaped.
	 */
	public static String convertFromSimpleToSearchEngine(String terms, boolean exactMatch, boolean numericalSearch){
		StringTokenizer tokens = new StringTokenizer(terms);
		StringBuffer buffer = new StringBuffer();
		while(tokens.hasMoreTokens()){
			String token = tokens.nextToken();
			if(token.length() > 0){
				if(buffer.length() > 0){
					buffer.append(" ");
				}
				buffer.append(token);
			}
		}
		terms = buffer.toString();
		if(!numericalSearch){
			terms = updateLuceneSpecialChars(terms, exactMatch);
			if(terms.toLowerCase().indexOf(" not ") != -1 && !exactMatch){
				terms = ZalmerioUtil.replaceAll(terms, " not ", " \"not\" ");
			}
		}
		terms = SearchEngineManager.getInstance().getSingeltonIndexer().updateToTermSupported(terms);
		return terms;
	}

	/**
	 * Rewrites a regular expression into a Lucene wildcard pattern with a small state machine.
	 * Single characters and classes become ?, and quantifiers rewrite or extend the previous
	 * character. For "123[0-1]+", the digits are copied, the class becomes "?", and "+" appends
	 * "*", giving "123?*" before analysis and escaping.
	 */
	public static String convertFromRegExpToLucene(String term) {
		int state = REG_EXP_LITERAL_STATE;
		StringBuffer buffer = new StringBuffer();
		int groupCount = 0;
		for(int i = 0; i < term.length(); i++){
			char c = term.charAt(i);
			switch(state){
			case REG_EXP_LITERAL_STATE :{
				switch(c){
				case '.':{ 
					buffer.append("?"); // like .
					break;
				}
				case '?':{ 
					// "?" makes the previous character optional, so that character becomes a
					// one-character wildcard: "ab?" becomes "a?".
					if(buffer.length() == 0){
						buffer.append("?");
					}
					else if(buffer.charAt(buffer.length() - 1) != ' '){
						buffer.setCharAt(buffer.length() - 1, '?'); // like ?
					}
					break;
				}
				// "+" keeps the character and allows more after it: "ab+" becomes "ab*".
				case '+':{ 
					if(buffer.length() == 0){
						buffer.append("*"); // starts with
					}
					else if(buffer.charAt(buffer.length() - 1) != ' '){
						buffer.append("*"); // like +
					}
					break;
				}
				// "*" allows zero or more of the previous character, so that character is
				// replaced: "ab*" becomes "a*".
				case '*':{ 
					if(buffer.length() == 0){
						buffer.append("*"); // starts with
					}
					else if(buffer.charAt(buffer.length() - 1) != ' '){
						buffer.setCharAt(buffer.length() - 1, '*'); // like *
					}
					break;
				}
				// groupCount tracks nested brackets so that the whole class, however nested,
				// yields a single "?".
				case '[':{
					state = REG_EXP_CHARS_CHOICE_STATE;
					groupCount = 1;
					break;
				}
				case '{':{
					state = REG_EXP_CHARS_FUNC_STATE;
					break;
				}
				case '\\':{
					state = REG_EXP_BACKSLASH_STATE;
					break;
				}
				// Grouping parentheses are dropped and their contents copied as literals.
				case '(':
				case ')':{
					// skipped
					break;
				}
				default :{
					buffer.append(c);
					break;
				}
				}
				break;
			}
			case REG_EXP_CHARS_CHOICE_STATE :{
				switch(c){
				// Inside a class an escaped character is skipped, so "\]" does not close the
				// class.
				case '\\':{
					if(i < term.length() - 1){
						c = term.charAt(++i);
					}
					break;
				}
				case '[':{
					groupCount++;
					break;
				}
				case ']':{
					groupCount--;
					if(groupCount == 0){
						state = REG_EXP_LITERAL_STATE;
						buffer.append("?");
					}
					break;
				}
				}
				break;
			}
			// A counted quantifier is skipped up to "}" and then turns the previous character into
			// "*": "xa{2}" becomes "x*".
			case REG_EXP_CHARS_FUNC_STATE :{
				switch(c){
				case '}':{
					state = REG_EXP_LITERAL_STATE;
					if(buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != ' '){
						buffer.setCharAt(buffer.length() - 1, '*'); // like *	
					}
					break;
				}
				}
				break;
			}
			case REG_EXP_BACKSLASH_STATE :{
				switch(c){
				// Text between \Q and \E is copied verbatim. Other backslash pairs inside it are
				// kept with their backslash.
				case 'Q':{  // \Q to \E
					int j = i;
					char tmp = 0xFFFF;
					while(++j < term.length()){
						tmp = term.charAt(j);
						if(tmp != '\\'){
							buffer.append(tmp);
						}
						else{
							if(++j < term.length()){
								tmp = term.charAt(j);
								if(tmp == 'E'){
									i = j; // finish here
									break;
								}
								else{
									buffer.append("\\");
									buffer.append(tmp);
								}
							}
							else{
								buffer.append(tmp);									
							}
						}
					}
					state = REG_EXP_LITERAL_STATE;
					break;
				}
				// After \0 up to two more octal digits are consumed, stopping at the first
				// non-octal one, and the whole escape becomes one "?": "\012x" gives "?x".
				case '0':{ // octal escape
					int j = i;
					char tmp = term.charAt(j);
					if(tmp >= '0' && tmp <= '3'){
						if(j < term.length() - 1){
							tmp = term.charAt(++j);
							if(tmp >= '0' && tmp <= '7'){
								if(j < term.length() - 1){
									tmp = term.charAt(++j);
									if(tmp >= '0' && tmp <= '7'){
										i = j;
									}
									else{
										i = j - 1;
									}
								}
								else{
									i = j;									
								}
							}
							else{
								i = j - 1;
							}
						}
						else{
							i = j;									
						}
					}
					else{
						if(j < term.length() - 1){
							tmp = term.charAt(++j);
							if(tmp >= '0' && tmp <= '7'){
								i = j;
							}
							else{
								i = j - 1;
							}
						}
						else{
							i = j;									
						}
					}
					state = REG_EXP_LITERAL_STATE;
					buffer.append("?");
					break;
				}
				case 'u':{ // unicode
					for(int j = 0; j++ < 4;){
						i++;
						if(i >= term.length()){
							break;
						}
					}
					state = REG_EXP_LITERAL_STATE;
					buffer.append("?");
					break;
				}
				case 'x':{ // hex
					for(int j = 0; j++ < 2;){
						i++;
						if(i >= term.length()){
							break;
						}
					}
					state = REG_EXP_LITERAL_STATE;
					buffer.append("?");
					break;
				}
				// Reads \p{Name}, skipping spaces before the brace. Space and Blank become a real
				// space, and any other property becomes "?". Without a brace, i is not advanced,
				// so the next character is scanned again as a literal: "\pL" gives "?L".
				case 'p':{ // properties
					int j = i;
					StringBuffer funcBuf = new StringBuffer();
					boolean inFunc = false;
					boolean finished = false;
					char tmp = 0xFFFF;
					while(!finished && ++j < term.length()){
						tmp = term.charAt(j);
						if(!inFunc){
							switch(tmp){
							case '{':{
								inFunc = true;
								break;
							}
							case ' ':{
								// skipped
								break;
							}
							default :{
								finished = true;
								break;								
							}
							}
						}
						else{
							switch(tmp){
							case '}':{
								finished = true;
								i = j;
								break;
							}
							default :{
								funcBuf.append(tmp);
								break;	
							}
							}   								
						}   							
					}
					state = REG_EXP_LITERAL_STATE;
					String func = funcBuf.toString().trim();
					if(func.equalsIgnoreCase("space") || func.equalsIgnoreCase("blank")){ // space or blank
						buffer.append(" ");
					}
					else{
						buffer.append("?");
					}
					break;
				}
				// \n, \t and \r fall through to \s and all become a single space, never doubled
				// after an existing space.
				case 'n':{
					// newline
				}
				case 't':{
					// tab
				}
				case 'r':{
					// carriage-return
				}
				case 's':{
					// whitespace
					state = REG_EXP_LITERAL_STATE;
					if(buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != ' '){
						buffer.append(' ');
					}
					break;
				}
				// These escapes fall through to \W, and each stands for one unknown character, so
				// it becomes "?".
				case 'e':{ 
					// escape 
				}
				case 'f':{ 
					// form-feed
				}
				case 'a':{ 
					// alert
				}
				case 'd':{ 
					// digit 
				}
				case 'D':{ 
					// not digit
				}
				case 'S':{
					// non-whitespace
				}
				case 'w':{ 
					// word char
				}
				case 'W':{ 
					// non-word char
					state = REG_EXP_LITERAL_STATE;
					buffer.append("?");
					break;
				}
				// Any other escaped character is kept literally, so "\." gives ".".
				default :{
					state = REG_EXP_LITERAL_STATE;
					buffer.append(c);
					break;
				}
				}
				break;
			}
			}
		}

		String result = buffer.toString();
		// A pattern wrapped in stars loses both before analysis, and supportLuceneIndexing is told
		// it is a contain search.
		boolean isContain = result.startsWith("*") && result.endsWith("*");
		if(isContain){
			result = result.substring(1, result.length() - 1);
		}
		result = supportLuceneIndexing(result, isContain);
		result = updateLuceneSpecialChars(result);
		result = SearchEngineManager.getInstance().getSingeltonIndexer().updateToTermSupported(result);
		return result;
	}

	/**
	 * Prints both Lucene forms of the sample pattern; the SearchEngineManager singleton must be
	 * usable for this to run.
	 */
	public static void main(String[] args) {
		System.out.println(SearchTermConverter.convertFromRegExpToLuceneRegExp("123[0-1]+"));
		System.out.println(SearchTermConverter.convertFromRegExpToLucene("123[0-1]+"));
		System.exit(0);
	}

	/**
	 * Replaces each regex metacharacter with the start marker, its decimal character code and the
	 * end marker, so analysis cannot split or drop it: "." becomes the markers around 46. Other
	 * characters pass through, and the result then goes through analysis, escaping and the
	 * indexer's term update.
	 */
	public static String convertFromRegExpToLuceneRegExp(String term) {
		StringBuffer buffer = new StringBuffer();
		String reStart = "XPLGRESTART";
		String reEnd = "XPLGREEND";

		for(int i = 0; i < term.length(); i++){
			char c = term.charAt(i);
			int cValue = c;
			String re = reStart + String.valueOf(cValue) + reEnd;

			switch(c){
			case '.':
			case '?':
			case '+':
			case '*':
			case '[':
			case ']':
			case '{':
			case '}':
			case '(':
			case ')':
			case '^':
			case '-':
			case '|' :
			case '\\' :{
				buffer.append(re);
				break;
			}
			default :{
				buffer.append(c);
			}
			}
		}

		String result = buffer.toString();
		boolean isContain = result.startsWith("*") && result.endsWith("*");
		if(isContain){
			result = result.substring(1, result.length() - 1);
		}

		result = supportLuceneIndexing(result, isContain);
		result = updateLuceneSpecialChars(result);
		result = SearchEngineManager.getInstance().getSingeltonIndexer().updateToTermSupported(result);
		return result;
	}

	public static String convertFromLuceneToSearchEngine(String term) {
		// Removes the backslash before escaped Lucene special characters (the class intersection
		// leaves out * and ?) and before && and ||. Only one group matches each time, and an
		// unmatched group adds nothing to the replacement: "a\:b" becomes "a:b". An empty result
		// gives null.
		term = term.replaceAll("\\\\([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:&&[^*?]])|\\\\(\\&\\&)|\\\\(\\|\\|)","$1$2$3");
		if(term.length() == 0){
			return null;
		}
		return term;
	}    

	/**
	 * Analyses without contain handling, returns null when nothing remains, then escapes and
	 * applies the indexer's term update.
	 */
	public static String convertFromSearchEngineToLucene(String term) {
		term = supportLuceneIndexing(term, false);
		if(term.length() == 0){
			return null;
		}
		term = updateLuceneSpecialChars(term);
		term = SearchEngineManager.getInstance().getSingeltonIndexer().updateToTermSupported(term);
		return term;
	}

	/**
	 * Carries a term and its display options through getFormattedTerm, which clones the request
	 * once per child. The clone is Object.clone, a shallow copy, so the term and record mask are
	 * shared.
	 */
	public static class SearchTermFormatRequest implements Cloneable{
		
		protected SearchTerm term;
		
		public SearchTermFormatRequest(SearchTerm term) {
			this.term = term;
		}

		/**
		 * Column formatting takes effect only when recordMask is also set.
		 */
		protected boolean formatColumns = false;
		protected RecordMask recordMask;
		/**
		 * Checked only by getFormattedTerm, and only against the direct children of the term.
		 */
		protected boolean ignoreDateSearchTerm = false;
		
		public SearchTermFormatRequest() {		
		}
		
		public SearchTermFormatRequest(SearchTerm term, boolean formatColumns, RecordMask recordMask, boolean ignoreDateSearchTerm){
			this.term = term;
			this.formatColumns = formatColumns;
			this.recordMask = recordMask;
			this.ignoreDateSearchTerm = ignoreDateSearchTerm;
		}
		
		@Override
		public SearchTermFormatRequest clone(){
			SearchTermFormatRequest result = null;
			try {
				result = (SearchTermFormatRequest)super.clone();
			} 
			catch (CloneNotSupportedException e) {
				log.error("Failed to clone search term format request", e);
			}			
			return result;
		}
		
		public SearchTerm getTerm(){
			return term;
		}

		public void setTerm(SearchTerm term){
			this.term = term;
		} 
		
		public boolean isFormatColumns(){
			return formatColumns;
		}
		
		public void setFormatColumns(boolean formatColumns){
			this.formatColumns = formatColumns;
		}
		
		public RecordMask getRecordMask(){
			return recordMask;
		}
		
		public void setRecordMask(RecordMask recordMask){
			this.recordMask = recordMask;
		}
		
		public boolean isIgnoreDateSearchTerm(){
			return ignoreDateSearchTerm;
		}
		
		public void setIgnoreDateSearchTerm(boolean ignoreDateSearchTerm){
			this.ignoreDateSearchTerm = ignoreDateSearchTerm;
		}
	}
	
	public static String getFormattedTerm(SearchTerm term){
		return getFormattedTerm(new SearchTermFormatRequest(term));
	}
	
	/**
	 * Joins the direct children's leaf forms with " and" for operator 1, and with " or" or "|" for
	 * operator 2 depending on term type. Each child goes through getFormattedLeafTerm, so only one
	 * level of the tree is expanded. For a type 2 parent with children "a" and "b", the result is
	 * "a| b".
	 */
	public static String getFormattedTerm(SearchTermFormatRequest formatRequest){
		SearchTerm term = formatRequest != null ? formatRequest.getTerm() : null;
		if(term == null){
			return "";
		}
		
		if(!term.hasChildren()){
			return getFormattedLeafTerm(formatRequest);
		}
		
		SearchTerm[] terms = term.getChildren();

		StringBuffer sb = new StringBuffer("");
		for(int i=0; i < terms.length; i++){
			if(formatRequest.isIgnoreDateSearchTerm() && terms[i].getStringType() == SearchTerm.DATE){
				continue;
			}
			
			// The sb check means skipped date children at the front leave no leading separator.
			if(i > 0 && sb.length() > 0){
				switch(term.getChildrenOperator()){
				case 1 :{
					switch(term.getTermType()){
					case 1 :
					case 2 :
					case SearchTerm.SEARCH_ENGINE_TERM_TYPE :
					case SearchTerm.LUCENE_TERM_TYPE :{
						sb.append(" and");
						break;
					}
					}
					break;
				}
				case 2 :{
					switch(term.getTermType()){
					case 2 :{
						sb.append("|");
						break;
					}
					case 1 :
					case SearchTerm.SEARCH_ENGINE_TERM_TYPE :
					case SearchTerm.LUCENE_TERM_TYPE :{
						sb.append(" or");
						break;
					}
					}
					break;
				}
				}					
			}

			if(sb.length() > 0){
				sb.append(" ");
			}
			
			SearchTermFormatRequest request = formatRequest.clone();
			request.setTerm(terms[i]);
			sb.append(getFormattedLeafTerm(request));
		}        
		return sb.toString().trim();
	}
	
    /**
     * Renders one term for display. Type 1 contain terms gain stars without doubling ("*err"
     * becomes "*err*"). Search-engine op 1 terms are quoted. Lucene terms are unescaped, then
     * given stars for contain, starts-with and ends-with unless whole words are matched. With
     * columns, the result becomes "(name op value)" for each column the mask resolves, joined by "
     * or ". If the op has no string or no column resolves, the plain value is kept.
     */
    public static String getFormattedLeafTerm(SearchTermFormatRequest formatRequest){
    	if(formatRequest == null || formatRequest.getTerm() == null){
    		return "";
    	}
    	SearchTerm term = formatRequest.getTerm();
    	String result = term.getTerm();
    	if(result == null || result.length() == 0){
    		return "";
    	}    	
        switch(term.getTermType()){
        case 1 : {
            if(term.getOpType() == SearchTerm.CONTAIN_OP_TYPE && !term.isMatchWholeWords()){
            	result = (result.startsWith("*") ? "" : "*") + result + (result.endsWith("*") ? "" : "*");
            }
            break;
        }
        case SearchTerm.SEARCH_ENGINE_TERM_TYPE : {
            if(term.getOpType() == 1){
            	result = "\"" + result + "\"";
            }
            break;
        }
        case SearchTerm.LUCENE_TERM_TYPE : {
        	// The string is known to be non-empty here, and unescaping keeps at least one
        	// character, so the null return for empty strings cannot occur.
        	if(term.getOpType() == 1 && !DefaultSearcher.isRegExp(term) && !term.isMatchWholeWords()){
        		result = convertFromLuceneToSearchEngine(result);
        	}
        	if(term.getOpType() == SearchTerm.CONTAIN_OP_TYPE && !term.isMatchWholeWords()){
        		result = (result.startsWith("*") ? "" : "*") + result + (result.endsWith("*") ? "" : "*");
        	}
        	if(term.getOpType() == SearchTerm.STARTS_WITH_OP_TYPE && !term.isMatchWholeWords()){
        		result = result + (result.endsWith("*") ? "" : "*");
        	}
        	if(term.getOpType() == SearchTerm.ENDS_WITH_OP_TYPE && !term.isMatchWholeWords()){
        		result = (result.startsWith("*") ? "" : "*") + result;
        	}
        	           
            break;
        }
        }
        
        if(formatRequest.isFormatColumns() && formatRequest.getRecordMask() != null){
        	int[] cols = term.getColumns();
        	int opType = term.getOpType();

        	if(cols != null && cols.length > 0){
        		RecordMask recordMask = formatRequest.getRecordMask();
        		String op = SearchTerm.getOpTypeString(opType);
        		if(op != null){
        			StringBuffer sb = new StringBuffer();
        			for(int j = 0; j < cols.length; j++){
        				MaskColumn maskCol = recordMask.getMaskColumn(cols[j]);
        				if(maskCol != null){
        					String colName = maskCol.getName();
        					if(sb.length() > 0){
        						sb.append(" or ");
        					}
        					sb.append("(").append(colName).append(" ").append(op).append(" ").append(result).append(")");
        				}
        			}
        			if(sb.length() > 0){
        				result = sb.toString();
        			}
        		}
        	}
        }
    	
    	return result;    	
    }

	public static String supportLuceneIndexing(String term, boolean isContain) {
		return supportLuceneIndexing(term, isContain, false);
	}

	public static String supportLuceneIndexing(String term, boolean isContain, boolean exactMatch) {
		return supportLuceneIndexing(term, isContain, exactMatch, false);
	}	


	/**
	 * Runs the term through the index analyzer while keeping * and ? in place. The analyzer comes
	 * from the global adapter when it is a DefaultIndexer, otherwise a fresh one is used. Exact
	 * searches are analysed in one pass. Otherwise each run of text before a wildcard is analysed
	 * separately and the wildcard is appended after its tokens. If the analyzer returns ab and cd
	 * unchanged, "ab*cd" gives "ab", the uppercase marker for 42, then "cd".
	 */
	public static String supportLuceneIndexing(String term, boolean isContain, boolean exactMatch, boolean forceIpTokensSplit) {
		SearchEngineConfiguration searchEngineConfig = SearchEngineManager.getInstance().getConfiguration();    	
		ZalmerioAnalyzer analyzer = new ZalmerioAnalyzer();
		IndexAdapter adapter = SearchEngineManager.getInstance().getGlobalIndexAdapter();
		if(adapter instanceof DefaultIndexer){
			analyzer = ((DefaultIndexer)adapter).getAnalyzer();
		}    	
		if(exactMatch){
			return parseToLuceneTokens(searchEngineConfig, analyzer, term, "", false, isContain, true);
		}

		// Unless IP tokens are split, either by force or by this property, the positions of input
		// IP blocks are found so wildcards inside a block keep the block together.
		boolean splitIpTokens = forceIpTokensSplit || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.splitIpTokens", false);
		int[][] blockPositions = !splitIpTokens ? DefaultSearcherHelper.getInputIpBlocksPositions(term) : null;
		Pattern wildcard = Pattern.compile("[\\*\\?]");
		Matcher matcher = wildcard.matcher(term);

		String match = "";
		String inputBlockMatch = null;
		int end = 0;
		int start = 0;
		int currStart = 0;
		StringBuffer buffer = new StringBuffer();
		boolean usewildcard = false;
		boolean seperateTokens = false;
		boolean spaceAdded = false;
		String lastGroup = null;
		int[] inputBlockRange = null;
		boolean isInInputBlockRange = false;
		while(matcher.find()) {
			currStart = matcher.start();
			inputBlockRange = getInputTokenBlockRange(currStart, blockPositions);
			isInInputBlockRange = inputBlockRange != null;
			String group = matcher.group();
			usewildcard = true;
			match = term.substring(end, currStart);
			// When the wildcard falls inside a block, the text before the block stays in match and
			// the part inside is wrapped in the block characters. For example, with end 0, block
			// start 2 and wildcard at 8, len is 6 and posInMatch is 2, so match keeps the first
			// two characters. A block that began before this match wraps the whole match.
			if(inputBlockRange != null){
				int len = currStart - inputBlockRange[0];
				int posInMatch = match.length() - len;
				if(posInMatch > 0){
					inputBlockMatch = DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_START_CHAR + match.substring(posInMatch) + DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_END_CHAR;							
					match = match.substring(0, posInMatch);
				}
				else{
					match = DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_START_CHAR + match + DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_END_CHAR;														
					inputBlockMatch = null;
				}
			}
			seperateTokens = false;
			boolean endOfString = false;
			if(match.length() > 0){
				// True when the whole match was wrapped, telling parseToLuceneTokens not to mark
				// IP blocks again.
				boolean inputBlocksUpdated = isInInputBlockRange && inputBlockMatch == null;
				char c = match.charAt(0);
				if(searchEngineConfig.isSpecialChar(c)){
					seperateTokens = true;
				}
				else{
					seperateTokens = false;
				}

				// A space separates pieces when the text starts with one, or starts with a special
				// character after an earlier wildcard, so the tokens are not glued to the previous
				// wildcard.
				if(!isInInputBlockRange && (match.startsWith(" ") || (seperateTokens && start > 0))){
					buffer.append(" ");
					spaceAdded = true;
				}
				else{
					spaceAdded = false;
				}

				endOfString = matcher.end() == term.length(); 
					
				String luceneTokens = parseToLuceneTokens(searchEngineConfig, analyzer, match, group, usewildcard, isContain, endOfString, inputBlocksUpdated, forceIpTokensSplit);
				// Tokens glued directly to the previous wildcard mean that wildcard sits inside a
				// word, so the wildcard just appended is replaced by its marker.
				if(!spaceAdded && lastGroup != null && luceneTokens != null && luceneTokens.length() > 0 && luceneTokens.charAt(0) != ' '){
					String wc = getWildcardPlaceholder(lastGroup);
					buffer.replace(buffer.length() - 1, buffer.length(), wc);
				}
				buffer.append(luceneTokens);
				lastGroup = group;					
			}
			else{
				if(group != null){					
					// A wildcard at the very start is always encoded as a marker. Later
					// consecutive wildcards, which leave match empty, are appended raw.
					if(end == 0 && group.length() == 1){
						String wc = getWildcardPlaceholder(group);
						buffer.append(wc);
					}
					else{
						buffer.append(group);
					}
				}
				lastGroup = null;
			}
			// The wrapped block part follows the plain part and is analysed with block marking
			// already done.
			if(inputBlockMatch != null && inputBlockMatch.length() > 0){
				char c = inputBlockMatch.charAt(0);
				if(searchEngineConfig.isSpecialChar(c)){
					seperateTokens = true;
				}
				else{
					seperateTokens = false;
				}

				if(inputBlockMatch.startsWith(" ") || (seperateTokens && start > 0)){
					buffer.append(" ");
					spaceAdded = true;
				}
				else{
					spaceAdded = false;
				}

				String luceneTokens = parseToLuceneTokens(searchEngineConfig, analyzer, inputBlockMatch, group, usewildcard, isContain, endOfString, true, forceIpTokensSplit);
				if(!spaceAdded && lastGroup != null && luceneTokens != null && luceneTokens.length() > 0 && luceneTokens.charAt(0) != ' '){
					String wc = getWildcardPlaceholder(lastGroup);
					buffer.replace(buffer.length() - 1, buffer.length(), wc);
				}
				buffer.append(luceneTokens);
				lastGroup = group;
			}
			start = currStart;
			end = matcher.end();    		
		}
		// The tail after the last wildcard uses the block range found for that wildcard. If the
		// block ends inside the tail, its head is wrapped and the rest stays plain; otherwise the
		// whole tail is wrapped. When the term has no wildcard at all, inputBlockRange is null and
		// the tail is left unwrapped.
		match = term.substring(end, term.length());
		if(inputBlockRange != null){
			int posInMatch = inputBlockRange[1] - end;
			if(posInMatch > 0 && posInMatch < (match.length() - 1)){
				inputBlockMatch = DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_START_CHAR + match.substring(0, posInMatch) + DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_END_CHAR;							
				match = match.substring(posInMatch);
			}
			else{
				inputBlockMatch = null;
				match = DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_START_CHAR + match + DefaultIndexingHelper.XPLG_COL_INPUT_BLOCK_END_CHAR;														
			}		
		}
		seperateTokens = false;
		// In the tail the wrapped block part comes first, the reverse of the order inside the
		// loop, because the block precedes the rest of the text here.
		if(inputBlockMatch != null && inputBlockMatch.length() > 0){
			char c = inputBlockMatch.charAt(0);
			if(searchEngineConfig.isSpecialChar(c)){
				seperateTokens = true;
			}
			else{
				seperateTokens = false;
			}

			if(inputBlockMatch.startsWith(" ") || (seperateTokens && start > 0)){
				buffer.append(" ");
				spaceAdded = true;
			}
			else{
				spaceAdded = false;
			}
			if(!exactMatch){
				// Outer parentheses are stripped for non-exact searches so they are not kept as
				// escaped literals.
				if(inputBlockMatch.startsWith("(") && inputBlockMatch.endsWith(")")){
					inputBlockMatch = inputBlockMatch.substring(1, inputBlockMatch.length() - 1);
				}
			}
			String luceneTokens = parseToLuceneTokens(searchEngineConfig, analyzer, inputBlockMatch, "", usewildcard, isContain, false, true, forceIpTokensSplit);
			if(!spaceAdded && lastGroup != null && luceneTokens != null && luceneTokens.length() > 0 && luceneTokens.charAt(0) != ' '){
				String wc = getWildcardPlaceholder(lastGroup);
				buffer.replace(buffer.length() - 1, buffer.length(), wc);
			}
			buffer.append(luceneTokens);
		}
		if(match.length() > 0){
			char c = match.charAt(0);
			boolean inputBlocksUpdated = isInInputBlockRange && inputBlockMatch == null;
			if(searchEngineConfig.isSpecialChar(c)){
				seperateTokens = true;
			}
			else{
				seperateTokens = false;
			}

			if(match.startsWith(" ") || (seperateTokens && start > 0)){
				buffer.append(" ");
				spaceAdded = true;
			}
			else{
				spaceAdded = false;
			}
			if(!exactMatch){
				if(match.startsWith("(") && match.endsWith(")")){
					match = match.substring(1, match.length() - 1);
				}    			
			}
			boolean endOfString = !matcher.find() || matcher.end() == term.length();
			String luceneTokens = parseToLuceneTokens(searchEngineConfig, analyzer, match, "", usewildcard, isContain, endOfString, inputBlocksUpdated, forceIpTokensSplit);
			if(!spaceAdded && lastGroup != null && luceneTokens != null && luceneTokens.length() > 0 && luceneTokens.charAt(0) != ' '){
				String wc = getWildcardPlaceholder(lastGroup);
				buffer.replace(buffer.length() - 1, buffer.length(), wc);
			}
			buffer.append(luceneTokens);
		}
		return buffer.toString();
	}

	/**
	 * Builds the uppercase marker around the decimal code of the group's first character: "?"
	 * gives 63 between the markers.
	 */
	protected static String getWildcardPlaceholder(String group){
		char c = group.charAt(0);
		int cValue = c;
		String wcStart = "XPLGWILDCARDST";
		String wcEnd = "XPLGWILDCARDEND";
		return wcStart + String.valueOf(cValue) + wcEnd;
	}

	/**
	 * Returns the first [start, end] pair that contains pos, with both ends inclusive. Entries
	 * that are null or not of length 2 are skipped. Returns null when the table is empty or no
	 * pair matches.
	 */
	protected static int[] getInputTokenBlockRange(int pos, int[][] tokenBlocksRanges){
		if(tokenBlocksRanges == null || tokenBlocksRanges.length == 0){ 
			return null;
		}
		for(int i = 0; i < tokenBlocksRanges.length; i++){
			int[] tokenBlockRange = tokenBlocksRanges[i]; 
			if(tokenBlockRange == null || tokenBlockRange.length != 2){
				continue;
			}
			int tokenBlockStart = tokenBlockRange[0];
			int tokenBlockEnd = tokenBlockRange[1];
			if(pos >= tokenBlockStart && pos <= tokenBlockEnd){
				return tokenBlockRange;				
			}						
		}  
		return null;
	}

	private static String parseToLuceneTokens(SearchEngineConfiguration searchEngineConfig, ZalmerioAnalyzer analyzer, String match, String group, boolean usewildcard, boolean isContain, boolean endOfString){  
		return parseToLuceneTokens(searchEngineConfig, analyzer, match, group, usewildcard, isContain, endOfString, false, false);
	}

	/**
	 * Analyses one piece of text and returns its tokens joined by spaces, followed by the wildcard
	 * group. A trailing space in the input is kept. A space is added before the group when the
	 * text is not at the end and its last token ends in a special character. For example, "foo bar
	 * " with "*" gives "foo bar *" if the analyzer keeps both words. Failures are logged and the
	 * partial buffer is returned.
	 */
	private static String parseToLuceneTokens(SearchEngineConfiguration searchEngineConfig, ZalmerioAnalyzer analyzer, String match, String group, boolean usewildcard, boolean isContain, boolean endOfString, boolean inputBlocksUpdated, boolean forceIpTokensSplit){    	
		StringBuffer buffer = new StringBuffer();
		if(!inputBlocksUpdated){
			boolean splitIpTokens = forceIpTokensSplit || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.splitIpTokens", false);
			if(!splitIpTokens){
				match = DefaultSearcherHelper.updateStringWithInputIpBlocks(match);
			}
		}

		Reader reader = new StringReader(match);
		TokenStream stream = null;
		String token = null;
		String lastToken = null;
		try{
			stream = analyzer.tokenStream("", reader);
			// Lucene requires reset before incrementToken and end before close; the finally block
			// closes the stream even after an error.
			stream.reset();
			while(stream.incrementToken()){
				if(stream.hasAttribute(CharTermAttribute.class)){
					CharTermAttribute termAttribute = stream.getAttribute(CharTermAttribute.class);
					token = new String(termAttribute.buffer(), 0, termAttribute.length());    				                         
					if(buffer.length() > 0){
						buffer.append(" ");
					}
					buffer.append(token);						
				}
				// lastToken keeps the previous token when an element has no term attribute.
				lastToken = token;
			}
			stream.end();
			if(match.endsWith(" ")){
				buffer.append(" ");
			}

			boolean appendSpace = false;

			if(!endOfString && lastToken != null && lastToken.length() > 0){
				char c = lastToken.charAt(lastToken.length() - 1);
				if(!inputBlocksUpdated && searchEngineConfig.isSpecialChar(c)){
					appendSpace = true;
				}
				else{
					appendSpace = false;
				}
			}

			if(appendSpace){
				buffer.append(" ");
			}    			

			buffer.append(group);
		}
		catch(Exception ex){
			log.error("Failed to parse to lucense tokens", ex);
		}
		finally{
			if(stream != null){
				try{
					stream.close();
				}
				catch(Exception ex){
					// ignore
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns the analyzer's tokens for a whole query, marking IP blocks only according to the
	 * property. On failure it logs and returns the tokens read so far.
	 */
	public static String[] parseToLuceneTokens(String query){
		ZalmerioAnalyzer analyzer = new ZalmerioAnalyzer();
		IndexAdapter adapter = SearchEngineManager.getInstance().getGlobalIndexAdapter();
		if(adapter instanceof DefaultIndexer){
			analyzer = ((DefaultIndexer)adapter).getAnalyzer();
		}  		
		boolean splitIpTokens = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.splitIpTokens", false);
		if(!splitIpTokens){
			query = DefaultSearcherHelper.updateStringWithInputIpBlocks(query);
		}
		List<String> list = new ArrayList<String>();

		Reader reader = new StringReader(query);
		TokenStream stream = null;
		String token = null;    	
		try{
			stream = analyzer.tokenStream("", reader);
			stream.reset();
			while(stream.incrementToken()){
				if(stream.hasAttribute(CharTermAttribute.class)){
					CharTermAttribute termAttribute = stream.getAttribute(CharTermAttribute.class);
					token = new String(termAttribute.buffer(), 0, termAttribute.length());
					list.add(token);
				}
			}
			stream.end();
		}
		catch(Exception ex){
			log.error("Failed to parse to lucense tokens", ex);
		}
		finally{
			if(stream != null){
				try{
					stream.close();
				}
				catch(Exception ex){
					// ignore
				}
			}
		}

		return list.toArray(new String[list.size()]);
	}    

	public static String updateLuceneSpecialChars(String str) {
		return updateLuceneSpecialChars(str, false);
	}

	/**
	 * In exact mode every special character is escaped, including * ? and /, so "a:b*" becomes
	 * "a\:b\*". Backslashes not followed by a special are then doubled, and unescaped quotes
	 * escaped. Otherwise only characters not already escaped are touched, and * and ? stay
	 * wildcards, so "a:b*" becomes "a\:b*". A lone backslash, as in "a\b", becomes "a\\b".
	 */
	public static String updateLuceneSpecialChars(String str, boolean exactMatch) {
		if(exactMatch){
			str = str.replaceAll("([\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\~\\:\\*\\?])|(\\&\\&)|(\\|\\|)|(/)","\\\\$0");
			str = str.replaceAll("(?<!\\\\)(\\\\)(?!([\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\~\\:\\*\\?\\\"])|(\\&\\&)|(\\|\\|)|(/))","\\\\$1");
			str = str.replaceAll("(?<!\\\\)[\\\"]","\\\\$0");
		}
		else{
			/*
			 * \ \+ \- \! ( ) \: \^ [ ] \" { } \~ \* \? &&  ||
			 */
			str = str.replaceAll("(?<!\\\\)(([\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:])|(\\&\\&)|(\\|\\|)|(/))","\\\\$1");
			str = str.replaceAll("(?<!\\\\)(\\\\)(?!([\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:])|(\\&\\&)|(\\|\\|)|(/))","\\\\$1");
		}
		return str;
	}

	/**
	 * Removes the backslash before escaped specials other than * and ?. The class also covers the
	 * backslash, so "\\" becomes "\". Unlike convertFromLuceneToSearchEngine, an empty result is
	 * returned as is.
	 */
	public static String removeLuceneEscapeChars(String str){
		return str.replaceAll("(\\\\)(([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:&&[^*?]])|(\\&\\&)|(\\|\\|))","$2");
	}

	/**
	 * Ignores one leading wildcard and, only when there was a leading one, one trailing wildcard.
	 * So "*err*" gives false, while "err*" and "e*r" give true.
	 */
	public static boolean containsWildcards(String str) {
		if(str.startsWith("*") || str.startsWith("?")){
			str = str.substring(1, (str.endsWith("*") || str.endsWith("?")) ? str.length() - 1 : str.length());
		}
		return str.indexOf("*") != -1 || str.indexOf("?") != -1;
	}
}
