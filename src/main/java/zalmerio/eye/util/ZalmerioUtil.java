package zalmerio.eye.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

import zalmerio.config.Configuration;
import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.crypto.DataEncryption;
import zalmerio.eye.util.crypto.DataEncryptionFactory;

/**
 * General helpers used all over the server: string replacement and splitting, properties
 * strings, sizes and units, ids, regular expression helpers, JSON merging, user environment
 * folders and encrypted configuration files (handed on to the data encryption of util.crypto).
 */
public class ZalmerioUtil {

	private static Logger log = Logger.getLogger(ZalmerioUtil.class);

	/** Suffix of configuration and data files written encrypted by the data encryption. */
	public static final String ENCRYPTED_FILE_SUFFIX = ".xplgdataenc";

	/** Marker of the capturing group that holds the parameter in a name regular expression. */
	public static final String PARAM_MARKER = "[XPLG_PARAM";

	public static final DecimalFormat decFormat = new DecimalFormat("#.##");

	public static final Comparator<String> CASE_INSENSITIVE_STRING_COMPARATOR = new Comparator<String>() {
		public int compare(String s1, String s2) {
			if (s1 == null) {
				return s2 == null ? 0 : -1;
			}
			if (s2 == null) {
				return 1;
			}
			return s1.compareToIgnoreCase(s2);
		}
	};

	protected static final String[] SIZE_UNITS = { "Bytes", "KB", "MB", "GB", "TB", "PB" };

	protected static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?$");

	protected static final Pattern IPV4_PATTERN = Pattern.compile(
			"^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	protected static final Pattern VOLUME_PATTERN = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)\\s*([a-zA-Z]*)\\s*$");

	protected static final String REGEXP_SPECIAL_CHARS = "\\^$.|?*+()[]{}";

	protected static final Pattern DATE_FIELD_FORMAT_PATTERN = Pattern.compile("\\{date[^,}]*,([^}]+)\\}");

	protected static final AtomicLong lastMillisId = new AtomicLong();

	protected static final HashMap<String, CachedProperties> propertiesCache = new HashMap<String, CachedProperties>();

	// ---------------------------------------------------------------- replacing

	/**
	 * Replaces every occurrence of replaceStr with strToReplace, left to right, without
	 * rescanning inserted text. A null source gives null; an empty replaceStr leaves the source.
	 */
	public static String replaceAll(String srcStr, String replaceStr, String strToReplace) {
		return replaceAll(srcStr, replaceStr, strToReplace, true);
	}

	public static String replaceAll(String srcStr, String replaceStr, String strToReplace, boolean caseSensitive) {
		if (srcStr == null || replaceStr == null || replaceStr.length() == 0) {
			return srcStr;
		}
		if (strToReplace == null) {
			strToReplace = "";
		}
		String searchIn = caseSensitive ? srcStr : srcStr.toLowerCase();
		String searchFor = caseSensitive ? replaceStr : replaceStr.toLowerCase();
		int index = searchIn.indexOf(searchFor);
		if (index < 0) {
			return srcStr;
		}
		StringBuilder result = new StringBuilder(srcStr.length() + 16);
		int start = 0;
		while (index >= 0) {
			result.append(srcStr, start, index);
			result.append(strToReplace);
			start = index + replaceStr.length();
			index = searchIn.indexOf(searchFor, start);
		}
		result.append(srcStr, start, srcStr.length());
		return result.toString();
	}

	public static String replaceAllIgnoreCase(String srcStr, String replaceStr, String strToReplace) {
		return replaceAll(srcStr, replaceStr, strToReplace, false);
	}

	/**
	 * Replaces each ${name} expression with its environment variable value (environment tables,
	 * then system properties), as the environment manager resolves them.
	 */
	public static String replaceWithEnvVariables(String message) {
		if (message == null || message.length() == 0) {
			return message;
		}
		return ZalmerioEnvironmentManager.getInstance().replaceEnvParamsInString(message);
	}

	/**
	 * With onlyIfContainsExpression set, a message without any "${" is returned as is, without
	 * asking the environment manager.
	 */
	public static String replaceWithEnvVariables(String message, boolean onlyIfContainsExpression) {
		if (message == null) {
			return null;
		}
		if (onlyIfContainsExpression && message.indexOf("${") < 0) {
			return message;
		}
		return replaceWithEnvVariables(message);
	}

	public static String replaceWithSystemPlaceholders(String text) {
		return replaceWithSystemPlaceholders(text, null);
	}

	/**
	 * Replaces ${key} for each entry of the given map, then the system placeholders
	 * (${zalmerio.root.path}, ${zalmerio.site.root}) and finally system properties.
	 */
	public static String replaceWithSystemPlaceholders(String text, Map<String, String> replacements) {
		if (text == null || text.indexOf("${") < 0) {
			return text;
		}
		String result = text;
		if (replacements != null) {
			for (Map.Entry<String, String> entry : replacements.entrySet()) {
				if (entry.getKey() != null) {
					result = replaceAll(result, "${" + entry.getKey() + "}", entry.getValue());
				}
			}
		}
		result = replaceAll(result, "${zalmerio.root.path}", Configuration.ZALMERIO_ROOT_PATH);
		result = replaceAll(result, "${zalmerio.site.root}", Configuration.ZALMERIO_SITE_ROOT);
		Matcher m = ZalmerioEnvironmentManager.p.matcher(result);
		StringBuffer buf = new StringBuffer();
		while (m.find()) {
			String value = System.getProperty(m.group(1));
			m.appendReplacement(buf, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(buf);
		return buf.toString();
	}

	/**
	 * Replaces each key of the properties (for example "[LOG_NAME]") with its value.
	 */
	public static String replaceStringfromProps(String sourceString, Properties prop) {
		if (sourceString == null || prop == null) {
			return sourceString;
		}
		String result = sourceString;
		for (String key : prop.stringPropertyNames()) {
			result = replaceAll(result, key, prop.getProperty(key));
		}
		return result;
	}

	/**
	 * Replaces each value of the list that is a key of the map with the map's value, in place.
	 */
	public static void replaceValuesByKey(List list, HashMap map) {
		if (list == null || map == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Object value = map.get(list.get(i));
			if (value != null) {
				list.set(i, value);
			}
		}
	}

	public static void replaceValuesByKey(String[] arr, HashMap map) {
		if (arr == null || map == null) {
			return;
		}
		for (int i = 0; i < arr.length; i++) {
			Object value = map.get(arr[i]);
			if (value != null) {
				arr[i] = value.toString();
			}
		}
	}

	/**
	 * Replaces, in place, each value of the first map that is a key of the second map.
	 */
	public static void replaceValuesByKey(HashMap valuesMap, HashMap map) {
		if (valuesMap == null || map == null) {
			return;
		}
		Iterator it = valuesMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Object value = map.get(entry.getValue());
			if (value != null) {
				entry.setValue(value);
			}
		}
	}

	/**
	 * Replaces every text found between prefix and suffix with replacement; the prefix and suffix
	 * stay. A prefix without a following suffix ends the scan.
	 */
	public static String replaceBetweenPrefixAndSuffix(String str, String prefix, String suffix, String replacement) {
		if (str == null || prefix == null || suffix == null || prefix.length() == 0) {
			return str;
		}
		StringBuilder result = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = str.indexOf(prefix, pos);
			if (start < 0) {
				break;
			}
			int end = str.indexOf(suffix, start + prefix.length());
			if (end < 0) {
				break;
			}
			result.append(str, pos, start + prefix.length());
			result.append(replacement == null ? "" : replacement);
			result.append(suffix);
			pos = end + suffix.length();
		}
		result.append(str.substring(pos));
		return result.toString();
	}

