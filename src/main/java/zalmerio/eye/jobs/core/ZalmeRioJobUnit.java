/*
 * Base class that supplies only a log4j logger named after the runtime class.
 */
package zalmerio.eye.jobs.core;

import org.apache.log4j.Logger;

public class ZalmeRioJobUnit {

	protected Logger log = Logger.getLogger(getClass());
}
