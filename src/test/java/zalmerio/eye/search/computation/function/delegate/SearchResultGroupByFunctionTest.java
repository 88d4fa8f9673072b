package zalmerio.eye.search.computation.function.delegate;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Group keys of an event whose list column comes before a plain column. */
public class SearchResultGroupByFunctionTest {

	@Test
	public void listBeforePlainColumnKeepsEveryGroup() {
		SearchResultGroupByFunction groupBy = new SearchResultGroupByFunction();
		List keys = groupBy.getGroupByValues(new Object[] {Arrays.asList("x", "y"), "b"});
		assertEquals(2, keys.size());
		assertEquals(Arrays.asList("x", "b"), Arrays.asList(((SearchResultGroupByValue) keys.get(0)).getData()));
		assertEquals(Arrays.asList("y", "b"), Arrays.asList(((SearchResultGroupByValue) keys.get(1)).getData()));
	}
}
