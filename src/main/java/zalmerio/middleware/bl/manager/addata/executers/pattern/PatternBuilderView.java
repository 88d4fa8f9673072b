/*
 * Holds a single Zalmerio pattern string with no accessors.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

public class PatternBuilderView {
	
	protected String zalmerioPattern;
	
}
