/*
 * Lists the files under one theme's directory as paths relative to that directory. The type
 * selects a base directory, either the bundled local assets or the external conf/themes folder.
 * The id is resolved under that base, and the walk runs only if the result stays inside it.
 */
package zalmerio.middleware.bl.general.theme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import zalmerio.config.Configuration;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;

/**
 * Fetch resources for a specific theme
 */
public class ListThemeResourcesBEExecuter extends BEExecuter {

    /**
     * Both base paths are built once, when the class loads, from the configuration roots and made
     * absolute.
     */
    public static final Path LOCAL_BASE_PATH = Path
            .of(Configuration.ZALMERIO_LOCAL_ROOT + "/defaultroot/logeye/zalmerio-component/dist/assets/styles/variables/themes")
            .toAbsolutePath();
    public static final Path EXT_CONF_BASE_PATH = Path.of(Configuration.ZALMERIO_ROOT_PATH + "conf/themes").toAbsolutePath();

    private String type;
    private String id;

    public ListThemeResourcesBEExecuter(String type, String id) {
        this.type = type;
        this.id = id;
    }

    @Override
    protected Object executeProcess() throws Exception {
        // An empty type means "local"; any value other than "local" or "extConf" leaves basePath
        // null, and the method returns null.
        if (StringUtil.isEmpty(type)) {
            type = "local";
        }
        Path basePath = null;
        if ("local".equals(type)) {
            basePath = LOCAL_BASE_PATH;
        } else if ("extConf".equals(type)) {
            basePath = EXT_CONF_BASE_PATH;
        }

        if (basePath == null) {
            return null;
        }

        // keep the theme id from escaping the base directory
        Path themeDir = basePath.resolve(id).normalize();
        // Path.startsWith compares whole name elements after normalizing. For example, id "../x"
        // normalizes to a sibling of the base, fails the check and returns null, while "dark"
        // stays under the base and passes.
        if (!themeDir.startsWith(basePath.normalize())) {
            return null;
        }

        return getAllRelativeFilesUnderDir(themeDir);
    }

    /**
     * Files.walk also yields dir itself, which relativizes to an empty string and is filtered out.
     * Subdirectories are listed as well as files, so a tree holding a/b.css gives "a" and
     * "a/b.css", using the platform separator. The stream is closed by try-with-resources.
     */
    public static List<String> getAllRelativeFilesUnderDir(Path dir) {
        List<String> files = null;
        try (Stream<Path> paths = Files.walk(dir)) {
            files = paths
                    .map(p -> dir.relativize(p).toString())
                    .filter(StringUtil::isNotEmpty)
                    .collect(Collectors.toList());
        } catch (Exception ignored) {
        }
        // This is null when the walk throws, for example on a missing directory, and an empty list
        // when the directory has no entries.
        return files;
    }

}
