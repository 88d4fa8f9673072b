package zalmerio.eye.knowledge.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Of two results of the same priority class the more accurate one ranks first; of two results of
 * different priority classes the high-priority one does.
 */
public class LogAdminResultComparatorTest {

	private static LogAdminResult result(int sourceType, double accuracy) {
		LogAdminResult result = new LogAdminResult();
		result.setSourceType(sourceType);
		result.setAccuracyLevel(accuracy);
		return result;
	}

	@Test
	public void accuracyRanksResultsOfTheSamePriority() {
		LogAdminResultComparator comparator = new LogAdminResultComparator();
		LogAdminResult accurate = result(LogAdminResult.PATTERN_SUGGESTION_SOURCE_TYPE, 90);
		LogAdminResult lessAccurate = result(LogAdminResult.TEMPLATE_SOURCE_TYPE, 50);
		assertEquals(-1, comparator.compare(accurate, lessAccurate));
		assertEquals(1, comparator.compare(lessAccurate, accurate));
		assertEquals(1, comparator.compare(result(LogAdminResult.LOG_SOURCE_TYPE, 90), lessAccurate));
	}
}
