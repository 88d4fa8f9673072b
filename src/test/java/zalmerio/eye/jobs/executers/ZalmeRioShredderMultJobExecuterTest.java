package zalmerio.eye.jobs.executers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskRequest;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

/**
 * A batch whose jobs have no external runner (the shredder off) still executes every job.
 */
public class ZalmeRioShredderMultJobExecuterTest {

	// The jobs may run on several threads at once.
	static final AtomicInteger executed = new AtomicInteger();

	public static class CountingExecuter extends ZalmeRioQueueJobExecuter {
		public ZalmeRioJobTaskResponse execute() {
			executed.incrementAndGet();
			return SUCCESS_RESPONSE;
		}

		public void stop() {
		}

		public void dispose() {
		}
	}

	@Test
	public void jobsWithoutExternalRunnerAreExecuted() throws Exception {
		TwoLogsFixture.copySettings(new File("target", "ZalmeRioShredderMultJobExecuterTest-root").getAbsoluteFile());
		ZalmeRioQueueJob[] jobs = new ZalmeRioQueueJob[2];
		for (int i = 0; i < jobs.length; i++) {
			ZalmeRioQueueJobDetails child = new ZalmeRioQueueJobDetails("child" + i, "widget", "Child " + i);
			child.setExecuterClass(CountingExecuter.class.getName());
			jobs[i] = new ZalmeRioQueueJob(child);
		}
		ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("multi", "widget", "Multi");
		details.setExtraData(ZalmeRioShredderMultJobExecuter.JOBS_REQUEST_ATT, jobs);
		details.setExtraData(ZalmeRioShredderMultJobExecuter.SHREDDER_GENERATION_TYPE_ATT, "scheduled");
		ZalmeRioJobTaskRequest req = new ZalmeRioJobTaskRequest();
		req.setJob(new ZalmeRioQueueJob(details));
		ZalmeRioShredderMultJobExecuter executer = new ZalmeRioShredderMultJobExecuter();
		executer.initTask(req);

		assertTrue(executer.execute().isSuccess());
		assertEquals(2, executed.get());
	}
}
