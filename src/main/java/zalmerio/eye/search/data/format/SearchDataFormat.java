/*
 * Builds value formatters from a format string and offers autocomplete suggestions for that
 * syntax. createSearchDataFormat accepts "type format args", "type:args" or a bare type name; any
 * other text becomes the template of a SearchDataTextFormat. getSearchDataFormat maps a type name,
 * ignoring case, to a built-in subclass or to a script from the "complexFormats" script group.
 * createSearchDataFormat then calls the chosen format's init, where the subclasses shown call
 * parseArgs to split the stored text into args. The base format and parse return their input
 * unchanged. When a marker is passed, type, keyword and error ranges are marked on it instead of
 * exceptions being thrown.
 */
package zalmerio.eye.search.data.format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.format.script.ScriptSearchDataFormat;
import zalmerio.eye.search.data.format.units.BytesSearchDataFormat;
import zalmerio.eye.search.data.format.units.TimeSearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitsSearchDataFormat;
import zalmerio.eye.search.query.parser.QueryMarkerSearchComputationOperation;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSearchQueryMark;
import zalmerio.eye.search.query.parser.autocomplete.AutoSuggestionsOperationInfo;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;
import zalmerio.eye.util.script.ZalmerioScriptsGroupWrapper;

public class SearchDataFormat implements Serializable {
	private static final long serialVersionUID = -3933665626474334142L;

	/**
	 * Group 1 is the first run of non-blank characters, which must be followed by whitespace and
	 * the word "format"; group 2 is everything after that and may be empty. For example "number
	 * format(0.00)" gives "number" and "(0.00)".
	 */
	protected static final Pattern formatPattern = Pattern.compile("(\\S+)\\s+format(.*)");
	protected transient Logger log = Logger.getLogger(getClass());

	/**
	 * Raw argument text after the type name; parseArgs overwrites it with the trimmed text, minus
	 * one pair of outer parentheses, so getFormat returns that form after init.
	 */
	protected String format = "";
	/**
	 * Stays null until parseArgs runs, and getArgsCount then reports zero.
	 */
	protected String[] args = null;
	/**
	 * Column references taken from a template; only SearchDataTextFormat fills this in its init.
	 */
	protected SearchComputationColumnInfo[] columns = null;

	public SearchDataFormat() {
	}

