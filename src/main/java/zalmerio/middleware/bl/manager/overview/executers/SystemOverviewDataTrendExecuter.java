/*
 * Serves the overview page's data trends by reading the JSON file at
 * SystemOverviewData.OVERVIEW_DATA_FILE_PATH into a SystemOverviewData with Jackson. The data is
 * returned as read, apart from the top data logs being normalised to null when absent. Any failure
 * gives a null result instead of an exception.
 */
package zalmerio.middleware.bl.manager.overview.executers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.system.SystemOverviewData;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class SystemOverviewDataTrendExecuter extends BEExecuter
{
	protected Logger log = Logger.getLogger(getClass());

	@Override
	public AuditMessage getAuditMessage()
	{
		return new AuditMessage("Overview page data trends", AuditActionType.VIEW, AuditActionContext.CONFIGURATION);
	}

	@Override
	protected Object executeProcess() throws Exception
	{
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			SystemOverviewData retVal = mapper.readValue(new File(SystemOverviewData.OVERVIEW_DATA_FILE_PATH), SystemOverviewData.class);

			// A present array whose first slot is null is treated as having no top logs; an empty
			// array throws here, and the catch below turns that into a null result.
			if (retVal.getTopDataLogs() == null || retVal.getTopDataLogs()[0] == null)
			{
				retVal.setTopDataLogs(null);
			}

			return retVal;
		} catch (Exception e)
		{
			log.error("Couldn't load Overview file" + e);
			return null;
		}
	}

}
