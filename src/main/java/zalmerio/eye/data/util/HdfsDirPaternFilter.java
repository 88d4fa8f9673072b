/*
 * A DirPaternFilter subtype whose constructors only pass a name expression, or nothing, to its
 * parent.
 */
package zalmerio.eye.data.util;

import org.apache.log4j.Logger;

public class HdfsDirPaternFilter extends DirPaternFilter {

	protected static final Logger log = Logger.getLogger(LogHdfsFileFilter.class);	
	
	public HdfsDirPaternFilter(NameExpression exp) {
		super(exp);
	}
	
	public HdfsDirPaternFilter() {
		
	}
}
