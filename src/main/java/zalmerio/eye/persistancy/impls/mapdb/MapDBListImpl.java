/*
 * A java.util.List whose elements live in a MapDBMapImpl keyed by Long position, so element i is
 * the value under key i and size() is the map's size. Appends write key size(), while inserts and
 * removals shift neighbouring entries one key at a time. Java serialization writes only the init
 * request, and readObject rebuilds the backing map from it, so the elements come from whatever
 * file that request names. sort streams every element into a temporary MapDB tree set of [value,
 * arrival number] tuples, then clears the map and re-adds the elements in set order. dispose
 * closes both the temporary DB and the backing map.
 */
package zalmerio.eye.persistancy.impls.mapdb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.StringJoiner;

import org.apache.log4j.Logger;
import org.mapdb.DB;
import org.mapdb.Serializer;
import org.mapdb.serializer.SerializerArrayTuple;

import zalmerio.eye.persistancy.Disposable;
import zalmerio.eye.persistancy.LargeScaleListInitRequest;
import zalmerio.eye.persistancy.list.CustomSortableList;
import zalmerio.eye.persistancy.list.LargeScaleMapDBListInitRequest;
import zalmerio.eye.persistancy.list.PersistedListSortRequest;
import zalmerio.eye.persistancy.map.LargeScaleMapDBMapInitRequest;
import zalmerio.eye.search.data.impl.records.persistancy.impls.mapdb.LargeScaleRecordCreator;

