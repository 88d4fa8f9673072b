/*
 * Turns a search query string into a tree of AbstractQueryFilter objects. parseBlock scans
 * characters to cut the text into quoted strings, bracketed groups that it parses recursively,
 * ${...} environment blocks and {...} input blocks, and hands loose text to parseNonBlock, which
 * splits it into words and operator entries. parseList then folds that ParseInfo list through a
 * fixed order of passes: inputs, environment values, IN, time ranges, column comparisons, NOT, AND
 * and OR, so later passes bind more loosely. Instance fields carry the mask, input values and the
 * current column block between recursive calls. Syntax errors throw QueryFilterParseException
 * unless doMark returns true, in which case markWithError receives them and parsing goes on.
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.query.inputs.InputQueryFilter;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfo;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.data.filters.query.inputs.InputQueryValue;
import zalmerio.eye.data.filters.query.inputs.InputsStringQueryFilter;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Constants;
import zalmerio.eye.util.ZalmerioUtil;

public class QueryFilterParser
{
	/**
	 * Text of the catch-all error raised when an operand lacks a filter or is not a bound entry.
	 */
	public static final String GENERAL_SYNTAX_ERROR = "General syntax error";

	/**
	 * Completed with the operator word, e.g. START_SEARCH_PHRASE_ERROR_PREFIX + " AND " when AND
	 * has nothing on its left.
	 */
	public static final String START_SEARCH_PHRASE_ERROR_PREFIX = "Cannot start a search phrase with the term ";

	/**
	 * Completed with the operator word or time range term that has nothing after it.
	 */
	public static final String END_SEARCH_PHRASE_ERROR_PREFIX = "Cannot end a search phrase with the term ";

	/**
	 * Followed by the reserved word whose operand has no filter or is an IN entry.
	 */
	public static final String WRONG_USAGE_OF_RESERVED_WORD_ERROR = "Wrong usage of the reserved word ";

	/**
	 * Followed by the range text when TimeRangeQueryFilter.update fails.
	 */
	public static final String WRONG_USAGE_OF_TIME_RANGE_ERROR = "Wrong usage of time range ";

	/**
	 * Raised when a {...} input block appears without an input marker before it to own it.
	 */
	public static final String START_INPUT_PHRASE_ERROR_PREFIX = "Cannot start an input phrase without the input term ";

	/**
	 * Values of the scanner state in parseBlock: outside any group, inside a bracket or brace
	 * group, or inside a quoted string.
	 */
	static final int NO_STATE = 0;

	static final int BLOCK_STATE = 1;

	static final int EQUALS_STATE = 2;

	/**
	 * Values of inBlockState, recording which kind of group is open so the other kind of bracket
	 * inside it is read as plain text.
	 */
	static final int BRAKETS_BLOCK_STATE = 1;

	static final int BRACES_BLOCK_STATE = 2;

	/**
	 * Values of ParseInfo.type; NO_TYPE is the default for raw, not yet tokenized text and for
	 * text built by createText.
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

	public static final int TIME_RANGE_TYPE = 9;

	/**
	 * Kinds passed to markWithInfo: BLOCK for bracket and brace groups, EQUALS for quoted text,
	 * SYNTAX for operator tokens, COLUMN for column names, SOURCE for IN targets.
	 */
	public static final int BLOCK_MARK_TYPE = 1;

	public static final int EQUALS_MARK_TYPE = 2;

	public static final int SYNTAX_MARK_TYPE = 3;

	public static final int COLUMN_MARK_TYPE = 4;

	public static final int SOURCE_MARK_TYPE = 5;

	public static final int INPUT_MARK_TYPE = 6;

	/**
	 * Handed to every filter the create methods build, so it must be set before parsing;
	 * parseQuery(String, RecordMask) sets it and it stays for later calls.
	 */
	protected RecordMask mask = null;

	/**
	 * Passed to the IN, column and time range filters the parser creates.
	 */
	protected UserContext userContext = null;

	/**
	 * Supplies values for input markers, looked up by trimmed lower-case input name; null leaves
	 * inputs unresolved.
	 */
	protected InputQueryInfoRequest inputsRequest = null;

	/**
	 * Receives every input key found and each mandatory input that has no value; null means
	 * nothing is collected.
	 */
	protected InputQueryInfoResponse inputsResponse = null;

	/**
	 * Column names referenced by the last parse, refilled by parseQuery from the top block's
	 * column filters.
	 */
	protected HashSet<String> columnNames = new HashSet<String>();

	/**
	 * Block whose columnNamesList receives column filters built by parseColumnList; each
	 * parseBlock call replaces it, so callers that recurse save and restore it.
	 */
	protected BlockInfo currBlockInfo = null;

	/**
	 * Filter text after inputs were substituted, set by updateInputs.
	 */
	protected String updatedQuery = null;

	/**
	 * Set once an input marker is parsed; it turns on empty-input tracking in parseList, and
	 * parseQuery does not clear it.
	 */
	protected boolean haveInputs = false;

	/**
	 * Value of the input being expanded; parseNonBlock replaces each "?" in raw text with it.
	 */
	protected InputQueryValue currInputValue = null;

	/**
	 * Copied into each SourceQueryFilter through setAddFolders.
	 */
	protected boolean addSourcesFolders = false;

	public QueryFilterParser()
	{
	}

	public AbstractQueryFilter parseQuery(String query, RecordMask mask) throws Exception
	{
		// Stored first because every filter created during the parse takes this mask.
		this.mask = mask;

		return parseQuery(query);
	}

	/**
	 * Returns the root filter, or null for a null or empty query; a query whose inputs all came
	 * out empty is reparsed as "*".
	 */
	public AbstractQueryFilter parseQuery(String query) throws Exception
	{
		columnNames.clear();

		ParseInfo info = parseBlock(query, 0);

		// isEmptyInput is only set when inputs were seen, e.g. "[XI:opt]" with no value for an
		// optional input leaves nothing, so the query falls back to "*".
		if ((info != null) && info.isEmptyInput)
			info = parseBlock("*", 0);

		if ((info != null) && (info.blockInfo != null) && (info.blockInfo.columnNamesList.size() > 0))
		{
			// Column names already carry any prefix added for nested groups, e.g. "col.sub" for
			// "col = (sub = x)".
			for (int j = 0; j < info.blockInfo.columnNamesList.size(); j++)
			{
				ColumnQueryFilter colFilter = (ColumnQueryFilter) info.blockInfo.columnNamesList.get(j);
				String[] filterColNames = colFilter.getColumnNames();
				if (filterColNames != null)
				{
					for (int k = 0; k < filterColNames.length; k++)
						columnNames.add(filterColNames[k]);
				}
			}
		}

		updateInputs(info, query);
		return ((info == null) ? null : info.filter);
	}

	protected void updateInputs(ParseInfo info, String query) throws Exception
	{
		// The filter text is kept as updatedQuery only when inputs were seen and a request
		// supplied values.
		if ((haveInputs) && (inputsRequest != null))
			updatedQuery = ((info != null) && (info.filter != null)) ? info.filter.toString() : null;
	}

	/**
	 * Parses a substituted input value on its own from position 0, so positions inside it refer to
	 * the value text, not the query.
	 */
	protected ParseInfo parseInputText(String text) throws Exception
	{
		return parseBlock(text, 0);
	}

	public void addInputKey(InputQueryInfo info)
	{
		// Keys are dropped when no response object was set.
		if (inputsResponse == null)
		{
			return;
		}

		inputsResponse.addKey(info);
	}

	/**
	 * False makes every syntax error throw; when true, errors go to markWithError and parsing goes
	 * on with placeholder operands from createDummy.
	 */
	protected boolean doMark()
	{
		return false;
	}

	/**
	 * Receives absolute start and end positions, the offending text and the message when doMark is
	 * true; does nothing here.
	 */
	protected void markWithError(int startPos, int endPos, String query, String message)
	{
	}

	/**
	 * Receives the span and mark kind of a recognized part of the query; does nothing here.
	 */
	protected void markWithInfo(ParseInfo info, int startPos, int endPos, String query, int type)
	{
	}

	/**
	 * absoluteStartPos and absoluteEndPos cover the raw range, while startPos and endPos exclude
	 * surrounding whitespace when checkForTrim is set. Example: absolutePos 10, query "  ab ",
	 * range 0 to 5 gives absolute 10 to 15 and trimmed 12 to 14.
	 */
	protected void updateInfoWithPositions(ParseInfo info, int absolutePos, String query, int startPos, int endPos, boolean checkForTrim)
	{
		info.absoluteStartPos = absolutePos + startPos;
		info.absoluteEndPos = absolutePos + endPos;
		if (checkForTrim)
		{
			// narrow the relative positions so leading and trailing whitespace is excluded
			int st = startPos;
			int len = endPos;
			for (; st < len && query.charAt(st) <= ' '; st++)
				;
			for (; st < len && query.charAt(len - 1) <= ' '; len--)
				;
			startPos = st;
			endPos = len;
		}
		info.startPos = absolutePos + startPos;
		info.endPos = absolutePos + endPos;
	}

	/**
	 * Scans one level of the query, cutting it into segments at unescaped quotes, ( ) groups and {
	 * } groups, then tokenizes loose segments and folds everything with parseList. index marks
	 * where the pending segment starts, groupCount is the nesting depth of the open group, and
	 * state tells whether the scanner is inside a group or quotes.
	 */
	protected ParseInfo parseBlock(String query, int absolutePos) throws Exception
	{
		if ((query == null) || (query.length() == 0))
			return null;

		ParseInfo result = new ParseInfo();
		result.blockInfo = new BlockInfo();
		// Column filters parsed at this level go into this block until a recursive call replaces
		// currBlockInfo.
		currBlockInfo = result.blockInfo;
		result.inBlock = true;
		result.type = BLOCK_TYPE;
		result.query = query;
		result.isBlocked = true;
		List list = new ArrayList();
		int groupCount = 0;
		int state = NO_STATE;
		int index = 0;
		int inBlockState = NO_STATE;
		boolean isEnvBraces = false;

		for (int i = 0; i < query.length(); i++)
		{
			char c = query.charAt(i);

			// A quote preceded by a backslash is text, and quotes inside a group are left for the
			// recursive parse of that group.
			if ((c == '"') && (state != BLOCK_STATE) && ((i == 0) || (query.charAt(i - 1) != '\\')))
			{
				// Closing quote: the segment runs from the opening quote at index through this
				// one.
				if (state == EQUALS_STATE)
				{
					state = NO_STATE;

					String blockQuery = query.substring(index, i + 1).trim();
					if (blockQuery.length() > 0)
					{
						// quoted text holding an unescaped ${ or [XI: is parsed for its inner value
						boolean shoudParseBlock = false;
						int index0 = blockQuery.indexOf("${");
						if ((index0 == 0) || ((index0 > 0) && (blockQuery.charAt(index0 - 1) != '\\')))
							shoudParseBlock = true;
						else
						{
							index0 = blockQuery.indexOf("[XI:");
							if ((index0 == 0) || ((index0 > 0) && (blockQuery.charAt(index0 - 1) != '\\')))
							{
								shoudParseBlock = true;
							}
						}

						if (shoudParseBlock)
						{
							// The content between the quotes is parsed alone so inputs and ${...}
							// inside resolve; if it becomes one string filter its entry replaces
							// the text, e.g. "${[XI:prefix].root.path}" with prefix = zalmerio
							// yields what replaceWithEnvVariables gives for ${zalmerio.root.path}.
							// currBlockInfo is restored because the recursive call replaced it.
							ParseInfo inf0 = parseBlock(blockQuery.substring(1, blockQuery.length() - 1), 0);
							currBlockInfo = result.blockInfo;
							if (inf0 != null)
							{
								String q = inf0.query;
								if ((inf0 != null) && (inf0.filter != null) && (inf0.filter instanceof StringQueryFilter))
								{
									q = ((StringQueryFilter) inf0.filter).getEntry();
								}

								blockQuery = "\"" + q + "\"";
							}
						}

						// Escaped markers are unescaped only after the check above, so \${ and
						// \[XI: stay literal text in the search.
						blockQuery = ZalmerioUtil.replaceAll(blockQuery, "\\${", "${");
						blockQuery = ZalmerioUtil.replaceAll(blockQuery, "\\[XI:", "[XI:");

						// Quoted text becomes one string filter with exactAllWords set and
						// TEXT_TYPE, which parseColumnList rejects as a column name.
						ParseInfo inf = createText(blockQuery, true, false);
						inf.type = TEXT_TYPE;
						updateInfoWithPositions(inf, absolutePos, query, index, i + 1, true);
						list.add(inf);

						// The mark is widened by one character on each side to cover the quotes.
						markWithInfo(inf, inf.startPos - 1, inf.endPos + 1, "\"" + inf.query + "\"", EQUALS_MARK_TYPE);
					}

					// Skip past the closing quote.
					index = i + 1;
				}
				else
				{
					// Opening quote: text since index is flushed as a raw segment. i == index
					// means the quote directly follows a just-closed quote or group with no text
					// between, e.g. (a)"b", which is an error.
					state = EQUALS_STATE;
					if (i > 0)
					{
						if (i == index)
						{
							if (!doMark())
								throw new QueryFilterParseException(
										"Cannot open a quote clause without a boolean operation", query
												.substring(0, i));
							markWithError(absolutePos + i, absolutePos + i + 1, "\"",
									"Cannot open a quote clause without a boolean operation");
						}

						String blockQuery = query.substring(index, i).trim();
						if (blockQuery.length() > 0)
						{
							ParseInfo inf = new ParseInfo();
							inf.query = blockQuery;
							updateInfoWithPositions(inf, absolutePos, query, index, i, true);
							list.add(inf);
						}
					}
					// index stays on the quote so the closing branch includes it in the segment.
					index = i;
				}

			}
			else if (state != EQUALS_STATE)
			{
				// A '(' counts only outside quotes, outside a brace group and unescaped. Only the
				// outermost one flushes preceding text and moves index; nested ones just deepen
				// groupCount.
				if ((c == '(') && ((inBlockState == NO_STATE) || (inBlockState == BRAKETS_BLOCK_STATE))
						&& ((i == 0) || (query.charAt(i - 1) != '\\')))
				{
					state = BLOCK_STATE;

					inBlockState = BRAKETS_BLOCK_STATE;
					if (groupCount == 0)
					{
						if (i > 0)
						{
							if (i == index)
							{
								if (!doMark())
									throw new QueryFilterParseException(
											"Cannot open a brackets clause without a boolean operation", query
													.substring(0, i));
								markWithError(absolutePos + i, absolutePos + i + 1, "(",
										"Cannot open a brackets clause without a boolean operation");
							}

							String blockQuery = query.substring(index, i).trim();
							if (blockQuery.length() > 0)
							{
								ParseInfo inf = new ParseInfo();
								inf.query = blockQuery;

								updateInfoWithPositions(inf, absolutePos, query, index, i, true);
								list.add(inf);
							}
						}
						index = i;
					}
					groupCount++;
				}
				else if ((c == ')') && ((inBlockState == NO_STATE) || (inBlockState == BRAKETS_BLOCK_STATE))
						&& ((i == 0) || (query.charAt(i - 1) != '\\')))
				{
					// A ')' below depth zero has no opener; back at depth zero the group content
					// is parsed recursively.
					groupCount--;
					if (groupCount < 0)
					{
						if (!doMark())
							throw new QueryFilterParseException(
									"Cannot close a brackets clause without an opening bracket", query
											.substring(0, i));
						markWithError(absolutePos + i, absolutePos + i + 1, ")",
								"Cannot close a brackets clause without an opening bracket");
					}
					else if (groupCount == 0)
					{
						state = NO_STATE;
						inBlockState = NO_STATE;
						// Content excludes both brackets.
						String blockQuery = query.substring(index + 1, i);
						int firstNonEmpty = ZalmerioUtil.getFirstNonEmptyPosition(blockQuery);
						blockQuery = blockQuery.trim();
						if (blockQuery.length() > 0)
						{
							// The absolute offset adds the leading whitespace measured before
							// trimming, since the recursive parse sees trimmed text.
							ParseInfo inf = parseBlock(blockQuery, absolutePos + index + 1 + firstNonEmpty);

							updateInfoWithPositions(inf, absolutePos, query, index + 1, i, true);
							currBlockInfo = result.blockInfo;

							// Column filters of the inner block are lifted into this block so
							// parseQuery and enclosing column terms see them.
							if ((result.blockInfo != null) && (inf.blockInfo != null)
									&& (inf.blockInfo.columnNamesList.size() > 0))
							{
								result.blockInfo.columnNamesList.addAll(inf.blockInfo.columnNamesList);
							}
							// Composite inner results get their text rewrapped in brackets so
							// grouping survives when it is later joined with neighbours, e.g. "a
							// OR b" becomes "(a OR b)".
							if ((inf.filter != null)
									&& ((inf.type == AND_TYPE) || (inf.type == OR_TYPE) || (inf.type == NOT_TYPE) || (inf.type == TIME_RANGE_TYPE)))
							{
								inf.filter.setQuery("(" + inf.filter.query + ")");

								inf.query = "(" + inf.query + ")";
							}

							markWithInfo(inf, inf.startPos - 1, inf.endPos + 1, "(" + inf.query + ")", BLOCK_MARK_TYPE);
							list.add(inf);
						}
						// Skip past the closing bracket.
						index = i + 1;
					}
				}

				// Brace groups use the same depth counting as bracket groups; their content is
				// kept as text and resolved later by parseInputList or parseEnvList.
				if ((c == '{') && ((inBlockState == NO_STATE) || (inBlockState == BRACES_BLOCK_STATE))
						&& ((i == 0) || (query.charAt(i - 1) != '\\')))
				{
					state = BLOCK_STATE;

					inBlockState = BRACES_BLOCK_STATE;
					if (groupCount == 0)
					{
						// "${" opens an environment variable block, a plain "{" an input block
						if ((i > 0) && (query.charAt(i - 1) == '$'))
						{
							isEnvBraces = true;
							// Text before the '$' is flushed as a raw segment; no operator is
							// demanded before ${, so abc${X} is allowed.
							if (index < (i - 1))
							{
								String blockQuery = query.substring(index, i - 1);

								if (blockQuery.length() > 0)
								{
									ParseInfo inf = new ParseInfo();
									inf.query = blockQuery;

									updateInfoWithPositions(inf, absolutePos, query, index, i, true);
									list.add(inf);
								}
							}
						}
						else if (i > 0)
						{
							// A plain '{' must follow input text such as [XI:name], so one
							// directly after a closed group or quote is an error.
							if (i == index)
							{
								if (!doMark())
									throw new QueryFilterParseException(
											"Cannot open a braces clause without an input operation", query
													.substring(0, i));
								markWithError(absolutePos + i, absolutePos + i + 1, "{",
										"Cannot open a braces clause without an input operation");
							}

							String blockQuery = query.substring(index, i).trim();
							if (blockQuery.length() > 0)
							{
								ParseInfo inf = new ParseInfo();
								inf.query = blockQuery;

								updateInfoWithPositions(inf, absolutePos, query, index, i, true);
								list.add(inf);
							}
						}

						index = i;
					}

					groupCount++;
				}
				else if ((c == '}') && ((inBlockState == NO_STATE) || (inBlockState == BRACES_BLOCK_STATE))
						&& ((i == 0) || (query.charAt(i - 1) != '\\')))
				{
					groupCount--;
					if (groupCount < 0)
					{
						if (!doMark())
							throw new QueryFilterParseException("Cannot close a braces clause without an opening brace",
									query.substring(0, i));
						markWithError(absolutePos + i, absolutePos + i + 1, "}",
								"Cannot close a braces clause without an opening brace");
					}
					else if (groupCount == 0)
					{
						// At depth zero the brace content becomes an unparsed entry flagged as an
						// environment or input block; inBlock keeps parseNonBlock from tokenizing
						// it.
						state = NO_STATE;

						inBlockState = NO_STATE;
						String blockQuery = query.substring(index + 1, i);
						ZalmerioUtil.getFirstNonEmptyPosition(blockQuery);
						blockQuery = blockQuery.trim();
						if (blockQuery.length() > 0)
						{
							ParseInfo inf = new ParseInfo();
							inf.query = blockQuery;
							if (isEnvBraces)
								inf.isEnvBlock = true;
							else
								inf.isInputBlock = true;
							inf.inBlock = true;

							updateInfoWithPositions(inf, absolutePos, query, index + 1, i, false);
							list.add(inf);
						}

						index = i + 1;
						// Reset so the next brace group is judged by its own preceding character.
						isEnvBraces = false;
					}
				}
			}
		}

		// Unclosed quotes or groups at the end are errors; with doMark true the segments gathered
		// so far are still used.
		if (state == EQUALS_STATE)
		{
			if (!doMark())
				throw new QueryFilterParseException("Equals clause was not closed", query);
			markWithError(absolutePos + index, absolutePos + query.length() - index, query.substring(index,
					query.length()), "Equals clause was not closed");
		}
		if (groupCount > 0)
		{
			if (!doMark())
				throw new QueryFilterParseException("Brackets clause was not closed", query);
			markWithError(absolutePos + index, absolutePos + query.length() - index, query.substring(index,
					query.length()), "Brackets clause was not closed");
		}
		// Text after the last segment boundary becomes a final raw segment.
		if (index < query.length())
		{
			String str = query.substring(index);
			String blockQuery = str.trim();
			if (blockQuery.length() > 0)
			{
				ParseInfo inf = new ParseInfo();

				inf.query = blockQuery;
				updateInfoWithPositions(inf, absolutePos, query, index, index + str.length(), true);
				list.add(inf);
			}
		}
		// Raw segments (NO_TYPE and not inBlock) are split into words and operators; quoted text,
		// groups and brace blocks pass unchanged.
		ArrayList newList = new ArrayList();
		for (int j = 0; j < list.size(); j++)
		{
			ParseInfo inf = (ParseInfo) list.get(j);
			if ((inf.type == NO_TYPE) && (!inf.inBlock))
			{
				newList.addAll(parseNonBlock(inf));
			}
			else
			{
				newList.add(inf);
			}
		}
		list = newList;
		result = parseList(result, list);
		// isBlocked marks results of parseBlock; parseColumnList brackets such values when
		// building its text.
		result.isBlocked = true;
		return result;
	}

	/**
	 * Folds a flat entry list into one entry. Each pass replaces an unbound operator and its
	 * operands with one combined entry marked inBlock, so pass order sets precedence. Example: a
	 * OR b AND c becomes a OR (b AND c) because the AND pass runs first. A single entry only needs
	 * environment expansion.
	 */
	protected ParseInfo parseList(ParseInfo result, List list) throws Exception
	{
		if (list.size() > 1)
		{
			list = parseInputList(result, list);
			list = parseEnvList(result, list);

			list = parseSourceList(list);
			list = parseTimeRangeList(list);
			list = parseColumnList(list);
			list = parseNotList(list);
			list = parseBooleanList(list, true);
			list = parseBooleanList(list, false);
		}
		else if (list.size() == 1)
			list = parseEnvList(result, list);

		// One remaining entry is copied into result; if several remain, result.filter stays unset
		// and they become its children.
		if (list.size() == 1)
		{
			ParseInfo inf = (ParseInfo) list.get(0);
			result.type = inf.type;
			result.filter = inf.filter;
			if ((result.query == null) && (inf.filter != null))
				result.query = inf.filter.toString();
			result.startPos = inf.startPos;
			result.endPos = inf.endPos;
			result.absoluteStartPos = inf.absoluteStartPos;
			result.absoluteEndPos = inf.absoluteEndPos;
			result.childs = inf.childs;
		}
		else
			result.childs.addAll(list);

		// With inputs present, the result is empty only if every remaining entry is empty;
		// parseQuery then falls back to "*".
		if (haveInputs)
		{
			result.isEmptyInput = true;
			for (int i = 0; i < list.size(); i++)
			{
				ParseInfo inf = (ParseInfo) list.get(i);
				if (!inf.isEmptyInput)
					result.isEmptyInput = false;
			}
		}

		return result;
	}

	/**
	 * Binds each unbound NOT to the entry after it. The operand must have a filter and must not be
	 * an IN entry; only an operand already marked inBlock becomes the NotQueryFilter's inner
	 * filter, e.g. NOT x gives the text " NOT (x)".
	 */
	protected List parseNotList(List list) throws Exception
	{
		ArrayList result = new ArrayList();
		for (Iterator i = list.iterator(); i.hasNext();)
		{
			ParseInfo info = (ParseInfo) i.next();
			if ((info.type == NOT_TYPE) && (!info.inBlock))
			{
				ParseInfo nextInfo = null;
				if (!i.hasNext())
				{
					if (!doMark())
						throw new QueryFilterParseException("Cannot end a search phrase with the term NOT");
					markWithError(info.startPos, info.endPos, info.query,
							"Cannot end a search phrase with the term NOT");
					// At the end of the list a placeholder operand lets error marking continue.
					nextInfo = createDummy(info.absoluteEndPos);
				}
				if (nextInfo == null)
					nextInfo = (ParseInfo) i.next();
				if ((nextInfo.filter == null) || (nextInfo.filter instanceof SourceQueryFilter))
				{
					if (!doMark())
						throw new QueryFilterParseException("Wrong usage of the reserved word NOT");
					markWithError(nextInfo.startPos, nextInfo.endPos, nextInfo.query,
							"Wrong usage of the reserved word NOT");
				}
				// Cloned before changes so the child keeps the bare NOT text and positions.
				ParseInfo currInfo = info.clone();
				if (nextInfo.inBlock)
				{
					NotQueryFilter filter = (NotQueryFilter) info.filter;

					filter.setFilter(nextInfo.filter);
					filter.setQuery(" NOT (" + nextInfo.query + ")");
					info.query = (" NOT (" + nextInfo.query + ")");
					info.endPos = nextInfo.endPos;
					info.absoluteEndPos = nextInfo.absoluteEndPos;
				}
				info.inBlock = true;
				info.childs.add(currInfo);
				info.childs.add(nextInfo);
				// An empty input operand makes the whole NOT empty, so AND or OR can drop it.
				if (nextInfo.isEmptyInput)
					info.isEmptyInput = true;

				result.add(info);
			}
			else
			{
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * Resolves input markers. A "[XI:" entry must be followed by text holding "name]"; the text
	 * before ']' is read by InputQueryInfo, its value is fetched from inputsRequest and parsed in
	 * place, and text after ']' or a following {...} body is attached. Adjacent string filters are
	 * merged into one InputsStringQueryFilter, held in prevInfo until a non-string entry comes.
	 * afterIn records that IN came before, which changes how multiple values are joined.
	 */
	protected List parseInputList(ParseInfo parentInfo, List list) throws Exception
	{
		ArrayList result = new ArrayList();
		ParseInfo prevInfo = null;
		ParseInfo nextInfo = null;
		boolean afterIn = false;
		for (Iterator i = list.iterator(); (nextInfo != null) || (i.hasNext());)
		{
			ParseInfo info = nextInfo != null ? nextInfo : (ParseInfo) i.next();
			nextInfo = null;

			// Input blocks that belong to a marker are taken from the iterator below, so one
			// reaching here has no marker before it.
			if (info.isInputBlock)
			{
				if (!doMark())
					throw new QueryFilterParseException(START_INPUT_PHRASE_ERROR_PREFIX + "[XI:");
				markWithError(info.startPos, info.endPos, info.query, START_INPUT_PHRASE_ERROR_PREFIX + "{");
			}

			if ((info.type == INPUT_TYPE) && (!info.inBlock))
			{
				// A marker at the end gets an empty placeholder as its operand.
				if (!i.hasNext())
				{
					if (!doMark())
						throw new QueryFilterParseException("Cannot end a search phrase with the term [XI:");
					markWithError(info.startPos, info.endPos, info.query, "Cannot end a search phrase with the term [XI:");

					nextInfo = createDummy(info.absoluteEndPos);
				}
				if (nextInfo == null)
					nextInfo = (ParseInfo) i.next();

				// The operand must be raw or quoted text with ']' after at least one character,
				// e.g. "log]" or "prefix].root.path".
				if (((nextInfo.type != TEXT_TYPE) && (nextInfo.type != NO_TYPE)) || (nextInfo.query == null)
						|| (nextInfo.query.trim().indexOf("]") <= 0))
				{
					if (!doMark())
						throw new QueryFilterParseException("Wrong usage of the reserved word [XI:");
					markWithError(nextInfo.startPos, nextInfo.endPos, nextInfo.query,
							"Wrong usage of the reserved word [XI:");
				}
				int index = nextInfo.query.indexOf("]");
				String query = nextInfo.query.substring(0, index);

				// Keep an untouched copy of the marker as a child before it is extended.
				ParseInfo currInfo = info.clone();

				// Saved and restored later so a nested input does not leave its value behind for
				// outer text.
				InputQueryValue prevInputValue = currInputValue;
				currInputValue = null;

				InputQueryInfo inputInfo = InputQueryInfo.parseInputQuery(query);
				if (inputInfo != null)
				{
					addInputKey(inputInfo);
					haveInputs = true;
					info.inputInfo = inputInfo;
					// The marker entry now covers "[XI:name]"; e.g. name "log" adds 4 characters
					// to its end positions.
					info.query = (info.query + query + "]");

					info.endPos += (index + 1);
					info.absoluteEndPos += (index + 1);

					if ((inputsRequest != null) && (inputsRequest.getInputsValues() != null))
					{
						String name = inputInfo.getName();
						InputQueryValue inputValue = null;
						if (name != null)
						{
							// Names are matched trimmed and lower-cased, so the request map needs
							// lower-case keys, as in "logkey".
							name = name.trim().toLowerCase();
							if (inputsRequest.getInputsValues().containsKey(name))
								inputValue = inputsRequest.getInputsValues().get(name);
						}

						currInputValue = inputValue;

						String val = null;
						if (inputValue != null)
						{
							Object obj = inputValue.getValue();
							if (obj != null)
							{
								// Multiple values are joined: after IN with commas, as a source
								// list, otherwise with OR and brackets. Example: {"a","b"} gives
								// "a,b" after IN and "(a OR b)" elsewhere. With validators, values
								// failing isValueValid are skipped.
								if ((obj instanceof String[]))
								{
									String[] strs = (String[]) obj;
									if (strs.length > 0)
									{
										boolean hasValidators = inputInfo.hasValueValidators();

										StringBuilder builder = new StringBuilder();
										boolean addBrackets = false;
										for (int j = 0; j < strs.length; j++)
										{
											if ((!hasValidators) || (inputInfo.isValueValid(strs[j])))
											{
												if (builder.length() > 0)
												{
													if (afterIn)
													{
														builder.append(",");
													}
													else
													{
														builder.append(" OR ");
														addBrackets = true;
													}
												}

												builder.append(strs[j]);
											}
										}
										val = builder.toString();

										if (addBrackets && (val != null))
										{
											val = ("(" + val + ")");
										}

										// A sourcesQuery in extra data is appended as an IN clause
										// only after IN and when it is not "*"; "in " is prefixed
										// if missing.
										if (inputValue.getExtraData() != null)
										{
											String sources = (String) inputValue.getExtraData().get("sourcesQuery");
											if ((sources != null) && (sources.trim().length() > 0) && (afterIn)
													&& (!sources.equals("*")))
											{
												sources = sources.trim();
												if (!sources.toLowerCase().startsWith("in"))
													sources = "in " + sources;

												val = val + " " + sources;
											}
										}

										// With validators, currInputValue becomes the filtered,
										// joined text so "?" in a following body uses only valid
										// values.
										if (hasValidators)
										{
											currInputValue = new InputQueryValue();
											currInputValue.setKey(inputValue.getKey());
											currInputValue.setValue(val);
										}
									}
								}
								else
								{
									// Single value: after IN, a value of "*" is replaced by the
									// sources text when it lacks a leading "in", e.g. "*" with
									// "log.a" gives "log.a"; otherwise "in sources" is appended,
									// e.g. "abc" with "log.a" gives "abc in log.a".
									String str = obj.toString();
									if ((str != null) && (str.length() > 0))
									{
										val = str;
										if (inputValue.getExtraData() != null)
										{
											String sources = (String) inputValue.getExtraData().get("sourcesQuery");
											if ((sources != null) && (sources.trim().length() > 0) && (afterIn)
													&& (!sources.equals("*")))
											{
												sources = sources.trim();
												if ((val.equals("*")) && (!sources.toLowerCase().startsWith("in")))
												{
													val = sources;
												}
												else
												{
													if (!sources.toLowerCase().startsWith("in"))
														sources = "in " + sources;
													val = (val + " " + sources);
												}
											}
										}
									}
									else
									{
										// An empty value clears currInputValue and leaves val
										// null, so it is handled as missing below.
										currInputValue = null;
									}
								}
							}
						}

						// The value is parsed as its own query and its filter replaces the
						// marker's; a value failing validation makes the input empty instead.
						if (val != null)
						{
							if (inputInfo.isValueValid(val))
							{
								BlockInfo prevBlockInfo = currBlockInfo;
								ParseInfo valueInfo = parseInputText(val);
								currBlockInfo = prevBlockInfo;
								info.query = valueInfo.query;
								info.filter = valueInfo.filter;
							}
							else
							{
								info.isEmptyInput = true;
							}
						}
						else
						{
							// No value: a mandatory input is reported as missing and gets no
							// filter; an optional one becomes empty so AND, OR and IN can drop or
							// widen it.
							if (inputInfo.isMandatory())
							{
								if (inputsResponse != null)
									inputsResponse.addMissingKey(inputInfo.getName(), inputInfo);
							}
							else
								info.isEmptyInput = true;
						}
					}
				}

				// Text after ']' in the same token, e.g. ".root.path" in "prefix].root.path",
				// becomes a separate string entry whose start moves by the index of ']'.
				String extra = nextInfo.query.substring(index + 1);

				StringQueryFilter stringFilter = null;
				if (extra.trim().length() > 0)
				{
					// The clone is shallow, so setQuery changes the filter object shared with the
					// original entry.
					nextInfo = nextInfo.clone();
					stringFilter = (StringQueryFilter) nextInfo.filter;

					if (stringFilter != null)
						stringFilter.setQuery(extra.trim());
					nextInfo.filter = stringFilter;
					nextInfo.query = extra;
					nextInfo.startPos += index;
					nextInfo.absoluteStartPos += index;
				}
				else
				{
					// Nothing after ']': a following {...} block is parsed as the input's body
					// while currInputValue is still set, and its filter replaces the marker's. Any
					// other next entry stays in nextInfo and is processed on the next loop pass.
					if (i.hasNext())
					{
						nextInfo = (ParseInfo) i.next();
						if (nextInfo.isInputBlock)
						{
							ParseInfo inf = parseBlock(nextInfo.query, nextInfo.absoluteStartPos);

							updateInfoWithPositions(inf, nextInfo.absoluteStartPos, nextInfo.query, 0,
									nextInfo.query.length(), true);
							inf.isInputBlock = true;

							// Column filters from the body are lifted into the enclosing block.
							if ((parentInfo.blockInfo != null) && (inf.blockInfo != null)
									&& (inf.blockInfo.columnNamesList.size() > 0))
							{
								parentInfo.blockInfo.columnNamesList.addAll(inf.blockInfo.columnNamesList);
							}

							markWithInfo(inf, inf.startPos - 1, inf.endPos + 1, "{" + inf.query + "}", BLOCK_MARK_TYPE);

							nextInfo = inf;

							info.filter = inf.filter;
							info.query = (info.query + " {" + nextInfo.query + "}");
							info.endPos = nextInfo.endPos;
							info.absoluteEndPos = nextInfo.absoluteEndPos;
						}
					}
					else
					{
						// No entries left; clearing nextInfo keeps the consumed "name]" entry from
						// being processed again.
						nextInfo = null;
					}
				}

				// Restore the outer input value now that this marker and its body are done.
				currInputValue = prevInputValue;

				// The resolved marker now counts as an operand.
				info.inBlock = true;

				info.childs.add(currInfo);
				// A consumed body is kept as a child and not revisited.
				if ((nextInfo != null) && (nextInfo.isInputBlock))
				{
					info.childs.add(nextInfo);
					nextInfo = null;
				}

				// When the input resolved to plain text, it is glued to adjacent string entries
				// with no operator between them. Example: value "zalmerio" followed by
				// ".root.path" yields one InputsStringQueryFilter with query "zalmerio.root.path".
				boolean isStringFilter = info.filter instanceof StringQueryFilter;
				if (isStringFilter)
				{
					ParseInfo newInfo = null;

					InputsStringQueryFilter inputsStringFilter = null;
					// prevInfo holds pending text before the marker; it is absorbed into the merge
					// rather than emitted.
					if (prevInfo != null)
					{
						if ((prevInfo.filter instanceof InputsStringQueryFilter))
						{
							newInfo = prevInfo.clone();

							inputsStringFilter = (InputsStringQueryFilter) prevInfo.filter;
							inputsStringFilter.addStringQueryFilter(info.filter);

							newInfo.query += info.query;
							newInfo.endPos = info.endPos;
							newInfo.absoluteEndPos = info.absoluteEndPos;
						}
						else
						{
							if ((prevInfo.filter instanceof StringQueryFilter))
							{
								inputsStringFilter = new InputsStringQueryFilter();
								inputsStringFilter.addStringQueryFilter(prevInfo.filter);
								inputsStringFilter.addStringQueryFilter(info.filter);

								newInfo = info.clone();
								newInfo.query = (prevInfo.query + info.query);
								newInfo.startPos = prevInfo.startPos;
								newInfo.absoluteStartPos = prevInfo.absoluteStartPos;

								info.childs.add(prevInfo);
							}
							else
							{
								result.add(prevInfo);
								prevInfo = null;
							}
						}
					}
					// Peek at the following entry to see if it also joins the merge.
					if ((nextInfo == null) && (i.hasNext()))
					{
						nextInfo = (ParseInfo) i.next();
					}

					if ((nextInfo != null) && ((nextInfo.filter instanceof StringQueryFilter)))
					{
						if (inputsStringFilter == null)
						{
							inputsStringFilter = new InputsStringQueryFilter();
							inputsStringFilter.addStringQueryFilter(info.filter);

							newInfo = info.clone();
						}

						newInfo.query += nextInfo.query;
						newInfo.endPos = nextInfo.endPos;
						newInfo.absoluteEndPos = nextInfo.absoluteEndPos;

						inputsStringFilter.addStringQueryFilter(nextInfo.filter);

						newInfo.childs.add(nextInfo);
						nextInfo = null;
					}
					if (inputsStringFilter != null)
					{
						newInfo.filter = inputsStringFilter;
						info = newInfo;
					}

					// Held back so later text or inputs can still join it.
					prevInfo = info;
				}
				else
				{
					// A non-text result ends merging: pending text and this entry are emitted as
					// they are.
					if (prevInfo != null)
					{
						result.add(prevInfo);
					}
					result.add(info);
					prevInfo = null;
				}
			}
			else
			{
				// afterIn stays true across string entries after IN and is cleared by any other
				// non-input entry, so "x in [XI:log]" joins multiple values with commas.
				if (info.type == SOURCE_TYPE)
				{
					afterIn = true;
				}
				else if ((info.filter == null) || (!(info.filter instanceof StringQueryFilter)))
				{
					afterIn = false;
				}

				if (prevInfo != null)
				{
					result.add(prevInfo);
				}

				// String entries are held in prevInfo in case an input marker follows, e.g.
				// abc[XI:x].
				if ((info.filter instanceof StringQueryFilter))
				{
					prevInfo = info;
				}
				else
				{
					result.add(info);
					prevInfo = null;
				}
			}
		}
		// Emit text still held when the list ends.
		if (prevInfo != null)
		{
			result.add(prevInfo);
		}

		return result;
	}

	/**
	 * Replaces each ${...} block with its resolved value. The content is parsed first so inputs
	 * inside it resolve, then ZalmerioUtil.replaceWithEnvVariables is applied to "${content}" and
	 * the result becomes a plain string entry. An empty result marks the block as an empty input.
	 */
	protected List parseEnvList(ParseInfo parentInfo, List list) throws Exception
	{
		ArrayList result = new ArrayList();
		ParseInfo prevInfo = null;
		ParseInfo nextInfo = null;
		boolean afterIn = false;
		for (Iterator i = list.iterator(); (nextInfo != null) || (i.hasNext());)
		{
			ParseInfo info = nextInfo != null ? nextInfo : (ParseInfo) i.next();
			nextInfo = null;
			if (info.isEnvBlock)
			{
				String query = info.query;

				BlockInfo prevBlockInfo = currBlockInfo;
				ParseInfo inf = parseBlock(query, info.absoluteStartPos);
				currBlockInfo = prevBlockInfo;
				// If the content parsed to one string filter, its entry is used instead of the raw
				// text.
				if ((inf != null) && (inf.filter != null) && ((inf.filter instanceof StringQueryFilter)))
				{
					query = ((StringQueryFilter) inf.filter).getEntry();
				}

				String queryResult;
				if ((query != null) && (query.length() > 0))
				{
					queryResult = ZalmerioUtil.replaceWithEnvVariables("${" + query + "}");
					query = queryResult;
				}

				if ((query != null) && (query.length() > 0))
				{
					ParseInfo tmpInfo = createText(query, false, false);
					updateInfoWithPositions(tmpInfo, info.absoluteStartPos, query, 0, query.length(), true);
					result.add(tmpInfo);
				}
				else
				{
					info.isEmptyInput = true;
					result.add(info);
				}
			}
			else
			{
				result.add(info);
			}
		}

		return result;
	}

	/**
	 * Binds AND (isAnd true) or OR (false) left to right: the held-back prevInfo is the left
	 * operand and the next entry the right, and the combined entry becomes the new left operand,
	 * so a AND b AND c becomes (a AND b) AND c.
	 */
	protected List parseBooleanList(List list, boolean isAnd) throws Exception
	{
		ArrayList result = new ArrayList();
		ParseInfo prevInfo = null;
		for (Iterator i = list.iterator(); i.hasNext();)
		{
			ParseInfo info = (ParseInfo) i.next();
			// Passes through unless it is an unbound operator of the kind this call handles.
			if ((info.inBlock)
					|| ((!isAnd) || (info.type != AND_TYPE))
					&& ((isAnd) || (info.type != OR_TYPE)))
			{
				if (prevInfo != null)
					result.add(prevInfo);
				prevInfo = info;
			}
			else
			{
				BooleanQueryFilter filter = (BooleanQueryFilter) info.filter;
				if (prevInfo == null)
				{
					if (!doMark())
						throw new QueryFilterParseException(START_SEARCH_PHRASE_ERROR_PREFIX
								+ (isAnd ? " AND " : " OR "));
					markWithError(info.startPos, info.endPos, info.query, START_SEARCH_PHRASE_ERROR_PREFIX
							+ (isAnd ? " AND " : " OR "));
					// Placeholders stand in for missing operands so marking can continue.
					prevInfo = createDummy(info.absoluteStartPos);
				}
				ParseInfo nextInfo = null;
				if (!i.hasNext())
				{
					if (!doMark())
						throw new QueryFilterParseException(END_SEARCH_PHRASE_ERROR_PREFIX
								+ (isAnd ? " AND " : " OR "));
					markWithError(info.startPos, info.endPos, info.query, END_SEARCH_PHRASE_ERROR_PREFIX
							+ (isAnd ? " AND " : " OR "));
					nextInfo = createDummy(info.absoluteEndPos);
				}
				if (nextInfo == null)
					nextInfo = (ParseInfo) i.next();

				if ((nextInfo.filter == null) || (prevInfo.filter == null))
				{
					if (!doMark())
						throw new QueryFilterParseException("General syntax error");
					if (prevInfo.filter == null)
						markWithError(prevInfo.startPos, prevInfo.endPos, prevInfo.query, "General syntax error");
					if (nextInfo.filter == null)
						markWithError(nextInfo.startPos, nextInfo.endPos, nextInfo.query, "General syntax error");
				}

				ParseInfo currInfo = info.clone();

				filter.setQuery(prevInfo.query + (isAnd ? " AND " : " OR ") + nextInfo.query);
				info.query = filter.getQuery();
				// Only bound operands are added; an unbound one, such as a second operator in a
				// AND OR b, is an error unless it is an empty input.
				if (prevInfo.inBlock)
				{
					filter.addFilter(prevInfo.filter);
				}
				else if (!prevInfo.isEmptyInput)
				{
					if (!doMark())
						throw new QueryFilterParseException("General syntax error");
					if (prevInfo.filter != null)
						markWithError(prevInfo.startPos, prevInfo.endPos, prevInfo.query, "General syntax error");
				}
				if (nextInfo.inBlock)
				{
					filter.addFilter(nextInfo.filter);
				}
				else if (!nextInfo.isEmptyInput)
				{
					if (!doMark())
						throw new QueryFilterParseException("General syntax error");
					if (nextInfo.filter != null)
						markWithError(nextInfo.startPos, nextInfo.endPos, nextInfo.query, "General syntax error");
				}

				// Empty inputs drop out: x AND [XI:opt] with no value for opt keeps only x's
				// filter and text; if both sides are empty the result is empty.
				if ((nextInfo.isEmptyInput) && (prevInfo.isEmptyInput))
				{
					info.isEmptyInput = true;
				}
				else if (prevInfo.isEmptyInput)
				{
					info.query = nextInfo.query;
					info.filter = nextInfo.filter;
				}
				else if (nextInfo.isEmptyInput)
				{
					info.query = prevInfo.query;
					info.filter = prevInfo.filter;
				}

				info.inBlock = true;
				// The combined entry spans from the left operand's start to the right operand's
				// end.
				info.startPos = prevInfo.startPos;
				info.endPos = nextInfo.endPos;
				info.absoluteStartPos = prevInfo.absoluteStartPos;
				info.absoluteEndPos = nextInfo.absoluteEndPos;
				info.childs.add(prevInfo);
				info.childs.add(currInfo);
				info.childs.add(nextInfo);
				prevInfo = info;
			}
		}
		if (prevInfo != null)
			result.add(prevInfo);
		return result;
	}

	/**
	 * Binds IN. Entries gather in tmp since the last boundary; at an IN, all of tmp becomes the
	 * left operand, parsed with parseList if it holds more than one entry, and the next entry
	 * gives the source names. Example: aaa and bbb and ccc in log.x in folder.y applies log.x to
	 * the whole AND phrase and folder.y to that result.
	 */
	protected List parseSourceList(List list) throws Exception
	{
		ArrayList result = new ArrayList();
		ArrayList tmp = new ArrayList();
		boolean inSource = false;
		for (Iterator i = list.iterator(); i.hasNext();)
		{
			ParseInfo info = (ParseInfo) i.next();
			if ((!info.inBlock) && (info.type == SOURCE_TYPE))
			{
				SourceQueryFilter filter = (SourceQueryFilter) info.filter;
				ParseInfo prevInfo = null;
				// Nothing before IN: a placeholder left operand is used.
				if (tmp.size() == 0)
				{
					if (!doMark())
						throw new QueryFilterParseException("Cannot start a search phrase with the term IN");
					markWithError(info.startPos, info.endPos, info.query, "Cannot start a search phrase with the term IN");
					prevInfo = createDummy(info.absoluteStartPos);
				}
				ParseInfo nextInfo = null;
				if (!i.hasNext())
				{
					if (!doMark())
						throw new QueryFilterParseException("Cannot end a search phrase with the term IN");
					markWithError(info.startPos, info.endPos, info.query, "Cannot end a search phrase with the term IN");
					nextInfo = createDummy(info.absoluteEndPos);
				}
				if (prevInfo == null)
				{
					if (tmp.size() == 1)
					{
						prevInfo = (ParseInfo) tmp.get(0);
					}
					else
					{
						prevInfo = new ParseInfo();
						prevInfo.inBlock = true;
						parseList(prevInfo, tmp);
					}
				}
				tmp = new ArrayList();
				if (nextInfo == null)
					nextInfo = (ParseInfo) i.next();

				// An empty input on either side is replaced by "*" text, e.g. [XI:opt] IN log.x
				// with no value becomes * IN log.x.
				if ((prevInfo.isEmptyInput))
					prevInfo = createText("*", false, false);
				if ((nextInfo.isEmptyInput))
					nextInfo = createText("*", false, false);

				boolean doMarkInfo = true;
				// The right side must be text, raw or an input, and the left side needs a filter.
				if ((nextInfo.query == null) || (prevInfo.filter == null)
						|| ((nextInfo.type != TEXT_TYPE) && (nextInfo.type != NO_TYPE) && (nextInfo.type != INPUT_TYPE)))
				{
					if (!doMark())
						throw new QueryFilterParseException("General syntax error");
					if ((nextInfo.query == null) || (prevInfo.filter != null))
						markWithError(nextInfo.startPos, nextInfo.endPos, nextInfo.query, "General syntax error");
					doMarkInfo = false;
				}

				if (prevInfo.inBlock)
				{
					filter.setFilter(prevInfo.filter);
				}
				else
				{
					if (!doMark())
						throw new QueryFilterParseException("General syntax error");
					markWithError(prevInfo.startPos, prevInfo.endPos, prevInfo.query, "General syntax error");
				}

				ParseInfo currInfo = info.clone();

				filter.setQuery(prevInfo.query + " IN " + nextInfo.query);
				info.query = filter.getQuery();
				// Source names are split on commas, e.g. "log.a,log.b" gives two names.
				if (nextInfo.inBlock)
				{
					String[] sourceNames = nextInfo.query.split(",");
					filter.setSourceNames(sourceNames);
				}

				info.inBlock = true;
				// The bound IN goes back into tmp so a following IN takes it as its left operand.
				tmp.add(info);
				info.startPos = prevInfo.startPos;
				info.endPos = nextInfo.endPos;
				info.absoluteStartPos = prevInfo.absoluteStartPos;
				info.absoluteEndPos = nextInfo.absoluteEndPos;

				info.childs.add(prevInfo);
				info.childs.add(currInfo);
				info.childs.add(nextInfo);

				inSource = true;

				if (doMark() && (doMarkInfo))
				{
					markWithInfo(info, nextInfo.startPos, nextInfo.endPos, nextInfo.query, SOURCE_MARK_TYPE);
				}
			}
			else if ((info.savedOP) && (inSource))
			{
				// An operator after a bound IN closes the group: both are emitted so the text
				// after them starts a new left operand.
				result.addAll(tmp);
				result.add(info);
				tmp = new ArrayList();
				inSource = false;
			}
			else if ((info.type == SOURCE_TYPE) && (!info.isBlocked))
			{
				// An IN-type entry that did not come from parseBlock also acts as a boundary.
				result.addAll(tmp);
				result.add(info);
				tmp = new ArrayList();
				inSource = true;
			}
			else
			{
				tmp.add(info);
			}
		}
		if (tmp.size() > 0)
			result.addAll(tmp);
		return result;
	}

	/**
	 * Binds comparison operators such as =, !=, <, CONTAINS and BETWEEN. The held-back prevInfo is
	 * the column side; it must have text, be bound and not be quoted, and its text split on commas
	 * gives the column names, e.g. "a,b = x". The right side is the compared value, and the filter
	 * is recorded in currBlockInfo.
	 */
	protected List parseColumnList(List list) throws Exception
	{
		ArrayList result = new ArrayList();
		ParseInfo prevInfo = null;
		for (Iterator i = list.iterator(); i.hasNext();)
		{
			ParseInfo info = (ParseInfo) i.next();
			if ((!info.inBlock) && (info.type == COLUMN_TYPE))
			{
				ColumnQueryFilter filter = (ColumnQueryFilter) info.filter;
				if (prevInfo == null)
				{
					if (!doMark())
						throw new QueryFilterParseException("Cannot start a search phrase with the term =");
					markWithError(info.startPos, info.endPos, info.query, "Cannot start a search phrase with the term =");
					prevInfo = createDummy(info.absoluteStartPos);
				}
				else
				{
					// The text before the operator is marked as a column name.
					markWithInfo(prevInfo, prevInfo.startPos, prevInfo.endPos, prevInfo.query, COLUMN_MARK_TYPE);
				}
				if (!i.hasNext())
				{
					if (!doMark())
						throw new QueryFilterParseException("Cannot end a search phrase with the term =");
					markWithError(info.startPos, info.endPos, info.query, "Cannot end a search phrase with the term =");
				}
				else
				{
					ParseInfo nextInfo = (ParseInfo) i.next();
					if ((nextInfo.filter == null) || (prevInfo.query == null) || (prevInfo.type == TEXT_TYPE))
					{
						if (!doMark())
							throw new QueryFilterParseException("General syntax error");
						markWithError(nextInfo.startPos, nextInfo.endPos, nextInfo.query, "General syntax error");
					}
					else
					{
						ParseInfo currInfo = info.clone();
						if (prevInfo.inBlock)
						{
							String[] colNames = prevInfo.query.split(",");
							filter.setColumnNames(colNames);

							// Columns compared inside a group are prefixed with the outer column,
							// e.g. col = (sub = x) records "col.sub"; the names array is changed
							// in place.
							if ((nextInfo.blockInfo != null) && (nextInfo.blockInfo.columnNamesList.size() > 0))
							{
								for (int j = 0; j < nextInfo.blockInfo.columnNamesList.size(); j++)
								{
									ColumnQueryFilter colFilter = (ColumnQueryFilter) nextInfo.blockInfo.columnNamesList
											.get(j);
									String[] filterColNames = colFilter.getColumnNames();
									if (filterColNames != null)
									{
										for (int k = 0; k < filterColNames.length; k++)
											filterColNames[k] = (prevInfo.query + "." + filterColNames[k]);
									}

									if (currBlockInfo != null)
										currBlockInfo.columnNamesList.add(colFilter);
								}
							}

							if (currBlockInfo != null)
								currBlockInfo.columnNamesList.add(filter);

							// A value produced by parseBlock is bracketed unless its text already
							// starts with '('.
							String nextQuery = ((nextInfo.isBlocked) && (!nextInfo.query.startsWith("("))) ? "("
									+ nextInfo.query + ")"
									: nextInfo.query;
							filter.setQuery(prevInfo.query + filter.getOperationSign() + nextQuery);

							info.query = filter.getQuery();
							info.startPos = prevInfo.startPos;
							info.endPos = nextInfo.endPos;
							info.absoluteStartPos = prevInfo.absoluteStartPos;
							info.absoluteEndPos = nextInfo.absoluteEndPos;

							info.childs.add(prevInfo);
							info.childs.add(currInfo);
							info.childs.add(nextInfo);

							if (nextInfo.isEmptyInput)
								info.isEmptyInput = true;

							if (nextInfo.inBlock)
							{
								filter.setFilter(nextInfo.filter);
								if (filter.getFilter() != null)
								{
									// The inner filter takes the outer operation type.
									filter.getFilter().setOpType(filter.getOpType());
								}
							}

							info.inBlock = true;
							prevInfo = info;
						}
						else
						{
							if (!doMark())
								throw new QueryFilterParseException("General syntax error");
							markWithError(prevInfo.startPos, prevInfo.endPos, prevInfo.query, "General syntax error");
						}
					}
				}
			}
			else
			{
				// Non-comparison entries become the candidate column side for a following
				// operator.
				if (prevInfo != null)
					result.add(prevInfo);
				prevInfo = info;
			}
		}
		if (prevInfo != null)
			result.add(prevInfo);
		return result;
	}

	/**
	 * Binds each unbound time range term, such as HOUR IS, to the entry after it. When that entry
	 * is bound, its text goes to setRange and update, and a failure there is reported as a wrong
	 * time range. An empty input operand makes the result empty.
	 */
	protected List parseTimeRangeList(List list) throws Exception
	{
		ArrayList result = new ArrayList();

		for (Iterator i = list.iterator(); i.hasNext();)
		{
			ParseInfo info = (ParseInfo) i.next();
			if ((info.type != TIME_RANGE_TYPE) || (info.inBlock))
			{
				result.add(info);
			}
			else
			{
				ParseInfo nextInfo = null;
				if (!i.hasNext())
				{
					if (!doMark())
						throw new QueryFilterParseException(END_SEARCH_PHRASE_ERROR_PREFIX + info.query);
					markWithError(info.startPos, info.endPos, info.query, END_SEARCH_PHRASE_ERROR_PREFIX + info.query);
					nextInfo = createDummy(info.absoluteEndPos);
				}
				if (nextInfo == null)
					nextInfo = (ParseInfo) i.next();

				if ((nextInfo.filter == null) || ((nextInfo.filter instanceof SourceQueryFilter)))
				{
					if (!doMark())
						throw new QueryFilterParseException(WRONG_USAGE_OF_RESERVED_WORD_ERROR + info.query);
					markWithError(nextInfo.startPos, nextInfo.endPos, nextInfo.query,
							WRONG_USAGE_OF_RESERVED_WORD_ERROR + info.query);
				}

				ParseInfo currInfo = info.clone();
				if (nextInfo.inBlock)
				{
					TimeRangeQueryFilter filter = (TimeRangeQueryFilter) info.filter;
					filter.setRange(nextInfo.query);
					filter.setQuery(" " + info.query + " " + nextInfo.query);
					try
					{
						filter.update();
					}
					catch (Exception e)
					{
						if (!doMark())
							throw new QueryFilterParseException(WRONG_USAGE_OF_TIME_RANGE_ERROR + " " + nextInfo.query);
						markWithError(nextInfo.startPos, nextInfo.endPos, nextInfo.query,
								WRONG_USAGE_OF_TIME_RANGE_ERROR + " " + filter.getQuery());
					}

					info.query = filter.getQuery();
					info.endPos = nextInfo.endPos;
					info.absoluteEndPos = nextInfo.absoluteEndPos;
				}
				info.inBlock = true;

				info.childs.add(currInfo);
				info.childs.add(nextInfo);

				if (nextInfo.isEmptyInput)
					info.isEmptyInput = true;

				result.add(info);
			}
		}

		return result;
	}

	/**
	 * Splits a raw segment into text entries and operator entries. Non-operator tokens, whitespace
	 * included, collect in buffer and are flushed as one text entry when an operator arrives.
	 * Reserved words match case-insensitively; index tracks the absolute position reached so each
	 * entry gets positions.
	 */
	protected List parseNonBlock(ParseInfo info) throws Exception
	{
		// Inside an input body each "?" takes the current input value; an array is joined with OR
		// and bracketed, e.g. {"a","b"} gives "(a OR b)".
		if (currInputValue != null)
		{
			String str = currInputValue.getStringValue();
			if ((currInputValue.getValue() instanceof String[]))
			{
				boolean addBrackets = false;
				String[] strArr = (String[]) currInputValue.getValue();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < strArr.length; i++)
				{
					if (sb.length() > 0)
					{
						sb.append(" OR ");
						addBrackets = true;
					}
					sb.append(strArr[i]);
				}
				str = sb.toString();
				if (addBrackets)
					str = "(" + str + ")";
			}
			info.query = ZalmerioUtil.replaceAll(info.query, "?", str);
		}

		String query = info.query;
		// The split is on comparison signs, whitespace runs, "=" and "[XI:"; the checks below
		// expect these separators among the tokens.
		String[] tokensList = ZalmerioUtil.splitByRegExp(
				Pattern.compile("((->|<\\=)|<|(>\\=)|>|(!\\=)|\\s+|\\=|\\[XI:)"), query);
		ArrayList list = new ArrayList();
		StringBuffer buffer = new StringBuffer();
		// isNumOpType marks text after <, <=, >, >= or BETWEEN for a NumberQueryFilter.
		// prevIsNumOpType keeps the previous flag because buffered text is flushed when the next
		// operator arrives, e.g. in size > 10 AND x the text 10 is flushed at AND as a number.
		boolean isNumOpType = false;
		boolean prevIsNumOpType = false;
		int index = info.startPos;
		for (int i = 0; i < tokensList.length; i++)
		{
			String token = tokensList[i];

			ParseInfo inf = null;
			String tok = token.trim();
			if (tok.equalsIgnoreCase("AND"))
			{
				prevIsNumOpType = isNumOpType;

				isNumOpType = false;
				inf = createAndInfo();
			}
			else if (tok.equalsIgnoreCase("OR"))
			{
				prevIsNumOpType = isNumOpType;

				isNumOpType = false;
				inf = createOrInfo();
			}
			else if ((tok.equalsIgnoreCase("NOT")) || (tok.equalsIgnoreCase("!")))
			{
				// "!=" is its own token, so only a standalone "!" reaches this branch as NOT.
				prevIsNumOpType = isNumOpType;

				isNumOpType = false;
				inf = createNotInfo();
			}
			else if (tok.equalsIgnoreCase("IN"))
			{
				prevIsNumOpType = isNumOpType;

				isNumOpType = false;
				inf = createInInfo();
			}
			else if (tok.equalsIgnoreCase("="))
			{
				prevIsNumOpType = isNumOpType;

				isNumOpType = false;
				inf = createColumnInfo("=", 1);
			}
			else if (tok.equalsIgnoreCase("CONTAINS"))
			{
				prevIsNumOpType = isNumOpType;
				isNumOpType = false;
				inf = createColumnInfo("CONTAINS", Constants.OperationTypes.CONTAINS);
			}
			else if (tok.equalsIgnoreCase("!="))
			{
				prevIsNumOpType = isNumOpType;

				isNumOpType = false;
				inf = createColumnInfo("!=", 2);
			}
			else if (tok.equalsIgnoreCase("<"))
			{
				prevIsNumOpType = isNumOpType;
				isNumOpType = true;
				inf = createColumnInfo("<", Constants.OperationTypes.LESS_THAN);
			}
			else if (tok.equalsIgnoreCase("<="))
			{
				prevIsNumOpType = isNumOpType;
				isNumOpType = true;
				inf = createColumnInfo("<=", Constants.OperationTypes.LESS_THAN_OR_EQUALS);
			}
			else if (tok.equalsIgnoreCase(">"))
			{
				prevIsNumOpType = isNumOpType;
				isNumOpType = true;
				inf = createColumnInfo(">", Constants.OperationTypes.GREATER_THAN);
			}
			else if (tok.equalsIgnoreCase(">="))
			{
				prevIsNumOpType = isNumOpType;
				isNumOpType = true;
				inf = createColumnInfo(">=", Constants.OperationTypes.GREATER_THAN_OR_EQUALS);
			}
			else if (tok.equalsIgnoreCase("BETWEEN"))
			{
				prevIsNumOpType = isNumOpType;
				isNumOpType = true;
				inf = createColumnInfo("BETWEEN", Constants.OperationTypes.BETWEEN);
			}
			else if (tok.equalsIgnoreCase("IS"))
			{
				// "<unit> IS" forms a time range term when the preceding text ends with a time unit
				int unitType = -1;
				String term = null;
				String trimStr = buffer.toString().trim().toLowerCase();
				if (trimStr.length() > 0)
				{
					// Longer units are checked first so "millisecond" is not taken as "second" and
					// "day of month" not as "month".
					if (trimStr.endsWith("millisecond"))
					{
						unitType = 14;
						term = "MILLISECOND";
					}
					else if (trimStr.endsWith("second"))
					{
						unitType = 13;
						term = "SECOND";
					}
					else if (trimStr.endsWith("minute"))
					{
						unitType = 12;
						term = "MINUTE";
					}
					else if (trimStr.endsWith("hour"))
					{
						unitType = 11;
						term = "HOUR";
					}
					else if (trimStr.endsWith("time"))
					{
						unitType = 11;
						term = "TIME";
					}
					else if (trimStr.endsWith("day of month"))
					{
						unitType = 5;
						term = "DAY OF MONTH";
					}
					else if (trimStr.endsWith("day of week"))
					{
						unitType = 7;
						term = "DAY OF WEEK";
					}
					else if (trimStr.endsWith("month"))
					{
						unitType = 2;
						term = "MONTH";
					}
					else if (trimStr.endsWith("year"))
					{
						unitType = 1;
						term = "YEAR";
					}
				}
				// Without a known unit, IS is kept as ordinary text.
				if (unitType >= 0)
				{
					prevIsNumOpType = isNumOpType;
					isNumOpType = false;
					inf = createTimeRangeInfo(term + " IS", unitType);

					// The unit word and trailing spaces are cut from the buffer by length, so case
					// does not matter; e.g. "abc hour " loses 5 characters and leaves "abc ".
					String str = buffer.toString();

					int count = term.length();
					for (int j = str.length() - 1; j >= 0; j--)
					{
						char c = str.charAt(j);
						if (c != ' ')
							break;
						count++;
					}
					str = str.substring(0, str.length() - count);
					buffer = new StringBuffer();
					buffer.append(str);
				}
			}
			else if (tok.equalsIgnoreCase("[XI:"))
			{
				prevIsNumOpType = isNumOpType;

				isNumOpType = false;
				inf = createInput();
			}

			// Buffered text is flushed first with the numeric flag of the operator before it; a
			// whitespace-only buffer just advances index.
			if (inf != null)
			{
				String str = buffer.toString();
				String txt = str.trim();
				if (txt.length() > 0)
				{
					ParseInfo txtInfo = createText(txt, false, prevIsNumOpType);
					updateInfoWithPositions(txtInfo, index, str, 0, str.length(), true);
					index = txtInfo.absoluteEndPos;
					list.add(txtInfo);
				}
				else if (str.length() > 0)
				{
					index += str.length();
				}
				updateInfoWithPositions(inf, index, inf.query, 0, inf.query.length(), false);
				list.add(inf);

				// The operator span is marked as syntax.
				markWithInfo(info, inf.startPos, inf.endPos, inf.query, SYNTAX_MARK_TYPE);

				buffer = new StringBuffer();
				index = inf.absoluteEndPos;
			}
			else
			{
				buffer.append(token);
			}
		}
		// Text after the last operator uses the current flag, since no later operator shifted it.
		String str = buffer.toString();
		String txt = str.trim();
		if (txt.length() > 0)
		{
			ParseInfo txtInfo = createText(txt, false, isNumOpType);
			updateInfoWithPositions(txtInfo, index, str, 0, str.length(), true);
			list.add(txtInfo);
		}
		// The first and last entries are stretched to the segment's absolute bounds so whitespace
		// at its ends is still covered.
		if (list.size() > 0)
		{
			ParseInfo tmpInfo = (ParseInfo) list.get(0);
			if (info.absoluteStartPos < tmpInfo.absoluteStartPos)
				tmpInfo.absoluteStartPos = info.absoluteStartPos;
			tmpInfo = (ParseInfo) list.get(list.size() - 1);
			if (info.absoluteEndPos > tmpInfo.absoluteEndPos)
				tmpInfo.absoluteEndPos = info.absoluteEndPos;
		}
		return list;
	}

	/**
	 * Operator entries are created unbound (inBlock false) with savedOP set; the passes in
	 * parseList bind them later.
	 */
	protected ParseInfo createAndInfo()
	{
		ParseInfo result = new ParseInfo();
		result.query = "AND";
		result.type = AND_TYPE;
		BooleanQueryFilter filter = new BooleanQueryFilter();
		filter.setMask(mask);
		filter.setAndType();
		result.filter = filter;
		result.savedOP = true;

		return result;
	}

	protected ParseInfo createOrInfo()
	{
		ParseInfo result = new ParseInfo();
		result.query = "OR";
		result.type = OR_TYPE;
		BooleanQueryFilter filter = new BooleanQueryFilter();
		filter.setMask(mask);
		filter.setOrType();
		result.filter = filter;
		result.savedOP = true;
		return result;
	}

	protected ParseInfo createNotInfo()
	{
		ParseInfo result = new ParseInfo();
		result.query = "NOT";
		result.type = NOT_TYPE;
		NotQueryFilter filter = new NotQueryFilter();
		filter.setMask(mask);
		result.filter = filter;
		result.savedOP = true;

		return result;
	}

	/**
	 * The IN filter also takes the user context and the folder setting.
	 */
	protected ParseInfo createInInfo()
	{
		ParseInfo result = new ParseInfo();
		result.query = "IN";
		result.type = SOURCE_TYPE;
		SourceQueryFilter filter = new SourceQueryFilter();
		filter.setMask(mask);
		filter.setUserContext(userContext);
		filter.setAddFolders(isAddSourcesFolders());
		result.filter = filter;
		result.savedOP = true;

		return result;
	}

	/**
	 * Each comparison keyword gets its own operation type on one ColumnQueryFilter class.
	 */
	protected ParseInfo createColumnInfo(String query, int opType)
	{
		ParseInfo result = new ParseInfo();
		result.query = query;
		result.type = COLUMN_TYPE;
		ColumnQueryFilter filter = new ColumnQueryFilter();
		filter.setMask(mask);
		filter.setUserContext(userContext);
		filter.setOpType(opType);

		result.filter = filter;
		result.savedOP = true;

		return result;
	}

	/**
	 * unitType comes from the unit word found before IS in parseNonBlock.
	 */
	protected ParseInfo createTimeRangeInfo(String query, int unitType)
	{
		ParseInfo result = new ParseInfo();
		result.query = query;
		result.type = TIME_RANGE_TYPE;
		TimeRangeQueryFilter filter = new TimeRangeQueryFilter();
		filter.setMask(mask);
		filter.setUserContext(userContext);
		filter.setUnitType(unitType);
		result.filter = filter;
		result.savedOP = true;

		return result;
	}

	/**
	 * Empty text entry pinned at one position, standing in for a missing operand during error
	 * recovery.
	 */
	protected ParseInfo createDummy(int pos) throws Exception
	{
		ParseInfo result = createText("", false, false);
		result.absoluteStartPos = pos;
		result.absoluteEndPos = pos;
		result.startPos = pos;
		result.endPos = pos;
		return result;
	}

	/**
	 * Text becomes a NumberQueryFilter after a numeric operator, otherwise a StringQueryFilter;
	 * inBlock is set because text is already a complete operand.
	 */
	protected ParseInfo createText(String query, boolean exactAllWords, boolean isNumOpType) throws Exception
	{
		ParseInfo result = new ParseInfo();
		result.query = query;
		StringQueryFilter filter = isNumOpType ? new NumberQueryFilter() : new StringQueryFilter();
		filter.setMask(mask);
		filter.setEntry(query);
		filter.setQuery(query);
		filter.setExactAllWords(exactAllWords);

		result.filter = filter;
		result.inBlock = true;
		return result;
	}

	/**
	 * Marker entry for "[XI:" that parseInputList completes with the name and value.
	 */
	protected ParseInfo createInput() throws Exception
	{
		ParseInfo result = new ParseInfo();
		InputQueryFilter filter = new InputQueryFilter();
		filter.setMask(mask);
		result.query = "[XI:";
		result.type = INPUT_TYPE;
		result.filter = filter;
		result.savedOP = true;

		return result;
	}

	public RecordMask getMask()
	{
		return this.mask;
	}

	public void setMask(RecordMask mask)
	{
		this.mask = mask;
	}

	/**
	 * One node of the parse: the text it came from, its filter, its positions and its children in
	 * source order.
	 */
	public static class ParseInfo implements Cloneable
	{
		public String query;

		/**
		 * Absolute positions with surrounding whitespace trimmed; the absolute fields keep the
		 * untrimmed span.
		 */
		public int startPos = -1;

		public int endPos = -1;

		public int absoluteStartPos = -1;

		public int absoluteEndPos = -1;

		public int type;

		/**
		 * True once the entry is a complete operand: text, a group, or an operator already bound
		 * to its operands.
		 */
		public boolean inBlock = false;

		/**
		 * Marks entries created for operator keywords; parseSourceList treats them as group
		 * boundaries after IN.
		 */
		public boolean savedOP = false;

		public AbstractQueryFilter filter;

		public String prefix = "";

		public QueryFilterParser.BlockInfo blockInfo = null;

		/**
		 * Set on results of parseBlock; parseColumnList brackets such values.
		 */
		public boolean isBlocked = false;

		/**
		 * Raw content of a {...} or ${...} group, resolved by parseInputList or parseEnvList.
		 */
		public boolean isInputBlock = false;

		public boolean isEnvBlock = false;

		protected InputQueryInfo inputInfo = null;

		public List<ParseInfo> childs = new ArrayList<ParseInfo>();

		/**
		 * True when the entry stands for an input or environment value that came out empty.
		 */
		public boolean isEmptyInput = false;

		public InputQueryValue inputValue = null;

		@Override
		public String toString()
		{
			return "{" + query + " , " + filter + "}";
		}

		/**
		 * Copies fields shallowly, so filter objects stay shared, but gives the copy its own
		 * childs list so adding children does not touch the original.
		 */
		@Override
		protected ParseInfo clone()
		{
			try
			{
				ParseInfo result = (ParseInfo) super.clone();
				if (result != null)
				{
					result.childs = new ArrayList<ParseInfo>(this.childs);
				}
				return result;
			}
			catch (Exception e) {
			}
			return null;
		}

	}

	/**
	 * Column filters gathered while parsing one bracket level; enclosing levels and parseQuery
	 * read them.
	 */
	public static class BlockInfo
	{
		public ArrayList columnNamesList = new ArrayList();
	}

	/**
	 * Demonstration: each assignment replaces the previous query, so only "* in [XI:logkey]" is
	 * parsed. There logkey has value "*" with sourcesQuery "*", and since sources equal to "*" are
	 * not appended, the input resolves to "*".
	 */
	public static void main(String[] args)
	{
		try
		{
			String query = "(aaa and not (xxx or yyy) and not priority=aaa in log.xpologlog) in folder.BBB";

			query = "* in folder.local zalmerio in log.[XI:log]";

			query = "\"${[XI:prefix].root.path}\" IN folder.local zalmerio IN log.xposystemaudit";

			query = "aaa and (priority = bbb or priority = ccc) in log.xpologlog in folder.local zalmerio";

			query = "aaa and bbb and ccc in log.xpologlog in folder.local zalmerio";

			query = "* in [XI:logkey]";

			QueryFilterParser parser = new QueryFilterParser();

			// Keys are lower-case because parseInputList looks inputs up by lower-cased name.
			Map<String, InputQueryValue> inputsValues = new HashMap<String, InputQueryValue>();
			inputsValues.put("err", new InputQueryValue("Err", "test"));
			inputsValues.put("log", new InputQueryValue("log", "xposystemaudit"));
			inputsValues.put("prefix", new InputQueryValue("prefix", "zalmerio"));
			inputsValues.put("prefix1", new InputQueryValue("prefix1", "zalmerio.root.path"));

			InputQueryValue inValue = new InputQueryValue("logkey", "*");
			HashMap<String, Object> extraData = new HashMap<String, Object>();
			extraData.put("sourcesQuery", "*");
			inValue.setExtraData(extraData);

			inputsValues.put("logkey", inValue);

			InputQueryInfoRequest inputsRequest = new InputQueryInfoRequest();
			inputsRequest.setInputsValues(inputsValues);
			new InputQueryInfoResponse();

			parser.setInputsRequest(inputsRequest);

			AbstractQueryFilter filter = parser.parseQuery(query);

			System.out.println("____________________________________");
			System.out.println("result query = " + (filter == null ? null : filter.query));
			System.out.println("result filter = " + filter);

			// Inputs info is printed only when a response object was set on the parser.
			if (parser.getInputsResponse() != null)
			{
				System.out.println("result updated query = " + parser.getUpdatedQuery());
				System.out.println("result inputs = " + parser.getInputsResponse().getInputsInfo());
			}

			if (filter != null)
			{
				System.out.println("entries = " + filter.getFilterEntriesAsSearchTerm());

				System.out.println("entries 1 query = " + filter.getQuery());

				QueryFilterSourcesResponse res = filter.getSourcesQueries(new QueryFilterSourcesRequest());

				System.out.println("res = " + res.getSourcesToQueries());
			}
		}
		catch (QueryFilterParseException qe)
		{
			System.out.println("error " + qe.getMessage() + " with query " + qe.getErrorQuery());
			qe.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		System.exit(0);
	}

	static class UpdateInputsQuery
	{
		StringBuffer buffer = new StringBuffer();

		Map<String, InputQueryValue> inputsValues = null;
	}

	static class UpdateInputsRsponse
	{
		boolean isEmpty = false;

		boolean isChanged = false;
	}

	public UserContext getUserContext()
	{
		return this.userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	/**
	 * Returns the live set, which the next parseQuery clears and refills.
	 */
	public HashSet getColumnNames()
	{
		return this.columnNames;
	}

	/**
	 * Copies the current names into a new array.
	 */
	public String[] getColumnNamesArr()
	{
		return this.columnNames.toArray(new String[this.columnNames.size()]);
	}

	/**
	 * The given set is the one parseQuery later clears and fills.
	 */
	public void setColumnNames(HashSet columnNames)
	{
		this.columnNames = columnNames;
	}

	public InputQueryInfoRequest getInputsRequest()
	{
		return this.inputsRequest;
	}

	/**
	 * Must be set before parseQuery for input markers to be replaced by values.
	 */
	public void setInputsRequest(InputQueryInfoRequest inputsRequest)
	{
		this.inputsRequest = inputsRequest;
	}

	public InputQueryInfoResponse getInputsResponse()
	{
		return this.inputsResponse;
	}

	/**
	 * Set before parsing to collect input keys and missing mandatory inputs.
	 */
	public void setInputsResponse(InputQueryInfoResponse inputsResponse)
	{
		this.inputsResponse = inputsResponse;
	}

	public String getUpdatedQuery()
	{
		return this.updatedQuery;
	}

	public void setUpdatedQuery(String updatedQuery)
	{
		this.updatedQuery = updatedQuery;
	}

	public boolean isHaveInputs()
	{
		return this.haveInputs;
	}

	/**
	 * Read by parseList; true here turns on empty-input tracking even before any marker is seen.
	 */
	public void setHaveInputs(boolean haveInputs)
	{
		this.haveInputs = haveInputs;
	}

	public boolean isAddSourcesFolders()
	{
		return this.addSourcesFolders;
	}

	public void setAddSourcesFolders(boolean addSourcesFolders)
	{
		this.addSourcesFolders = addSourcesFolders;
	}
}
