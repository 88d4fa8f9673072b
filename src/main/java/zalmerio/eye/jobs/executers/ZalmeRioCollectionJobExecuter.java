/*
 * Runs a queued log collection job. It resolves a collection unit by the id in the job details and
 * refuses to run it when the storage capacity or host checks fail; otherwise it initializes and
 * starts the unit and then inspects the handler's result. Skips caused by capacity and by the
 * later host check are written to the audit log. The unit lives in a field for the length of the
 * run so stop() can halt it. dispose() in the finally block releases it and clears the field on
 * every exit path.
 */
package zalmerio.eye.jobs.executers;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.CollectionResult;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.site.SystemUserConext;

public class ZalmeRioCollectionJobExecuter extends ZalmeRioQueueJobExecuter
{

	public static final String COLLECTION_ID_ATT = "collectionId" ; 

	protected CollectionUnit cu = null ; 
	

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception
	{
		String collectionId = (String) getDetailsData(COLLECTION_ID_ATT) ;
		if(collectionId == null || collectionId.length() == 0)
		{
			return new ZalmeRioJobTaskResponse(2, "No collection id was supplied");

		}
		// This host check runs before any lookup and returns without an audit entry. The same
		// check is repeated further down once the unit is known, and that path records the unit's
		// name in an audit event.
		if(!checkForHostValidation())
			return createHostFailureResponse();
		
		 
		try
		{
			CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager() ;    
			cu = cuMgr.getCollectionUnit(collectionId) ;
			if(cu == null)
			{
				log.error("Can not run collection unit since no unit for id - " + collectionId );
				return new ZalmeRioJobTaskResponse(2, "No collection found " + collectionId);
			}
			
			// When the helper reports that the unit cannot run, the skip is audited as a storage
			// capacity problem and the job ends with code 2 without starting the unit.
			boolean canRun = LogCollectionHelper.collectionUnitCanRun(cu);
			if(canRun == false)
			{
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "log collection", "LOG_COLLECTION", 
					"Collection of " + (cu == null? "" : cu.getName()) + "(" +  collectionId + ") was skipped - storage capacity exceeded");
				return new ZalmeRioJobTaskResponse(2, "Log collection storage capacity exceeded. Please clean your disk or change the Max Disk Space setting");
			}
					
				if(!checkForHostValidation())
				{
					AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "IGNORE JOB", "log collection","LOG_COLLECTION", 
							"Collection of " + (cu == null? "" : cu.getName()) + "(" +  collectionId + ") was skipped - because host " + getHost() + " is disable or not able to be connect"));
					return createHostFailureResponse();
				}
											 
			// init is called before start. Whether the run succeeded is judged afterwards through
			// the handler's result, not through a return value.
			cu.init();
			cu.start(); 
			
			CollectionHandler handler = cu.getCollectionHandler();
			if(handler != null)
			{
				CollectionResult result = handler.getResult();
				// An interrupted result becomes a code 2 response carrying the result's status
				// string. A missing handler or a missing result counts as success.
				if(result != null && result.isInterrupted())
				{
					String errorMessage = result.getStatusString();
					return new ZalmeRioJobTaskResponse(2, errorMessage);
				}
			}
	
			return new ZalmeRioJobTaskResponse(1); 
		}
		catch (Throwable e)
		{
			log.error("Failed to execute collection job " + (cu == null? "" : cu.getName()) + "(" +  collectionId + ")", e);
			return new ZalmeRioJobTaskResponse(2, "Failed to execute collection job " + (cu == null? "" : cu.getName()) +  "(" +  collectionId + ")");
		}
		finally
		{
			dispose();
		}
	}

	@Override
	public void stop() throws Exception
	{
		if(cu != null)
			cu.stop();
	}

	@Override
	public void dispose() throws Exception
	{
		if(cu != null)
			cu.dispose() ;
		// The field is cleared even when it is already null, so repeated dispose calls are
		// harmless and stop() after dispose does nothing.
		cu = null ;
	}

}
