/*
 * Resolves a requested UI plugin resource to a file path, preferring the user plugins directory
 * and falling back to the system one. Each candidate is normalized and must stay inside its base
 * directory.
 */
package zalmerio.middleware.bl.plugins;

import java.nio.file.Files;
import java.nio.file.Path;

import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.manager.general.executers.AbstractLoadResourceBEExecuter;

public class LoadUIPluginResourceBEExecuter extends AbstractLoadResourceBEExecuter {
    private String pathToResource;

    public LoadUIPluginResourceBEExecuter(String pathToResource) {
        this.pathToResource = pathToResource;
    }

    @Override
    protected Path createPath() {
        try {
            Path path = resolveUnder(GetUIPluginsConfigBEExecuter.UI_PLUGINS_BASE_PATH_USER);
            if (path != null && Files.exists(path)) {
                return path;
            }
            // The system path is returned without an existence check; null comes back when it
            // would leave the base directory.
            return resolveUnder(GetUIPluginsConfigBEExecuter.UI_PLUGINS_BASE_PATH_SYSTEM);
        } catch (Exception e) {
            log.error("Could not load ui plugin resource " + pathToResource, e);
            return null;
        }
    }

    private Path resolveUnder(String base) {
        Path basePath = Path.of(base).toAbsolutePath().normalize();
        Path resolved = basePath.resolve(pathToResource).normalize();
        // Example: "a/../b.js" normalizes to base/b.js and passes, while "../x.js" lands outside
        // base and is refused.
        if (!resolved.startsWith(basePath)) {
            log.error("Could not load ui plugin resource " + pathToResource);
            return null;
        }
        return resolved;
    }

    @Override
    public AuditMessage getAuditMessage() throws AuditException {
        return NO_AUDIT;
    }
}
