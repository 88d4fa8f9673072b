/*
 * Turns raw text into a browsable log: the text is split into at most max trimmed lines, and a
 * record pattern is either passed in or detected from those lines with PatternDetector. A
 * SimpleLogBrowserBuilder is then given the name, the pattern and a StringsDataSource over the
 * lines, and it yields a LogBrowsingManager. Pattern detection falls back to "{string}" when there
 * is no data or no match.
 */
package zalmerio.rapideye;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder;
import zalmerio.eye.data.log.StringsDataSource;
import zalmerio.eye.smart.patternrec.PatternDetector;
import zalmerio.eye.smart.patternrec.PatternInput;
import zalmerio.eye.smart.patternrec.PatternOutput;

public class LogCreator {

	/**
	 * Upper bound on entries kept by getArrayFromString; later lines are dropped, so with max 200
	 * a 500-line text yields 200 entries.
	 */
	public int max = 200;

	/**
	 * Creates a string array from a single string. Each non-empty line becomes
	 * a trimmed entry of the array, up to max entries.
	 */
	public String[] getArrayFromString(String str) {
		ArrayList list = new ArrayList();
		if (str == null)
			return new String[0];
		String sep = "\n";
		StringTokenizer token = new StringTokenizer(str, sep);
		String s = "";
		// StringTokenizer skips empty runs between newlines, but a line of only spaces still
		// becomes an empty entry because trimming comes after tokenizing; trim also removes a
		// trailing carriage return.
		while (token.hasMoreTokens() && list.size() < max) {
			s = token.nextToken();
			s = s.trim();
			list.add(s);
		}
		String array[] = new String[list.size()];
		array = (String[]) list.toArray(array);
		return array;
	}

	public LogBrowsingManager createLogBrowsing(String name, String[] data) {

		SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
		builder.setName(name);
		builder.setLogDescription("Rapid Log");
		String pattern = getFirstMatchPattern(data);
		builder.addRecordPattern(pattern);

		StringsDataSource source = new StringsDataSource(data);
		builder.setLogDataSource(source);
		try {
			builder.updateBuilder();
			LogBrowsingManager lbn = builder.getLogBrowserManager();
			lbn.setUsingProxy(false);
			return lbn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public LogBrowsingManager createLogBrowsing(String name, String[] data,
			String _pattern) {
		SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
		builder.setName(name);
		builder.setLogDescription("Rapid Log");
		String pattern = _pattern;
		builder.addRecordPattern(pattern);

		StringsDataSource source = new StringsDataSource(data);
		builder.setLogDataSource(source);
		try {
			builder.updateBuilder();
			LogBrowsingManager lbn = builder.getLogBrowserManager();
			lbn.setUsingProxy(false);
			return lbn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected String getFirstMatchPattern(String data[]) {
		if (data == null || data.length == 0)
			return "{string}";
		PatternInput input = new PatternInput(data);
		PatternDetector prec = new PatternDetector();
		PatternOutput out = prec.process(input);
		// A null output and an empty result list both lead to the fallback pattern below.
		List pl = (out != null) ? out.getResult() : null;
		if (pl != null && pl.size() >= 1) {
			return pl.get(0).toString().trim();
		} else
			return "{string}";

	}

	/**
	 * Returns two entries, the result lists of the two outputs of processAndGetBothFormats in that
	 * order; null or empty input gives an empty list instead.
	 */
	public List getMatchingPatterns(String data[]) {
		if (data == null || data.length == 0)
			return new LinkedList();
		PatternInput input = new PatternInput(data);
		PatternDetector prec = new PatternDetector();
		PatternOutput out[] = prec.processAndGetBothFormats(input);
		ArrayList pl = new ArrayList();
		pl.add(out[0].getResult());
		pl.add(out[1].getResult());
		return pl;

	}

	public LogBrowsingManager createXMLLogBrowsing(String name, String[] data) {

		XMLLogBrowserBuilder builder = new XMLLogBrowserBuilder();

		builder.setName(name);
		builder.setLogDescription("Rapid Log");
		return null;
	}

}
