package zalmerio.eye.data.log.files;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import zalmerio.eye.data.util.FileFilterConfiguration;

/** The files limit and the exclusion of the newest files of a log's file filter. */
public class MultiFilesDataSourceTest {

	@Test
	public void aLimitAboveTheFileCountKeepsAllFilesButTheExcludedLast() {
		FileFilterConfiguration filter = new FileFilterConfiguration();
		filter.setFilesLimit(5);
		filter.setExcludeLast(1);
		MultiFilesDataSource ds = new MultiFilesDataSource();
		ds.setFileFilterConfiguration(filter);
		assertEquals(Arrays.asList("a.log", "b.log"), ds.filterFilesByFilesLimit(new ArrayList<>(Arrays.asList("a.log", "b.log", "c.log"))));
	}
}
