package zalmerio.eye.util.hosts.measurements.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.media.telsh.config.SshConfigurationQuery;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.measurements.impl.HostCpu;
import zalmerio.eye.util.hosts.measurements.impl.HostMemory;

/** J36: the output of "free" taken from a Unix host becomes a memory measurement. */
public class UnixMeasurementExecutionHelperTest {

	@BeforeClass
	public static void siteRootWithSshSettings() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
		File ssh = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/ssh/ssh.xml");
		ssh.getParentFile().mkdirs();
		Files.copy(new File("src/main/webapp/conf/general/ssh/ssh.xml").toPath(), ssh.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * What UnixMeasurementExecuter.runLocalCommand does for "localhost", from behind ExeTask's
	 * licence check: each part of "date command;measurement command" runs as its own process.
	 */
	private static String runLocally(String combined) {
		StringBuilder sb = new StringBuilder();
		for (String cmd : ZalmerioUtil.split(combined, ";")) {
			ExeTask exe = new ExeTask(true);
			exe.setRetriveOutput(true);
			exe.setWriteToEvent(false);
			exe.setExePath(ZalmerioUtil.replaceAll(cmd, "'", ""));
			exe.executeExe();
			sb.append(exe.getOutput());
		}
		return sb.toString();
	}

	@Test
	public void thisHostIsMeasuredWithTheShippedCommands() throws Exception {
		SshUtil sshUtil = new SshUtil(SshConfigurationQuery.createSshConfigurationQuery("localhost"));
		String dateCmd = sshUtil.getProperty("hostMeasurements.dateCmd");
		String dateFormat = sshUtil.getProperty("hostMeasurements.dateFormat");

		String cpuCmd = UnixMeasurementExecutionHelper.getCommand(sshUtil, "cpu");
		HostCpu cpu = (HostCpu) UnixMeasurementExecutionHelper.createHostMeasurementFromResult(sshUtil, "Linux",
				runLocally(dateCmd + ";" + cpuCmd), "cpu", UnixMeasurementExecutionHelper.getCommandKey(cpuCmd, "cpu"), dateFormat);
		assertEquals("CPU", cpu.getCpuId());
		assertTrue(cpu.getCpuLoadPercentage() >= 0);

		String memoryCmd = UnixMeasurementExecutionHelper.getCommand(sshUtil, "memory");
		HostMemory memory = (HostMemory) UnixMeasurementExecutionHelper.createHostMeasurementFromResult(sshUtil, "Linux",
				runLocally(dateCmd + ";" + memoryCmd), "memory", UnixMeasurementExecutionHelper.getCommandKey(memoryCmd, "memory"), dateFormat);
		assertTrue(memory.getTotalMemory() > 0);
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
