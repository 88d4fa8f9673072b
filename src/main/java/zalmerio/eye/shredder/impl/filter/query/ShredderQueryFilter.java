/*
 * Contract for one kind of query filter: terms are collected with add, then queries are tested
 * with isFiltered.
 */
package zalmerio.eye.shredder.impl.filter.query;

public interface ShredderQueryFilter {
	public void add(String query);
	public boolean isFiltered(String query);
}
