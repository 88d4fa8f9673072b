/*
 * A list that begins as a plain in-memory list and switches to a larger store once it grows past a
 * size threshold. A subclass supplies that store through createLargeScaleList. The constructor
 * picks the starting store from the configuration, the init request and the size of any existing
 * collection. Most adding or replacing calls check first whether the delegate has outgrown the
 * threshold and, if so, copy it into the large store. All reads, removals and streams forward to
 * delegateList. Sorting uses the delegate's own CustomSortableList sort when it has one.
 */
package zalmerio.eye.persistancy.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.persistancy.Disposable;
import zalmerio.eye.persistancy.LargeScaleListInitRequest;

/**
 * The inherited ArrayList storage holds nothing: every element lives in delegateList, and only the
 * overridden methods reach it.
 */
public abstract class XPLGLargeScaleList<E> extends ArrayList<E> implements CustomSortableList<E>, Disposable {

    private static final long serialVersionUID = 1540535889598874892L;
    protected transient Logger log = Logger.getLogger(getClass());

    /**
     * These settings are read from the configuration each time an instance is built. They default
     * to enabled, enabled and 50000 elements.
     */
    protected boolean largeScaleEnabled = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("largeScaleCollections.enabled", true);
    protected boolean largeScaleListEnabled = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("largeScaleCollections.list.enabled", true);
    protected int maxSizeBeforePersisting = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("largeScaleCollections.list.size", 50000);

    protected List<E> delegateList = null;
    protected boolean isInLargeScale = false;
    protected LargeScaleListInitRequest<E> listInitRequest = null;

    public XPLGLargeScaleList(LargeScaleListInitRequest<E> listInitRequest) {

        this.listInitRequest = listInitRequest;
        // The threshold becomes the smaller of the configured and requested values when both are
        // non-negative. With a configured 50000 and a requested 1000 it is 1000; with a requested
        // -1 it stays 50000.
        if (maxSizeBeforePersisting >= 0 && listInitRequest.getMaxSizeBeforePersisting() >= 0) maxSizeBeforePersisting = Math.min(listInitRequest.getMaxSizeBeforePersisting(), maxSizeBeforePersisting);

        List<E> existingCollection = listInitRequest.getExistingCollection();

        // The list starts in large-scale mode when both flags are on and the request forces it or
        // the existing collection is strictly larger than the threshold. With a threshold of
        // 50000, 50001 elements qualify and 50000 do not.
        if (largeScaleEnabled && largeScaleListEnabled && (listInitRequest.isForceLargeScale() || (existingCollection != null && existingCollection.size() > maxSizeBeforePersisting))) {
            delegateList = createLargeScaleList();
            setInLargeScale(true);
            if (existingCollection != null) delegateList.addAll(existingCollection);
        } else {
            delegateList = createBasicList();
            if (existingCollection != null) delegateList.addAll(existingCollection);
        }
    }

    @Override
    public void sort(PersistedListSortRequest<E> request) {
        try {
            if (delegateList instanceof CustomSortableList) {
                ((CustomSortableList<E>) delegateList).sort(request);
            } else if (CollectionUtils.isNotEmpty(delegateList)) {
                if (request.getComparator() != null) delegateList.sort(request.getComparator());
                else if (delegateList.get(0) instanceof Comparable) Collections.sort((List) delegateList);
            }
        } catch (Exception e) {
            log.error("Could not sort large scale list", e);
        }
    }

    protected abstract List<E> createLargeScaleList();
    protected List<E> createBasicList() { return new ArrayList<>(); }

    /**
     * The outer check skips the lock on the common path. The re-check inside the lock keeps two
     * threads from both copying the list. The new store is filled before it replaces delegateList.
     */
    private void migrateToLargeList() {
        if (shouldMigrate()) {
            synchronized (this) {
                if (shouldMigrate()) {
                    List<E> largeScaleList = createLargeScaleList();
                    largeScaleList.addAll(delegateList);
                    delegateList = largeScaleList;
                    setInLargeScale(true);
                }
            }
        }
    }

    public boolean isInLargeScale() {
        return isInLargeScale;
    }

    public void setInLargeScale(boolean inLargeScale) {
        isInLargeScale = inLargeScale;
    }