	// ---------------------------------------------------------------- special characters

	/**
	 * Makes a string usable as an id or a file name: every character that is not a letter, a
	 * digit, '_', '-' or '.' becomes '_'.
	 */
	public static String replaceSpecialCharectersFromId(String id) {
		if (id == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(id.length());
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
				result.append(c);
			} else {
				result.append('_');
			}
		}
		return result.toString();
	}

	/**
	 * Makes a string usable as a file name: path separators and characters that file systems
	 * refuse become '_'.
	 */
	public static String replaceSpecialCharecters(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if ("\\/:*?\"<>|".indexOf(c) >= 0 || Character.isISOControl(c)) {
				result.append('_');
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * A user name as a file name: '@' and '.' are kept, the other special characters become '_'.
	 */
	public static String replaceSpecialCharectersFromUsername(String username) {
		if (username == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(username.length());
		for (int i = 0; i < username.length(); i++) {
			char c = username.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '@') {
				result.append(c);
			} else {
				result.append('_');
			}
		}
		return result.toString();
	}

	public static String removeSpecialCharecters(String name, Pattern pattern, String replacement) {
		if (name == null || pattern == null) {
			return name;
		}
		return pattern.matcher(name).replaceAll(Matcher.quoteReplacement(replacement == null ? "" : replacement));
	}

	/**
	 * Removes from a log name the characters that a log name may not hold (those of
	 * WebUtil.CHARECTERS_PATTERN, which keeps '.').
	 */
	public static String removeSpecialCharsFromLogName(String logName) {
		if (logName == null) {
			return null;
		}
		return WebUtil.removeSpecialCharecter(logName);
	}

	/**
	 * Escapes a value to be placed inside a JSON string.
	 */
	public static String replaceJSONSpecialChars(String str) {
		if (str == null) {
			return null;
		}
		return JSONObject.escape(str);
	}

	/**
	 * Escapes a value to be placed inside HTML or a JavaScript string literal.
	 */
	public static String updateAsHtmlString(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '\\':
				result.append("\\\\");
				break;
			case '\'':
				result.append("\\'");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '\n':
				result.append("\\n");
				break;
			case '\r':
				result.append("\\r");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Escapes every regular expression special character, so the text matches literally.
	 * Callers then turn the escaped star ("\\*") into ".*" when they want wildcards.
	 */
	public static String updateRegExpSpecialChars(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(str.length() + 8);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (REGEXP_SPECIAL_CHARS.indexOf(c) >= 0) {
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * A wildcard text as a regular expression: special characters are escaped, '*' becomes
	 * ".*" and '?' becomes '.'. A leading or trailing star is kept as "*" so that callers can
	 * choose the word border themselves.
	 */
	public static String convertToRegexp(String str) {
		if (str == null) {
			return null;
		}
		boolean leading = str.length() > 1 && str.startsWith("*");
		boolean trailing = str.length() > 1 && str.endsWith("*");
		String inner = str.substring(leading ? 1 : 0, str.length() - (trailing ? 1 : 0));
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < inner.length(); i++) {
			char c = inner.charAt(i);
			if (c == '*') {
				result.append(".*");
			} else if (c == '?') {
				result.append('.');
			} else {
				if (REGEXP_SPECIAL_CHARS.indexOf(c) >= 0) {
					result.append('\\');
				}
				result.append(c);
			}
		}
		return (leading ? "*" : "") + result + (trailing ? "*" : "");
	}

	/**
	 * Tells whether the start (or the end) of a regular expression text is a word character, that
	 * is whether a word border may be put there. An escaped letter (\d, \w) counts as a word
	 * character class, any other escape as a literal.
	 */
	public static boolean regExpBorderIsWord(String regexp, boolean start) {
		if (regexp == null || regexp.length() == 0) {
			return false;
		}
		if (start) {
			char c = regexp.charAt(0);
			if (c == '\\' && regexp.length() > 1) {
				char n = regexp.charAt(1);
				return n == 'w' || n == 'd' || Character.isLetterOrDigit(n) && "WDSsbBnrtfe".indexOf(n) < 0;
			}
			return Character.isLetterOrDigit(c) || c == '_';
		}
		int len = regexp.length();
		char c = regexp.charAt(len - 1);
		if (len > 1 && regexp.charAt(len - 2) == '\\') {
			return c == 'w' || c == 'd';
		}
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/**
	 * The date format of a pattern's first date field (for example "yyyy-MM-dd HH:mm:ss" in
	 * "{date:Date,yyyy-MM-dd HH:mm:ss} {string}") as a regular expression that matches the dates it
	 * writes: letters become digit or word classes, other text is matched literally. It holds no
	 * braces, so it can stand in a pattern's stopPattern. Null when no date field has a format.
	 */
	public static String getDatePatternAsRegExp(String zalmerioPattern) {
		Matcher dateField = zalmerioPattern == null ? null : DATE_FIELD_FORMAT_PATTERN.matcher(zalmerioPattern);
		if (dateField == null || !dateField.find()) {
			return null;
		}
		String datePattern = dateField.group(1);
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < datePattern.length()) {
			char c = datePattern.charAt(i);
			if (c == '\'') {
				int end = datePattern.indexOf('\'', i + 1);
				if (end < 0) {
					end = datePattern.length();
				}
				result.append(Pattern.quote(datePattern.substring(i + 1, end)));
				i = end + 1;
				continue;
			}
			if (Character.isLetter(c)) {
				int j = i;
				while (j < datePattern.length() && datePattern.charAt(j) == c) {
					j++;
				}
				int count = j - i;
				if (c == 'M' && count >= 3 || c == 'E' || c == 'a' || c == 'z') {
					result.append("\\w+");
				} else if (c == 'Z' || c == 'X') {
					result.append("(?:[+-]?[\\d:]+|Z)");
				} else {
					result.append("\\d+");
				}
				i = j;
				continue;
			}
			if (REGEXP_SPECIAL_CHARS.indexOf(c) >= 0) {
				result.append('\\');
			}
			result.append(c);
			i++;
		}
		return result.toString();
	}

	// ---------------------------------------------------------------- regular expressions

	/**
	 * A compiled regular expression and the number of its group that holds the parameter.
	 */
	public static class RegexpWrapper {
		public Pattern p;
		public int group = -1;

		public RegexpWrapper(Pattern p, int group) {
			this.p = p;
			this.group = group;
		}
	}

	public static RegexpWrapper getRegexpWrapper(String regexp) {
		return getRegexpWrapper(regexp, true);
	}

	/**
	 * "[XPLG_PARAM(expr)]" in the text becomes the group "(expr)" and a bare "[XPLG_PARAM]"
	 * becomes "(.*)"; the wrapper's group is that group's number. Without the marker the group is,
	 * when paramRequired, the first capturing group (as in "(.*)_data.*log", -1 when there is
	 * none), else 0 (the whole match). A text that does not compile gives null.
	 */
	public static RegexpWrapper getRegexpWrapper(String regexp, boolean paramRequired) {
		if (regexp == null) {
			return null;
		}
		int group = paramRequired ? (countCapturingGroups(regexp) > 0 ? 1 : -1) : 0;
		String expr = regexp;
		int markerPos = expr.indexOf(PARAM_MARKER);
		if (markerPos >= 0) {
			group = countCapturingGroups(expr.substring(0, markerPos)) + 1;
			String after = expr.substring(markerPos + PARAM_MARKER.length());
			String replacement;
			int consumed;
			if (after.startsWith("(")) {
				int close = after.lastIndexOf(")]");
				if (close < 0) {
					return null;
				}
				replacement = "(" + after.substring(1, close) + ")";
				consumed = close + 2;
			} else if (after.startsWith("]")) {
				replacement = "(.*)";
				consumed = 1;
			} else {
				return null;
			}
			expr = expr.substring(0, markerPos) + replacement + after.substring(consumed);
		}
		try {
			return new RegexpWrapper(Pattern.compile(expr), group);
		} catch (Exception e) {
			log.error("Failed to compile regular expression " + regexp, e);
			return null;
		}
	}

	protected static int countCapturingGroups(String regexp) {
		int count = 0;
		boolean inClass = false;
		for (int i = 0; i < regexp.length(); i++) {
			char c = regexp.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '[') {
				inClass = true;
			} else if (c == ']') {
				inClass = false;
			} else if (c == '(' && !inClass) {
				if (i + 1 >= regexp.length() || regexp.charAt(i + 1) != '?') {
					count++;
				} else if (i + 2 < regexp.length() && regexp.charAt(i + 2) == '<'
						&& i + 3 < regexp.length() && regexp.charAt(i + 3) != '=' && regexp.charAt(i + 3) != '!') {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The first group of the first match of the regular expression in str, or the whole match
	 * when it has no group; null when it does not match.
	 */
	public static String getMatch(String str, String regexp) {
		if (str == null || regexp == null) {
			return null;
		}
		Matcher m = Pattern.compile(regexp).matcher(str);
		if (!m.find()) {
			return null;
		}
		return m.groupCount() >= 1 ? m.group(1) : m.group();
	}

	public static String[] splitByRegExp(Pattern pattern, String str) {
		return splitByRegExp(pattern, str, false);
	}

	/**
	 * Splits the text into the parts between matches and the matches themselves, alternating:
	 * even indexes hold the text between matches (possibly empty), odd indexes the matches. With
	 * removeEmpty, blank tokens (so also white space matches) are dropped and the rest trimmed.
	 */
	public static String[] splitByRegExp(Pattern pattern, String str, boolean removeEmpty) {
		if (str == null) {
			return new String[0];
		}
		ArrayList<String> tokens = new ArrayList<String>();
		Matcher m = pattern.matcher(str);
		int last = 0;
		while (m.find()) {
			if (m.end() == m.start()) {
				continue;
			}
			tokens.add(str.substring(last, m.start()));
			tokens.add(m.group());
			last = m.end();
		}
		tokens.add(str.substring(last));
		if (removeEmpty) {
			ArrayList<String> result = new ArrayList<String>();
			for (String t : tokens) {
				if (t.trim().length() > 0) {
					result.add(t.trim());
				}
			}
			return result.toArray(new String[result.size()]);
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	// ---------------------------------------------------------------- splitting and positions

	/**
	 * Splits by a separator string taken literally; empty tokens are kept. A null string gives an
	 * empty array.
	 */
	public static String[] split(String str, String separator) {
		if (str == null) {
			return new String[0];
		}
		if (separator == null || separator.length() == 0) {
			return new String[] { str };
		}
		ArrayList<String> result = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = str.indexOf(separator, start)) >= 0) {
			result.add(str.substring(start, index));
			start = index + separator.length();
		}
		result.add(str.substring(start));
		return result.toArray(new String[result.size()]);
	}

	public static String[] splitNotInEquals(String str, char separator) {
		return splitNotInEquals(str, separator, false, false);
	}

	/**
	 * Splits by the separator character, except where it stands inside quotes ("..." or '...')
	 * or inside brackets ((), [], {}). With trim, tokens are trimmed; with removeQuotes, quotes
	 * around a whole token are removed.
	 */
	public static String[] splitNotInEquals(String str, char separator, boolean trim, boolean removeQuotes) {
		if (str == null) {
			return new String[0];
		}
		ArrayList<String> result = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		char quote = 0;
		int depth = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (quote != 0) {
				if (c == '\\' && i + 1 < str.length()) {
					token.append(c).append(str.charAt(++i));
					continue;
				}
				if (c == quote) {
					quote = 0;
				}
				token.append(c);
				continue;
			}
			if (c == separator && depth == 0) {
				result.add(token.toString());
				token.setLength(0);
				continue;
			}
			if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if ((c == ')' || c == ']' || c == '}') && depth > 0) {
				depth--;
			}
			token.append(c);
		}
		result.add(token.toString());
		for (int i = 0; i < result.size(); i++) {
			String t = result.get(i);
			if (trim) {
				t = t.trim();
			}
			if (removeQuotes && t.length() >= 2 && (t.charAt(0) == '"' || t.charAt(0) == '\'') && t.charAt(t.length() - 1) == t.charAt(0)) {
				t = t.substring(1, t.length() - 1);
			}
			result.set(i, t);
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Cuts the text into lines of at most length characters joined by the separator.
	 */
	public static String splitStringByLength(String str, int length, String separator) {
		if (str == null || length <= 0 || str.length() <= length) {
			return str;
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < str.length(); i += length) {
			if (i > 0) {
				result.append(separator);
			}
			result.append(str, i, Math.min(str.length(), i + length));
		}
		return result.toString();
	}

	public static int[] parseTokensAsInt(String str, String separator) {
		if (str == null || str.trim().length() == 0) {
			return new int[0];
		}
		StringTokenizer st = new StringTokenizer(str, separator);
		int[] result = new int[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			result[i++] = Integer.parseInt(st.nextToken().trim());
		}
		return result;
	}

	/**
	 * Index of the first character that is not white space, -1 when there is none.
	 */
	public static int getFirstNonEmptyPosition(String str) {
		if (str == null) {
			return -1;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the last character that is not white space, -1 when there is none.
	 */
	public static int getLastNonEmptyPosition(String str) {
		if (str == null) {
			return -1;
		}
		for (int i = str.length() - 1; i >= 0; i--) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when str starts with any of the strings given (a String or a Collection of them),
	 * ignoring case.
	 */
	public static boolean checkStartsWithIgnoreCase(String str, Object prefixes) {
		if (str == null || prefixes == null) {
			return false;
		}
		String lower = str.toLowerCase();
		if (prefixes instanceof Collection) {
			for (Object o : (Collection) prefixes) {
				if (o != null && lower.startsWith(o.toString().toLowerCase())) {
					return true;
				}
			}
			return false;
		}
		return lower.startsWith(prefixes.toString().toLowerCase());
	}

	public static boolean checkStartsWithIgnoreCase(String str, String prefix) {
		return checkStartsWithIgnoreCase(str, (Object) prefix);
	}

	/**
	 * Compares strings so that runs of digits compare by their numeric value ("log2" before
	 * "log10") and the rest lexicographically, ignoring case.
	 */
	public static int compareStringsLexicographicallyAndByNumbers(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		int i = 0, j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int si = i, sj = j;
				while (i < s1.length() && Character.isDigit(s1.charAt(i))) i++;
				while (j < s2.length() && Character.isDigit(s2.charAt(j))) j++;
				String n1 = s1.substring(si, i).replaceFirst("^0+(?=.)", "");
				String n2 = s2.substring(sj, j).replaceFirst("^0+(?=.)", "");
				if (n1.length() != n2.length()) {
					return n1.length() - n2.length();
				}
				int comp = n1.compareTo(n2);
				if (comp != 0) {
					return comp;
				}
			} else {
				int comp = Character.toLowerCase(c1) - Character.toLowerCase(c2);
				if (comp != 0) {
					return comp;
				}
				i++;
				j++;
			}
		}
		return (s1.length() - i) - (s2.length() - j);
	}

	@SafeVarargs
	public static <T> HashSet<T> newHashSet(T... values) {
		HashSet<T> result = new HashSet<T>();
		if (values != null) {
			for (T v : values) {
				result.add(v);
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- properties

	public static Properties getPropertiesFromString(String str) {
		return getPropertiesFromString(str, ";", "=", true);
	}

	public static Properties getPropertiesFromString(String str, String separator, boolean trim) {
		return getPropertiesFromString(str, separator, "=", trim);
	}

	public static Properties getPropertiesFromString(String str, String separator, String equals) {
		return getPropertiesFromString(str, separator, equals, true);
	}

	/**
	 * "a=1;b=2" as properties. Each pair is split at the first equals text; a pair without it is
	 * skipped. With trim, keys and values are trimmed.
	 */
	public static Properties getPropertiesFromString(String str, String separator, String equals, boolean trim) {
		Properties prop = new Properties();
		addPropertiesFromString(str, prop, separator, equals, trim);
		return prop;
	}

	public static Properties getPropertiesFromString(String str, Pattern separator, String equals, boolean trim) {
		Properties prop = new Properties();
		if (str == null) {
			return prop;
		}
		for (String pair : separator.split(str)) {
			addPair(prop, pair, equals, trim);
		}
		return prop;
	}

	public static void addPropertiesFromString(String str, Properties prop) {
		addPropertiesFromString(str, prop, ";", "=", true);
	}

	public static void addPropertiesFromString(String str, Properties prop, String separator, boolean trim) {
		addPropertiesFromString(str, prop, separator, "=", trim);
	}

	public static void addPropertiesFromString(String str, Properties prop, String separator, String equals, boolean trim) {
		if (str == null || prop == null) {
			return;
		}
		for (String pair : split(str, separator)) {
			addPair(prop, pair, equals, trim);
		}
	}

	protected static void addPair(Properties prop, String pair, String equals, boolean trim) {
		int index = pair.indexOf(equals);
		if (index <= 0) {
			return;
		}
		String key = pair.substring(0, index);
		String value = pair.substring(index + equals.length());
		if (trim) {
			key = key.trim();
			value = value.trim();
		}
		if (key.length() > 0) {
			prop.setProperty(key, value);
		}
	}

	/**
	 * The reverse of getPropertiesFromString: "key=value;key=value".
	 */
	public static String getStringFromProperties(Properties prop) {
		if (prop == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		for (String key : prop.stringPropertyNames()) {
			if (result.length() > 0) {
				result.append(';');
			}
			result.append(key).append('=').append(prop.getProperty(key));
		}
		return result.toString();
	}

	public static Properties getPropertiesFromFile(String path) {
		return getPropertiesFromFile(new File(path));
	}

	/**
	 * Loads a properties file; a missing or unreadable file gives empty properties.
	 */
	public static Properties getPropertiesFromFile(File file) {
		Properties prop = new Properties();
		if (file == null || !file.exists()) {
			return prop;
		}
		InputStream in = null;
		try {
			boolean dec = isFileEncrypted(file.getPath());
			in = dec ? getEncryptedInputStream(file.getPath(), true) : new FileInputStream(file);
			prop.load(in);
		} catch (Exception e) {
			log.error("Failed to load properties from file " + file, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
		return prop;
	}

	protected static class CachedProperties {
		long lastModified;
		long length;
		Properties prop;
	}

	/**
	 * Properties of a file kept in memory and reloaded when the file's time or size changes.
	 * With returnCopy the caller gets its own copy; with createIfMissing a missing file gives
	 * empty properties instead of null.
	 */
	public static Properties getCachedProperties(File file, boolean returnCopy, boolean createIfMissing) {
		if (file == null) {
			return createIfMissing ? new Properties() : null;
		}
		File f = file.getAbsoluteFile();
		if (!f.exists()) {
			synchronized (propertiesCache) {
				propertiesCache.remove(f.getPath());
			}
			return createIfMissing ? new Properties() : null;
		}
		CachedProperties cached;
		synchronized (propertiesCache) {
			cached = propertiesCache.get(f.getPath());
			if (cached == null || cached.lastModified != f.lastModified() || cached.length != f.length()) {
				cached = new CachedProperties();
				cached.lastModified = f.lastModified();
				cached.length = f.length();
				cached.prop = getPropertiesFromFile(f);
				propertiesCache.put(f.getPath(), cached);
			}
		}
		if (returnCopy) {
			Properties copy = new Properties();
			copy.putAll(cached.prop);
			return copy;
		}
		return cached.prop;
	}

	// ---------------------------------------------------------------- sizes, numbers, units

	public static String formatSize(long size) {
		return formatSize(size, decFormat);
	}

	/**
	 * The size in the largest unit where it is at least 1, for example 1536 gives "1.5 KB".
	 */
	public static String formatSize(long size, DecimalFormat format) {
		double value = size;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		String num;
		synchronized (format) {
			num = format.format(value);
		}
		return num + " " + SIZE_UNITS[unit];
	}

	public static String formatSize(long size, int fractionDigits) {
		DecimalFormat format = new DecimalFormat();
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(Math.max(0, fractionDigits));
		return formatSize(size, format);
	}

	/**
	 * The size in the largest unit where it is at least 1, as a whole number.
	 */
	public static long getSizeInLargestUnit(long size) {
		long value = size;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return value;
	}

	public static long convertSizeToUnit(long size) {
		return getSizeInLargestUnit(size);
	}

	/**
	 * The name of the unit convertSizeToUnit uses for this size.
	 */
	public static String getSizeUnit(long size) {
		double value = size;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return SIZE_UNITS[unit];
	}

	/**
	 * The largest power of 1024 that is not above the value (1 for small values), to scale a
	 * chart axis by.
	 */
	public static long getFitUnit(long value) {
		long unit = 1;
		while (Math.abs(value) / unit >= 1024 && unit <= Long.MAX_VALUE / 1024 / 1024) {
			unit *= 1024;
		}
		return unit;
	}

	public static long getFitUnit(double value) {
		return getFitUnit((long) value);
	}

	/**
	 * A size given in one of Constants.InformationUnits (BYTE, KBYTE, MBYTE, GBYTE) in bytes.
	 */
	public static long getSizeInBytes(long size, int unit) {
		switch (unit) {
		case Constants.InformationUnits.KBYTE:
			return size * 1024L;
		case Constants.InformationUnits.MBYTE:
			return size * 1024L * 1024L;
		case Constants.InformationUnits.GBYTE:
			return size * 1024L * 1024L * 1024L;
		default:
			return size;
		}
	}

	/**
	 * A volume text such as "500MB", "2 GB", "10k" or "1024" in bytes; -1 when it cannot be read.
	 */
	public static long getFormattedVolumeSize(String volume) {
		if (volume == null) {
			return -1;
		}
		Matcher m = VOLUME_PATTERN.matcher(volume);
		if (!m.matches()) {
			return -1;
		}
		double value = Double.parseDouble(m.group(1));
		String unit = m.group(3).toUpperCase();
		long factor = 1;
		if (unit.startsWith("K")) {
			factor = 1024L;
		} else if (unit.startsWith("M")) {
			factor = 1024L * 1024L;
		} else if (unit.startsWith("G")) {
			factor = 1024L * 1024L * 1024L;
		} else if (unit.startsWith("T")) {
			factor = 1024L * 1024L * 1024L * 1024L;
		} else if (unit.length() > 0 && !unit.startsWith("B")) {
			return -1;
		}
		return (long) (value * factor);
	}

	/**
	 * value out of total as a percentage text with two decimals at most; "0" when total is 0.
	 */
	public static String formatPercentage(long value, long total) {
		if (total == 0) {
			return "0";
		}
		synchronized (decFormat) {
			return decFormat.format(value * 100.0 / total);
		}
	}

	public static String formatPercentage(int value, int total) {
		return formatPercentage((long) value, (long) total);
	}

	public static String formatNumber(long number) {
		return String.format("%,d", number);
	}

	public static String formatDecimal(double number) {
		synchronized (decFormat) {
			return decFormat.format(number);
		}
	}

	/**
	 * The index below which the given percentage of count items lies.
	 */
	public static long percentile(long count, double percentage) {
		if (count <= 0) {
			return 0;
		}
		long index = (long) Math.ceil(count * percentage / 100.0) - 1;
		return Math.max(0, Math.min(count - 1, index));
	}

	/**
	 * Average of two averages weighted by their counts.
	 */
	public static long computeAverage(long average1, long count1, long average2, long count2) {
		long count = count1 + count2;
		if (count <= 0) {
			return 0;
		}
		return (long) (((double) average1 * count1 + (double) average2 * count2) / count);
	}

	/**
	 * A per-gigabyte value times the gigabytes of the maximum heap.
	 */
	public static long calculateValuePerMaxGBRam(long valuePerGB) {
		double gb = Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0 * 1024.0);
		return Math.max(1, (long) (valuePerGB * gb));
	}

	/**
	 * A per-gigabyte value times the gigabytes of heap still free (unused plus not yet taken).
	 */
	public static long calculateValuePerFreeGBRam(long valuePerGB) {
		Runtime rt = Runtime.getRuntime();
		long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
		double gb = free / (1024.0 * 1024.0 * 1024.0);
		return Math.max(1, (long) (valuePerGB * gb));
	}

	// ---------------------------------------------------------------- bytes

	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			result.append(Character.forDigit((b >> 4) & 0xF, 16));
			result.append(Character.forDigit(b & 0xF, 16));
		}
		return result.toString();
	}

	public static byte[] hexToByteArray(String hex) {
		if (hex == null) {
			return null;
		}
		int len = hex.length();
		byte[] result = new byte[len / 2];
		for (int i = 0; i + 1 < len; i += 2) {
			result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
		}
		return result;
	}

	/**
	 * Reverses the array in place.
	 */
	public static void reverse(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
			byte tmp = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = tmp;
		}
	}

	// ---------------------------------------------------------------- ids

	/**
	 * A new unique id for an object of the given name: a time stamp number that no other call
	 * gets (for example "1702967296000"), so that readers that take ids as numbers can parse it.
	 */
	public static String generateID(String name) {
		return String.valueOf(generateIDByMillis(name));
	}

	/**
	 * The current time in milliseconds, raised so that no two calls return the same value.
	 */
	public static long generateIDByMillis(String prefix) {
		while (true) {
			long now = System.currentTimeMillis();
			long last = lastMillisId.get();
			long next = now > last ? now : last + 1;
			if (lastMillisId.compareAndSet(last, next)) {
				return next;
			}
		}
	}

	/**
	 * A new random key for registration information.
	 */
	public static String createRegistrationInfoKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * A tree widget id without its "Application-...@" part.
	 */
	public static String removeAppFromId(String id) {
		if (id == null) {
			return null;
		}
		int start = id.indexOf("Application-");
		if (start < 0) {
			return id;
		}
		int end = id.indexOf('@', start);
		if (end < 0) {
			return id;
		}
		return id.substring(0, start) + id.substring(end + 1);
	}

	// ---------------------------------------------------------------- validation

	/**
	 * True when each address of a list separated by ',' or ';' is a valid e-mail address.
	 */
	public static boolean isEmailAddressValid(String addresses) {
		if (addresses == null || addresses.trim().length() == 0) {
			return false;
		}
		String[] arr = addresses.split("[,;]");
		boolean found = false;
		for (String a : arr) {
			String address = a.trim();
			if (address.length() == 0) {
				continue;
			}
			if (!EMAIL_PATTERN.matcher(address).matches()) {
				return false;
			}
			found = true;
		}
		return found;
	}

	public static boolean isValidIPv4(String ip) {
		return ip != null && IPV4_PATTERN.matcher(ip.trim()).matches();
	}

	/**
	 * True when the port can be bound for the protocol ("udp", or tcp for anything else).
	 */
	public static boolean isPortAvailable(int port, String type) {
		if (port <= 0 || port > 65535) {
			return false;
		}
		if (type != null && type.toLowerCase().contains("udp")) {
			DatagramSocket ds = null;
			try {
				ds = new DatagramSocket(port);
				ds.setReuseAddress(true);
				return true;
			} catch (IOException e) {
				return false;
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}
		ServerSocket ss = null;
		try {
			ss = new ServerSocket(port);
			ss.setReuseAddress(true);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}

	// ---------------------------------------------------------------- paths and files

	public static String getPlatformPath() {
		return Configuration.ZALMERIO_ROOT_PATH + "platform/";
	}

	/**
	 * The folder that holds the users' environment files (saved searches, history, views).
	 */
	public static String getUserEnvFolder() {
		return Configuration.ZALMERIO_ROOT_PATH + "conf/userEnv/";
	}

	public static String getUserEnvFolderForUsername(String username) {
		return getUserEnvFolder() + replaceSpecialCharectersFromUsername(username == null ? "" : username) + "/";
	}

	public static String getHostFromPath(String path) {
		return getHostFromPath(path, true);
	}

	/**
	 * The machine of a UNC path ("\\srv\share" or "//srv/share"); for a local path "localhost"
	 * when useLocalhost, else null.
	 */
	public static String getHostFromPath(String path, boolean useLocalhost) {
		if (path != null && (path.startsWith("//") || path.startsWith("\\\\"))) {
			int i1 = path.indexOf('/', 2);
			int i2 = path.indexOf('\\', 2);
			int end = i1 < 0 ? i2 : (i2 < 0 ? i1 : Math.min(i1, i2));
			return end < 0 ? path.substring(2) : path.substring(2, end);
		}
		return useLocalhost ? "localhost" : null;
	}

	/**
	 * A path without its file name pattern: the path up to the last separator before the first
	 * wildcard or name pattern ('*', '?', '{').
	 */
	public static String deletePatternFromPath(String path) {
		if (path == null) {
			return null;
		}
		int first = -1;
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '*' || c == '?' || c == '{') {
				first = i;
				break;
			}
		}
		if (first < 0) {
			return path;
		}
		int sep = Math.max(path.lastIndexOf('/', first), path.lastIndexOf('\\', first));
		return sep < 0 ? "" : path.substring(0, sep + 1);
	}

	/**
	 * A log name pattern split into the fixed name part and the pattern suffix that starts at the
	 * first wildcard or name pattern; the suffix is "" when there is none.
	 */
	public static String[] getLogNameAndSuffixFromPattern(String pattern) {
		if (pattern == null) {
			return new String[] { null, "" };
		}
		int first = -1;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '*' || c == '?' || c == '{') {
				first = i;
				break;
			}
		}
		if (first < 0) {
			return new String[] { pattern, "" };
		}
		return new String[] { pattern.substring(0, first), pattern.substring(first) };
	}

	/**
	 * True when the file is stored encrypted by the data encryption (its name ends with
	 * ENCRYPTED_FILE_SUFFIX).
	 */
	public static boolean isFileEncrypted(String path) {
		return path != null && path.endsWith(ENCRYPTED_FILE_SUFFIX);
	}

	/**
	 * A file name without the encrypted file suffix.
	 */
	public static String getDecryptedFileName(String fileName) {
		if (isFileEncrypted(fileName)) {
			return fileName.substring(0, fileName.length() - ENCRYPTED_FILE_SUFFIX.length());
		}
		return fileName;
	}

	/**
	 * A stream over the file's content; with dec, the content is handed to the configured data
	 * encryption (DataEncryptionFactory) to decrypt first.
	 */
	public static InputStream getEncryptedInputStream(String path, boolean dec) throws Exception {
		if (!dec) {
			return new FileInputStream(path);
		}
		byte[] bytes = Files.readAllBytes(new File(path).toPath());
		DataEncryption dataEncryption = DataEncryptionFactory.getInstance().getDataEncription();
		if (dataEncryption == null) {
			throw new IOException("No data encryption available to read " + path);
		}
		return new ByteArrayInputStream(dataEncryption.decrypt(bytes));
	}

	public static InputStream findResource(ClassLoader classLoader, String name) {
		InputStream in = classLoader != null ? classLoader.getResourceAsStream(name) : null;
		if (in == null && name != null && name.startsWith("/")) {
			in = classLoader != null ? classLoader.getResourceAsStream(name.substring(1)) : null;
		}
		if (in == null) {
			in = Thread.currentThread().getContextClassLoader() != null
					? Thread.currentThread().getContextClassLoader().getResourceAsStream(name) : null;
		}
		if (in == null) {
			File f = new File(Configuration.ZALMERIO_ROOT_PATH, name);
			if (f.exists()) {
				try {
					in = new FileInputStream(f);
				} catch (IOException e) {
					log.error("Failed to open resource " + f, e);
				}
			}
		}
		return in;
	}

	/**
	 * A class loader over the given jar files and class folders (a folder also adds its jars),
	 * with this class's loader as parent.
	 */
	public static ClassLoader initialzeClassLoader(String[] paths) {
		ArrayList<URL> urls = new ArrayList<URL>();
		if (paths != null) {
			for (String p : paths) {
				if (p == null || p.trim().length() == 0) {
					continue;
				}
				File f = new File(replaceWithEnvVariables(p.trim()));
				try {
					urls.add(f.toURI().toURL());
					if (f.isDirectory()) {
						File[] jars = f.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
						if (jars != null) {
							for (File jar : jars) {
								urls.add(jar.toURI().toURL());
							}
						}
					}
				} catch (Exception e) {
					log.error("Failed to add class path " + p, e);
				}
			}
		}
		return new URLClassLoader(urls.toArray(new URL[urls.size()]), ZalmerioUtil.class.getClassLoader());
	}

	// ---------------------------------------------------------------- JSON

	public static JSONObject parseJson(String json) {
		return parseJson(json, null);
	}

	/**
	 * Parses a JSON object text (json-simple); errors, and text that is not an object, are logged
	 * under the given context name and give null.
	 */
	public static JSONObject parseJson(String json, String context) {
		if (json == null) {
			return null;
		}
		try {
			Object obj = new JSONParser().parse(json);
			if (obj instanceof JSONObject) {
				return (JSONObject) obj;
			}
			log.error("Not a json object" + (context != null ? " in " + context : "") + ": " + json);
			return null;
		} catch (Exception e) {
			log.error("Failed to parse json" + (context != null ? " in " + context : "") + ": " + json, e);
			return null;
		}
	}

	/**
	 * What to merge into what, and how: null values of either side may be ignored, and arrays
	 * may be appended instead of replaced.
	 */
	public static class MergeJsonRequest {
		protected Object base;
		protected Object newObj;
		protected boolean ignoreBaseObjNullValues = false;
		protected boolean ignoreNewObjNullValues = false;
		protected boolean appendArrays = false;
		protected boolean topLevelArray = false;

		public MergeJsonRequest(Object base, Object newObj) {
			this.base = base;
			this.newObj = newObj;
		}

		public static MergeJsonRequest controlNulls(Object base, Object newObj, boolean ignoreBaseObjNullValues, boolean ignoreNewObjNullValues) {
			MergeJsonRequest r = new MergeJsonRequest(base, newObj);
			r.ignoreBaseObjNullValues = ignoreBaseObjNullValues;
			r.ignoreNewObjNullValues = ignoreNewObjNullValues;
			return r;
		}

		/**
		 * Objects are merged and arrays found under the same key are appended.
		 */
		public static MergeJsonRequest objAndArray(Object base, Object newObj) {
			MergeJsonRequest r = new MergeJsonRequest(base, newObj);
			r.appendArrays = true;
			return r;
		}

		/**
		 * Like objAndArray; a new top level array is put into the base object under the array's
		 * own entries' keys (each element object is merged in).
		 */
		public static MergeJsonRequest objAndTopLevelArray(Object base, Object newObj) {
			MergeJsonRequest r = objAndArray(base, newObj);
			r.topLevelArray = true;
			return r;
		}

		public Object getBase() {
			return base;
		}

		public Object getNewObj() {
			return newObj;
		}
	}

	public static void mergeJson(JSONObject base, JSONObject newObj) {
		mergeJson(new MergeJsonRequest(base, newObj));
	}

	/**
	 * Merges the new object into the base object in place: nested objects are merged, other
	 * values replace the base's (arrays are appended when the request says so).
	 */
	public static void mergeJson(MergeJsonRequest request) {
		if (request == null || request.base == null || request.newObj == null) {
			return;
		}
		Object base = request.base;
		Object newObj = request.newObj;
		if (base instanceof JSONArray) {
			if (newObj instanceof JSONArray) {
				((JSONArray) base).addAll((JSONArray) newObj);
			} else {
				((JSONArray) base).add(newObj);
			}
			return;
		}
		if (!(base instanceof JSONObject)) {
			return;
		}
		if (newObj instanceof JSONArray) {
			if (request.topLevelArray) {
				for (Object item : (JSONArray) newObj) {
					if (item instanceof JSONObject) {
						mergeObjects((JSONObject) base, (JSONObject) item, request);
					}
				}
			}
			return;
		}
		if (newObj instanceof JSONObject) {
			mergeObjects((JSONObject) base, (JSONObject) newObj, request);
		}
	}

	protected static void mergeObjects(JSONObject base, JSONObject newObj, MergeJsonRequest request) {
		for (Object o : newObj.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			Object key = entry.getKey();
			Object newValue = entry.getValue();
			Object baseValue = base.get(key);
			if (newValue == null) {
				if (request.ignoreNewObjNullValues) {
					continue;
				}
				if (baseValue == null && request.ignoreBaseObjNullValues) {
					base.remove(key);
					continue;
				}
				base.put(key, null);
				continue;
			}
			if (baseValue instanceof JSONObject && newValue instanceof JSONObject) {
				mergeObjects((JSONObject) baseValue, (JSONObject) newValue, request);
			} else if (request.appendArrays && baseValue instanceof JSONArray && newValue instanceof JSONArray) {
				((JSONArray) baseValue).addAll((JSONArray) newValue);
			} else {
				base.put(key, newValue);
			}
		}
		if (request.ignoreBaseObjNullValues) {
			Iterator it = base.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				if (entry.getValue() == null && !newObj.containsKey(entry.getKey())) {
					it.remove();
				}
			}
		}
	}

	// ---------------------------------------------------------------- scheduling

	/**
	 * A readable description of an operation's schedule, for example "Every day at 02:00" or
	 * "Every 5 minutes".
	 */
	public static String convertSchedulerCronToDisplayFormat(XpoScheduledOperation schedOp) {
		if (schedOp == null || schedOp.getTriggers() == null || schedOp.getTriggers().isEmpty()) {
			return "Not scheduled";
		}
		StringBuilder result = new StringBuilder();
		for (Trigger trigger : schedOp.getTriggers()) {
			String desc = null;
			if (trigger instanceof CronTrigger) {
				desc = describeCronExpression(((CronTrigger) trigger).getCronExpression());
			} else if (trigger instanceof SimpleTrigger) {
				desc = describeInterval(((SimpleTrigger) trigger).getRepeatInterval());
			}
			if (desc == null) {
				continue;
			}
			if (result.length() > 0) {
				result.append("; ");
			}
			result.append(desc);
		}
		if (result.length() == 0) {
			return "Not scheduled";
		}
		if (schedOp.isSuspended()) {
			result.append(" (suspended)");
		}
		return result.toString();
	}

	protected static String describeInterval(long millis) {
		if (millis <= 0) {
			return "Once";
		}
		long[] units = { 86400000L, 3600000L, 60000L, 1000L };
		String[] names = { "day", "hour", "minute", "second" };
		for (int i = 0; i < units.length; i++) {
			if (millis % units[i] == 0) {
				long n = millis / units[i];
				return n == 1 ? "Every " + names[i] : "Every " + n + " " + names[i] + "s";
			}
		}
		return "Every " + millis + " milliseconds";
	}

	protected static final String[] DAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	protected static String describeCronExpression(String cron) {
		if (cron == null) {
			return null;
		}
		String[] f = cron.trim().split("\\s+");
		if (f.length < 6) {
			return cron;
		}
		String sec = f[0], min = f[1], hour = f[2], dom = f[3], month = f[4], dow = f[5];
		if (min.startsWith("0/") || min.startsWith("*/")) {
			if (hour.equals("*")) {
				return "Every " + min.substring(2) + " minutes";
			}
		}
		if (min.equals("*") && hour.equals("*")) {
			return "Every minute";
		}
		if (hour.startsWith("0/") || hour.startsWith("*/")) {
			return "Every " + hour.substring(2) + " hours";
		}
		if (hour.equals("*")) {
			return "Every hour at minute " + min;
		}
		String time = isNumber(hour) && isNumber(min)
				? String.format("%02d:%02d", Integer.parseInt(hour), Integer.parseInt(min)) : hour + ":" + min;
		if (!dow.equals("?") && !dow.equals("*")) {
			StringBuilder days = new StringBuilder();
			for (String d : dow.split(",")) {
				if (days.length() > 0) {
					days.append(", ");
				}
				days.append(isNumber(d) && Integer.parseInt(d) >= 1 && Integer.parseInt(d) <= 7 ? DAYS[Integer.parseInt(d) - 1] : d);
			}
			return "Every " + days + " at " + time;
		}
		if (!dom.equals("?") && !dom.equals("*")) {
			if (!month.equals("*")) {
				return "Every year on day " + dom + " of month " + month + " at " + time;
			}
			return "Every month on day " + dom + " at " + time;
		}
		return "Every day at " + time;
	}

	protected static boolean isNumber(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- logs and records

	/**
	 * True unless the log type is one of those configured in ui.dashboard.excludedLogTypes
	 * (comma separated; none by default).
	 */
	public static boolean isLogUseInDashboard(String logType) {
		if (logType == null) {
			return true;
		}
		String excluded = Configuration.getInstance().getPropertiesManager().getProperty("ui.dashboard.excludedLogTypes", "");
		if (excluded == null || excluded.trim().length() == 0) {
			return true;
		}
		for (String t : excluded.split(",")) {
			if (t.trim().equalsIgnoreCase(logType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * How the log's data is collected: its source types, else its type.
	 */
	public static String getLogSourceType(LogInfo info) {
		if (info == null) {
			return null;
		}
		String sourceTypes = info.getSourceTypes();
		if (sourceTypes != null && sourceTypes.length() > 0) {
			return sourceTypes;
		}
		return info.getLbmType();
	}

	/**
	 * The data volume of a record: the text length of its original data, or of all its fields.
	 */
	public static long getRecordDataVolume(Record record) {
		if (record == null) {
			return 0;
		}
		Object orig = record.getOriginalData();
		if (orig != null) {
			return orig.toString().length();
		}
		long volume = 0;
		Object[] fields = record.getAllFields();
		if (fields != null) {
			for (Object field : fields) {
				if (field != null) {
					volume += field.toString().length();
				}
			}
		}
		return volume;
	}

	public static long getLogRecordDataVolume(LogRecord record) {
		return getRecordDataVolume(record);
	}

	/**
	 * Makes sure the log's data information has seen data up to the given block id; when it is
	 * behind, its data information is read again.
	 */
	public static void verifyDataLastModified(String lbmId, long dataLastBlockId) {
		if (lbmId == null || dataLastBlockId <= 0) {
			return;
		}
		try {
			LogInfo info = LogsManager.getInstance().getLogInfo(lbmId);
			LogDataInfo dataInfo = info != null ? info.getLogDataInfo() : null;
			if (dataInfo != null && dataInfo.getMaxBlockId() < dataLastBlockId) {
				LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
				if (logManager != null) {
					logManager.updateLogDataInfo();
				}
			}
		} catch (Exception e) {
			log.error("Failed to verify data of log " + lbmId, e);
		}
	}

	// ---------------------------------------------------------------- misc

	/**
	 * A locale from "en", "en_US" or "en-US"; the default locale for an empty text.
	 */
	public static Locale createLocale(String locale) {
		if (locale == null || locale.trim().length() == 0) {
			return Locale.getDefault();
		}
		String[] parts = locale.trim().split("[_-]");
		if (parts.length == 1) {
			return new Locale(parts[0]);
		} else if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}

	/**
	 * True when CJK (Chinese, Japanese, Korean) text handling is on (search.cjk.enabled).
	 */
	public static boolean isCJKEnable() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("search.cjk.enabled", false);
	}

	/**
	 * Sets the level of a log4j logger by name.
	 */
	public static void changeLoggingLevel(String loggerName, String level) {
		if (loggerName == null || level == null) {
			return;
		}
		Logger logger = Logger.getLogger(loggerName);
		logger.setLevel(Level.toLevel(level, logger.getLevel()));
	}

	/**
	 * The level of a log4j logger by name (its effective level when it has none of its own).
	 */
	public static String getLoggingLevel(String loggerName) {
		Logger logger = Logger.getLogger(loggerName);
		Level level = logger.getLevel() != null ? logger.getLevel() : logger.getEffectiveLevel();
		return level != null ? level.toString() : null;
	}

	public static String getErrorMessage(Exception e) {
		if (e == null) {
			return null;
		}
		String msg = e.getMessage();
		Throwable cause = e.getCause();
		while ((msg == null || msg.length() == 0) && cause != null) {
			msg = cause.getMessage();
			cause = cause.getCause();
		}
		return msg != null && msg.length() > 0 ? msg : e.getClass().getName();
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
