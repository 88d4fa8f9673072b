/*
 * Validates a created or edited DataSync, stores it, then brings its cron schedule into line.
 * Validation runs in a fixed order and throws MiddlewareException before anything is saved. The
 * name must be non-empty, every source and destination account id must belong to the accounts that
 * AddressBook returns for RemoteXplgAccountFilter, no account may be both source and destination,
 * and the policy id must resolve through DataSyncManager. Only after these checks pass is the sync
 * saved, scheduled or unscheduled through SchedulerHelper, audited and returned.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccountFilter;
import zalmerio.eye.util.StringUtil;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.DataSyncPolicy;
import zalmerio.flux.model.SyncAccount;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

@RequiredArgsConstructor
public class SaveDataSyncExecuter extends BEExecuter {

    @NonNull
    private final DataSync dataSync;

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Save Data Sync", AuditActionType.CHANGE, AuditActionContext.DATA_SYNC);
    }

    @Override
    protected DataSync executeProcess() throws Exception {

        // The id must be non-null here. An empty id is replaced with the current time in
        // milliseconds as a decimal string, and this happens before the name check, so a rejected
        // request still leaves the new id on the passed object.
        if (dataSync.getId().isEmpty()) {
            dataSync.setId(String.valueOf(System.currentTimeMillis()));
        }

        if (dataSync.getName().isEmpty()) {
            throw new MiddlewareException("no name was provided");
        }

        // Only accounts that match RemoteXplgAccountFilter count as valid; any source or
        // destination id outside this set fails the checks below.
        Set<String> validAccountIds = AddressBook.getInstance().getAccountsByFilter(new RemoteXplgAccountFilter())
                .stream()
                .map(Account::getId)
                .collect(Collectors.toSet());
        Set<String> sourceAccountIds = new HashSet<>();
        Set<String> destinationAccountIds = new HashSet<>();

        // A null or empty source list skips this check and leaves sourceAccountIds empty, so the
        // overlap test below still works.
        if (CollectionUtils.isNotEmpty(dataSync.getSourceAccounts())) {
            sourceAccountIds = dataSync.getSourceAccounts()
                    .stream()
                    .map(SyncAccount::getAccountId)
                    .collect(Collectors.toSet());
            Set<String> invalidSourceAccountIds = sourceAccountIds
                    .stream()
                    .filter(Predicate.not(validAccountIds::contains))
                    .collect(Collectors.toSet());
            if (!invalidSourceAccountIds.isEmpty()) {
                // All invalid ids are named in one message, joined by commas in set iteration
                // order.
                throw new MiddlewareException(String.format("Provided accounts %s are not valid", String.join(",", invalidSourceAccountIds)));
            }
        }

        if (CollectionUtils.isNotEmpty(dataSync.getDestinationAccounts())) {
            destinationAccountIds = dataSync.getDestinationAccounts()
                    .stream()
                    .map(SyncAccount::getAccountId)
                    .collect(Collectors.toSet());
            Set<String> invalidDestinationAccountIds = destinationAccountIds
                    .stream()
                    .filter(Predicate.not(validAccountIds::contains))
                    .collect(Collectors.toSet());
            if (!invalidDestinationAccountIds.isEmpty()) {
                throw new MiddlewareException(String.format("Provided accounts %s are not valid", String.join(",", invalidDestinationAccountIds)));
            }
        }

        // Example: sources {a,b} and destinations {b,c} overlap at {b}, so the save is refused and
        // b is named.
        Collection<String> intersection = CollectionUtils.intersection(sourceAccountIds, destinationAccountIds);
        if (!intersection.isEmpty()) {
            throw new MiddlewareException(String.format("Accounts %s are provided as both source and destination", String.join(",", intersection)));
        }

        String dataSyncPolicyId = dataSync.getDataSyncPolicyId();
        // The policy is only checked for existence; the sync keeps just the policy id.
        DataSyncPolicy dataSyncPolicy = DataSyncManager.getInstance().getDataSyncPolicy(dataSyncPolicyId);
        if (dataSyncPolicy == null) {
            throw new MiddlewareException(String.format("Provided data sync policy %s is not valid", dataSyncPolicyId));
        }

        DataSyncManager dataSyncManager = DataSyncManager.getInstance();
        // Saving comes before scheduling, so if SchedulerHelper.schedule throws its declared
        // ParseException, the sync has already been stored.
        dataSyncManager.save(dataSync, getUserContext());

        // An empty or absent cron installs an empty schedule for this id, so editing a sync to
        // drop its cron also clears what was scheduled for it.
        if (StringUtil.isEmpty(dataSync.getCron())) {
            SchedulerHelper.remove(dataSync.getId());
        }
        else {
            SchedulerHelper.schedule(dataSync.getId(), dataSync.getCron());
        }
        // The audit record is written only after saving and scheduling have both returned without
        // throwing.
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, getUserContext(), "CHANGE", "task added/edited", "TASKS", "DataSync task added/edited " + dataSync.getName());

        return dataSync;
    }
}
