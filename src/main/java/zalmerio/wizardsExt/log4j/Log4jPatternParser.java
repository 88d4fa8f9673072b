package zalmerio.wizardsExt.log4j;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;

/**
 * Parses a log4j layout ConversionPattern (e.g. "%d{ISO8601} %-5p [%t] %c - %m%n"):
 * the conversion pattern is translated into the Zalmerio pattern
 * ("{date:Date,yyyy-MM-dd HH:mm:ss,SSS} {priority:Priority,...} [{thread:Thread}] ...")
 * and the converters are built from it.
 */
public class Log4jPatternParser extends DefaultZalmerioParser {

	protected static final String ISO8601_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";
	protected static final String ABSOLUTE_FORMAT = "HH:mm:ss,SSS";
	protected static final String DATE_FORMAT = "dd MMM yyyy HH:mm:ss,SSS";
	protected static final String PRIORITIES = "DEBUG;INFO;WARN;ERROR;FATAL";

	public Log4jPatternParser(String pattern) {
		super(pattern);
	}

	@Override
	public void parse() throws ZalmerioParserException {
		applyPattern(convertLog4jPattern(pattern));
	}

	/**
	 * Translates a log4j conversion pattern into the Zalmerio pattern syntax.
	 */
	public static String convertLog4jPattern(String log4jPattern) {
		if (log4jPattern == null) {
			return "";
		}
		StringBuffer result = new StringBuffer();
		int length = log4jPattern.length();
		int i = 0;
		while (i < length) {
			char ch = log4jPattern.charAt(i);
			if (ch != '%') {
				appendLiteral(result, ch);
				i++;
				continue;
			}
			i++;
			if (i >= length) {
				appendLiteral(result, ch);
				break;
			}
			if (log4jPattern.charAt(i) == '%') {
				appendLiteral(result, '%');
				i++;
				continue;
			}
			// format modifiers (justification, minimum and maximum width) do not change the parsing
			while (i < length && (log4jPattern.charAt(i) == '-' || log4jPattern.charAt(i) == '.' || Character.isDigit(log4jPattern.charAt(i)))) {
				i++;
			}
			if (i >= length) {
				break;
			}
			char conversion = log4jPattern.charAt(i);
			i++;
			// an option in braces, e.g. %d{HH:mm:ss} or %c{1}
			String option = null;
			if (i < length && log4jPattern.charAt(i) == '{') {
				int end = log4jPattern.indexOf('}', i);
				if (end != -1) {
					option = log4jPattern.substring(i + 1, end);
					i = end + 1;
				}
			}
			switch (conversion) {
			case 'd':
				result.append("{date:Date,").append(getDateFormat(option)).append("}");
				break;
			case 'p':
				result.append("{priority:Priority,").append(PRIORITIES).append("}");
				break;
			case 'c':
				result.append("{string:Logger}");
				break;
			case 'C':
				result.append("{class:Class}");
				break;
			case 't':
				result.append("{thread:Thread}");
				break;
			case 'm':
				result.append("{text:Message}");
				break;
			case 'M':
				result.append("{method:Method}");
				break;
			case 'L':
				result.append("{linenumber:Line}");
				break;
			case 'F':
				result.append("{string:File}");
				break;
			case 'l':
				result.append("{string:Location}");
				break;
			case 'x':
				result.append("{string:NDC}");
				break;
			case 'X':
				result.append("{string:MDC}");
				break;
			case 'r':
				result.append("{number:Elapsed}");
				break;
			case 'n':
				// the line separator ends the record
				break;
			default:
				result.append("{string}");
				break;
			}
		}
		return result.toString();
	}

	protected static String getDateFormat(String option) {
		if (option == null || option.trim().length() == 0 || option.trim().equals("ISO8601")) {
			return ISO8601_FORMAT;
		}
		option = option.trim();
		if (option.equals("ABSOLUTE")) {
			return ABSOLUTE_FORMAT;
		}
		if (option.equals("DATE")) {
			return DATE_FORMAT;
		}
		return option;
	}

	/**
	 * Literal text: quotes are doubled and braces are quoted, so that the Zalmerio
	 * parser keeps them as text.
	 */
	protected static void appendLiteral(StringBuffer result, char ch) {
		if (ch == '\'') {
			result.append("''");
		} else if (ch == '{' || ch == '}') {
			result.append('\'').append(ch).append('\'');
		} else {
			result.append(ch);
		}
	}
}
