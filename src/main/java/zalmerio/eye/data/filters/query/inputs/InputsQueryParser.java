/*
 * Rewrites a query by resolving input placeholders written as [XI:name], optionally followed by a
 * braces block, and environment references written as ${...}, and it reports the inputs it meets.
 * parseQuery first rewrites each '|' segment that starts with where through a QueryFilterParser
 * that shares this object's request and response. It then hands the whole query to parseBlock.
 * parseBlock cuts one level of text into quoted, braced and plain parts, parseNonBlock splits
 * plain parts at each [XI:, and parseList runs parseInputList and then parseEnvList to put values
 * in place of placeholders. The response, haveInputs, currInputValue and dynamicInputsIndexes are
 * instance state shared by these methods and kept across calls.
 */
package zalmerio.eye.data.filters.query.inputs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import zalmerio.eye.data.filters.query.QueryFilterParseException;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.StringQueryFilter;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

// resolves [XI:...] input placeholders and ${...} environment variables in a query
public class InputsQueryParser {
		
	/**
	 * Error message texts; WRONG_USAGE_OF_RESERVED_WORD_ERROR is the one used in this class,
	 * followed by the offending term.
	 */
	public static final String GENERAL_SYNTAX_ERROR = "General syntax error";
	public static final String START_SEARCH_PHRASE_ERROR_PREFIX = "Cannot start a search phrase with the term ";
	public static final String END_SEARCH_PHRASE_ERROR_PREFIX = "Cannot end a search phrase with the term ";
	public static final String WRONG_USAGE_OF_RESERVED_WORD_ERROR = "Wrong usage of the reserverd word ";
	public static final String START_INPUT_PHRASE_ERROR_PREFIX = "Cannot start an input phrase without the input term ";

	/**
	 * Scanner states of parseBlock: outside any group, inside a braces group (quotes are literal
	 * there), and inside a double-quoted run (braces are literal there).
	 */
	static final int NO_STATE = 0;
	static final int BLOCK_STATE = 1;
	static final int EQUALS_STATE = 2;

	/**
	 * Values for ParseInfo.type: parts start as NO_TYPE, quoted runs become TEXT_TYPE and each
	 * [XI: token is INPUT_TYPE. A block's result takes BLOCK_TYPE or the type of its single
	 * remaining part.
	 */
	public static final int NO_TYPE = 0;
	public static final int BLOCK_TYPE = 1;
	public static final int TEXT_TYPE = 2;
	public static final int NOT_TYPE = 3;
	public static final int AND_TYPE = 4;
	public static final int OR_TYPE = 5;
	public static final int COLUMN_TYPE = 6;
	public static final int SOURCE_TYPE = 7;
	public static final int INPUT_TYPE = 8;

	/**
	 * Kinds passed to markWithInfo; only an implementation of that hook reads them, and it is
	 * empty here.
	 */
	public static final int BLOCK_MARK_TYPE = 1;
	public static final int EQUALS_MARK_TYPE = 2;
	public static final int SYNTAX_MARK_TYPE = 3;
	public static final int COLUMN_MARK_TYPE = 4;
	public static final int SOURCE_MARK_TYPE = 5;
	public static final int INPUT_MARK_TYPE = 6;
	
	/**
	 * Handed to the QueryFilterParser that rewrites where clauses.
	 */
	protected UserContext userContext = null;
	
	protected Map<String, InputQueryInfo> inputs = null;
	
	/**
	 * Created on the first parseQuery whose request has a query, and reused after that. Nothing
	 * here clears it, so later calls on the same instance add keys and missing keys to the same
	 * response.
	 */
	protected InputQueryInfoResponse inputsResponse = null;
	protected InputQueryInfoRequest inputsRequest = null;
	
	/**
	 * Set when an input key is recorded, a where clause is rewritten or an environment reference
	 * is resolved. parseQuery stores the updated query only when this is true. It is never reset
	 * here.
	 */
	protected boolean haveInputs = false;
	/**
	 * Value of the input resolved most recently in parseInputList. parseNonBlock replaces every
	 * '?' in plain text with it, which is how a braces block parsed right after an input sees that
	 * input's value.
	 */
	protected InputQueryValue currInputValue = null;
		
	/**
	 * Each entry is {resolved start, resolved end, original start, original end} for one ${...}
	 * reference, added by parseEnvList; entries accumulate across calls.
	 */
	protected List<int[]> dynamicInputsIndexes = new ArrayList();
	
	/**
	 * haveInputs is set even when there is no response to record the key in.
	 */
	public void addKey(InputQueryInfo info) {
		
		haveInputs = true;
		
		if (inputsResponse == null) return;
		
		inputsResponse.addKey(info);
		
	}
	
