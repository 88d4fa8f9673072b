/*
 * Loads transaction events from a repository held by a ComplexEventRepositoryWrapper instead of
 * one handed to the parent. The wrapper is kept out of JSON and sets up its repository on first
 * read.
 */
package zalmerio.eye.search.data.impl.complexevent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventRepositoryWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SearchTransactionEventDataLoader;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepository;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsSegment;

public class CustomSearchTransactionEventDataLoader extends SearchTransactionEventDataLoader {
    protected ComplexEventRepositoryWrapper wrapper = null;
    private static final long serialVersionUID = 654093348888314881L;

    public CustomSearchTransactionEventDataLoader() {
    }

    public CustomSearchTransactionEventDataLoader(SimpleTransactionsSegment segment, SimpleTransactionRepository repository) {
        super(segment, repository);
    }

    /**
     * The parent gets a null repository; all reads go through the wrapper.
     */
    public CustomSearchTransactionEventDataLoader(SimpleTransactionsSegment segment, ComplexEventRepositoryWrapper wrapper) {
        super(segment, null);
        setWrapper(wrapper);
    }

    @JsonIgnore
    public ComplexEventRepositoryWrapper getWrapper() {
        return wrapper;
    }

    @JsonIgnore
    public void setWrapper(ComplexEventRepositoryWrapper wrapper) {
        this.wrapper = wrapper;
    }


    /**
     * initRepository(null) runs only while the wrapper reports no repository, so later reads reuse
     * it. Without a wrapper this returns null, even when a repository was passed to the
     * two-argument constructor.
     */
    @Override
    protected SimpleTransactionRepository getRepositoryForReading() {
        if (wrapper != null) {
            if (!wrapper.isInitializedRepository()) {
                wrapper.initRepository(null);
            }
            return wrapper.getRepository();
        } else {
            return null;
        }
    }
}
