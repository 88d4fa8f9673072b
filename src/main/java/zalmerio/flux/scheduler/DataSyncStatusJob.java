/*
 * Gathers the distinct account ids used by all data syncs and asks each matching cluster node for
 * its status. Each node is handled in its own try block, so a node that cannot be reached or that
 * fails is logged and the loop goes on to the next account. Only the reply's error field is used;
 * the rest of the reply is discarded.
 */
package zalmerio.flux.scheduler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.util.StringUtil;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.messaging.producers.FluxNodeStatusMessageProducer;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SyncAccount;

/**
 * Sends a status request to every enabled node that takes part in a data sync,
 * as a source or a destination account, and logs any error the node reports.
 */
public class DataSyncStatusJob extends XpoJob {

    private static final Logger log = Logger.getLogger(DataSyncStatusJob.class);

    @Override
    public void setConfiguration(Element element) {
    }

    @Override
    public void execute() {
        DataSyncManager dataSyncManager = DataSyncManager.getInstance();
        List<DataSync> dataSyncs = dataSyncManager.listAll();

        // distinct all account ids
        Set<String> accountIds = new HashSet<>();
        for (DataSync dataSync : dataSyncs) {
            dataSync.getSourceAccounts().stream()
                    .map(SyncAccount::getAccountId)
                    .forEach(accountIds::add);
            dataSync.getDestinationAccounts().stream()
                    .map(SyncAccount::getAccountId)
                    .forEach(accountIds::add);
        }

        // retrieve information from all nodes
        for (String accountId : accountIds) {
            // The account id is used directly as the node id. Ids with no node, and disabled
            // nodes, are skipped without logging.
            XplgNode node = SiteManagment.getInstance().getCloudMgr().getNodeById(accountId);
            if (node == null || !node.isEnabled()) continue;
            ZalmeRioClientCommunication comm = node.createZalmeRioClientCommunication();
            // When a node yields no communication object, it is skipped silently.
            if (comm != null) {
                try {
                    comm.connect();

                    // A new producer builds the status request for each node, and the reply is
                    // read on the same executor that sent it.
                    FluxNodeStatusMessageProducer handler = new FluxNodeStatusMessageProducer();
                    ZalmeRioMessage message = handler.getMessageRequest();
                    ZalmeRioMessageExecuter executor = comm.createZalmeRioMessageExecuter();
                    executor.sendMessage(message);

                    // receive the information from the remote client
                    ZalmeRioMessage result = executor.receiveMessage();

                    // An error the node reports is only logged as a warning and does not stop the
                    // loop.
                    if (StringUtil.isNotEmpty(result.getError())) {
                        log.warn(result.getError());
                    }

                    comm.close();

                } catch (Exception e) {
                    log.error("DataSyncStatusJob failed", e);
                } finally {
                    // The finally block closes the connection whether the exchange succeeded or
                    // threw.
                    comm.close();
                }
            }
        }

    }
}
