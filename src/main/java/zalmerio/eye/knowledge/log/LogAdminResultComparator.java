/*
 * Ranks log-admin results so that sorting puts the preferred candidate first; a negative return
 * places r1 before r2. The typed compare checks these in order: date use among strong pattern
 * results, unset accuracy, accuracy within the same priority, and presence of an XML template. It
 * then checks source type, line accuracy or date position, date weight, column count and finally
 * source name.
 */
package zalmerio.eye.knowledge.log;

import java.io.Serializable;
import java.util.Comparator;

public class LogAdminResultComparator implements Comparator, Serializable {

	static final long serialVersionUID = -4503990066668889259L;

	/**
	 * Any null argument yields 1, and objects that are not both results fall back to the
	 * difference of their hash codes.
	 */
	public int compare(Object o1, Object o2) {
		if (o1 == o2) return 0;
		if (o1 == null) return 1;
		if (o2 == null) return 1;
		if (o1 instanceof LogAdminResult && o2 instanceof LogAdminResult) {
			LogAdminResult r1 = (LogAdminResult)o1;
			LogAdminResult r2 = (LogAdminResult)o2;
			return this.compare(r1, r2);
		}
		return (o1.hashCode() - o2.hashCode());
	}

	public int compare(LogAdminResult r1, LogAdminResult r2) {
	    double result;
		// When both scores are above 20 and both results have patterns, a date-using result ranks
		// first. Between two date users, the one without a timestamp comes first, and then a date
		// weight of exactly 0.1 goes after the other. Ties fall through to the checks below.
		if (r1.getAccuracyLevel() > 20 && r2.getAccuracyLevel() > 20 &&
            r1.getZalmerioPattern() != null && r2.getZalmerioPattern() != null) {
			if (r1.isUseDate() != r2.isUseDate()) {
				return (r1.isUseDate() ? -1: 1);
			}
			if (r1.isUseDate() && r2.isUseDate() &&
				r1.isUseTimestamp() != r2.isUseTimestamp()) {
				return (!r1.isUseTimestamp() ? -1: 1);
			}
			if (r1.isUseDate() && r2.isUseDate() &&
				r1.getDateWeight() != r2.getDateWeight()) {
                if (r1.getDateWeight() == 0.1) return 1;
                if (r2.getDateWeight() == 0.1) return -1;
			}

		}
		// Unset accuracy (-1) goes last, and two unset results are equal with no further checks.
		if (r2.getAccuracyLevel() == -1) return (r1.getAccuracyLevel() == -1 ? 0: -1);
		if (r1.getAccuracyLevel() == -1) return 1;
		// This flag is true when both priorities are the same; the accuracy
		// difference decides only when the priorities are the same.
		boolean isSamePriorities = (r1.isLowPriority() == r2.isLowPriority());
		result = r2.getAccuracyLevel() - r1.getAccuracyLevel();
		if (isSamePriorities && result != 0) return (result > 0 ? 1: -1);
		// When priorities differ or accuracy ties, a result with an XML template ranks before one
		// without.
		if (r1.getXmlLogTemplate() != r2.getXmlLogTemplate()) {
			if (r1.getXmlLogTemplate() == null) return 1;
			if (r2.getXmlLogTemplate() == null) return -1;
		}
		if (r1.getXmlLogTemplate() != r2.getXmlLogTemplate()) {
			if (r1.getXmlLogTemplate() == null) return 1;
			if (r2.getXmlLogTemplate() == null) return -1;
		}
		// Higher source type first, e.g. TEMPLATE_SOURCE_TYPE 4 before LOG_SOURCE_TYPE 1.
		if (r1.getSourceType() != r2.getSourceType()) {
			if (r2.getSourceType() > r1.getSourceType()) return 1;
			return -1;
		}
		// Nonzero only when both line levels are positive and at least one exceeds 20: the smaller
		// over the larger, times 100. For example, 30 and 10 give 33.3.
		double accurracyLevelDiff = 0.0d;
		if (r1.getAccuracyLinesLevel() > 0 && r2.getAccuracyLinesLevel() > 0 &&
				(r1.getAccuracyLinesLevel() > 20 || r2.getAccuracyLinesLevel() > 20)
		) {
			if (r1.getAccuracyLinesLevel() > r2.getAccuracyLinesLevel()) {
				accurracyLevelDiff = 100.0d * (r2.getAccuracyLinesLevel()/r1.getAccuracyLinesLevel());
			} else {
				accurracyLevelDiff = 100.0d * (r1.getAccuracyLinesLevel()/r2.getAccuracyLinesLevel());
			}
		}
		// With no such ratio, e.g. line levels 10 and 15, the lower date position wins before line
		// accuracy is checked.
		if (accurracyLevelDiff == 0) {
			result = r1.getDatePosition() - r2.getDatePosition();
			if (result != 0) return (result > 0 ? 1: -1);
		}
		// Then higher line accuracy, higher date weight and more columns each win in turn.
		result = r2.getAccuracyLinesLevel() - r1.getAccuracyLinesLevel();
		if (result != 0) return (result > 0 ? 1: -1);
		result = r2.getDateWeight() - r1.getDateWeight();
		if (result != 0) return (result > 0 ? 1: -1);

		result = r2.getNumColumns() - r1.getNumColumns();
		if (result != 0) return (result > 0 ? 1: -1);
        String source1 = r1.getSourceName();
        String source2 = r2.getSourceName();
		if (source1 == source2) return 0;
		if (source1 == null) return 1;
		if (source2 == null) return -1;
		if (source1.equals(source2)) return 0;
		// For two different non-null names, "Automatic Suggestion" ranks after the other name;
		// every other pair ties, so the sort keeps their order.
		if (source2.equals("Automatic Suggestion")) return -1;
		if (source1.equals("Automatic Suggestion")) return 1;
		return 0;
	}
}
