/*
 * The two link kinds a LinkToWrapper can carry: Override or Default.
 */
package zalmerio.eye.site.ui.grid.types;

public enum LinkType {
	Override, Default;
}
