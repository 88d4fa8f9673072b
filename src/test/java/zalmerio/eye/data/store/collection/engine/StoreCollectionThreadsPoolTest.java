package zalmerio.eye.data.store.collection.engine;

import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.collection.core.SimpleAdaptersContainer;

/** A pool whose runnables cannot be initialised is not started. */
public class StoreCollectionThreadsPoolTest {

	@Test
	public void parsersWithoutTheirQueueAreNotStarted() throws Exception {
		if (System.getProperty(Configuration.ROOT_PATH_PROPERTY) == null) {
			System.setProperty(Configuration.ROOT_PATH_PROPERTY, Files.createTempDirectory("zalmerio-root").toString());
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("RUNNING_ADAPTERS", new SimpleAdaptersContainer());
		map.put("COMPLETED_ADAPTERS", new SimpleAdaptersContainer());
		map.put("DISPOSER_THREADS_POOL", StoreCollectionThreadsPool.getStoreCollectionThreadsPool("STORE_DISPOSER", 1, 1, 0, map, false));

		ThreadPoolExecutor parsers = StoreCollectionThreadsPool.getStoreCollectionThreadsPool(StoreParser.STORE_PARSER_TYPE, 1, map);
		if (parsers != null) {
			parsers.shutdownNow();
		}
		((ThreadPoolExecutor) map.get("DISPOSER_THREADS_POOL")).shutdownNow();
		assertNull(parsers);
	}
}
