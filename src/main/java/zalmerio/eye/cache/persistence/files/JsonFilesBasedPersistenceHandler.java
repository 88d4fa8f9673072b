/*
 * Writes the wrapper's content as JSON through JSONUtil. A false return is only logged, so the
 * wrapper is still restamped from the file's time.
 */
package zalmerio.eye.cache.persistence.files;

import zalmerio.eye.cache.handlers.files.CachedFileWrapper;
import zalmerio.eye.util.JSONUtil;

public class JsonFilesBasedPersistenceHandler<V>   extends AbstractFilesPersistenceHandler<V>  {
    @Override
    public  void writeToFile(String path, CachedFileWrapper<V>  fileWrapper ){
        if (!JSONUtil.writeToFile(fileWrapper.getContent(), path, false , true, true)) {
            log.error("Could not persist json content to file. path = " + path);
        }
    }
}
