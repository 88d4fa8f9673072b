/*
 * Wraps a DataSync so it can be shown as a tree node of type group or item, and adds an enabled
 * flag and fixed presentation values. Most getters and setters pass straight through to the
 * wrapped DataSync, so the setters change that object rather than keeping copies here. The node
 * type decides the schedule output: only group nodes turn the cron into display text and get the
 * schedule icon, while item nodes get empty strings. Lombok generates a constructor taking
 * dataSync, nodeType and enabled in declaration order, and it rejects null for each.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.pojo;

import java.text.ParseException;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.flux.model.Checksum;
import zalmerio.flux.model.DataSync;
import zalmerio.flux.model.SourceDirectory;
import zalmerio.flux.model.SyncAccount;

@RequiredArgsConstructor
public class DataSyncViewModel {

    public  static final String NODE_TYPE_GROUP = "dataSyncGroup";
    public static final String NODE_TYPE_ITEM = "dataSyncItem";

    /**
     * The wrapped sync. Every data accessor below reads or writes through it, and the generated
     * constructor rejects null.
     */
    @NonNull
    private DataSync dataSync;

    @NonNull
    private String nodeType;

    @Getter
    @Setter
    @NonNull
    private Boolean enabled;


    public String getChecksumName() {
        // Throws NullPointerException if the sync has no checksum or the checksum has no
        // algorithm.
        return dataSync.getChecksum().getAlgorithm().name();
    }

    public String getNameIconKey() {
        // Fixed presentation values that don't depend on the node type or the wrapped sync.
        // Foreground and background use the same colour.
        return "gi-directory";
    }

    public String getScheduleIconKey() {
        // nodeType can't be null here because the constructor and setter both reject null, so
        // calling equals on it is safe from a null dereference.
        return this.getNodeType().equals(NODE_TYPE_GROUP) ? "gi-schedule" : "";
    }

    public String getForegroundColor() {
        return "#39B54A";
    }

    public String getBackgroundColor() {
        return "#39B54A";
    }

    public String getSchedule() {
        if (this.getNodeType().equals(NODE_TYPE_GROUP)) {
            // A group node without a cron shows an empty schedule instead of failing.
            if (dataSync.getCron() == null) {
                return "";
            }
            XpoCronTrigger cron = null;
            try {
                // The cron expression is wrapped in a scheduled operation with a single trigger,
                // since the display formatter takes a scheduled operation.
                cron = new XpoCronTrigger();
                cron.setCronExpression(dataSync.getCron());
                XpoScheduledOperation scheduledOperation = new XpoScheduledOperation();
                scheduledOperation.getTriggers().add(cron);
                return ZalmerioUtil.convertSchedulerCronToDisplayFormat(scheduledOperation);
            } catch (ParseException e) {
                // An invalid cron expression surfaces as an unchecked RuntimeException, so
                // rendering a group node with a bad cron throws instead of returning text.
                throw new RuntimeException(e);
            }

        } else {
            return "";
        }
    }

    @NonNull
    public String getNodeType() {
        return nodeType;
    }

    /**
     * The explicit check uses the same message that Lombok's generated null checks use, so a null
     * type fails the same way here as in the constructor.
     */
    public void setNodeType(@NonNull String nodeType) {
        if (nodeType == null) {
            throw new NullPointerException("nodeType is marked non-null but is null");
        }
        this.nodeType = nodeType;
    }

    // Getter for Optional<SyncAccount> by id
    public Optional<SyncAccount> getSourceAccount(String sourceAccountId) {
        // Looks up accounts by id in the wrapped sync and returns the Optional unchanged, leaving
        // the absent case to the caller.
        return dataSync.getSourceAccount(sourceAccountId);
    }

    public Optional<SyncAccount> getDestinationAccount(String destinationAccountId) {
        return dataSync.getDestinationAccount(destinationAccountId);
    }

    /**
     * Path id and name are both derived from the pair of source and destination account ids by the
     * wrapped sync.
     */
    public String getPathId(String sourceAccountId, String destinationAccountId) {
        return dataSync.getPathId(sourceAccountId, destinationAccountId);
    }

    public String getPathName(String sourceAccountId, String destinationAccountId) {
        return dataSync.getPathName(sourceAccountId, destinationAccountId);
    }

    public String getId(){
        return dataSync.getId();
    }

    public String getName(){
        return dataSync.getName();
    }

    public String getDescription(){
        return dataSync.getDescription();
    }

    public String getDataSyncPolicyId(){
        return dataSync.getDataSyncPolicyId();
    }

    public String getCron(){
        return dataSync.getCron();
    }

    public String getDestinationDirectory(){
        return dataSync.getDestinationDirectory();
    }

    public Checksum getChecksum(){
        return dataSync.getChecksum();
    }

    public List<SyncAccount> getSourceAccounts(){
        return dataSync.getSourceAccounts();
    }

    public List<SyncAccount> getDestinationAccounts(){
        return dataSync.getDestinationAccounts();
    }

    public List<SourceDirectory> getSourceDirectories(){
        return dataSync.getSourceDirectories();
    }


    /**
     * Setters write into the wrapped DataSync, so the change is visible through any other
     * reference to that same object.
     */
    public void setId(String id) {
        dataSync.setId(id);
    }

    public void setName(String name) {
        dataSync.setName(name);
    }

    public void setDescription(String description) {
        dataSync.setDescription(description);
    }

    public void setDataSyncPolicyId(String dataSyncPolicyId) {
        dataSync.setDataSyncPolicyId(dataSyncPolicyId);
    }

    public void setCron(String cron) {
        dataSync.setCron(cron);
    }

    public void setDestinationDirectory(String destinationDirectory) {
        dataSync.setDestinationDirectory(destinationDirectory);
    }

    public void setChecksum(Checksum checksum) {
         dataSync.setChecksum(checksum);
    }

    public void setSourceAccounts(List<SyncAccount> sourceAccounts) {
        dataSync.setSourceAccounts(sourceAccounts);
    }

    public void setDestinationAccounts(List<SyncAccount> destinationAccounts) {
        dataSync.setDestinationAccounts(destinationAccounts);
    }

    public void setSourceDirectories(List<SourceDirectory> sourceDirectories) {
        dataSync.setSourceDirectories(sourceDirectories);
    }

}