	/**
	 * Returns the shared response, with its updated query set when an input or environment
	 * reference was handled. A null request or query gets a fresh empty response that is not kept.
	 * Syntax errors propagate as QueryFilterParseException.
	 */
	public InputQueryInfoResponse parseQuery(InputQueryInfoRequest request) throws Exception {
				
		inputsRequest = request;
		
		if (request == null || request.getQuery() == null) {
			return new InputQueryInfoResponse();
		}
				
		String query = request.getQuery();

		if (inputsResponse == null) {
			inputsResponse = new InputQueryInfoResponse(query);
		}
		
		// Fast path: without either marker the response comes back with no updated query.
		if (query.indexOf("[XI:") == -1 && query.indexOf("${") == -1) {
			return inputsResponse;
		}
		
		String queryLower = query.toLowerCase();
		
		// The where pass runs if 'where ' appears anywhere, case-insensitively. Only segments
		// whose trimmed text starts with it and that contain [XI: are rewritten.
		int index = queryLower.indexOf("where ");
		
		if (index >= 0) {
			
			String splitArr[] = ZalmerioUtil.splitNotInEquals(query, '|', false, false);
			// len tracks where the current segment begins in query. It counts one for a leading
			// bar, then each earlier segment's length plus one for its bar; the last segment adds
			// a bar only when the query ends with one. For instance, if 'count | where a=[XI:x]'
			// splits into 'count ' and ' where a=[XI:x]', the second segment starts at 6 + 1 = 7.
			int len = query.startsWith("|") ? 1 : 0; 
			ArrayList<WhereSearchInfo> whereList = new ArrayList<>();
			
			for (int i=0; i<splitArr.length; i++) {
				
				if (splitArr[i].indexOf("[XI:") == -1) {
					
					len += (splitArr[i].length());
					
					if (i < splitArr.length-1 || query.endsWith("|")) {
						len++;
					}
					
					continue;
				}
				
				String lower = splitArr[i].toLowerCase();
				String term = lower.trim();
				
				if (term.startsWith("where ")) {

					// Offset of where inside the untrimmed segment, so the text after it is the
					// filter expression.
					index = lower.indexOf("where ");
					
					if (index >= 0) {
						
						int startPos = len;
						int endPos = startPos + splitArr[i].length(); 
						
						String q = splitArr[i];
						String queryFilter = q.substring(index + "where ".length()).trim();
						
						try {
							
							QueryFilterParser parser = new QueryFilterParser();
							
							parser.setUserContext(userContext);

							// The nested parser resolves inputs from the same request values and
							// records keys into the same response, so keys from where clauses join
							// those from the rest of the query.
							if (inputsRequest == null) {
								parser.setInputsRequest(new InputQueryInfoRequest());
							}
							else {
								parser.setInputsRequest(inputsRequest);
							}
							
							parser.setInputsResponse(inputsResponse);
							
							parser.parseQuery(queryFilter);
							
							// This local shadows the field; the field is set only after rewritten
							// segments are spliced back below.
							boolean haveInputs = parser.isHaveInputs();
							
							if (haveInputs && parser.getUpdatedQuery() != null) {
								String updatedQ = parser.getUpdatedQuery();
								
								WhereSearchInfo whereInfo = new WhereSearchInfo();
								whereInfo.start = startPos;
								whereInfo.end = endPos;
								// Keeps the segment up to and including 'where ' and appends the
								// rewritten filter; because the filter was trimmed, whitespace
								// around it is lost.
								whereInfo.query = splitArr[i].substring(0, index + "where ".length()) + updatedQ;
								
								whereList.add(whereInfo);
							}
						}
						catch (Exception e) {
							// a where clause that fails to parse is left unchanged
						}
						
					}
					
				}
				
				// Segments containing [XI: advance len here whether or not they were rewritten.
				len += (splitArr[i].length());
				
				if (i < splitArr.length-1 || query.endsWith("|")) {
					len++;
				}
				
			}
			
			// Splices rewritten segments into the original text and copies the text between them
			// unchanged; whereList is in ascending start order because segments were visited left
			// to right.
			if (whereList != null && whereList.size() > 0) {
				
				StringBuffer buffer = new StringBuffer();
				int lastPos = 0;
				
				for (int i=0; i<whereList.size(); i++) {
					WhereSearchInfo whereSearchInfo = whereList.get(i);
					
					if (whereSearchInfo.start > lastPos) {
						buffer.append(query.substring(lastPos, whereSearchInfo.start));
					}

					buffer.append(whereSearchInfo.query);
					
					lastPos = whereSearchInfo.end;
				}
				
				if (lastPos < query.length()) {
					buffer.append(query.substring(lastPos));
				}
				
				query = buffer.toString();
				haveInputs = true;
				
			}
			
		}
		
		// Runs on the query after the where rewrite, so positions in the parse results refer to
		// that text rather than to the request's query.
		ParseInfo info = parseBlock(query, 0);
		
		if (info != null && haveInputs) {
			
			inputsResponse.setUpdatedQuery(info.query);
			
			if (!dynamicInputsIndexes.isEmpty()) {
				// Each stored array holds four positions even though the target is allocated as
				// pairs; toArray places the list's own arrays into the outer array.
				inputsResponse.setDynamicInputsIndexes(dynamicInputsIndexes.toArray(new int[dynamicInputsIndexes.size()][2]));
			}
			
		}
		
		return inputsResponse;

	}
	
