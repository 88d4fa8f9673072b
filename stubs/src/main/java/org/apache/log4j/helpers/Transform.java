// Stand-in for org.apache.log4j.helpers.Transform of log4j 1.2, which the log4j 1.2 bridge of log4j 2 lacks; written from its callers in this tree.
package org.apache.log4j.helpers;

/**
 * Text helpers for writing log text into HTML or XML.
 */
public class Transform {

	/**
	 * Replaces the characters that HTML reads as markup, {@code < > & "}, by their entities. Null
	 * or text without them is returned as it is.
	 */
	public static String escapeTags(final String input) {
		if (input == null || input.length() == 0
				|| (input.indexOf('<') < 0 && input.indexOf('>') < 0 && input.indexOf('&') < 0 && input.indexOf('"') < 0)) {
			return input;
		}
		StringBuilder buf = new StringBuilder(input.length() + 16);
		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);
			switch (ch) {
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '&':
				buf.append("&amp;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			default:
				buf.append(ch);
			}
		}
		return buf.toString();
	}
}
