/*
 * Answers a support query with the JVM system properties copied into a TreeMap, so they come out
 * sorted by key; if the copy throws, the message is printed and the environment is returned
 * without them.
 */
package zalmerio.eye.support.handlers;

import java.util.Map;
import java.util.TreeMap;

import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.SystemEnvironment;

public class SystemEnvironmentHandler extends SupportQueryHandler {

	protected void processSupportQuery(SupportQuery query) {
		SystemEnvironment systemEnvironment = new SystemEnvironment();
		try {
			Map props = System.getProperties();
			TreeMap sysEnivMap = new TreeMap(props);
			systemEnvironment.setSysEnivMap(sysEnivMap);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		queryResult.setData(systemEnvironment);
	}

	protected void updateSupportData() {

	}

}
