package zalmerio.eye.persistancy;

import java.io.Closeable;
import java.io.IOException;

/**
 * Interface to implement in order for classes to have dispose methods. The purpose of using a dispose method is cleaning method
 * and cleaning memory resources not required after an object instance is done with it's required use.
 */
public interface Disposable extends Closeable {

    /**
     * Dispose any resources that are still initialized and currently set aside for the current instance.
     */
    void dispose();

    /**
     * Lets a Disposable be used in try-with-resources; closing simply delegates to dispose, so
     * dispose may run more than once if also called directly.
     */
    @Override
    default void close() throws IOException {
        dispose();
    }
}
