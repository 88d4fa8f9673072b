package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;

import zalmerio.eye.search.data.impl.common.SearchEventDataLoader;

public abstract class AbstractSearchEventDataLoader implements SearchEventDataLoader, Serializable, Cloneable {

    private static final long serialVersionUID = -1569958226735374415L;


    /**
     * Narrows the return type so copies need no cast; it is a shallow copy, so fields added by
     * subclasses share references with the original.
     */
    @Override
    public AbstractSearchEventDataLoader clone() throws CloneNotSupportedException {
        return (AbstractSearchEventDataLoader) super.clone();
    }
}
