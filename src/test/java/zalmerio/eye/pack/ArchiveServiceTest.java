package zalmerio.eye.pack;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Packages: a folder is archived and the archive extracted again, as export and import do. */
public class ArchiveServiceTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void sameNamedFilesOfTwoSubfoldersComeBackInANewFolder() throws Exception {
		File work = Files.createTempDirectory("archive").toFile();
		File src = new File(work, "packsrc");
		new File(src, "a").mkdirs();
		new File(src, "b").mkdirs();
		Files.writeString(new File(src, "a/conf.xml").toPath(), "first");
		Files.writeString(new File(src, "b/conf.xml").toPath(), "second");

		ArchiveService archive = new ArchiveService(work.getPath(), "pack");
		archive.createArchive();
		archive.addFileToArchive(src, "packsrc", "");
		archive.closeArchive();

		File out = new File(work, "out");
		new ArchiveService(archive.getArchiveFile()).extractAllToLocation(out, true);
		assertEquals("first", Files.readString(new File(out, "packsrc/a/conf.xml").toPath()));
		assertEquals("second", Files.readString(new File(out, "packsrc/b/conf.xml").toPath()));
	}
}