	/**
	 * Sets the error policy. Returning false makes every syntax problem throw
	 * QueryFilterParseException; returning true reports it through markWithError and lets parsing
	 * continue.
	 */
	protected boolean doMark() {
		return false;
	}
	
	/**
	 * Empty hooks here; they receive the positions of errors and of recognised parts when marking
	 * is enabled.
	 */
	protected void markWithError(int startPos, int endPos, String query, String message) {

	}
	
	protected void markWithInfo(ParseInfo info, int startPos, int endPos, String query, int type) {

	}	

	/**
	 * Shifts the raw range by absolutePos to get the absolute positions. startPos and endPos get
	 * the same range, skipping surrounding chars at or below a space when checkForTrim is set. For
	 * example, with query '  ab ', range 0 to 5 and absolutePos 10, the absolute range is 10 to 15
	 * and the trimmed one 12 to 14. An all-blank range collapses to an empty range at its end.
	 */
	protected void updateInfoWithPositions(ParseInfo info, int absolutePos, String query, int startPos, int endPos, boolean checkForTrim) {
		
		info.absoluteStartPos = absolutePos + startPos;
		info.absoluteEndPos = absolutePos + endPos;
		
		if (checkForTrim) {
			
			int st = startPos;
			int len = endPos;
			
			for (; st<len; st++)
			{    
			    if (query.charAt(st) > ' ') {
			    	break;
			    }
			}
			
			for (; st < len; len--)
			{
			    if (query.charAt(len - 1) > ' ') {
			    	break;
			    }
			}
		    
			startPos = st;
			endPos = len;
			
		}
		
		info.startPos = absolutePos + startPos;
		info.endPos = absolutePos + endPos;
		
	}	
	