public class MapDBListImpl<V> extends AbstractList<V>
        implements CustomSortableList<V>, Serializable, Disposable, RandomAccess {
    private static final long serialVersionUID = 8975216198780551362L;
    /**
     * Every field is transient: the default field data is never written, and writeObject stores
     * only the request.
     */
    protected transient Logger log = Logger.getLogger(getClass());
    protected transient DB tempDbForSorting = null;
    /**
     * Indexes are expected to stay contiguous from 0; get, set and the shifting loops all address
     * elements by key = position.
     */
    protected transient MapDBMapImpl<Long, V> mapDBMapImpl = null;
    protected transient LargeScaleMapDBListInitRequest<V> listInitRequest = null;

    public MapDBListImpl(LargeScaleListInitRequest<V> listInitRequest) {
        init(listInitRequest);
    }

    /**
     * A request of another type is copied into a MapDB request through the builder's setOther, so
     * later code can rely on the MapDB-specific getters.
     */
    private void init(LargeScaleListInitRequest<V> listInitRequest) {
        if (!(listInitRequest instanceof LargeScaleMapDBListInitRequest)) {
            this.listInitRequest = LargeScaleMapDBListInitRequest.<V>builder().setOther(listInitRequest).build();
        } else {
            this.listInitRequest = (LargeScaleMapDBListInitRequest) listInitRequest;
        }
        // During init mapDBMapImpl is still null, so the value serializer comes only from the
        // request and is null if the request sets none.
        mapDBMapImpl = createMapDBMap("hashMap");
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(listInitRequest);
    }

    /**
     * On deserialization transient fields hold default values, so the logger is rebuilt here. If
     * the stream holds another type, init is skipped and no backing map is created.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Object o = in.readObject();
        log = Logger.getLogger(getClass());
        if (o instanceof LargeScaleMapDBListInitRequest) {
            init((LargeScaleMapDBListInitRequest) o);
        }
    }

    private MapDBMapImpl<Long, V> createMapDBMap(String name) {
        LargeScaleMapDBMapInitRequest<Long, V> mapInitRequest = new LargeScaleMapDBMapInitRequest<>();
        mapInitRequest.setName(name);
        // Keys are dense ascending longs, which suits MapDB's delta-encoded long serializer.
        mapInitRequest.setKeySerializer((Serializer) Serializer.LONG_DELTA);
        mapInitRequest.setValueSerializer(getValueSerializer());
        updateFromListRequest(mapInitRequest);
        MapDBMapImpl<Long, V> mapDBMapImpl = new MapDBMapImpl<>(mapInitRequest);
        // The map may have picked its own file path; copying it back into the list request makes a
        // later serialization point at that same file.
        String fullFilePath = mapInitRequest.getFullFilePath();
        if (fullFilePath != null) {
            listInitRequest.setFullFilePath(fullFilePath);
        }
        return mapDBMapImpl;
    }

    /**
     * Copies the storage settings from the list request to the map request; when there is no list
     * request the map keeps its own defaults.
     */
    private void updateFromListRequest(LargeScaleMapDBMapInitRequest<Long, V> mapInitRequest) {
        if (listInitRequest == null)
            return;
        mapInitRequest.setForceLargeScale(listInitRequest.isForceLargeScale());
        mapInitRequest.setMaxSizeBeforePersisting(listInitRequest.getMaxSizeBeforePersisting());
        mapInitRequest.setDirPath(listInitRequest.getDirPath());
        mapInitRequest.setFullFilePath(listInitRequest.getFullFilePath());
        mapInitRequest.setFileName(listInitRequest.getFileName());
        mapInitRequest.setUseTempFile(listInitRequest.getUseTempFile());
    }

    /**
     * Sorts through a temporary tree set and then rewrites this list in sorted order. Any failure
     * is only logged, which can leave the list partly cleared or partly refilled. The temporary DB
     * is closed in every case. Each element goes into the set with its arrival number, so elements
     * that the comparator treats as equal are all kept, in arrival order.
     */
    @Override
    public void sort(PersistedListSortRequest<V> request) {
        try {
            NavigableSet<Object[]> sorted = createSet("sortedSet", request);
            // A one-slot array, because the lambdas below can only capture effectively final
            // locals. Example: "b", "a", "b" under a comparator that ties the two "b"s become
            // (b,0), (a,1), (b,2), which the set orders as a, b, b.
            long[] count = { 0 };

            if (getValueSerializer() instanceof LargeScaleRecordCreator) {
                ((LargeScaleRecordCreator) getValueSerializer()).setForceExpandEvent(true);
            }
            // Input is the request's iterator when given, otherwise this list's own stored values;
            // the stored values must be fully copied into the set before clear() runs.
            if (request.getIter() != null) {
                request.getIter().forEachRemaining(v -> {
                    sorted.add(new Object[] { v, count[0]++ });
                });
            } else {
                mapDBMapImpl.keySet().iterator().forEachRemaining(k -> {
                    sorted.add(new Object[] { mapDBMapImpl.get(k), count[0]++ });
                });
            }
            // From here until the loop ends, the sorted set is the only copy of the elements.
            clear();
            LargeScaleRecordCreator<V> setSerializer = null;
            // This lookup passes no sort request, so only the list request's comparator or
            // explicit set serializer applies here.
            if (getSetSerializer() instanceof LargeScaleRecordCreator) {
                setSerializer = (LargeScaleRecordCreator) getSetSerializer();
                setSerializer.setCompressedData(false);
                ((LargeScaleRecordCreator) getSetSerializer()).setForceExpandEvent(true);
            }
            Iterator<Object[]> sortedIterator = sorted.iterator();
            while (sortedIterator.hasNext()) {
                V value = (V) sortedIterator.next()[0];
                if (setSerializer != null) {
                    value = setSerializer.createRecord(value);
                }
                add(value);
            }
        } catch (Throwable t) {
            log.error("Map db sort error", t);
        } finally {
            // Runs even after a failure; resetting the field makes the next createSet open a fresh
            // DB.
            MapDBManager.getInstance().dispose(tempDbForSorting);
            tempDbForSorting = null;
        }
    }

    /**
     * Order of choice: the request's explicit value serializer, then the map's serializer wrapped
     * with the request's comparator, then the map's bare serializer; null when there is no map.
     */
    private Serializer<V> getValueSerializer() {
        if (listInitRequest != null && listInitRequest.getValueSerializer() != null) {
            return listInitRequest.getValueSerializer();
        }
        Serializer<V> serializer = null;
        if (mapDBMapImpl != null) {
            serializer = mapDBMapImpl.getValueSerializer();
            if (listInitRequest != null && listInitRequest.getComparator() != null) {
                serializer = new XPLGSerializerWrapper<>(serializer, listInitRequest.getComparator());
            }
        }
        return serializer;
    }

    private Serializer<V> getSetSerializer() {
        return getSetSerializer(null);
    }

    /**
     * Same order as getValueSerializer, but a comparator on the sort request wins over the list
     * request's comparator.
     */
    private Serializer<V> getSetSerializer(PersistedListSortRequest<V> persistedListSortRequest) {
        if (listInitRequest != null && listInitRequest.getSetSerializer() != null) {
            return listInitRequest.getSetSerializer();
        }
        Serializer<V> serializer = null;
        if (mapDBMapImpl != null) {
            serializer = mapDBMapImpl.getValueSerializer();
            if (persistedListSortRequest != null && persistedListSortRequest.getComparator() != null) {
                serializer = new XPLGSerializerWrapper<>(serializer, persistedListSortRequest.getComparator());
            } else if ( listInitRequest != null && listInitRequest.getComparator() != null) {
                serializer = new XPLGSerializerWrapper<>(serializer, listInitRequest.getComparator());
            }
        }
        return serializer;
    }

    /**
     * The temp DB is created lazily, and sort disposes of it when done. The set name gets a
     * timestamp suffix, so repeated sorts create new sets instead of reopening old ones.
     */
    private NavigableSet<Object[]> createSet(String name, PersistedListSortRequest<V> persistedListSortRequest) {
        if (tempDbForSorting == null) {
            tempDbForSorting = MapDBManager.getInstance().createDB().getDb();
        }
        // counterEnable makes MapDB keep a stored element count for the set.
        DB.TreeSetMaker<?> treeSetMaker = tempDbForSorting.treeSet(MapDBUtil.getName(name)).counterEnable();
        Serializer<V> valueSerializer = getSetSerializer(persistedListSortRequest);
        XPLGSerializerWrapper<V> serializer = new XPLGSerializerWrapper<>(valueSerializer);
        // Tuples compare element by element: first the value through the wrapper, which delegates
        // to the chosen serializer's compare, then the Long arrival number, so equal values never
        // collide.
        treeSetMaker.serializer(new SerializerArrayTuple(serializer, Serializer.LONG));
        return (NavigableSet) treeSetMaker.createOrOpen();
    }

    @Override
    public boolean add(V v) {
        // Example: with 3 elements the value goes to key 3. Returns true when that key held no
        // previous value.
        return mapDBMapImpl.put((long) size(), v) == null;
    }

    @Override
    public void add(int index, V element) {
        // Shifts from the tail so that no entry is overwritten before it has been moved. Example:
        // size 4, index 1 copies 3→4, 2→3, 1→2, then writes the element at 1.
        for (int i = size() - 1; i >= index; i--) {
            mapDBMapImpl.put(i + 1L, get(i));
        }
        mapDBMapImpl.put((long) index, element);
    }

    @Override
    public boolean addAll(int index, Collection<? extends V> c) {
        // Same tail-first shift by the collection's size. Example: size 4, index 1, two new
        // elements copies 3→5, 2→4, 1→3, then fills keys 1 and 2. Returns true when at least one
        // element was written.
        long cSize = c.size();
        for (int i = size() - 1; i >= index; i--) {
            mapDBMapImpl.put(i + cSize, get(i));
        }
        long i = index;
        Iterator<? extends V> cIter = c.iterator();
        while (cIter.hasNext()) {
            mapDBMapImpl.put(i, cIter.next());
            ++i;
        }
        return i > index;
    }

    @Override
    public V set(int index, V element) {
        return mapDBMapImpl.put((long) index, element);
    }

    @Override
    public V remove(int index) {
        // Removing a key shrinks the map, so the bound size()+1 still covers the old last key.
        // Example: size 4, remove(1) leaves size 3, then moves 2→1 and 3→2, and the loop stops at
        // i = 4.
        V removed = mapDBMapImpl.remove(Long.valueOf(index));
        for (long i = index + 1; i < size() + 1; ++i) {
            V tmp = mapDBMapImpl.remove(Long.valueOf(i));
            mapDBMapImpl.put(i - 1, tmp);
        }
        return removed;
    }

    /**
     * The iterator's remove goes through this protected method instead of calling remove directly.
     */
    protected V innerRemove(int index) {
        return remove(index);
    }

    @Override
    public void clear() {
        mapDBMapImpl.clear();
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            private long pointer = 0L;
            // Size is captured once and then tracked by this iterator's own remove calls.
            private long size = size();
            private long lastRet = -1;

            @Override
            public boolean hasNext() {
                return pointer < size;
            }

            @Override
            public V next() {
                long i = pointer;
                if (i >= size) {
                    throw new NoSuchElementException();
                }
                pointer = i + 1L;
                return mapDBMapImpl.get(lastRet = i);
            }

            @Override
            public void remove() {
                if (lastRet < 0) {
                    throw new IllegalStateException();
                }
                innerRemove((int) lastRet);
                // Later elements have moved down one key, so the next call must read the removed
                // slot again. Example: over 0,1,2,3, next() returns 0, and remove() leaves pointer
                // 0 and size 3, so the next next() returns the old 1.
                pointer = lastRet;
                lastRet = -1;
                size -= 1;
            }
        };
    }

    @Override
    public V get(int index) {
        return mapDBMapImpl.get((long) index);
    }

    @Override
    public int size() {
        return mapDBMapImpl.size();
    }

    @Override
    public String toString() {
        // Lists of fewer than 20 elements are joined with commas; larger ones print only their
        // size, so no elements are read.
        if (size() < 20) {
            StringJoiner sj = new StringJoiner(",");
            for (V item : this) {
                sj.add(String.valueOf(item));
            }
            return sj.toString();
        }
        return "list is of size " + size();
    }

    @Override
    public void dispose() {
        if (tempDbForSorting != null) {
            MapDBManager.getInstance().dispose(tempDbForSorting);
        }
        if (mapDBMapImpl != null) {
            mapDBMapImpl.dispose();
        }
    }

    /**
     * Replaces only the request: the backing map is not rebuilt, but later serializer lookups and
     * serialization use the new request.
     */
    public void setListInitRequest(LargeScaleMapDBListInitRequest<V> listInitRequest) {
        this.listInitRequest = listInitRequest;
    }
}
