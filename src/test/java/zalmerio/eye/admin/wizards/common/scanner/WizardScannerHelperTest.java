package zalmerio.eye.admin.wizards.common.scanner;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J07 directory scan: a local scan root is split into sub directories, one per scanning thread. */
public class WizardScannerHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String[] split(File root, int threads) {
		String[] paths = WizardScannerHelper.getPathsByThreads(root.getPath(), threads);
		Arrays.sort(paths);
		return paths;
	}

	@Test
	public void rootOfOnlyDirectoriesIsSplitUntilThereAreEnoughPaths() throws Exception {
		File root = tmp.newFolder("logs");
		File a = new File(root, "a"), b = new File(root, "b");
		new File(a, "a1").mkdirs();
		new File(a, "a2").mkdirs();
		new File(b, "b1").mkdirs();

		assertArrayEquals(new String[] { a.getPath(), b.getPath() }, split(root, 2));
		assertArrayEquals(new String[] { new File(a, "a1").getPath(), new File(a, "a2").getPath(), new File(b, "b1").getPath() }, split(root, 4));

		new File(root, "server.log").createNewFile();
		assertArrayEquals(new String[] { root.getPath() }, split(root, 2));
	}
}
