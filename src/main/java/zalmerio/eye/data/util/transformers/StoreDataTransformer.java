package zalmerio.eye.data.util.transformers;

public interface StoreDataTransformer {
    /** return indexes of the columns whose values are stored */
    int[] getStoreColumnsIndexes();

    /** Gets stored column values to provide it to the data transformer */
    default String[] getStoreColumnValues() {
        // null means there are no stored values; implementers override this to supply them.
        return null;
    }
}
