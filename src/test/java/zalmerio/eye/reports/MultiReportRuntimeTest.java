package zalmerio.eye.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import zalmerio.eye.util.XMLUtil;

/** A stored multi report run read back: each report's run keeps only what its own element holds. */
public class MultiReportRuntimeTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void aChildRunTakesNothingOfTheParentRun() throws Exception {
		MultiReportRuntime runtime = new MultiReportRuntime();
		runtime.setBaseFile(Files.createTempDirectory("runtime").toFile());
		runtime.setConfiguration(XMLUtil.parseString(
				"<ReportRuntime id=\"all\" startTime=\"5000\"><ExecutionInfo/><ReportRuntime id=\"station1\"/></ReportRuntime>"));

		ReportRuntime child = (ReportRuntime) runtime.getReportRuntimes().get(0);
		assertEquals(-1, child.getStartTime());
		assertNull(child.getExecutionInfo());
	}
}