	// splits a level of the query into quoted, braced and plain text parts
	protected ParseInfo parseBlock(String query, int absolutePos) throws Exception {

		// Returns null for empty text. Otherwise it scans once and cuts at unescaped quotes and
		// braces. A quoted run keeps its quotes and becomes a text part. A top-level braces group
		// becomes an input block or, after '$', an environment block. Text between them becomes
		// plain parts. A preceding backslash only stops a char from acting as a delimiter.
		if (query == null || query.length() == 0) return null;

		ParseInfo result = new ParseInfo();
		result.inBlock = true;
		result.type = BLOCK_TYPE;
		result.query = query;
		result.isBlocked = true;

		List list = new ArrayList();

		int groupCount = 0;
		int state = NO_STATE;
		int index = 0;
		boolean isEnvBraces = false;
		
		for (int i=0; i<query.length(); i++) {

			char c = query.charAt(i);

			// An unescaped quote toggles the quoted state, except inside braces, where quotes are
			// literal.
			if (c == '"' && state != BLOCK_STATE && (i == 0 || query.charAt(i-1) != '\\')) {

				if (state == EQUALS_STATE) {

					state = NO_STATE;

					String blockQuery = query.substring(index, i+1);

					if (blockQuery.length() > 0) {
						
						boolean shoudParseBlock = false;
						
						// Only the first occurrence of each marker is checked for a preceding
						// backslash. When one is unescaped, the inner text is parsed recursively
						// and wrapped in quotes again, so placeholders inside quotes are resolved
						// too.
						int index0 = blockQuery.indexOf("${");
						
						if (index0 == 0 || (index0 > 0 && blockQuery.charAt(index0-1) != '\\')) {
							shoudParseBlock = true;
						}
						else {
							index0 = blockQuery.indexOf("[XI:");
							
							if (index0 == 0 || (index0 > 0 && blockQuery.charAt(index0-1) != '\\')) {
								shoudParseBlock = true;
							}
						}						
						
						if (shoudParseBlock) {
							ParseInfo inf0 = parseBlock(blockQuery.substring(1, blockQuery.length()-1), 0);
							
							if (inf0 != null) {
								String q = inf0.query;
								blockQuery = "\"" + q + "\"";
							}
						}

						// Escaped markers lose their backslash only after resolution, so they pass
						// through the recursive parse as literal text.
						blockQuery = ZalmerioUtil.replaceAll(blockQuery, "\\${", "${");
						blockQuery = ZalmerioUtil.replaceAll(blockQuery, "\\[XI:", "[XI:");
					
						ParseInfo inf = createText(blockQuery, true, false);
						inf.type = TEXT_TYPE;
						updateInfoWithPositions(inf, absolutePos, query, index, i+1, true);

						list.add(inf);

						markWithInfo(inf, inf.startPos-1, inf.endPos+1, "\"" + inf.query + "\"", EQUALS_MARK_TYPE);

					}

					index = i + 1;

				}
				else {

					state = EQUALS_STATE;

					if (i > 0) {

						// A quote that directly follows the previous part, for example right after
						// a closing brace or quote, has no operator before it and is rejected; at
						// position zero it is allowed.
						if (i == index) {

							if (!doMark()) {
								throw new QueryFilterParseException("Cannot open a quote clause without a boolean operation", query.substring(0, i));
							}

							markWithError(absolutePos+i, absolutePos+i+1, "\"", "Cannot open a quote clause without a boolean operation");

						}

						String blockQuery = query.substring(index, i);

						if (blockQuery.length() > 0) {
							ParseInfo inf = new ParseInfo();
							inf.query = blockQuery;
							updateInfoWithPositions(inf, absolutePos, query, index, i, true);

							list.add(inf);
						}

					}

					index = i;

				}

			}
			else if (state == EQUALS_STATE) {
				// braces inside quotes are plain text
			}
			else if (c == '{' && (i == 0 || query.charAt(i-1) != '\\')) {

				state = BLOCK_STATE;

				if (groupCount == 0) {

					// '${' at the top level starts an environment block. The text before it is
					// flushed without the '$', although its recorded range still ends at the
					// brace.
					if (i > 0 && query.charAt(i - 1) == '$') {
						
						isEnvBraces = true;
						
						if (index < i-1) {

							String blockQuery = query.substring(index, i-1);

							if (blockQuery.length() > 0) {
								
								ParseInfo inf = new ParseInfo();
								inf.query = blockQuery;
								updateInfoWithPositions(inf, absolutePos, query, index, i, true);
								
								list.add(inf);
	
							}
							
						}

					}
					else if (i > 0) {

						// As with quotes, a brace right after the previous part, for example '}{',
						// is rejected; the text before a plain brace is trimmed.
						if (i == index) {
							
							if (!doMark()) {
								throw new QueryFilterParseException("Cannot open a braces clause without an input operation", query.substring(0, i));
							}

							markWithError(absolutePos+i, absolutePos+i+1, "{", "Cannot open a braces clause without an input operation");
							
						}

						String blockQuery = query.substring(index, i).trim();

						if (blockQuery.length() > 0) {
							ParseInfo inf = new ParseInfo();
							inf.query = blockQuery;
							updateInfoWithPositions(inf, absolutePos, query, index, i, true);

							list.add(inf);
						}

					}

					index = i;

				}

				// Nested braces only count depth; their content stays in the outer group's text.
				groupCount++;

			}
			else if (c == '}' && (i == 0 || query.charAt(i-1) != '\\')) {

				groupCount--;
				
				if (groupCount < 0) {

					if (!doMark()) {
						throw new QueryFilterParseException("Cannot close a braces clause without an opening brace", query.substring(0, i));
					}

					markWithError(absolutePos+i, absolutePos+i+1, "}", "Cannot close a braces clause without an opening brace");

				}
				else if (groupCount == 0) {

					state = NO_STATE;

					// Content between the outermost braces, without them; positions run from
					// index+1 to i before trimming.
					String blockQuery = query.substring(index+1, i);
					
					ZalmerioUtil.getFirstNonEmptyPosition(blockQuery);
					
					blockQuery = blockQuery.trim();

					if (blockQuery.length() > 0) {

						ParseInfo inf = new ParseInfo();
						inf.query = blockQuery;
						updateInfoWithPositions(inf, absolutePos, query, index+1, i, true);
						
						// The flag chosen when the group opened decides whether parseList treats
						// this part as an environment block or as an input block.
						if (isEnvBraces) {
							inf.isEnvBlock = true;
						}
						else {
							inf.isInputBlock = true;
						}
							
						inf.inBlock = true;

						list.add(inf);
						
					}
					
					// The next part starts after the closing brace, and the env flag is reset for
					// the next group.
					index = i + 1;
					isEnvBraces = false;

				}

			}

		}
		
		// With marking on, these errors are recorded and the unclosed tail is still added below as
		// a plain part.
		if (state == EQUALS_STATE) {

			if (!doMark()) {
				throw new QueryFilterParseException("Equals clause was not closed", query);
			}

			markWithError(absolutePos+index, absolutePos+query.length() - index, query.substring(index, query.length()), "Equals clause was not closed");

		}
		
		if (groupCount > 0) {

			if (!doMark()) {
				throw new QueryFilterParseException("Brackets clause was not closed", query);
			}

			markWithError(absolutePos+index, absolutePos+query.length() - index, query.substring(index, query.length()), "Brackets clause was not closed");
			
		}

		// Trailing text becomes a plain part; its positions are not trimmed.
		if (index < query.length()) {

			String str = query.substring(index);
			String blockQuery = str;

			if (blockQuery.length() > 0) {

				ParseInfo inf = new ParseInfo();
				inf.query = blockQuery;

				updateInfoWithPositions(inf, absolutePos, query, index, index+str.length(), false);
				
				list.add(inf);

			}

		}

		ArrayList newList = new ArrayList();

		// Plain parts are split at [XI: here, before parseList; quoted runs and braces groups are
		// marked inBlock and stay whole.
		for (int j=0; j<list.size(); j++) { // text parser

			ParseInfo inf = (ParseInfo)list.get(j);

			if (inf.type == NO_TYPE && !inf.inBlock) { // non block children

				List parsed = parseNonBlock(inf);
				newList.addAll(parsed);

			}
			else {
				newList.add(inf);
			}

		}

		list = newList;

		result = parseList(result, list);
		
		result.isBlocked = true;

		return result;
	}

