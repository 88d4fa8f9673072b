/*
 * Single-method predicate: accept tells whether the given value passes.
 */
package zalmerio.middleware.bl.commons;

public interface Accept<T> {

    public boolean accept(T t);
}
