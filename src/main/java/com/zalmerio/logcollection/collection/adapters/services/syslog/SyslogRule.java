/*
 * Contract for a syslog rule built from actions and selectors, each found by key or as a default
 * or listed whole, that can save itself with a success flag and report text summaries.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

public interface SyslogRule {
	
	public void addAction(SyslogAction action);
	public SyslogAction getSyslogAction(String key);
	public SyslogAction getDefaultSyslogAction();
	public SyslogAction[] getActions();
	
	
	
	
	public void addSelector(SyslogSelector selector);
	public SyslogSelector getSyslogSelector(String key);
	public SyslogSelector getDefaultSyslogSelector();
	public SyslogSelector[] getSelectors();

	
	public boolean save();
	
	
	
	public String getSummary();
	
	public String getActionsSummary();
	
	
	public String getSelectorsSummary();
	

}
