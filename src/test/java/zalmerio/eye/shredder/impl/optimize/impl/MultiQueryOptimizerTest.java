package zalmerio.eye.shredder.impl.optimize.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;

/** A clone of the optimizer takes new queries of its own: the original keeps offering only its own filters. */
public class MultiQueryOptimizerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws Exception {
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, tmp.getRoot().getAbsolutePath());
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/general");
		Configuration.getInstance().getPropertiesManager().setProperty("data.consumer.shredder.queryOptimizer.compressedPrefixTreeQueryOptimizer.enabled", "true");
	}

	@Test
	public void queryAddedToACloneIsNotOfferedByTheOriginal() throws Exception {
		MultiQueryOptimizer original = new MultiQueryOptimizer();
		original.addQueries(Arrays.asList("error", "err*"));
		MultiQueryOptimizer copy = original.clone();
		copy.addQuery("warning");   // a whole word: the compressed prefix tree
		copy.addQuery("warn*");     // a prefix: the starts-with map
		Record record = new Record(new Object[] {"warning"});
		assertEquals(0, original.getAcceptingFilters(record).size());
		assertEquals(2, copy.getAcceptingFilters(record).size());
	}
}
