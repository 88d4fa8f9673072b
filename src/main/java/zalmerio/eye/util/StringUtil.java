package zalmerio.eye.util;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class StringUtil {
	/**
	 * log object
	 */
	static Logger log = Logger.getLogger(StringUtil.class);

	/**
	 * Simple comparators for strings
	 */
	private static SimpleStringComparator SIMPLE_STRING_COMPARATOR = new SimpleStringComparator();

	private String s = "";

	public StringUtil() {
	}

	public StringUtil(String s) {
		this.s = s;
	}

	/** Returns a delimited list for a collection */
	public static String getDelimitedListFromCollection(Collection c,
			String begin, String end, String del) {
		if (c == null)
			return null;
		if (del == null || del.equals(""))
			del = ",";
		StringBuffer sb = new StringBuffer("");
		if (begin != null)
			sb.append(begin);
		Iterator it = c.iterator();
		boolean isEmpty = true;
		while (it.hasNext()) {
			if (!isEmpty) {
				sb.append(del);
			}
			// Every element must be a String, otherwise ClassCastException.
			sb.append((String) it.next());
			isEmpty = false;
		}
		if (end != null)
			sb.append(end);
		return sb.toString();
	}

	/** Truncates a string */
	public static String truncate(String s, int maxNumOfChars) {
		// Zero or a negative limit means no truncation. A null s throws.
		if (maxNumOfChars > 0 && maxNumOfChars < s.length()) {
			return s.substring(0, maxNumOfChars);
		}
		return s;
	}

	/**
	 * Splits a string to an array of strings
	 * 
	 * @param s
	 *            string to split
	 * @param sep
	 *            separator
	 * @param includeInner
	 *            boolean, if true the inner strings will be trimmed. This adds
	 *            performance penalty.
	 * @return an array containing each sub string from s
	 */
	public static String[] trimSplit(String s, String sep, boolean includeInner) {
		// sep is a regular expression, so characters like "." or "|" need escaping.
		String[] split = s.trim().split(sep);
		if (includeInner) {
			for (int i = 0; i < split.length; i++) {
				split[i] = split[i].trim();
			}
		}
		return split;
	}

	/**
	 * Splits a string to an array of strings
	 * 
	 * @param s
	 *            string to split
	 * @param sep
	 *            separator
	 * @return an array containing each sub string from s
	 */
	public static String[] trimSplit(String s, String sep) {
		return trimSplit(s, sep, false);
	}

	/**
	 * Extract a list of words from a collection
	 * 
	 * @param l
	 *            wordlist to parse
	 * @return a string
	 */
	public static String extractWordList(List l) {
		StringBuffer sb = new StringBuffer();
		Iterator it = l.iterator();
		while (it.hasNext()) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append((String) it.next());
		}
		return sb.toString();
	}

	/**
	 * Class that represents a char stack
	 */
	class CharStack {
		LinkedList list = new LinkedList();

		public void push(char c) {
			list.addFirst(new Character(c));
		}

		public char top() {
			return ((Character) list.getFirst()).charValue();
		}

		public char pop() {
			return ((Character) list.removeFirst()).charValue();
		}

		public boolean isEmpty() {
			return list.isEmpty();
		}

		public String toString() {
			LinkedList temp = new LinkedList(list);
			StringBuffer result = new StringBuffer();
			while (!temp.isEmpty()) {
				result.append(((Character) temp.removeLast()).charValue());
			}
			return result.toString();
		}
	}

	public CharStack stack() {
		return new CharStack();
	}

	/**
	 * Examines a string looking for matches for "( )" , "[ ]", "{ }". * Returns
	 * a trimmed down list of characters that are not balanced for the * given
	 * string. It uses two stacks, one will save all the characters * and the
	 * other one will help us on the balancing.
	 */
	public String matchBrackets() {
		// stack keeps every character read, bracketStack only the brackets still open or
		// unmatched. A matching closer pops back through its opener on stack. For "a(b)c]" the
		// result is "ac]".
		CharStack stack = stack(), bracketStack = stack();
		char c = ' ';
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			stack.push(c);
			switch (c) {
			case '(':
				bracketStack.push(c);
				break;
			case ')':
				if (!bracketStack.isEmpty() && (bracketStack.top() == '(')) {
					// This repeats the condition already checked in the enclosing if.
					if (!bracketStack.isEmpty()) {
						bracketStack.pop();
						while (stack.top() != '(') {
							stack.pop();
						}
						stack.pop();
					}
				} else {
					bracketStack.push(c);
				}
				break;
			case '[':
				bracketStack.push(c);
				break;
			case ']':
				if (!bracketStack.isEmpty() && bracketStack.top() == '[') {
					if (!bracketStack.isEmpty()) {
						bracketStack.pop();
						while (stack.top() != '[') {
							stack.pop();
						}
						stack.pop();
					}
				} else
					bracketStack.push(c);
				break;
			case '{':
				bracketStack.push(c);
				break;
			case '}':
				if (!bracketStack.isEmpty() && bracketStack.top() == '{') {
					if (!bracketStack.isEmpty()) {
						bracketStack.pop();
						while (stack.top() != '{') {
							stack.pop();
						}
						stack.pop();
					}
				} else
					bracketStack.push(c);
				break;
			}
		}
		// Any non-empty result still contains matched text between unmatched brackets, since only
		// balanced pairs are removed.
		if (bracketStack.isEmpty())
			return "";
		return stack.toString();
	}

	public String getS() {
		return s;
	}

	public void setS(String string) {
		s = string;
	}

	public static String stringify(String s) {
		if (s == null) {
			return "null";
		} else if (s.isEmpty()) {
			return "";
		} else {
			return s;
		}
	}

	public static String toTrimmedLowerCase(String s) {
		if (isEmpty(s)) {
			return s;
		}
		return s.trim().toLowerCase();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isAllNotEmpty(String... strings) {
		if (strings == null) {
			return false;
		}
		for (String string : strings) {
			if (isEmpty(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The given strings that are not empty, in order; an empty list when there are none.
	 */
	public static List<String> convertToNonEmptyStringList(String... strings) {
		List<String> list = new LinkedList<String>();
		if (strings == null) {
			return list;
		}
		for (String string : strings) {
			if (isNotEmpty(string)) {
				list.add(string);
			}
		}
		return list;
	}

	public static boolean isTrimmedEmpty(String s) {
		return isEmpty(s) || s.trim().length() == 0;
	}

	public static boolean isTrimmedNotEmpty(String s) {
		return !isTrimmedEmpty(s);
	}

	public static boolean isTrue(String s) {
		return "true".equals(s);
	}

	public static boolean isFalse(String s) {
		return "false".equals(s);
	}

	/**
	 * Searches the string to find and return the order of the MessageFormat
	 * parameters in the previous string. the method returns the position of a
	 * format cell in the list of format cells, or -1 for missing cells ( Ex:
	 * "{2} is {1} years" will return {-1,1,0} )
	 * 
	 * @param message
	 *            the message format to analyse
	 * @return an array of postions that refer to format positions in the string
	 * @throws Exception
	 *             an exception if an error occurs
	 */
	public static int[] getCellPositions(String message) throws Exception {
		// {0} , {1, bdmdsqf} {2...}
		Pattern p = Pattern.compile("\\{\\d+(\\s*[^\\}])*\\}");
		Matcher m = p.matcher(message);
		HashMap map = new HashMap();
		int maxPosition = -1;
		int counter = 0;
		while (m.find()) {
			String s = m.group();
			if (s.indexOf(",") != -1) {
				s = s.substring(1, s.indexOf(","));
			} else {
				s = s.substring(1, s.length() - 1);
			}
			int pos = Integer.parseInt(s);
			if (pos > maxPosition) {
				maxPosition = pos;
			}
			// If an index repeats, only the last occurrence's order is kept.
			map.put(s, new Integer(counter));
			counter++;
		}

		// With no cells maxPosition stays -1, so an empty array comes back.
		int[] result = new int[maxPosition + 1];
		for (int i = 0; i <= maxPosition; i++) {
			Integer position = (Integer) map.get(Integer.toString(i));
			if (position != null) {
				result[i] = position.intValue();
			} else {
				result[i] = -1;
			}
		}

		return result;

	}

	/**
	 * This method replace the variables inserted in a MessageFormat string with
	 * some elements. It enables to get in every {..} cell -ip submask to get ip
	 * submask Example : if the ip of the computer is 203.0.113.12 a string like
	 * "c:\\temp\\{ip,1}" will be replaced by "c:\\temp\\203" a string like
	 * "c:\\temp\\{ip,1}_{ip,3}_{other,2}" will be replaced by
	 * "c:\\temp\\203_113_{other,2}" a string like "c:\\temp\\{ip,1}_{ip,3}}" will
	 * be replaced by "c:\\temp\\203_113}"
	 * 
	 * @param path
	 * @return the path with the ip cells replaced, or the original path on failure
	 */
	public static String replaceIpAddressInPath(String path) {
		if (path == null) {
			return null;
		}

		try {
			Pattern p = Pattern.compile("\\{[^\\{]*\\}");
			Matcher m = p.matcher(path);
			InetAddress addr = InetAddress.getLocalHost();
			String hostname = addr.getHostAddress();
			StringBuffer sb = new StringBuffer();
			int end = 0;
			if (hostname != null && hostname.length() > 0) {
				// Get ip submasks in an array
				MessageFormat mf = new MessageFormat("{0}.{1}.{2}.{3}");
				// The four octets of an IPv4 literal. An IPv6 local address fails to parse and the
				// whole path comes back unchanged through the catch.
				Object[] os = mf.parse(hostname);
				while (m.find()) {
					if (end < m.start()) {
						sb.append(path.substring(end, m.start()));
					}
					String g = m.group();
					// Cells without both "ip" and a comma are copied back verbatim, braces
					// included.
					if (g.indexOf("ip") != -1 && g.indexOf(",") != -1) {
						g = g.substring(1, g.length() - 1);
						// The number after the comma is 1-based, so "{ip,1}" takes the first
						// octet. A value outside 1..4 throws and returns the original path.
						int index = Integer.parseInt(g.substring(g.indexOf(",") + 1));
						String ipSubMask = (String) os[index - 1];// contains
						// an ip
						// submask
						sb.append(ipSubMask);
					} else {
						sb.append(g);
					}
					end = m.end();
				}
			}
			// Appends the text after the last cell, or the whole path when no cell matched.
			if (end < path.length()) {
				sb.append(path.substring(end));
			}

			return sb.toString();
		} catch (Exception e) {
			log.error("failed to replace ip submasks in path " + path);
			return path;
		}
	}
	
	/**
	 * This method makes the first letter of a string uppercase
	 * @param s String as an input
	 * @return New String with first character uppercase
	 */
	public static String capitalizeFirstLetter(String s) {
	  // Throws on null or an empty string.
	  return s.substring(0,1).toUpperCase() + s.substring(1);
	}
	
	public static boolean equals(String s1, String s2) {
		if (s1 == s2) {
			return true;
		} else if (s1 != null) {
			return s1.equals(s2);
		} else {
			return false;
		}
	}

	public static boolean equalsIgnoreCase(String s1, String s2) {
		if (s1 == s2) {
			return true;
		} else if (s1 != null) {
			return s1.equalsIgnoreCase(s2);
		} else {
			return false;
		}
	}

	public static class SimpleStringComparator implements Comparator<String> {

		@Override
		public int compare(String str1, String str2) {
			if (str1 == str2) {
				return 0;
			} else if (str1 != null) {
				// With str1 non-null and str2 null, compareTo throws NullPointerException, so
				// nulls sort first only as str1.
				return str1.compareTo(str2);
			} else {
				return -1;
			}
		}

	}

	public static int compare(String str1, String str2) {
		return SIMPLE_STRING_COMPARATOR.compare(str1, str2);
	}

	public static long parseLong(String s1, long defaultValue) {
		if (isEmpty(s1)) {
			return defaultValue;
		}
		
		try {
			return Long.parseLong(s1);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static void main(String[] args) {
		String s = "c:\\temp\\{string}";
		System.out.println(replaceIpAddressInPath(s));
	}
}
