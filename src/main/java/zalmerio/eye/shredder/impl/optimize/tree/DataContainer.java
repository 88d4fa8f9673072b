/*
 * Holds the values attached to one tree node in a set created on the first add, so a container
 * that never received a value keeps a null collection rather than an empty one. Equality and hash
 * code depend only on that collection.
 */
package zalmerio.eye.shredder.impl.optimize.tree;

import com.google.common.base.Objects;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class DataContainer<V extends Cloneable> implements Cloneable {

    protected static Logger log = Logger.getLogger(DataContainer.class);
    
    protected Collection<V> datas = null;

    public void add(V data) {
        if (datas == null) {
            // A HashSet keeps one copy of values that are equal by their own equals.
            datas = new HashSet<>();
        }
        datas.add(data);
    }

    @Override
    public String toString() {
        return datas == null ? "null" : datas.toString();
    }

    public Collection<V> getDatas() {
        return datas;
    }

    public void setDatas(Collection<V> datas) {
        // Stores the given collection itself, so later adds go into the caller's collection;
        // passing null brings back the lazy-creation state.
        this.datas = datas;
    }

    public boolean hasData() {
        // False for a null collection as well as an empty one.
        return CollectionUtils.isNotEmpty(datas);
    }

    @Override
    public DataContainer<V> clone() throws CloneNotSupportedException {
        // The clone gets its own set, holding the same values, so adding to one container leaves the other unchanged.
        DataContainer<V> cloned = (DataContainer<V>) super.clone();
        cloned.datas = datas != null ? new HashSet<>(datas) : null;
        return cloned;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DataContainer<?> that = (DataContainer<?>) o;
        // A null collection and an empty one are not equal here.
        return Objects.equal(datas, that.datas);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(datas);
    }

    public static void main(String[] args) throws CloneNotSupportedException {
        DataContainer<StringWrapper> a = new DataContainer<>();
        a.add(new StringWrapper("a1"));

        DataContainer<StringWrapper> b = a.clone();

        // Both print [a1]; after a is replaced, a prints null while b still prints [a1], since the
        // clone kept its own set.
        System.out.println(a.datas);
        System.out.println(b.datas);

        a = new DataContainer<>();

        System.out.println(a.datas);
        System.out.println(b.datas);

    }
}
