/*
 * Asks remote nodes for the status of their last session and gathers the replies into one
 * LogicResult keyed by node id. projectId and nodeId are read as parallel arrays, entry i of each
 * forming one query. Each node gets its own connection, which is opened, used for one message and
 * closed.
 */
package zalmerio.logic.api;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.logic.messaging.producers.admin.GetLastSessionStatus;

public class LogicApi {
	Logger log = Logger.getLogger(LogicApi.class);
	public LogicResult getStatusResultForProjects(String projectId[], String nodeId[])
	{
		LogicResult result = new LogicResult();
		CloudMgr cmgr = SiteManagment.getInstance().getCloudMgr();
		// The loop runs over nodeId, so projectId needs at least as many entries; a missing entry
		// throws inside the try and is logged like a communication failure.
		for (int i = 0 ; i < nodeId.length ; i++)
		{
			try {
				XplgNode xn = cmgr.getNodeById(nodeId[i]);
				// Only nodes that are found and report isEnabled() as true are queried. Unknown
				// ids are skipped with nothing logged.
				if (xn != null && xn.isEnabled())
				{
					ZalmeRioClientCommunication com = xn.createZalmeRioClientCommunication();
					com.connect();
					LogicQuery query = new LogicQuery();
					query.nodeId = new String[]{nodeId[i]};
					query.projectId = new String[]{projectId[i]};
					ZalmeRioMessageExecuter mex = com.createZalmeRioMessageExecuter();
					MessageProducerHandler gs= new GetLastSessionStatus(query);
					mex.sendMessage(gs);
					// The handler carries the reply, so it is cast back to read the result.
					LogicResult trs = ((GetLastSessionStatus)gs).getLogResult();
					com.close();
					// Only the first session result of the reply is kept. An exception here or
					// anywhere above skips just this node, so the returned result can hold fewer
					// entries than nodeId.
					result.addResultForNode(nodeId[i], trs.sesResult[0]);
				}
	
			} catch (Exception e) {
				log.error("Communication failed with remote Node " + nodeId[i], e);
			}
		}
		
		return result;
	}
	
	public LogicResult getStatusResultForProject(String projectId, String nodeId)
	{
		return getStatusResultForProjects(new String[]{projectId}, new String[]{nodeId});
	}
	
	public static void main(String[] args) {
		new LogicApi().getStatusResultForProject("4", "1126596672094");

	}

}
