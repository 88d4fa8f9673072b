package zalmerio.eye.shredder.impl.readers;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandler;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

/** Logs of one query that run at once share one handler per source, and each gets it only once it is initialised. */
public class ShredderReaderSingleRunnerConcurrentInfoTest {

	static final ShredderReaderSingleRunnerConcurrentInfo info = new ShredderReaderSingleRunnerConcurrentInfo();
	static Thread otherLog;
	static ShredderQueryLogsHandler takenByOtherLog;
	static boolean initialisedWhenTaken;

	/** While it initialises, a second log of the query asks for the handler of the same source. */
	public static class SlowHandler extends ShredderQueryLogsHandler {
		boolean initialised = false;

		@Override
		public void init(ShredderQueryLogsHandlerInitRequest request) {
			otherLog = new Thread(() -> {
				takenByOtherLog = info.createHandler(queryInfo, request, "host1");
				initialisedWhenTaken = ((SlowHandler) takenByOtherLog).initialised;
			});
			otherLog.start();
			// on until the other log has its handler or waits for the lock
			while (otherLog.getState() != Thread.State.TERMINATED && otherLog.getState() != Thread.State.BLOCKED) {
				Thread.yield();
			}
			super.init(request);
			initialised = true;
		}

		@Override
		protected ShredderDataModel createHandlerModel() {
			return null;
		}
	}

	@Test
	public void handlerIsHandedToAnotherLogOnlyAfterInit() throws Exception {
		ShredderQueryInfo queryInfo = new ShredderQueryInfo() {
			public String getType() {
				return "slow";
			}

			protected String getCurrentKey() {
				return "slow";
			}

			public String getLogsHandlerClass() {
				return SlowHandler.class.getName();
			}
		};
		ShredderQueryLogsHandler handler = info.createHandler(queryInfo, new ShredderQueryLogsHandlerInitRequest(), "host1");
		otherLog.join();
		assertSame(handler, takenByOtherLog);
		assertTrue(initialisedWhenTaken);
	}
}
