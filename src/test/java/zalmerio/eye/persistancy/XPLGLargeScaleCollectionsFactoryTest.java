package zalmerio.eye.persistancy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/** Search results: a table view keeps a slice of its rows in a new large-scale list. */
public class XPLGLargeScaleCollectionsFactoryTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void aSmallListStartsWithTheRowsItIsGiven() {
		List<String> rows = Arrays.asList("r1", "r2", "r3");
		List<String> list = XPLGLargeScaleCollectionsFactory.createLargeScaleList(
				LargeScaleListInitRequest.<String>builder().setExistingCollection(rows).build());
		assertEquals(rows, list);
	}

	@Test
	public void aStoredListKeepsEqualRowsWhenSorted() {
		List<String> list = XPLGLargeScaleCollectionsFactory.createLargeScaleList(
				LargeScaleListInitRequest.<String>builder().setExistingCollection(Arrays.asList("b", "a", "b")).setIsForceLargeScale(true).build());
		list.sort(Comparator.naturalOrder());
		assertEquals(Arrays.asList("a", "b", "b"), list);
	}
}