	protected ParseInfo parseList(ParseInfo result, List list) throws Exception {

		// Input resolution needs a [XI: token followed by its name part, so it runs only with two
		// or more parts; environment blocks are resolved in either case.
		if (list.size() > 1) {

			list = parseInputList(result, list);
			list = parseEnvList(result, list);
			
		}
		else if (list.size() == 1) {
			list = parseEnvList(result, list);
		}

		// A single part replaces the block's own type, positions, children and query. With zero or
		// several parts, the block's query is their texts joined in order and the parts become its
		// children.
		if (list.size() == 1) {

			ParseInfo inf = (ParseInfo)list.get(0);
			result.type = inf.type;
			result.startPos = inf.startPos;
			result.endPos = inf.endPos;
			result.absoluteStartPos = inf.absoluteStartPos;
			result.absoluteEndPos = inf.absoluteEndPos;
			result.childs = inf.childs;
			result.query = inf.query;

		}
		else { // 0 or more than 1

			StringBuffer buffer = new StringBuffer();

			for (int i=0; i<list.size(); i++) {

				ParseInfo info = (ParseInfo)list.get(i);

				buffer.append(info.query);

			}			

			result.childs.addAll(list);
			result.query = buffer.toString();

		}

		return result;

	}
	
	/**
	 * Joins each [XI: token with the part after it. Text up to the first ']' is the definition for
	 * InputQueryInfo.parseInputQuery, and the token's query becomes the input's value, or
	 * '[XI:name]' when the request has no values map. A braces block right after the ']'
	 * (whitespace allowed) is parsed and replaces a non-empty value; after an empty value it
	 * becomes only a child and its text is dropped.
	 */
	protected List parseInputList(ParseInfo parentInfo, List list) throws Exception {
		
		ArrayList result = new ArrayList();

		ParseInfo nextInfo = null;
		
		for (Iterator iterator = list.iterator(); nextInfo != null || iterator.hasNext();) {

			ParseInfo info = nextInfo != null ? nextInfo : (ParseInfo)iterator.next();
			nextInfo = null;
			
			// A braces block that reaches this point did not follow an input's ']', so it is
			// rejected.
			if (info.isInputBlock) {
				if (!doMark()) {
					throw new QueryFilterParseException("Cannot start an input phrase without the input term [XI:");
				}
	
				markWithError(info.startPos, info.endPos, info.query, "Cannot start an input phrase without the input term {");					
			}
			
			if (info.type == INPUT_TYPE && !info.inBlock) {
				
				// A [XI: at the very end has no name part; with marking on, an empty part at its
				// end position takes that place.
				if (!iterator.hasNext()) {
					
					if (!doMark()) {
						throw new QueryFilterParseException("Cannot end a search phrase with the term [XI:");
					}

					markWithError(info.startPos, info.endPos, info.query, "Cannot end a search phrase with the term [XI:");
					
					nextInfo = createDummy(info.absoluteEndPos);
					
				}
				
				if (nextInfo == null) {
					nextInfo = (ParseInfo)iterator.next();
				}
				
				// The next part must be text whose trimmed form has ']' after at least one char,
				// so '[XI:]' fails.
				if ((nextInfo.type != TEXT_TYPE && nextInfo.type != NO_TYPE)  || nextInfo.query == null || nextInfo.query.trim().indexOf("]") <= 0) {
				
					if (!doMark()) {
						throw new QueryFilterParseException(WRONG_USAGE_OF_RESERVED_WORD_ERROR + "[XI:");
					}

					markWithError(nextInfo.startPos, nextInfo.endPos, nextInfo.query, WRONG_USAGE_OF_RESERVED_WORD_ERROR + "[XI:");
					
				}

				int index = nextInfo.query.indexOf("]");
				
				String query = nextInfo.query.substring(0, index);

				ParseInfo currInfo = info.clone();
				
				// When parsing the definition gives null, the token keeps '[XI:' as its query and
				// no key is recorded.
				InputQueryInfo inputInfo = InputQueryInfo.parseInputQuery(query);
				
				if (inputInfo != null) {
					
					currInfo.inputInfo = inputInfo;
					
					addKey(inputInfo);
					
					// The token's text grows to '[XI:name]' and its end moves past the ']', so
					// without request values the placeholder stays in the output.
					info.query = info.query + query + "]";
					
					info.endPos = info.endPos + index+1;
					info.absoluteEndPos = info.absoluteEndPos + index+1;
					
					if (inputsRequest != null && inputsRequest.getInputsValues() != null) {
							
						String name = inputInfo.getName();
							
						InputQueryValue inputValue = null;
						
						if (name != null) {

							// The lookup uses the trimmed, lower-cased name, so the values map
							// must be keyed that way.
							String key = name.trim().toLowerCase();
								
							if (inputsRequest.getInputsValues().containsKey(key)) {
								
								inputValue = inputsRequest.getInputsValues().get(key);
							}
	
						}
							
						currInputValue = inputValue;
						
						String val = null;
						
						if (inputValue != null) {		

							Object obj = inputValue.getValue();				
								
							if (obj != null) {

								// Array values are joined with commas, skipping those the
								// validators reject: {'a','b','c'} with 'b' rejected gives 'a,c'.
								// currInputValue then holds that joined string instead of the
								// request's value.
								if (obj instanceof String[] str) {

									if (str.length > 0) {	
										StringBuilder builder = new StringBuilder();
								  		
										boolean hasValidators = inputInfo.hasValueValidators();
										
										// join the valid values with commas
										for (int j=0; j<str.length; j++) {
											if (!hasValidators || inputInfo.isValueValid(str[j])) {
												if (builder.length() > 0) {
													builder.append(",");
												}
												builder.append(str[j]);
											}
										}
											
										val = builder.toString();
										
										if (hasValidators) {
											currInputValue = new InputQueryValue();
											currInputValue.setKey(inputValue.getKey());
											currInputValue.setValue(val);
										}
									}
								}
								else {
									String str = obj.toString();

									if (str != null && str.length() > 0) {
										val = str;
									}
									else {
										// An empty value clears currInputValue, so '?' in later
										// text is left as it is.
										currInputValue = null;
									}
									
								}
									
							}

						}
						
						// A missing or empty value records a missing key for a mandatory input and
						// resolves to an empty string, so the check below always passes.
						if (val == null) {
							
							if (inputInfo.isMandatory() && inputsResponse != null) {
								inputsResponse.addMissingKey(inputInfo.getName(), inputInfo);
							}
							
							val = "";
						}
	
						if (val != null) {
							
							// The final value is validated as a whole; a rejected value resolves
							// to empty text.
							if (inputInfo.isValueValid(val)) {
								ParseInfo valueInfo = new ParseInfo();
								valueInfo.isBlocked = true;
								info.query = val;
							}
							else {
								info.query = "";
							}
						}

					}
					
				}

				// Non-blank text after ']' is split off into a copy that the next iteration
				// handles as an ordinary part; a braces block can then no longer attach to this
				// input.
				String extra = nextInfo.query.substring(index+1);
				
				StringQueryFilter stringFilter = null;
				
				if (extra.trim().length() > 0) {

					nextInfo = nextInfo.clone();
					
					nextInfo.query = extra;
					
					nextInfo.startPos += index;
					nextInfo.absoluteStartPos += index;
					
				}
				else {
					// A following input block is parsed now, after currInputValue was set, so any
					// '?' in it gets this input's value.
					if (iterator.hasNext()) {
						nextInfo = (ParseInfo)iterator.next();
						
						if (nextInfo.isInputBlock) {
							if (info.query != null && info.query.length() > 0) {
								
								// For instance, in '[XI:GroupBy]{group by ?}' with the request
								// value 'test' for groupby, the token first resolves to 'test' and
								// is then replaced by 'group by test'.
								ParseInfo inf = parseBlock(nextInfo.query, nextInfo.absoluteStartPos);
								inf.isInputBlock = true;
								
								nextInfo = inf;
								
								info.query = nextInfo.query;		            	
								info.endPos = nextInfo.endPos;
								info.absoluteEndPos = nextInfo.absoluteEndPos;
								
							}
						}
						
					}
					else {
						nextInfo = null;
					}
				}

				// The resolved token is marked inBlock; its first child is a clone of the bare
				// [XI: token that carries the parsed definition.
				info.inBlock = true;				

				info.childs.add(currInfo);

				info.inputInfo = currInfo.inputInfo;
				
				// A consumed input block becomes the second child and is cleared so it is not
				// handled again; any other part is carried to the next iteration.
				if (nextInfo != null && nextInfo.isInputBlock) {
					info.childs.add(nextInfo);
					nextInfo = null;
				}
				
				result.add(info);

			} else {
				result.add(info);
			}
			
		}

		return result;

	}
	
