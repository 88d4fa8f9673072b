/*
 * Contract for a rule selector exposing its key and value and its priorities per facility.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

public interface SyslogSelector 
{
	public String getValue();
	public String getKey();
	
	public boolean hasPriorityForFacility(String oid, String value);
	public Priority[] getPrioritiesByFacility(String oid);

}
