package zalmerio.eye.util.resource;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;

/** A builder's consumers run on the threads of the utilization it builds. */
public class ThreadsUtilizationTest {

	@BeforeClass
	public static void siteRootWithShippedSettings() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf/general");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
	}

	@Test
	public void builderWithoutConsumerTypeRunsItsConsumers() {
		AtomicInteger runs = new AtomicInteger();
		ThreadsUtilizationBuilder builder = new ThreadsUtilizationBuilder();
		for (int i = 0; i < 2; i++) {
			builder.addConsumer(new ResourceConsumer() {
				public void run(ResourceConsumptionInfo info) {
					runs.incrementAndGet();
				}
				public void stop() {
				}
				public void dispose() {
				}
			});
		}
		builder.createThreadsUtilization().run();
		assertEquals(2, runs.get());
	}
}
