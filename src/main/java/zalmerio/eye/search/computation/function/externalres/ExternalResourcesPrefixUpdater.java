/*
 * Single-method hook that maps one prefix object to another.
 */
package zalmerio.eye.search.computation.function.externalres;

public interface ExternalResourcesPrefixUpdater {

	public Object updatePrefix(Object prefix);
}