	public SearchDataFormat(String format) {
		setFormat(format);
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Strips one pair of outer parentheses and splits on commas, using the splitNotInEquals
	 * helper. Each argument is then trimmed, one pair of surrounding quotes is removed, and \"
	 * becomes ". For example, (a, "b,c") gives a and b,c only if the helper keeps the quoted comma
	 * together. A null format leaves args untouched; an empty one (a bare type such as "date") gives
	 * no args, so the format keeps its default.
	 */
	protected void parseArgs() throws Exception {
		if (format != null) {
			// The field itself is rewritten here, not a local copy.
			format = format.trim();
			if (format.startsWith("(") && format.endsWith(")")) {
				format = format.substring(1, format.length() - 1);
				format = format.trim();
			}
			args = format.length() == 0 ? new String[0] : ZalmerioUtil.splitNotInEquals(format, ',');
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					String arg = args[i];
					arg = arg.trim();
					if (arg.startsWith("\"") && arg.endsWith("\"")) {
						arg = arg.substring(1, arg.length() - 1);
					}
					// Runs after the outer quotes are removed, so an escaped quote inside a quoted
					// argument survives as a plain quote.
					arg = ZalmerioUtil.replaceAll(arg, "\\\"", "\"");
					args[i] = arg;
				}
			}
		}
	}

	public void init() throws Exception {
	}

	public Object format(Object data, SearchDataModelEvent event) {
		return data;
	}

	public Object parse(Object data) {
		return data;
	}

	/**
	 * With no marker, an unknown type or a failing init throws instead of being marked.
	 */
	public static SearchDataFormat createSearchDataFormat(String searchFormat) throws Exception {
		return createSearchDataFormat(searchFormat, null);
	}

	public static SearchDataFormat createSearchDataFormat(String searchFormat, QueryMarkerSearchComputationOperation marker)
			throws Exception {
		if (searchFormat == null)
			return null;
		// Taken before trimming and added to every offset below, so marks point into the caller's
		// untrimmed text.
		int markerPosition = ZalmerioUtil.getFirstNonEmptyPosition(searchFormat);
		searchFormat = searchFormat.trim();
		if (searchFormat.length() == 0)
			return null;
		// The default error range covers the whole trimmed text; it is narrowed to the argument
		// part when the pattern matches.
		int startFormatPos = markerPosition;
		int endFormatPos = markerPosition + searchFormat.length();
		Matcher matcher = formatPattern.matcher(searchFormat);
		SearchDataFormat result = null;
		if (matcher.matches()) {
			String formatType = matcher.group(1);
			String val = matcher.group(2);
			if (val == null) {
				val = "";
			} else {
				startFormatPos = matcher.start(2);
				endFormatPos = matcher.end(2);
			}
			// A null result means the type name matched neither a built-in nor a script.
			result = getSearchDataFormat(formatType, val);
			if (result == null) {
				if (marker != null) {
					marker.markWithError(markerPosition + matcher.start(1), markerPosition + matcher.end(1), formatType,
							"Unknown format type " + formatType);
					return null;
				} else {
					throw new IllegalArgumentException("Unknown format type " + formatType);
				}
			}
			if (marker != null) {
				marker.markWithInfo(markerPosition + matcher.start(1), markerPosition + matcher.end(1),
						formatType, AutoCompleteSearchQueryMark.COMPLEX_FORMAT_TYPE);
				// Searching from the end of the type finds the keyword after it, e.g. in "number
				// format(0)" index is 7, so chars 7 to 13 are marked as syntax.
				int index = searchFormat.indexOf("format", matcher.end(1));
				if (index >= 0) {
					marker.markWithInfo(markerPosition + index, markerPosition + index + "format".length(),
							"format", AutoCompleteSearchQueryMark.COMPLEX_SYNTAX_TYPE);
				}
			}
		} else {
			// With no " format" keyword, the whole text is first tried as a type with no
			// arguments, e.g. "date".
			result = getSearchDataFormat(searchFormat, "");
			if (result == null) {
				// Then "type:args" is tried, e.g. "number:0.00" gives type "number" and val
				// "0.00"; index must be above zero, so text starting with a colon is not split.
				int index = searchFormat.indexOf(":");
				if (index > 0) {
					String formatType = searchFormat.substring(0, index);
					String val = searchFormat.substring(index + 1);
					if (val != null) {
						startFormatPos = index + 1;
						result = getSearchDataFormat(formatType, val);
						if (result != null) {
							if (marker != null)
								marker.markWithInfo(markerPosition, markerPosition + index, formatType,
										AutoCompleteSearchQueryMark.COMPLEX_FORMAT_TYPE);
						}
					}
				} else {
					result = getSearchDataFormat(searchFormat.trim(), "");
				}
			}
			// Text that names no known type is kept as the template of a simple text format.
			if (result == null) {
				result = new SearchDataTextFormat(searchFormat);
			}
		}
		// With a marker, a failing init is marked over the argument range and the format is still
		// returned without its state set up.
		if (result != null) {
			try {
				result.init();
			} catch (Exception e) {
				if (marker == null) {
					throw e;
				} else {
					marker.markWithError(markerPosition + startFormatPos, markerPosition + endFormatPos, result.getFormat(),
							e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * Works out where the cursor sits in the format clause: in or at the end of the first word, it
	 * suggests format type names filtered by the typed prefix; in the next word, it suggests the
	 * keyword "format"; at the end of " format" it offers that keyword; anywhere else it adds
	 * nothing.
	 */
	public static void updateAutoSuggestions(AutoSuggestionsOperationInfo suggestionsInfo) {
		String query = suggestionsInfo.getCurrentQuery();
		int position = suggestionsInfo.getCurrentPosition();

		boolean addFormatValues = false;
		String formatFilter = "";
		// A blank query offers every format name from the search position.
		if (query.trim().length() == 0) {
			suggestionsInfo.setStartPosition(suggestionsInfo.getSearchPosition());
			suggestionsInfo.setCurrentQuery("");
			addFormatValues = true;
		}

		if (!addFormatValues) {
			// Leading blanks are cut and positions shifted so later offsets count from the first
			// non-blank character; a cursor inside those blanks gets no suggestions.
			int spacePos = ZalmerioUtil.getFirstNonEmptyPosition(query);
			if (spacePos > 0) {
				if (position < spacePos)
					return;
				query = query.substring(spacePos);
				suggestionsInfo.updateCurrentPosition(spacePos);
				suggestionsInfo.setCurrentQuery(query);
				position = suggestionsInfo.getCurrentPosition();
			}

			// Seven is the length of " format", e.g. for "number format" formatIndex is 6 and a
			// cursor at 13 makes the keyword starting at 7 the text to replace.
			int formatIndex = query.indexOf(" format");
			if (formatIndex >= 0 && position >= formatIndex) {
				if (position == formatIndex + 7) {
					suggestionsInfo.updateCurrentPosition(formatIndex + 1);
					suggestionsInfo.setCurrentQuery(query.substring(formatIndex + 1));
					suggestionsInfo.updateSyntax(new String[] { "format" }, "format");
				}
				return;
			}

			int spaceIndex = query.indexOf(' ');
			if (spaceIndex >= 0) {
				String format = query.substring(0, spaceIndex);
				if (position < spaceIndex)
					return;
				// A cursor right at the end of the first word suggests type names filtered by that
				// word.
				if (position == spaceIndex) {
					addFormatValues = true;
					formatFilter = format;
				} else {
					query = query.substring(spaceIndex);
					suggestionsInfo.updateCurrentPosition(spaceIndex);
					suggestionsInfo.setCurrentQuery(query);
					position = suggestionsInfo.getCurrentPosition();
					// Only blanks after the type: "format" is offered with an empty filter.
					if (query.trim().length() == 0) {
						suggestionsInfo.setStartPosition(suggestionsInfo.getSearchPosition());
						suggestionsInfo.updateSyntax(new String[] { "format" }, "");
					} else {
						spacePos = ZalmerioUtil.getFirstNonEmptyPosition(query);
						if (spacePos > 0) {
							if (position < spacePos)
								return;
							query = query.substring(spacePos);
							suggestionsInfo.updateCurrentPosition(spacePos);
							suggestionsInfo.setCurrentQuery(query);
							position = suggestionsInfo.getCurrentPosition();
							// A cursor within the first six characters of the second word offers
							// "format" if the typed prefix matches, e.g. "for".
							if (position <= "format".length()) {
								spaceIndex = query.indexOf(' ');
								String filter = (spaceIndex == -1 ? query : query.substring(0, spaceIndex));
								if (ZalmerioUtil.checkStartsWithIgnoreCase("format", filter)) {
									suggestionsInfo.updateSyntax(new String[] { "format" }, filter);
								}
							}
						}
					}
				}
			} else {
				// No space yet, so the whole query is a partial type name.
				addFormatValues = true;
				formatFilter = query;
			}
		}

		if (addFormatValues) {
			// Built-in names come from a comma-separated configuration property.
			String[] formats = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.autocomplete.parser.formatValues", "").split(",");

			ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper("complexFormats");
			List<ZalmerioScriptWrapper> list = groupWrapper == null ? null : groupWrapper.getScriptsInfoList();
			if (list != null && !list.isEmpty()) {
				ArrayList<String> formatsList = new ArrayList<String>();
				for (int i = 0; i < formats.length; i++)
					formatsList.add(formats[i]);
				for (int i = 0; i < list.size(); i++) {
					ZalmerioScriptWrapper info = list.get(i);
					// Each script is wrapped with empty arguments only to read its name, which is
					// lowercased before it is added.
					ScriptSearchDataFormat format = ScriptSearchDataFormat.createScriptFormat("", info);
					if (format != null && format.getName() != null)
						formatsList.add(format.getName().toLowerCase());
				}
				formats = formatsList.toArray(new String[formatsList.size()]);
			}
			// Sorted alphabetically before updateSuggestions filters them by formatFilter.
			if (formats != null && formats.length > 0)
				Arrays.sort(formats);
			suggestionsInfo.updateSuggestions(formats, formatFilter, "Syntax",
					AutoCompleteSearchQueryMark.COMPLEX_FORMAT_TYPE);
		}
	}

	/**
	 * Matching ignores case, and "bytes"/"volume" and "formatter"/"print" are aliases.
	 * Constructors only store val; init is not called here. Returns null when no built-in or
	 * script name matches.
	 */
	public static SearchDataFormat getSearchDataFormat(String formatType, String val) {
		SearchDataFormat result = null;
		if (formatType.equalsIgnoreCase("number")) {
			result = new NumberSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("expression")) {
			result = new ExpressionSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("simple")) {
			result = new SearchDataTextFormat(val);
		} else if (formatType.equalsIgnoreCase("regexp")) {
			result = new SearchDataRegExpFormat(val);
		} else if (formatType.equalsIgnoreCase("replace")) {
			result = new SearchDataReplaceFormat(val);
		} else if (formatType.equalsIgnoreCase("time")) {
			result = new TimeSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("date")) {
			result = new DateSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("bytes") || formatType.equalsIgnoreCase("volume")) {
			result = new BytesSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("unit")) {
			result = new UnitsSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("percent")) {
			result = new PercentSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("formatter") || formatType.equalsIgnoreCase("print")) {
			result = new FormatterSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("query")) {
			result = new QuerySearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("eventQuery")) {
			result = new EventQuerySearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("map")) {
			result = new MapSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("userAgentDetect")) {
			result = new UserAgentFormat(val);
		} else if (formatType.equalsIgnoreCase("list")) {
			result = new ListSearchDataFormat(val);
		} else if (formatType.equalsIgnoreCase("apptag")) {
			result = new ApptagSearchDataFormat(val);
		} else {
			ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper("complexFormats");
			List<ZalmerioScriptWrapper> list = groupWrapper == null ? null : groupWrapper.getScriptsInfoList();
			if (list != null && !list.isEmpty()) {
				for (int i = 0; i < list.size(); i++) {
					ZalmerioScriptWrapper info = list.get(i);
					// Each script gets a fresh format holding val, and the first whose name equals
					// formatType, ignoring case, is returned.
					ScriptSearchDataFormat format = ScriptSearchDataFormat.createScriptFormat(val, info);
					if (format != null && formatType.equalsIgnoreCase(format.getName())) {
						return format;
					}
				}
			}
		}
		return result;
	}

	public String[] getArgs() {
		return args;
	}

	public void setArgs(String[] args) {
		this.args = args;
	}

	protected int getArgsCount() {
		return args == null ? 0 : args.length;
	}

	/**
	 * An index out of range gives null instead of throwing, so callers can test for optional
	 * arguments.
	 */
	protected String getArgAt(int index) {
		if (args == null || index < 0 || index >= args.length)
			return null;
		else
			return args[index];
	}

	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}
}
