package zalmerio.eye.system.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogDataInfoStatistics;
import zalmerio.eye.system.SystemOverviewData;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

/** The shipped system health settings name the collection monitor, whose run writes the overview's data trend. */
public class CollectionMonitorTest {

	@BeforeClass
	public static void siteRootWithShippedSettings() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
	}

	@Test
	public void collectionMonitorWritesTheDataTrend() throws IOException {
		SystemHealthMonitorConfiguration config = ZalmeRioSystemHealth.getInstance().getConfig().getMonitorsConfig().getConfig("monitor_collection");
		ZalmeRioSystemHealthMonitor monitor = new ZalmeRioSystemHealthMonitorManager().createMonitor(config);
		monitor.monitor();

		String trend = new String(Files.readAllBytes(new File(SystemOverviewData.OVERVIEW_DATA_FILE_PATH).toPath()));
		assertTrue(trend, trend.contains("\"overallDataCollectedPastPeriod\""));
	}

	@Test
	public void shortHistoryEndsAtTodaysSlot() throws IOException {
		LogDataInfoStatistics stat = new LogDataInfoStatistics();
		stat.setDailyList(new LogDataInfoStatistics.LongSizesList(0, new long[] {5, 7}));
		LogDataInfo dataInfo = new LogDataInfo("log1");
		dataInfo.setStatistics(stat);
		LogInfo info = new LogInfo(null);
		info.setLogDataInfo(dataInfo);

		SystemOverviewData overview = new SystemOverviewData();
		overview.checkUpdateLogs(info);

		double[] days = overview.getOverallDataCollectedPastPeriod();
		assertArrayEquals(new double[] {7, 5}, new double[] {days[28], days[29]}, 0);
	}
}
