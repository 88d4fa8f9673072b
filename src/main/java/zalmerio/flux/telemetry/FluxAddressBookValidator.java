/*
 * Blocks disabling or removing an account while any data sync still lists it as a source or
 * destination account. Both hooks pass through one shared check, which scans every sync from the
 * manager and throws with the names of all matching syncs.
 */
package zalmerio.flux.telemetry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBookValidator;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SyncAccount;

public class FluxAddressBookValidator implements AddressBookValidator {
    @Override
    public void beforeDisableAccount(Account account) throws IllegalArgumentException {
        checkAffectedDataSyncs(account, "disabled");
    }

    @Override
    public void beforeRemoveAccount(Account account) throws IllegalArgumentException {
        checkAffectedDataSyncs(account, "deleted");
    }

    /**
     * Names go into a set, so a sync that lists the account twice, or as both source and
     * destination, is named once; the operation word only fills in the message.
     */
    private void checkAffectedDataSyncs(Account account, String operation) throws IllegalArgumentException {
        DataSyncManager dataSyncManager = DataSyncManager.getInstance();
        List<DataSync> items = dataSyncManager.listAll();
        Set<String> dataSyncNames = new HashSet<>();
        for (DataSync item: items) {
            Stream<SyncAccount> syncAccounts = Stream.concat(item.getSourceAccounts().stream(), item.getDestinationAccounts().stream());
            if (syncAccounts.anyMatch(e -> e.getAccountId().equals(account.getId()))) {
                dataSyncNames.add(item.getName());
            }
        }
        if (!dataSyncNames.isEmpty()) {
            // With syncs A and B, joining on quote-comma-quote inside the format's brackets gives
            // ['A', 'B']; the set has no fixed order, so the order of names can vary.
            String names = String.join("', '", dataSyncNames);
            throw new IllegalArgumentException(
                    String.format("Account '%s' cannot be %s. It is used by Data Sync tasks['%s'] ",
                            account.getAccountName(), operation, names)
            );
        }
    }
}