	/**
	 * Replaces each environment block with its resolved text. The braces' content is first parsed
	 * recursively, so inputs inside it resolve, then it is wrapped as '${...}' and passed to
	 * ZalmerioUtil.replaceWithEnvVariables. Other parts pass through unchanged.
	 */
	protected List parseEnvList(ParseInfo parentInfo, List list) throws Exception {

		ArrayList result = new ArrayList();

		ParseInfo prevInfo = null;
		ParseInfo nextInfo = null;
		
		boolean afterIn = false;
		
		for (Iterator iterator = list.iterator(); nextInfo != null || iterator.hasNext();) {

			ParseInfo info = nextInfo != null ? nextInfo : (ParseInfo)iterator.next();
			nextInfo = null;
			
			if (info.isEnvBlock) {
				
				String query = info.query;
				
				ParseInfo inf = parseBlock(query, info.absoluteStartPos);
				
				if (inf != null) {
					if (inf.query != null && inf.query.length() > 0) {
						query = inf.query;
					}
				}
				
				if (query != null && query.length() > 0) {
					
					String queryResult = ZalmerioUtil.replaceWithEnvVariables("${" + query + "}");
					query = queryResult;

					// Set for any non-empty content, whether or not the reference resolved to
					// something different.
					haveInputs = true;
					
				}
				
				if (query != null && query.length() > 0) {
					
					ParseInfo tmpInfo = createText(query, false, false);

					// The resolved range starts at the content's position and spans the resolved
					// length, so it can differ from the original range. Content at 20 to 24 that
					// resolves to a 10-char value gives {20, 30, 20, 24}.
					updateInfoWithPositions(tmpInfo, info.absoluteStartPos, query, 0, query.length(), false);
					result.add(tmpInfo);
					
					int positions[] = new int[] {tmpInfo.absoluteStartPos, tmpInfo.absoluteEndPos, info.absoluteStartPos, info.absoluteEndPos};
					dynamicInputsIndexes.add(positions);
					
				}
				else {
					
					// An empty result drops the block from the output, and its original range is
					// recorded for both pairs.
					int positions[] = new int[] {info.absoluteStartPos, info.absoluteEndPos, info.absoluteStartPos, info.absoluteEndPos};
					dynamicInputsIndexes.add(positions);
					
				}
			}
			else {
				result.add(info);
			}

		}
		
		return result;

	}
	
