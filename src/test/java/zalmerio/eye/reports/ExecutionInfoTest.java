package zalmerio.eye.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Test;

/** Execution intervals: the union of two infos and the check that results cover a range. */
public class ExecutionInfoTest {

	private static ExecutionResult result(String name, long start, long end) {
		return new ExecutionResult(name, name, "Log", null, start, end);
	}

	@Test
	public void unionKeepsIntervalsOfTheOtherInfoAfterThisOneEnds() {
		ExecutionInfo mine = new ExecutionInfo(false);
		mine.addToExecutionList(result("a", 0, 10000));
		ExecutionInfo other = new ExecutionInfo(false);
		other.addToExecutionList(result("b", 20000, 30000));
		other.addToExecutionList(result("c", 40000, 50000));

		List union = mine.addExecutionInfo(other).getExecutionList();
		assertEquals(3, union.size());
		assertEquals(50000, ((ExecutionResult) union.get(2)).getEndTime());
	}

	@Test
	public void oneResultCoveringTheWholeRangeIsFound() {
		ExecutionResult[] results = { result("a", 0, 100000) };
		List[] lists = ExecutionResult.checkExecutions(1000, 90000, results);
		assertNotNull(lists);
		assertEquals(1, lists[0].size());
	}
}
