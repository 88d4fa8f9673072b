/*
 * Writes a string form of each wrapper through FileUtil.
 */
package zalmerio.eye.cache.persistence.files;

import java.util.function.Function;

import zalmerio.eye.cache.handlers.files.CachedFileWrapper;
import zalmerio.eye.util.FileUtil;

public class RawFilesBasedPersistenceHandler<V> extends AbstractFilesPersistenceHandler<V> {
    /**
     * By default the whole wrapper is turned into a string through its toString, not its content.
     * setStringifyFunc replaces this, for example with a function that returns the content.
     */
    protected Function<CachedFileWrapper<V>, String>  stringifyFunc = (v)-> v.toString();

    @Override
    public void writeToFile(String path, CachedFileWrapper<V> fileWrapper) {
        // Exceptions are logged and not rethrown, so the caller goes on to restamp the wrapper
        // from whatever the file's time is.
        try {
            String str = stringify(fileWrapper);
            FileUtil.writeToFile(path, str, true, true);
        } catch (Exception e) {
            log.error("Could not persist raw content to file. path = " + path, e);
        }
    }

    protected String stringify(CachedFileWrapper<V> fileWrapper){
        return stringifyFunc.apply(fileWrapper);
    }

    public void setStringifyFunc(Function<CachedFileWrapper<V>, String> stringifyFunc) {
        this.stringifyFunc = stringifyFunc;
    }
}
