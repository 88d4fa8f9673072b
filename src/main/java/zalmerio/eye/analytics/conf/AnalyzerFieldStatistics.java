/*
 * Base for statistics that merge two AnalyzerInfo values into one. A static table maps the keys
 * AVG, MAX, MIN and TOTAL to subclass names, and getAnalyzerFieldStatistics creates a new instance
 * by key. addAnalyzerInfo clones its input before merging, so neither argument is changed, then
 * passes the copy to the subclass's updateAnalyzerInfo.
 */
package zalmerio.eye.analytics.conf;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.analyzer.impl.statistics.AvgStatistics;
import zalmerio.eye.analytics.analyzer.impl.statistics.MaxStatistics;
import zalmerio.eye.analytics.analyzer.impl.statistics.MinStatistics;
import zalmerio.eye.analytics.analyzer.impl.statistics.TotalStatistics;
import zalmerio.eye.util.Configurator;

public abstract class AnalyzerFieldStatistics {
	private static HashMap classes = new HashMap();
	static {
		classes.put("AVG", AvgStatistics.class.getName());
		classes.put("MAX", MaxStatistics.class.getName());
		classes.put("MIN", MinStatistics.class.getName());
		classes.put("TOTAL", TotalStatistics.class.getName());
	}

	public static AnalyzerFieldStatistics getAnalyzerFieldStatistics(final String key) {
		String classKey = (String)classes.get(key);
		// Unknown keys return null; AnalyzerField skips such entries.
		if (classKey == null || classKey.length() <= 0) {
			return null;
		}
		return (AnalyzerFieldStatistics)Configurator.createInstance(classKey);
	}

	public AnalyzerInfo addAnalyzerInfo(AnalyzerInfo info, AnalyzerInfo infoToAdd) {
		if (info == null && infoToAdd == null) {
			return null;
		}

		// When only infoToAdd exists, a copy of it is the result; when only info exists, a plain
		// copy of info is returned unchanged.
		if (info == null) {
			return (AnalyzerInfo)infoToAdd.clone();
		}

		AnalyzerInfo result = (AnalyzerInfo)info.clone();
		if (infoToAdd != null) {
			updateAnalyzerInfo(result, infoToAdd);
		}
		return result;
	}

	protected abstract void updateAnalyzerInfo(final AnalyzerInfo info, final AnalyzerInfo infoToAdd);

	/**
	 * Sums the two counts into info, e.g. 3 and 4 give 7; the int sum wraps on overflow.
	 */
	protected void updateAnalyzerInfoCount(final AnalyzerInfo info, final AnalyzerInfo infoToAdd) {
		final int infoCount = info.getCount();
		final int infoToAddCount = infoToAdd.getCount();
		info.setCount(infoCount + infoToAddCount);
	}

	public abstract String getKey();
}
