/*
 * Holds two optional hooks that run for each item, one before it is persisted and one after. Their
 * Void result is ignored, so a hook just returns null. Either hook may be left null.
 */
package zalmerio.eye.cache.persistence;

import java.util.function.BiFunction;

public class PersistenceCallbacks<K,V> {
    protected  BiFunction<K,V, Void> preItemPersist;
    protected  BiFunction<K,V, Void> postItemPersist;


    public BiFunction<K, V, Void> getPreItemPersist() {
        return preItemPersist;
    }

    public void setPreItemPersist(BiFunction<K, V, Void> preItemPersist) {
        this.preItemPersist = preItemPersist;
    }

    public BiFunction<K, V, Void> getPostItemPersist() {
        return postItemPersist;
    }

    public void setPostItemPersist(BiFunction<K, V, Void> postItemPersist) {
        this.postItemPersist = postItemPersist;
    }
}
