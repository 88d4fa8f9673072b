/*
 * Opens a file as a stream and lets each subclass choose the file through createPath.
 */
package zalmerio.middleware.bl.manager.general.executers;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import zalmerio.middleware.bl.commons.core.BEExecuter;

public abstract class AbstractLoadResourceBEExecuter extends BEExecuter {

    @Override
    protected Object executeProcess() throws Exception {
        Path path = createPath();
        if (path != null && Files.exists(path)) {
            // The stream is returned open and is not closed here, so the caller owns it.
            return new FileInputStream(path.toString());
        } else {
            // A null path or a missing file yields an empty string instead of a stream, so callers
            // must check the result's type.
            return "";
        }
    }

    protected abstract Path createPath();
}
