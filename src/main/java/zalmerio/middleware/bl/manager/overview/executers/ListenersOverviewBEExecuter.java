/*
 * Builds the overview page's listener table by walking every listener account info held by the
 * ListenersManager singleton and turning each into a ListenerOverview row. Each row combines the
 * account's name, display type, port and log name with the runtime status of its listener instance
 * and the number of logs mapped to the account id. Entries without an account are skipped, while
 * missing instances or log maps only leave the matching row fields unset. The result is a list in
 * the manager's order, with one row per account info that has an account.
 */
package zalmerio.middleware.bl.manager.overview.executers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerInstance;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.overview.pojo.ListenerOverview;

public class ListenersOverviewBEExecuter extends BEExecuter 
{

	@Override
	public AuditMessage getAuditMessage() 
	{
		return new AuditMessage("Overview page listeners status" , AuditActionType.VIEW , AuditActionContext.CONFIGURATION );
	}

	@Override
	protected Object executeProcess() throws Exception 
	{
		List<ListenerOverview> retVal = new ArrayList<ListenerOverview>();
		ListenersManager listenersMngr = ListenersManager.getInstance();
		List<ListenerAccountInfo> accInfos = listenersMngr.getAllListenerAccountInfos();
		for(ListenerAccountInfo accInfo : accInfos)
		{
			ListenerAccount acc = accInfo.getListenerAccount();
			// An info with no account yields no row at all, so the returned list can be shorter
			// than the manager's list of infos.
			if(acc == null)
			{
				log.warn("No listener account for account info: "+accInfo.getName());
				continue;
			}
			ListenerOverview listenerOverview = new ListenerOverview();
			listenerOverview.setName(acc.getAccountName());
			// Only the two syslog server types get a protocol suffix, e.g. display type "Syslog"
			// with type "syslogTcpServer" becomes "Syslog TCP"; any other type is shown as is.
			if(acc.getType().equals("syslogTcpServer"))
				listenerOverview.setType(acc.getTypeForDisplay() + " TCP");
			else if(acc.getType().equals("syslogUdpServer"))
				listenerOverview.setType(acc.getTypeForDisplay() + " UDP");
			else
				listenerOverview.setType(acc.getTypeForDisplay());
			
			int port = acc.getPort();
			// A port of -1 is sent as an empty string rather than "-1", so accounts without a port
			// show a blank cell.
			String portStr = port == -1 ? "" : Integer.toString(port);
			listenerOverview.setPort(portStr);
			listenerOverview.setLogName(acc.getLogName());
			
			// Without an instance the row is still added but its status is never set.
			ListenerInstance instance = listenersMngr.getListenerInstance(accInfo);
			if(instance != null)
			{
				listenerOverview.setStatus(instance.getStatusDesc());
				
			}
			else
			{
				log.error("No listener instance for account info: "+accInfo.getName());
			}
			// The row's log count is the size of the account's log map; when the map is null,
			// logsNumber stays unset.
			HashMap listenerAccountLogs = ListenersManager.getInstance().getListenerLogs(accInfo.getId());
			if(listenerAccountLogs != null)
			{
				listenerOverview.setLogsNumber(Integer.toString(listenerAccountLogs.size()));
			}
			retVal.add(listenerOverview);
		}
		return retVal;
	}

}