	// splits plain text into text and input tokens
	protected List parseNonBlock(ParseInfo info) throws Exception {

		// currInputValue is only set during parseInputList, so plain parts split in parseBlock's
		// first pass keep their '?' and blocks parsed later get the latest value.
		if (currInputValue != null) {			
			info.query = ZalmerioUtil.replaceAll(info.query, "?", currInputValue.getStringValue());			
		}

		String query = info.query;

		// Tokens equal to '[XI:' after trimming become input parts; everything else is buffered as
		// text until the next such token.
		String tokensList[] = ZalmerioUtil.splitByRegExp(Pattern.compile("(\\[XI:)"), query);

		ArrayList list = new ArrayList();

		StringBuffer buffer = new StringBuffer();

		boolean isNumOpType = false;
		boolean prevIsNumOpType = false;
		
		// index walks absolute positions from the part's trimmed start, and each text or input
		// part starts where the previous one ended.
		int index = info.startPos;
		
		for (int i=0; i<tokensList.length; i++) {

			String token = tokensList[i];
			
			ParseInfo inf = null;

			String tok = token.trim();

			if (tok.equalsIgnoreCase("[XI:")) {
				
				prevIsNumOpType = isNumOpType;
				isNumOpType = false;
				
				inf = createInput();
			}

			if (inf != null) {

				String str = buffer.toString();
				String txt = str;

				if (txt.length() > 0) {
					ParseInfo txtInfo = createText(txt, false, prevIsNumOpType);

					updateInfoWithPositions(txtInfo, index, str, 0, str.length(), false);
					index = txtInfo.absoluteEndPos;
					
					list.add(txtInfo);
				}
				else if (str.length() > 0) {
					index += str.length();
				}

				updateInfoWithPositions(inf, index, inf.query, 0, inf.query.length(), false);
				
				list.add(inf);

				markWithInfo(info, inf.startPos, inf.endPos, inf.query, SYNTAX_MARK_TYPE);

				buffer = new StringBuffer();
				
				index = inf.absoluteEndPos;
				
			}
			else {
				buffer.append(token);
			}

		}
		
		String str = buffer.toString();
		String txt = str;
		
		if (txt.length() > 0) {
			
			ParseInfo txtInfo = createText(txt, false, isNumOpType);
			
			updateInfoWithPositions(txtInfo, index, str, 0, str.length(), false);
			
			list.add(txtInfo);
			
		}
		
		// The first and last pieces are widened to the part's absolute range, so whitespace
		// trimmed from the part stays covered.
		if (list.size() > 0) {
			
			ParseInfo tmpInfo = (ParseInfo)list.get(0);
			
			if (info.absoluteStartPos < tmpInfo.absoluteStartPos) {
				tmpInfo.absoluteStartPos = info.absoluteStartPos; 
			}
			
			tmpInfo = (ParseInfo)list.get(list.size()-1);
			
			if (info.absoluteEndPos > tmpInfo.absoluteEndPos) {
				tmpInfo.absoluteEndPos = info.absoluteEndPos; 
			}
			
		}

		return list;

	}
	
