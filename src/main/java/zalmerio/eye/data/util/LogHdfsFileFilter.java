/*
 * Builds a filter holding the same expression, ignore set and configuration objects as another
 * LogFileFilter, so changes to the shared set or configuration affect both filters.
 */
package zalmerio.eye.data.util;

import org.apache.log4j.Logger;

public class LogHdfsFileFilter extends LogFileFilter {
	
	protected static final Logger log = Logger.getLogger(LogHdfsFileFilter.class);
	
	public LogHdfsFileFilter(LogFileFilter logFileFilter) {
		super(logFileFilter.expCheck, logFileFilter.ignoreSet, logFileFilter.fileFilterConfiguration);
		
	}
}
