/*
 * A MapDB group serializer that hands reading and writing to a wrapped Serializer and ordering to
 * an optional Comparator, falling back to the wrapped serializer's own compare. Because it extends
 * GroupSerializerObjectArray, which keeps B-tree node keys as object arrays, any plain Serializer
 * can serve as a tree-set key serializer, as MapDBListImpl does for its sorted tuples.
 */
package zalmerio.eye.persistancy.impls.mapdb;

import java.io.IOException;
import java.util.Comparator;

import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.Serializer;
import org.mapdb.serializer.GroupSerializerObjectArray;

public class XPLGSerializerWrapper<T> extends GroupSerializerObjectArray<T> {
    private Serializer<T> serializer = null;
    private Comparator<T> comparator = null;

    public XPLGSerializerWrapper(Serializer<T> serializer) {
        this.serializer = serializer;
    }

    public XPLGSerializerWrapper(Serializer<T> serializer, Comparator<T> comparator) {
        this.serializer = serializer;
        this.comparator = comparator;
    }

    @Override
    public void serialize(DataOutput2 out, T value) throws IOException {
        serializer.serialize(out, value);
    }

    @Override
    public T deserialize(DataInput2 input, int available) throws IOException {
        return serializer.deserialize(input, available);
    }

    /**
     * A null wrapped serializer is only touched here when no comparator is set.
     */
    @Override
    public int compare(T first, T second) {
        if (comparator != null) {
            return comparator.compare(first, second);
        }
        return serializer.compare(first, second);
    }

    public Comparator<T> getComparator() {
        return comparator;
    }

    public void setComparator(Comparator<T> comparator) {
        this.comparator = comparator;
    }
}
