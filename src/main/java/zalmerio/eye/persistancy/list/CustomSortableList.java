/*
 * Declares one sort entry point that takes a request bundling the iterator, comparator and
 * options.
 */
package zalmerio.eye.persistancy.list;

public interface CustomSortableList<E> {
    void sort(PersistedListSortRequest<E> request);
}
