/*
 * Empty serializable class; LogManagerInfoCache keeps one in its builderInfo field.
 */
package zalmerio.eye.util.logcache;

import java.io.Serializable;

public class LogBuilderInfoCache implements Serializable {

	private static final long serialVersionUID = 4178079513226561013L;
		
}
