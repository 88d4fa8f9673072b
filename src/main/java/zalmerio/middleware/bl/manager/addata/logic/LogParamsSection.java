/*
 * Lets a settings section write its values into a log browser builder and read them back.
 */
package zalmerio.middleware.bl.manager.addata.logic;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;

public interface LogParamsSection {

	public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception;
	
	public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception;
	
}
