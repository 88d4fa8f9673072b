/*
 * Creates a named log collection policy from a request, after checking the logCollectionSettings
 * permission. The system's default policy is copied through an XML round trip. The copy then gets
 * the new id and name, plus any requested node, schedule, storage path and retention, and is saved
 * through the log collection manager. An existing policy with the same name is answered with its
 * id unless overwriteLogCollectionPolicy is set. The response carries the policy id and a "new"
 * flag.
 */
package zalmerio.eye.messaging.consumers.admin;

import com.zalmerio.logcollection.admin.LogCollectionPolicyAdminRequest;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.scheduler.LogCollectionPolicyJob;
import com.zalmerio.logcollection.storage.StoragePolicy;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class AddCollectionPolicyConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
        if (!verify(message, "logCollectionSettings")) {
            return;
        }

        String logCollectionPolicyName = message.getPropertyStr("collectionPolicy", null);
        String assignedNode = message.getPropertyStr("assignedNode", null);
        String collectionInterval = message.getPropertyStr("collectionInterval", null);
        String interval = message.getPropertyStr("interval", null);

        // An explicit cron expression takes priority. The interval property is converted into one
        // only when no cron is given.
        if ((collectionInterval == null || collectionInterval.length() == 0) && interval != null && interval.length() > 0) {
            collectionInterval = DateUtil.getCronExpressionFromTimeInterval(interval);
        }
        String storagePath = message.getPropertyStr("storagePath", null);
        String retentionPeriod = message.getPropertyStr("retentionPeriod", null);

        // Only a null name is rejected here; all the other properties are optional.
        if (logCollectionPolicyName == null) {
            responseMessage.setError("No collection policy name supplied");
            return;
        }

        try {
            LogCollectionSystemManager logCollectionMgr = LogCollectionSystemManager.getInstance();

            UserSecurity user = getUser(message);
            UserContext userContext = getUserContext(user);

            boolean overwriteLogCollectionPolicy = message.getProperty("overwriteLogCollectionPolicy", false);

            LogCollectionPolicy currLogCollectionPolicy = logCollectionMgr.getLogCollectionPolicyByName(null, logCollectionPolicyName);

            // An existing policy without overwrite returns its id with new set to false.
            if (currLogCollectionPolicy != null && !overwriteLogCollectionPolicy) {
                //already exist
                responseMessage.setProperty("new", String.valueOf(false));
                responseMessage.setData(currLogCollectionPolicy.getId());
                return;
            }

            // An id already known for this name is reused. Only a null result leads to generateID
            // below.
            String logCollectionPolicyId = logCollectionMgr.getLogCollectionPolicyId(userContext, logCollectionPolicyName);

            LogCollectionPolicy logCollectionPolicy = logCollectionMgr.getDefaultLogCollectionPolicy();
            if (logCollectionPolicy != null) {
                // Working on a copy keeps the changes below off the default policy object itself.
                logCollectionPolicy = cloneLogCollectionPolicy(logCollectionPolicy);

                // The copy inherits the default flag, so it is cleared here.
                logCollectionPolicy.setDefaultPolicy(false);

                if (logCollectionPolicyId == null) {
                    logCollectionPolicyId = ZalmerioUtil.generateID(logCollectionPolicyName);
                }

                logCollectionPolicy.setId(logCollectionPolicyId);
                logCollectionPolicy.setName(logCollectionPolicyName);
                if (assignedNode != null) {
                    logCollectionPolicy.setAssignedNode(assignedNode);
                }

                if (collectionInterval != null && collectionInterval.length() > 0) {
                    //interval set then update the sched config

                    updateCollectionSchedOp(logCollectionPolicy, collectionInterval);
                }

                // An empty path is still applied; only null skips this step. The path goes into
                // the default file writer's location, and that writer is then added to the policy.
                if (storagePath != null) {
                    FilePacketWriter filePacketWriter = logCollectionPolicy.getDefaultFilePacketWriter();
                    if (filePacketWriter != null) {
                        FileLocationInfo fileLocationInfo = filePacketWriter.getFileLocationInfo();
                        if (fileLocationInfo != null) {
                            fileLocationInfo.setPath(storagePath);

                            logCollectionPolicy.addWriter(filePacketWriter);
                        }
                    }
                }

                if (retentionPeriod != null && retentionPeriod.length() > 0) {
                    StoragePolicy storagePolicy = logCollectionPolicy.getStoragePolicy();
                    if (storagePolicy != null) {
                        //validate expression
                        Pattern timeIntervalPattern = Pattern.compile("(\\d+)([a-z])");
                        Matcher m = timeIntervalPattern.matcher(retentionPeriod);

                        if (m.matches()) {
                            String timeAmountStr = m.group(1);
                            String timeUnit = m.group(2);

                            if (timeUnit != null && timeAmountStr != null) {
                                try {
                                    long timeAmount = Long.parseLong(timeAmountStr);
                                    // A matched letter outside the mapping in getTimeUnitType,
                                    // such as the x in "5x", returns -1 and is reported as
                                    // illegal.
                                    int timeUnitType = getTimeUnitType(timeUnit);
                                    if (timeUnitType == -1) {
                                        responseMessage.setError("Illegal retention period " + retentionPeriod);
                                        return;
                                    }
                                    storagePolicy.setDeleteFilesTimeUnitType(timeUnitType);
                                    storagePolicy.setDeleteFilesAge(timeAmount);
                                } catch (Throwable t) {
                                    responseMessage.setError("Illegal retention period " + retentionPeriod);
                                    return;
                                }
                            }
                        }
                    }
                }

                LogCollectionPolicyAdminRequest adminRequest = new LogCollectionPolicyAdminRequest();
                adminRequest.setPolicy(logCollectionPolicy);
                adminRequest.setSave(true);
                adminRequest.setUserContext(userContext);
                logCollectionMgr.addLogCollectionPolicy(adminRequest);

                // new is true both for a new name and for an overwrite.
                responseMessage.setProperty("new", String.valueOf(true));
                responseMessage.setData(logCollectionPolicyId);
            }
        } catch (Exception e) {
            log.error("Failed to create log collection policy for message " + getErrorProperties(message), e);
            responseMessage.setError("Failed to create log collection policy for message " + getErrorProperties(message), e);
        }
    }

    /**
     * Copies the policy by writing its configuration into a new XML document, then loading that
     * element into a fresh policy. Returns null when the input is null, when no element is
     * produced, or when any step throws.
     */
    protected LogCollectionPolicy cloneLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
        if (logCollectionPolicy == null) {
            return null;
        }

        Document doc = null;
        try {
            doc = XMLUtil.buildXml();
            Element elem = logCollectionPolicy.getConfiguration(doc);
            if (elem == null) {
                return null;
            }
            LogCollectionPolicy policy = new LogCollectionPolicy();
            policy.setConfiguration(elem);
            return policy;
        } catch (Exception e) {
            log.error("Failed get log collection policy element for " + logCollectionPolicy.getName(), e);
            return null;
        }
    }

    /**
     * Maps a one-letter unit to the integer code the storage policy takes; for example, "d" gives
     * 5. Any other letter, and null, give -1, which the caller treats as illegal.
     */
    protected int getTimeUnitType(String timeUnit) {
        if (timeUnit != null) {
            if (timeUnit.equals("y")) {
                return 8;
            }
            if (timeUnit.equals("m")) {
                return 7;
            }
            if (timeUnit.equals("w")) {
                return 6;
            }
            if (timeUnit.equals("d")) {
                return 5;
            }
            if (timeUnit.equals("h")) {
                return 4;
            }
            if (timeUnit.equals("s")) {
                return 2;
            }
        }

        return -1;
    }

    /**
     * Builds a schedule from the cron expression and ties it to the policy's id, so that id must
     * already be set. Only the first trigger is renamed. If JobBuilder returns null, the policy's
     * schedule is left unchanged.
     */
    protected void updateCollectionSchedOp(LogCollectionPolicy logCollectionPolicy, String cronExpression) {
        if (cronExpression != null) {
            XpoScheduledOperation schedOp = JobBuilder.createXpoScheduledOperation(cronExpression);
            if (schedOp != null) {
                String id = logCollectionPolicy.getId();
                //have sched op now update name etc..
                List triggers = schedOp.getTriggers();

                if (triggers != null && triggers.size() > 0) {
                    XpoCronTrigger trigger = (XpoCronTrigger) triggers.get(0);
                    trigger.setJobName(id);
                    trigger.setName(id);
                }

                XpoJobDetails details = new XpoJobDetails();
                details.setId(id);
                details.setName(id);
                details.setPresName(id);
                // The job runs as LogCollectionPolicyJob and is linked to its policy through the
                // id set just below.
                details.setJobClass(LogCollectionPolicyJob.class);
                details.setType("collection");

                LogCollectionPolicyJob job = new LogCollectionPolicyJob();
                job.setLogCollectionPolicyId(id);
                details.setXpoJob(job);

                schedOp.setDetails(details);
                // The schedule is marked external and attached to the policy; nothing here
                // schedules it.
                schedOp.setExternal(true);

                logCollectionPolicy.setSchedOp(schedOp);
            }
        }
    }
}
