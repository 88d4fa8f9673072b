/*
 * Quartz JobDataMap with no added behavior; XpoJob reads its configuration element from it under
 * JOB_TAG.
 */
package zalmerio.eye.scheduler;

import java.util.Map;

import org.quartz.JobDataMap;

public class XpoJobDataMap extends JobDataMap{

	private static final long serialVersionUID = 3693040450414499881L;

	public XpoJobDataMap() {
		super();

	}

	public XpoJobDataMap(Map data) {
		super(data);

	}

}
