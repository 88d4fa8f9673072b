package zalmerio.eye.util.hosts.measurements.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.config.Configuration;
import zalmerio.eye.util.hosts.measurements.impl.HostCpu;
import zalmerio.eye.util.hosts.measurements.impl.HostMemory;

/** The output of "free" or "mpstat" taken from a Unix host becomes a memory or CPU measurement. */
public class UnixMeasurementExecutionHelperTest {

	@BeforeClass
	public static void siteRoot() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
	}

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	@Test
	public void freeOutputGivesTotalFreeAndUsage() throws Exception {
		String result = "2024-03-01 10:15:00\n"
				+ "              total        used        free      shared  buff/cache   available\n"
				+ "Mem:           8000        2000        5000         100        1000        5800\n"
				+ "Swap:          2000           0        2000\n";
		HostMemory memory = (HostMemory) UnixMeasurementExecutionHelper.createHostMeasurementFromResult(
				null, "Linux", result, "memory", UnixMeasurementExecutionHelper.FREE_COMMAND, DATE_FORMAT);
		assertEquals(8000L, memory.getTotalMemory());
		assertEquals(5000L, memory.getFreeMemory());
		assertEquals(25.0, memory.getMemoryUsagePercentage(), 0.001);
	}

	@Test
	public void mpstatOutputGivesTheTotalCpuLoad() throws Exception {
		String result = "2024-03-01 10:15:00\n"
				+ "Linux (host1) \t03/01/2024 \t_x86_64_\t(4 CPU)\n"
				+ "10:15:01 AM  CPU    %usr   %nice    %sys %iowait    %irq   %soft  %steal  %guest   %idle\n"
				+ "10:15:01 AM  all    2.00    0.50    1.50    0.00    0.00    0.00    0.00    0.00   96.00\n";
		HostCpu cpu = (HostCpu) UnixMeasurementExecutionHelper.createHostMeasurementFromResult(
				null, "Linux", result, "cpu", UnixMeasurementExecutionHelper.MPSTAT_COMMAND, DATE_FORMAT);
		assertEquals("CPU", cpu.getCpuId());
		assertEquals(4.0, cpu.getCpuLoadPercentage(), 0.001);
	}

	@Test
	public void outputWithoutADateIsRejected() {
		String result = "no date here\nMem:           8000        2000        5000\n";
		try {
			UnixMeasurementExecutionHelper.createHostMeasurementFromResult(
					null, "Linux", result, "memory", UnixMeasurementExecutionHelper.FREE_COMMAND, DATE_FORMAT);
			fail("a result without its timestamp must not give a measurement");
		} catch (Exception expected) {
			assertEquals("Failed to fetch memory data", expected.getMessage());
		}
	}
}
