package zalmerio.flux.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

/**
 * A data sync job: copies the source directories of every source account to the destination
 * directory of every destination account, under a data sync policy and an optional cron
 * schedule. Stored as JSON by DataSyncManager. Each source/destination pair is a path with its
 * own id and name.
 */
@Data
@NoArgsConstructor
public class DataSync {

    private String id;

    private String name;

    private String description;

    private String dataSyncPolicyId;

    private String cron;

    private String destinationDirectory;

    private Checksum checksum;

    private List<SyncAccount> sourceAccounts = new ArrayList<>();

    private List<SyncAccount> destinationAccounts = new ArrayList<>();

    private List<SourceDirectory> sourceDirectories = new ArrayList<>();

    public DataSync(@NonNull String id, @NonNull String name, String destinationDirectory,
                    String dataSyncPolicyId, Checksum checksum) {
        this.id = id;
        this.name = name;
        this.destinationDirectory = destinationDirectory;
        this.dataSyncPolicyId = dataSyncPolicyId;
        this.checksum = checksum;
    }

    public Optional<SyncAccount> getSourceAccount(String accountId) {
        return findAccount(sourceAccounts, accountId);
    }

    public Optional<SyncAccount> getDestinationAccount(String accountId) {
        return findAccount(destinationAccounts, accountId);
    }

    /**
     * Id of the path from one source account to one destination account, e.g. "17@src@dst".
     */
    public String getPathId(String sourceAccountId, String destinationAccountId) {
        return String.format("%s@%s@%s", id, sourceAccountId, destinationAccountId);
    }

    /**
     * Name of the path from one source account to one destination account, e.g.
     * "nightly (src -> dst)".
     */
    public String getPathName(String sourceAccountId, String destinationAccountId) {
        return String.format("%s (%s -> %s)", name, sourceAccountId, destinationAccountId);
    }

    private static Optional<SyncAccount> findAccount(List<SyncAccount> accounts, String accountId) {
        if (accounts == null || accountId == null) {
            return Optional.empty();
        }
        return accounts.stream().filter(account -> accountId.equals(account.getAccountId())).findFirst();
    }
}
