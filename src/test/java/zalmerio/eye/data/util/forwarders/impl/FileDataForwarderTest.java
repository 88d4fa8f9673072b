package zalmerio.eye.data.util.forwarders.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.data.util.ZalmerioDataMessage;

/** File forwarding: records are appended to the period's file under the prefix in the target folder. */
public class FileDataForwarderTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordsAreWrittenToThePeriodFile() throws Exception {
		File dir = new File(tmp.getRoot(), "out/fwd");
		FileDataForwarder forwarder = new FileDataForwarder(dir.getAbsolutePath());
		forwarder.setFilePrefix("app.");
		long now = System.currentTimeMillis();
		assertTrue(forwarder.forwardData(new ZalmerioDataMessage(1, "src1", now, "first line")));
		assertTrue(forwarder.forwardData(new ZalmerioDataMessage(1, "src1", now, null)));
		assertTrue(forwarder.forwardData(new ZalmerioDataMessage(1, "src1", now, "second line")));
		forwarder.close();

		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("app\\.\\d{12}\\.log"));
		assertEquals(Arrays.asList("first line", "second line"), Files.readAllLines(files[0].toPath()));
	}
}
