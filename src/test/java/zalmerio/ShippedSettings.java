package zalmerio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Copies folders of the settings that ship (src/main/webapp/conf/..., "" for all of src/main/webapp), with their sub folders, into a test's root path. */
public class ShippedSettings {

	public static void copy(Path root, String... dirs) throws IOException {
		for (String dir : dirs) {
			Path from = Paths.get("src/main/webapp", dir);
			try (Stream<Path> paths = Files.walk(from)) {
				for (Path p : (Iterable<Path>) paths::iterator) {
					Path dest = root.resolve(dir).resolve(from.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(dest);
					} else {
						Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}
}
