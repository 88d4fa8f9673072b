/*
 * Predicate contract: filter tells whether the given object passes.
 */
package zalmerio.middleware.bl.commons.modelFilters;

public interface ModelFilter {
	public boolean filter(Object object);

	public abstract boolean equals(Object anObject);
}
