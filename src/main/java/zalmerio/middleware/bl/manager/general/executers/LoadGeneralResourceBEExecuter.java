/*
 * Resolves a resource path under one of two absolute base directories, chosen by the type string,
 * and hands it to the parent executer. The parent then opens the file, or returns an empty string
 * when the path is null or the file is missing.
 */
package zalmerio.middleware.bl.manager.general.executers;

import java.nio.file.Path;

import zalmerio.config.Configuration;

public class LoadGeneralResourceBEExecuter extends AbstractLoadResourceBEExecuter {
    public static final String RESOURCES = "resources/";
    public static final Path LOCAL_BASE_PATH = Path.of(Configuration.ZALMERIO_LOCAL_ROOT + "/defaultroot/logeye/" + RESOURCES).toAbsolutePath();
    public static final Path EXT_CONF_BASE_PATH = Path.of(Configuration.ZALMERIO_ROOT_PATH + "conf/" + RESOURCES).toAbsolutePath();

    private String type;
    private String pathToResource;

    public LoadGeneralResourceBEExecuter(String type, String pathToResource) {
        this.type = type;
        this.pathToResource = pathToResource;
    }


    @Override
    protected Path createPath() {
        Path basePath = null;
        // type must not be null, because a switch on a null String throws NullPointerException.
        switch (type) {
            case "local":
                basePath = LOCAL_BASE_PATH;
                break;
            case "extConf":
            // Any value other than "local", including unknown ones, falls through to the external
            // conf directory.
            default:
                basePath = EXT_CONF_BASE_PATH;
                break;
        }

        // Reject resource paths that escape the base directory
        Path path = basePath.resolve(pathToResource).normalize();
        // Example: pathToResource "../secret.txt" normalizes to a path beside "resources/" rather
        // than under it, so null is returned and the caller gets an empty string. "img/a.png"
        // stays under the base and is returned.
        if (path.toAbsolutePath().startsWith(basePath.normalize())) {
            return path;
        } else {
            return null;
        }
    }
}
