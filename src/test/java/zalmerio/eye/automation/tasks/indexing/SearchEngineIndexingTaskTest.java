package zalmerio.eye.automation.tasks.indexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Trigger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentsInfo;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;

/**
 * Indexing: the system schedule "4" runs the search engine indexing task, which indexes the
 * two collected logs of the user into the segmented index that the searcher opens. The task stops
 * at the licence check; the test runs what follows it (executeJobs).
 */
public class SearchEngineIndexingTaskTest {

	private static TwoLogsFixture logs;

	@BeforeClass
	public static void twoCollectedLogs() throws Exception {
		logs = TwoLogsFixture.create("SearchEngineIndexingTaskTest-root");
		logs.addLogs();
		logs.collect();
	}

	@Test
	public void scheduledTaskIndexesBothLogs() throws Exception {
		XpoScheduledOperation schedule = ZalmeRioScheduleFactory.getSchdulingManager().getScheduedOp("4");
		assertNotNull("system schedule of the indexing task", schedule);
		assertTrue(schedule.isActive());
		Trigger trigger = schedule.getTriggers().get(0);
		assertNotNull("next run", trigger.getNextFireTime());
		String taskId = ((ActionJob) schedule.getDetails().getXpoJob()).getActionId();

		SearchEngineIndexingTask task = (SearchEngineIndexingTask) XpoTaskManager.getInstance().getXpoTaskById(taskId);
		assertTrue("index.task.enabled", task.shouldBeExecuted());
		task.executeJobs();

		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		for (String log : new String[] { logs.appLog, logs.webLog }) {
			long end = System.currentTimeMillis() + 60000;
			while (!indexer.getIndexInformation(new IndexedObject(log)).isIndexed() && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertTrue(log + " indexed", indexer.getIndexInformation(new IndexedObject(log)).isIndexed());
			assertEquals(log + " has one index segment", 1, IndexSegmentsInfo.getIndexSegmentsInfo(log).getAllSegmentInfosList().size());
		}
	}

	/** With no document limit for a segment (-1), the lines collected since the last indexing are indexed. */
	@Test(timeout = 180000)
	public void linesAreIndexedWithoutADocumentLimit() throws Exception {
		PropertyManager properties = Configuration.getInstance().getPropertiesManager();
		properties.setProperty("index.adapters.defaultadapter.maxSegmentDocs", "-1");
		try {
			long before = documents(logs.appLog);
			logs.appendAppLines("request without limit");
			logs.collect();
			logs.index();
			assertTrue("documents before: " + before, documents(logs.appLog) > before);
		} finally {
			properties.resetProperty("index.adapters.defaultadapter.maxSegmentDocs");
		}
	}

	private static long documents(String log) {
		long documents = 0;
		IndexSegmentsInfo segments = IndexSegmentsInfo.getIndexSegmentsInfo(log);
		if (segments != null) {
			for (Object segment : segments.getAllSegmentInfosList()) {
				documents += DefaultIndexingHelper.getNumDocs(log, ((IndexSegmentInfo) segment).getSegmentIdAsString());
			}
		}
		return documents;
	}
}
