package zalmerio;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Copies folders of the settings that ship (src/main/webapp/conf/...) into a test's root path. */
public class ShippedSettings {

	public static void copy(Path root, String... dirs) throws IOException {
		for (String dir : dirs) {
			Files.createDirectories(root.resolve(dir));
			try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("src/main/webapp", dir), Files::isRegularFile)) {
				for (Path file : files) {
					Files.copy(file, root.resolve(dir).resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
