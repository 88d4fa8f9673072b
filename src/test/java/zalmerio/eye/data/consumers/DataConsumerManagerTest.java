package zalmerio.eye.data.consumers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.data.consumers.impl.datastreams.writer.LogDataStreamConsumerRunner;

/** Data consumers: definitions load from conf/dataConsumers (system before user) and give runners per log type. */
public class DataConsumerManagerTest {

	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	private static void write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	@BeforeClass
	public static void siteRoot() throws Exception {
		System.setProperty("zalmerio.home.root.path", root.getRoot().getAbsolutePath());
		String runner = LogDataStreamConsumerRunner.class.getName();
		File conf = new File(root.getRoot(), "conf/dataConsumers");
		write(new File(conf, "system"), "a.json", "{\"logType\":\"apache\",\"classKey\":\"" + runner + "\"}");
		write(new File(conf, "user"), "b.json", "{\"logType\":\"apache\",\"classKey\":\"" + runner + "\"}");
		write(new File(conf, "user"), "all.json", "{\"logType\":\"\",\"classKey\":\"" + runner + "\"}");
		write(new File(conf, "user"), "noRunner.json", "{\"logType\":\"iis\"}");
		write(new File(conf, "user"), "notes.txt", "{\"logType\":\"syslog\",\"classKey\":\"" + runner + "\"}");
	}

	@Test
	public void definitionsAreGroupedByLogTypeAndGiveRunners() {
		DataConsumerManager manager = DataConsumerManager.getInstance();
		assertEquals(2, manager.getLogTypeVsDataConsumerInfo().get("apache").size());
		assertTrue(manager.hasAllConsumer());
		assertEquals(2, manager.getConsumerLogTypes().size());

		List<DataConsumerRunner> runners = manager.getDataConsumerRunner("apache");
		assertEquals(2, runners.size());
		assertTrue(runners.get(0) instanceof LogDataStreamConsumerRunner);
		assertEquals("apache", runners.get(0).getInfo().getLogType());
		assertNull(manager.getDataConsumerRunner("syslog"));
	}
}
