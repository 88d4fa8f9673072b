package zalmerio.eye.shredder.impl.optimize.tree;

import static org.junit.Assert.assertEquals;

import java.util.StringTokenizer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.shredder.impl.optimize.tree.compressed.CompressedPrefixTree;

/** A cloned tree keeps its own data: a term that the clone adds where the original already holds data stays in the clone. */
public class DataContainerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws Exception {
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, tmp.getRoot().getAbsolutePath());
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/general");
	}

	@Test
	public void dataAddedToACloneStaysOutOfTheOriginal() throws Exception {
		PrefixTree<StringWrapper> tree = new PrefixTree<>();
		tree.addTerm("ab", new StringWrapper("first"));
		tree.clone().addTerm("ab", new StringWrapper("second"));
		assertEquals("[first]", tree.getAllDataForToken("ab").toString());

		CompressedPrefixTree<StringWrapper> compressed = new CompressedPrefixTree<>();
		compressed.addTerm("ab", new StringWrapper("first"));
		compressed.clone().addTerm("ab", new StringWrapper("second"));
		assertEquals("[first]", compressed.getAllDataForTokenizer(new StringTokenizer("ab")).toString());
	}
}