	/**
	 * Empty text part at one position, used when a trailing [XI: has no name part after it.
	 */
	protected ParseInfo createDummy(int pos) throws Exception {
		
		ParseInfo result = createText("", false, false);
		result.absoluteStartPos = pos;
		result.absoluteEndPos = pos;
		
		result.startPos = pos;
		result.endPos = pos;
		
		return result;
		
	}
	
	/**
	 * Text parts are marked inBlock so that parseBlock's text pass and parseInputList leave them
	 * whole.
	 */
	protected ParseInfo createText(String query, boolean exactAllWords, boolean isNumOpType) throws Exception {

		ParseInfo result = new ParseInfo();
		result.query = query;
		result.inBlock = true;

		return result;

	}

	/**
	 * A bare [XI: token; parseInputList joins it with the name part that follows.
	 */
	protected ParseInfo createInput() throws Exception {

		ParseInfo result = new ParseInfo();
		result.query = "[XI:";
		result.type = INPUT_TYPE;
		result.savedOP = true;
		
		return result;

	}
	
	// a parsed part of the query with its positions
	public static class ParseInfo implements Cloneable {

		public String query;
		/**
		 * Positions with surrounding whitespace trimmed; the absolute ones below cover the raw
		 * range. Both are offsets into the top-level text and stay -1 until set.
		 */
		public int startPos = -1;
		public int endPos = -1;
		
		public int absoluteStartPos = -1;
		public int absoluteEndPos = -1;
	
		public int type;

		/**
		 * Parts marked inBlock are not split again by parseBlock's text pass; on input tokens it
		 * marks them as already resolved.
		 */
		public boolean inBlock = false;
		public boolean savedOP = false;
		public String prefix = "";
		
		public boolean isBlocked = false;
		/**
		 * Set on top-level braces groups: isEnvBlock after '$', isInputBlock otherwise.
		 */
		public boolean isInputBlock = false;
		public boolean isEnvBlock = false;
		
		/**
		 * For a resolved input, the bare token with its definition and optionally its block; for a
		 * block with several parts, those parts.
		 */
		public List<ParseInfo> childs = new ArrayList<ParseInfo>();
		
		public InputQueryInfo inputInfo = null;
    
		@Override
		public String toString() {
			return "{" + query + "}";
		}
		
		/**
		 * Copies fields shallowly but gives the copy its own childs list, so adding children to a
		 * clone leaves the original's list alone; the children themselves are shared.
		 */
		@Override
		protected ParseInfo clone() {

			try {
				
				ParseInfo result = (ParseInfo)super.clone();
				
				if (result != null) {
					result.childs = new ArrayList<ParseInfo>(childs);
				}
				
				return result;
				
			} catch (Exception e) {
			}
			
			return null;
		}
		
	}	
	
	/**
	 * Demo run: resolves two inputs in a sample query with a value only for groupby, prints the
	 * result and the inputs, then exits the JVM.
	 */
	public static void main(String args[]) {
		
		try {
			
			String query = "(aaa and not (xxx or yyy) and not priority=aaa in log.xpologlog) in folder.BBB";
			query = "count | [XI:GroupBy]{group by ?}[XI:GroupBy1]{group by bbb}";
      
			InputsQueryParser parser = new InputsQueryParser();
			
			Map<String, InputQueryValue> inputsValues = new HashMap<>();
			inputsValues.put("groupby", new InputQueryValue("groupby", "test"));
			
			InputQueryInfoRequest inputsRequest = new InputQueryInfoRequest();
			inputsRequest.setInputsValues(inputsValues);
			
			inputsRequest.setQuery(query);
      
			InputQueryInfoResponse response = parser.parseQuery(inputsRequest);
      
			System.out.println("____________________________________");
			System.out.println("result filter = " + response.getUpdatedQuery());
			
			System.out.println("result inputs = " + response.getInputsInfo());
			
		} catch (QueryFilterParseException qe) {
			System.out.println("error " + qe.getMessage() + " with query " + qe.getErrorQuery());
			
			qe.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.exit(0);
		
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	/**
	 * Same marker test as parseQuery's fast path; true does not mean a placeholder is well formed.
	 */
	public static boolean isQueryMightHaveInputs(String query) {
		return query != null && (query.indexOf("[XI:") >= 0 || query.indexOf("${") >= 0); 
	}
	
	/**
	 * A rewritten where segment: start and end are its offsets in the query being rewritten, and
	 * query is its new text.
	 */
	static class WhereSearchInfo {
		
		int start;
		int end;
		String query;
		
	}
	
}
