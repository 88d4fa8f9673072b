package zalmerio.logic.data.cleaners;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The sweepers keep data for the configured retention: aggregates in days, history in hours. */
public class DataCleanerTest {

	@Test
	public void retentionIsKeptInDaysAndHoursWithoutOverflow() {
		DataCleanerConfiguration conf = DataCleanerConfiguration.getInstance();
		conf.setAggDaysToKeep(7);
		conf.setTranHistoryToKeep(720);
		conf.setAggDaysToKeepCron("0 0 1 * * ?");
		conf.setAggHoursToKeepCron("0 0 1 * * ?");
		conf.setTranErrorToKeepCron("0 0 1 * * ?");
		conf.setTranHistoryToKeepCron("0 0 1 * * ?");
		DataCleaner cleaner = new DataCleaner(null);
		cleaner.setDataService(conf);
		cleaner.init();

		assertEquals(7L * 24 * 60 * 60 * 1000, cleaner.sweepers[0].detail.getJobDataMap().get("periodToKeep"));
		assertEquals(720L * 60 * 60 * 1000, cleaner.sweepers[3].detail.getJobDataMap().get("periodToKeep"));
	}
}
