/*
 * Builds a two-level tree for the data sync table. Each DataSync from DataSyncManager.listAll
 * becomes a top-level group node, with one child item under it for each source account that
 * AddressBook can resolve. Child rows are display-only DataSync objects that keep the parent's
 * destination directory, policy and checksum but take the account name and a composite id, so the
 * table can act on a single source of a sync.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccountFilter;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.middleware.rest.resources.administration.sync.pojo.DataSyncViewModel;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SyncAccount;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;

public class DataSyncTableTreeViewExecuter extends ViewBEExecuter {

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("View data syncs", AuditActionType.VIEW, AuditActionContext.DATA_SYNC);
    }

    @Override
    protected Object buildModel() throws Exception {
        DataSyncManager dataSyncManager = DataSyncManager.getInstance();
        List<DataSync> items = dataSyncManager.listAll();

        Set<String> validAccountIds = AddressBook.getInstance().getAccountsByFilter(new RemoteXplgAccountFilter())
                .stream()
                .map(Account::getId)
                .collect(Collectors.toSet());

        TreeDataModel root = new TreeDataModel();

        for (DataSync dataSync : items) {
            TreeNodeDataModel node = new TreeNodeDataModel();
            // Group nodes always pass true as the third argument, while child nodes pass the
            // source account's own enabled flag.
            node.setData(new DataSyncViewModel(dataSync, "dataSyncGroup", true));
            root.addNode(node);

            for (SyncAccount sourceAccount : dataSync.getSourceAccounts()) {

                // A source account id that the address book cannot resolve yields a null account,
                // and that source is skipped.
                Account account = AddressBook.getInstance().getAccountById(sourceAccount.getAccountId());
                if (account == null) {
                    continue;
                }
                String accountName = account.getAccountName();

                TreeNodeDataModel c1 = new TreeNodeDataModel();
                // The child copy gets an empty first constructor argument and the account name as
                // its second; it is built only for display and is not saved here.
                DataSync ds = new DataSync("", accountName, dataSync.getDestinationDirectory(),
                        dataSync.getDataSyncPolicyId(), dataSync.getChecksum());
                // The composite id "syncId@accountId", for example "17@acc9", is the form that
                // EnableDisableDataSyncExecuter and ExecuteDataSyncExecuter split on '@' to target
                // one account.
                ds.setId(String.format("%s@%s", dataSync.getId(), account.getId()));
                ds.setDescription(String.format("...from %s", accountName));
                c1.setData(new DataSyncViewModel(ds, "dataSyncItem", sourceAccount.isEnabled()));
                node.addNode(c1);
            }
        }

        return root;
    }
}
