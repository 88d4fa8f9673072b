/*
 * Base class for saved search model loaders: it holds the execution info passed in by a setter and
 * two debug flags, and gives subclasses printToLog for optional audit logging.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.search.common.SearchExecutionInfo;
import zalmerio.eye.site.SystemUserConext;

public abstract class AbstractSavedSearchModelLoader implements SavedSearchModelLoader {
	
	protected SearchExecutionInfo searchExecutionInfo = null;
	/**
	 * Both flags are read from configuration when each loader instance is created and default to
	 * false when the property is absent, so a later property change only reaches new instances.
	 */
	protected boolean printDebugToConsole = Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("savedSearches.modelLoader.printDebugToConsole", false);
	protected boolean printDebugToLog = Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("savedSearches.modelLoader.printDebugToLog", false);
				
	
	
	public SearchExecutionInfo getSearchExecutionInfo() {
		return searchExecutionInfo;
	}

	public void setSearchExecutionInfo(SearchExecutionInfo searchExecutionInfo) {
		this.searchExecutionInfo = searchExecutionInfo;
	}
	
	protected void printToLog(String msg){
		// When the log flag is off, printToLog does nothing.
		if (printDebugToLog){
			AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Saved Search", 
					"Saved Search", msg));
		}
		
		
	}
	

}