    private boolean shouldMigrate() {
        // Migration needs both flags on, a delegate that is not yet large, is still an ArrayList
        // and is strictly above the threshold. With a threshold of 50000, the add that brings the
        // size to 50001 runs before migration. The next mutating call then moves all 50001
        // elements.
        return largeScaleEnabled && largeScaleListEnabled && !isInLargeScale() && delegateList.size() > maxSizeBeforePersisting && delegateList instanceof ArrayList;
    }

    @Override
    public E set(int index, E element) {
        migrateToLargeList();
        return delegateList.set(index, element);
    }

    @Override
    public boolean add(E e) {
        migrateToLargeList();
        return delegateList.add(e);
    }

    @Override
    public void add(int index, E element) {
        migrateToLargeList();
        // Inserting before the end of a large-scale list holds the same monitor as migration.
        if (isInLargeScale && index < size()) { // inserting before the end of a large-scale list is synchronized
            synchronized (this) {
                delegateList.add(index, element);
            }
        }
        else delegateList.add(index, element);
    }

    @Override
    public void sort(Comparator<? super E> c) {
        if (delegateList instanceof CustomSortableList) {
            PersistedListSortRequest request = new PersistedListSortRequest();
            request.setComparator(c);
            request.setEventsCount(size());
            request.setIter(iterator());

            ((CustomSortableList<E>) delegateList).sort(request);
        } else {
            delegateList.sort(c);
        }
    }

    /**
     * The threshold is checked against the size before the addition. A 10-element list given
     * 100000 elements stays a basic list until the next mutating call.
     */
    public boolean addAll(Collection<? extends E> c) {
        migrateToLargeList();
        return delegateList.addAll(c);
    }

    public boolean addAll(int index, Collection<? extends E> c) {
        migrateToLargeList();
        return delegateList.addAll(index, c);
    }


    public int size() {
        return delegateList.size();
    }
    public boolean isEmpty() {
        return delegateList.isEmpty();
    }
    public boolean contains(Object o) {
        return delegateList.contains(o);
    }

    public int indexOf(Object o) {
        return delegateList.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return delegateList.lastIndexOf(o);
    }

    public Object[] toArray() {
        return delegateList.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return delegateList.toArray(a);
    }

    public E get(int index) {
        return delegateList.get(index);
    }

    /**
     * Removals never migrate back, so a large-scale list stays large-scale even when it shrinks.
     */
    public E remove(int index) {
        return delegateList.remove(index);
    }

    public boolean remove(Object o) {
        return delegateList.remove(o);
    }

    public void clear() {
        delegateList.clear();
    }

    public boolean removeAll(Collection<?> c) {
        return delegateList.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return delegateList.retainAll(c);
    }

    public ListIterator<E> listIterator(int index) {
        return delegateList.listIterator(index);
    }
    public ListIterator<E> listIterator() {
        return delegateList.listIterator();
    }
    public Iterator<E> iterator() {
        return delegateList.iterator();
    }
    public List<E> subList(int fromIndex, int toIndex) {
        return delegateList.subList(fromIndex, toIndex);
    }
    public void forEach(Consumer<? super E> action) {
        delegateList.forEach(action);
    }
    public Spliterator<E> spliterator() {
        return delegateList.spliterator();
    }

    public boolean removeIf(Predicate<? super E> filter) {
        return delegateList.removeIf(filter);
    }

    public void replaceAll(UnaryOperator<E> operator) {
        delegateList.replaceAll(operator);
    }



    /**
     * Equality and hashing follow the delegate's contents, so this list equals any list holding
     * the same elements in order.
     */
    public boolean equals(Object o) {
        return delegateList.equals(o);
    }
    public int hashCode() {
        return delegateList.hashCode();
    }
    public boolean containsAll(Collection<?> c) {
        return delegateList.containsAll(c);
    }

    public String toString() {
        return delegateList.toString();
    }

    public Stream<E> stream() { return delegateList.stream(); }
    public Stream<E> parallelStream() { return delegateList.parallelStream(); }

    /**
     * Only a Disposable delegate releases anything; a basic list is left as it is.
     */
    public void dispose() {
        if (delegateList instanceof Disposable) ((Disposable) delegateList).dispose();
    }
}
