package zalmerio.eye.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Package import: an uploaded package is kept only when it is a zip (its header, not its name). */
public class UploadHelperTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aZipIsRecognisedByItsHeader() throws Exception {
		File pack = tmp.newFile("folders.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pack))) {
			out.putNextEntry(new ZipEntry("meta/Descriptor.xml"));
			out.write("<Module id=\"rootModule\"/>".getBytes("UTF-8"));
			out.closeEntry();
		}
		assertTrue(UploadHelper.isZipFile(pack));

		File text = tmp.newFile("notes.zip");
		Files.write(text.toPath(), "not a package".getBytes("UTF-8"));
		assertFalse(UploadHelper.isZipFile(text));
	}
}
