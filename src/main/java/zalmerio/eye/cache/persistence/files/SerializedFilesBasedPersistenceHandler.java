/*
 * Writes the wrapper's content through FileUtil.writeToSerializedFile. The compress flag, fixed at
 * construction, is passed on with each write.
 */
package zalmerio.eye.cache.persistence.files;

import zalmerio.eye.cache.handlers.files.CachedFileWrapper;
import zalmerio.eye.util.FileUtil;

public class SerializedFilesBasedPersistenceHandler<V>   extends AbstractFilesPersistenceHandler<V>  {
    private boolean compress = false;

    public SerializedFilesBasedPersistenceHandler(boolean compress) {
        this.compress = compress;
    }

    @Override
    public  void writeToFile(String path, CachedFileWrapper<V>  fileWrapper ){
        // Failures are logged here and not rethrown, so the caller still restamps the wrapper.
        try {
            FileUtil.writeToSerializedFile(path, fileWrapper.getContent(), true, compress, true);
        } catch (Exception e) {
            log.error("Could not persist serialized content to file. path = " + path, e);
        }
    }
}
