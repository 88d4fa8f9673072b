/*
 * Checks the stored checksums of collected log files against the files on disk and raises system
 * alerts for files that fail the check or are missing. execute blocks overlapping runs with a
 * static flag, then calls validateArchiveLogs. That method walks each log collection policy that
 * has a checksum algorithm, resolves the logs linked to it and hands each log to
 * validateArchiveFiles. Both validation paths read a metadata Properties that maps file paths to
 * checksums, rehash only files changed since the last saved cutoff, and add each policy's alerts
 * to the SystemAlertsManager; the run's start time then becomes the new cutoff. sendAlerts and
 * createTaskData build mail task payloads from a list of messages.
 */
package com.zalmerio.logcollection.automation.tasks;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.security.LogCollectionSecurityHelper;
import com.zalmerio.logcollection.security.LogCollectionSecurityManager;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class CollectionSecurityTask extends XpoTask {

    /**
     * Remote shell handle, closed and cleared at the end of each execute so a later run does not
     * reuse it.
     */
    protected TelShManager sshMedia = null;
    
    
    /**
     * Static, so it is shared by every instance: only one validation runs in the process at a
     * time, and it is read and written only while holding staticLock.
     */
    protected static boolean isRunning = false;
    protected static Object staticLock = new Object();
    
    public static final String COLLECTION_SECURITY_MAIL_SUBJECT = "ZalmeRio Center Log Collection Alert: Summary of collected files integrity problems";
    public static final String COLLECTION_SECURITY_MAIL_BODY_HEADER = "ZalmeRio Center detected the following inegrity problems:\n";
    
    /**
     * Returns at once if another run is in progress. The local validator flag records that this
     * call set isRunning, so the finally block clears the flag only for the run that owns it. A
     * call that returned early leaves the other run's flag alone, and an exception thrown during
     * validation still releases the flag.
     */
    @Override
    public void execute() {
        boolean validator = false;
        try {
            synchronized(staticLock){
                if(isRunning){
                    return;
                }
                isRunning = true;
                validator = true;
            }
            
           validateArchiveLogs();
            
            if(sshMedia != null){
                sshMedia.close();
                sshMedia = null;
            }
        }finally{
            if(validator){
                synchronized(staticLock){
                    isRunning = false;
                }
            }
        }
    }
    
    
    /**
     * Validates the writers of each policy's collection units, the unit-based counterpart of
     * validateArchiveLogs. It shares the saved cutoff, the recipient lookup and the per-policy
     * alert posting with that method.
     */
    protected void validateCollectionUnits(){
        LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance().getSystemMgr();
        List logCollectionPolicies = sysMgr.getLogCollectionPolicies(null);
        if(logCollectionPolicies != null){
            LogCollectionPolicy policy = null;
            LogCollectionSecurityManager securityMgr = sysMgr.getSecurityManager();
            // Cutoff from the previous run; files last modified at or before it are not rehashed.
            long lastFileUpdateTime = securityMgr.getLastFileUpdateTime();
            // Taken before any scanning and saved as the next cutoff, so a file changed while this
            // run is in progress has a later timestamp and is checked again next time.
            long start = System.currentTimeMillis();
            FileLocationInfo defaultChecksumLocationInfo = null;
            CollectionUnitsManager collectionUnitsMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
            SystemAlertsManager systemAlertsMgr = SystemAlertsManager.getInstance();
            String recipients = null;
            // Recipients come only from the first task, and only when it is a MailTask whose to-id
            // is non-empty and not the literal text "null". Otherwise recipients stays null and
            // alerts are created with sending disabled.
            List tasks = securityMgr.getTasks();
            if(tasks != null && tasks.size() > 0){
                XpoTask task = (XpoTask)tasks.get(0);
                if(task instanceof MailTask){
                    MailTask mailTask = ((MailTask)task);
                    String mailTaskTo = mailTask.getToId();
                    if(mailTaskTo != null && mailTaskTo.length() > 0 && mailTaskTo.equals("null") == false){
                        recipients = mailTaskTo;
                    }
                }
            }
            for (int i = 0; i < logCollectionPolicies.size(); i++) {
                // A fresh list for each policy, so each policy's alerts are posted right after its
                // units are checked.
                List<SystemAlert> alerts = new ArrayList<>();
                policy = (LogCollectionPolicy)logCollectionPolicies.get(i);
                defaultChecksumLocationInfo = policy.getDefaultChecksumLocationInfo();
                List cus = collectionUnitsMgr.getCollectionUnitsByLogCollectionPolicy(policy.getId(), null);
                if(cus != null && cus.size() > 0 && cus != null){
                    CollectionUnit cu = null;
                    for(int j = 0; j < cus.size(); j++){
                        cu = (CollectionUnit)cus.get(j);
                        validateCollectionFiles(cu, alerts, defaultChecksumLocationInfo, lastFileUpdateTime, recipients);
                    }
                }
                if(alerts.size() > 0) {
                    for(int j = 0; j < alerts.size(); j++){
                        systemAlertsMgr.addAlert(alerts.get(j));
                    }
                }
            }
            // Saved even when alerts were raised, so the next run rehashes only files modified
            // after this run began.
            securityMgr.setLastFileUpdateTime(start);
            securityMgr.saveLastFileUpdateTime();
        }
    }
    
    
    /**
     * Checks one collection unit. Only a ReaderAdapter with at least one writer is handled, and
     * only the first writer's checksum algorithm and location are used; with no writer-specific
     * location, the policy default passed in is used. Alerts are appended to the caller's list
     * instead of being posted here.
     */
    protected void validateCollectionFiles(CollectionUnit cu, List<SystemAlert> alerts, FileLocationInfo defaultChecksumLocationInfo, long lastFileUpdateTime, String recipients){
        
        if(cu != null){
            CollectionAdapter ca = LogCollectionHelper.getAdapterFromCollectionUnit(cu);
            List cuMessages = new ArrayList();
            List cuErrors = new ArrayList();
            if(ca != null && ca instanceof ReaderAdapter){
                ReaderAdapter ra = (ReaderAdapter)ca;
                List writers = ra.getWriters();
                if(writers != null && writers.size() > 0){
                    
                    boolean isWindows = ZalmerioSystemInfo.isWindows();
                    
                    PacketWriter pw = (PacketWriter)writers.get(0);
                    if(pw != null && pw.getCheckSumAlgorithm() != null){
                        FileLocationInfo checksumLocationInfo = pw.getChecksumLocationInfo();
                        if(checksumLocationInfo == null){
                            checksumLocationInfo = defaultChecksumLocationInfo;
                        }
                        
                        // Gathers entries for files found missing, with ";1" added to the value,
                        // and writes them back after the scan so those entries are skipped on
                        // later runs.
                        Properties missingFilesMap = new Properties();
                        // Metadata maps a file path to its stored checksum, optionally followed by
                        // ";" and a status.
                        Properties writersMeta = LogCollectionHelper.getWritersMeta(checksumLocationInfo, cu.getId(), ra.getId());
                        if(writersMeta != null){
                            
                            String fileName;
                            String mdChecksum;
                            String fileChecksum = null;
                            File collectionFile;
                            boolean fileExists;
                            
                            String messageInfo;
                            String suffix;
                            String message;
                            String error;
                            
                            Iterator it = writersMeta.entrySet().iterator();
                            while (it.hasNext()) {
                                fileChecksum = null;
                                Map.Entry entry = (Map.Entry)it.next();
                                fileName = (String)entry.getKey();
                                // Stored paths may use backslashes; off Windows these become
                                // forward slashes before the File is built.
                                if(!isWindows){
                                    fileName = ZalmerioUtil.replaceAll(fileName, "\\", "/");
                                }
                                mdChecksum = (String)entry.getValue();
                                if(mdChecksum != null){
                                    // Splits the value at the first ";" into checksum and status.
                                    // For "abc;1" the status is "1" and the file is skipped as
                                    // already reported missing. For "abc;0" mdChecksum becomes
                                    // "abc" and checking goes on, and a value with no ";" is used
                                    // whole as the checksum.
                                    int index = mdChecksum.indexOf(";");
                                    if(index != -1){
                                        String securityStatus = mdChecksum.substring(index+1);
                                        mdChecksum = mdChecksum.substring(0, index);
                                        if(securityStatus.equals(String.valueOf(1))){
                                            continue;
                                        }
                                    }
                                }
                                collectionFile = new File(fileName);
                                fileExists = collectionFile.exists();
                                if(fileExists){
                                    // Unchanged since the last run, so it is not rehashed and no
                                    // alert is raised again.
                                    if(collectionFile.lastModified() <= lastFileUpdateTime){
                                        continue;
                                    }
                                    
                                    // Hashed with the first writer's algorithm; a null result for
                                    // an existing file is reported below as an integrity error.
                                    fileChecksum = LogCollectionSecurityHelper.updateMessageDigestFromFile(collectionFile, -1L,  pw.getCheckSumAlgorithm());
                                }
                                //compare checksums
                                if(mdChecksum != null && fileChecksum != mdChecksum ){
                                    // The branches below sort the cases. A null checksum for an
                                    // existing file is an integrity error, and a null checksum for
                                    // a missing file marks the file missing. A computed checksum
                                    // is compared by content with equals, so equal checksums set
                                    // no suffix and raise no alert.
                                    messageInfo = "File name = " + fileName + ", last modified = " + collectionFile.lastModified() + ", length = " + collectionFile.length() + ", File checksum = " + ((fileChecksum != null) ? fileChecksum : "NULL") + ", meta checksum = " +  ((mdChecksum != null) ? mdChecksum : "NULL");
                                    
                                    suffix = null;
                                    message = null;
                                    error = null;
                                    if(fileChecksum == null && fileExists){
                                        message = "File integrity error detected for file " + fileName + "\nThe most common reason for this error is data tampering";
                                        cuMessages.add(message);
                                        error = "File integrity error detected for file " + fileName + ". " +  messageInfo;
                                        cuErrors.add(error);
                                        suffix = "FileIntegrity";
                                    }else if(fileChecksum == null && !fileExists){
                                        // Appending ";1" gives this entry status "1", which the
                                        // split above skips on every later run.
                                        mdChecksum = mdChecksum + ";" + String.valueOf(1);
                                        missingFilesMap.put(fileName, mdChecksum);
                                        message = "Collection file " + fileName + " does not exist";
                                        cuMessages.add(message);
                                        error = "Collection file " + fileName + " does not exist";
                                        cuErrors.add(error);
                                        suffix = "FileNotExists";
                                    }else if(mdChecksum == null){
                                        message = "No checksum available for file " + fileName;
                                        cuMessages.add(message);
                                        error = "No checksum available for file " + fileName;
                                        cuErrors.add(error);
                                        suffix = "NoChecksumAvailable";
                                    }else if(fileChecksum != null && fileChecksum.equals(mdChecksum) == false){
                                        message = "File integrity error detected for file " + fileName + "\nThe most common reason for this error is data tampering";
                                        cuMessages.add(message);
                                        error = "File integrity error detected for file " + fileName + ". " +  messageInfo;
                                        cuErrors.add(error);
                                        suffix = "FileIntegrity";
                                    }
                                    if(suffix != null){
                                        // The alert id joins the unit id, the file path and the
                                        // problem suffix, so each file and problem kind gets its
                                        // own id; the suffix also picks the alert name.
                                        SystemAlert alert = new SystemAlert(2, "collectionSecurityValidation_" + cu.getId() + "_" + fileName + "_" + suffix, "collcetion_security_task_policy", "CollectionSecurity_" + suffix, 2, "LOG_COLLECTION", error);
                                        HashMap<String, Object> extraData = new HashMap<>();
                                        extraData.put("FILE_NAME", fileName);
                                        extraData.put("COLLECTION_NAME", cu.getName());
                                        // Addresses are attached and sending is enabled only when
                                        // recipients were found; otherwise the alert is recorded
                                        // without being sent.
                                        if(recipients != null && recipients.length() > 0){
                                            alert.setSendAlert(true);
                                            extraData.put("ALERT_EMAIL_ADDRESSES", recipients);
                                        }else{
                                            alert.setSendAlert(false);
                                        }
                                        alert.setExtraData(extraData);
                                        alerts.add(alert);
                                    }
                                }
                            }
                        }
                        //update missing files in metadata
                        if(writersMeta != null && missingFilesMap.size() > 0){
                            // Missing-file entries are merged into the loaded metadata, which is
                            // then saved back under the same unit and reader ids it was read from.
                            writersMeta.putAll(missingFilesMap);
                            LogCollectionHelper.saveWriterMetaDatasDigest(writersMeta, checksumLocationInfo, cu.getId(), ra.getId());
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Log-based validation, run by execute. Policies with no checksum algorithm are skipped. Each
     * log id linked to a policy is resolved through LogsManager and checked against the shared
     * cutoff, and the run's start time is saved at the end.
     */
    protected void validateArchiveLogs() {
        LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance().getSystemMgr();
        List logCollectionPolicies = sysMgr.getLogCollectionPolicies(null);
        if (logCollectionPolicies != null) {
            LogCollectionPolicy policy;
            LogCollectionSecurityManager securityMgr = sysMgr.getSecurityManager();
            long lastFileUpdateTime = securityMgr.getLastFileUpdateTime();
            long start = System.currentTimeMillis();
            SystemAlertsManager systemAlertsMgr = SystemAlertsManager.getInstance();
            String recipients = null;
            // Same rule as in validateCollectionUnits: only a first task that is a MailTask with a
            // real to-id supplies recipients.
            List tasks = securityMgr.getTasks();
            if (tasks != null && tasks.size() > 0) {
                XpoTask task = (XpoTask) tasks.get(0);
                if (task instanceof MailTask) {
                    MailTask mailTask = ((MailTask) task);
                    String mailTaskTo = mailTask.getToId();
                    if (mailTaskTo != null && mailTaskTo.length() > 0 && mailTaskTo.equals("null") == false) {
                        recipients = mailTaskTo;
                    }
                }
            }
            LogsManager logsManager = LogsManager.getInstance();
            for (int i = 0; i < logCollectionPolicies.size(); i++) {
                List<SystemAlert> alerts = new ArrayList<>();
                policy = (LogCollectionPolicy) logCollectionPolicies.get(i);
                
                if(policy.getCheckSumAlgorithm() != null){
                    
                    List<String> lbmIds = ZalmerioCollectionAdminHelper.getLbmsByLogCollectionPolicy(policy.getId(), null);
                    if (lbmIds != null && lbmIds.size() > 0) {
                        LogInfo logInfo = null;
                        for (int j = 0; j < lbmIds.size(); j++) {
                            String lbmId = lbmIds.get(j);
                            // A null log info is accepted here, because validateArchiveFiles does
                            // nothing for null.
                            logInfo = logsManager.getLogInfo(lbmId);
                            validateArchiveFiles(logInfo, alerts, policy, lastFileUpdateTime, recipients);
                        }
                    }
                }
                
                if (alerts.size() > 0) {
                    for (int j = 0; j < alerts.size(); j++) {
                        systemAlertsMgr.addAlert(alerts.get(j));
                    }
                }
            }
            // The cutoff advances to this run's start once every policy has been walked.
            securityMgr.setLastFileUpdateTime(start);
            securityMgr.saveLastFileUpdateTime();
        }
    }
    
    /**
     * Validates one log's metadata. The metadata is read from the policy's checksum location under
     * the log id with writer id "0", the same pair used when saving, and files are hashed with the
     * policy's algorithm.
     */
    protected void validateArchiveFiles(LogInfo logInfo, List<SystemAlert> alerts, LogCollectionPolicy collectionPolicy, long lastFileUpdateTime, String recipients){
        if(logInfo != null){
            
            FileLocationInfo checksumLocationInfo = collectionPolicy.getChecksumLocationInfo(true);
            
            String lbmId = logInfo.getLbmId();
            
            List cuMessages = new ArrayList();
            List cuErrors = new ArrayList();
            
            boolean isWindows = ZalmerioSystemInfo.isWindows();
            
            Properties missingFilesMap = new Properties();
            
            Properties writersMeta = LogCollectionHelper.getWritersMeta(checksumLocationInfo, lbmId, "0");
            if(writersMeta != null){
                
                String fileName;
                String mdChecksum;
                String fileChecksum = null;
                File collectionFile;
                boolean fileExists;

                String messageInfo;
                String suffix;
                String message;
                String error;

                Iterator it = writersMeta.entrySet().iterator();
                while (it.hasNext()) {
                    fileChecksum = null;
                    Map.Entry entry = (Map.Entry)it.next();
                    fileName = (String)entry.getKey();
                    if(!isWindows){
                        fileName = ZalmerioUtil.replaceAll(fileName, "\\", "/");
                    }
                    mdChecksum = (String)entry.getValue();
                    if(mdChecksum != null){
                        int index = mdChecksum.indexOf(";");
                        if(index != -1){
                            String securityStatus = mdChecksum.substring(index+1);
                            mdChecksum = mdChecksum.substring(0, index);
                            if(securityStatus.equals(String.valueOf(1))){
                                continue;
                            }
                        }
                    }
                    collectionFile = new File(fileName);
                    fileExists = collectionFile.exists();
                    if(fileExists){
                        if(collectionFile.lastModified() <= lastFileUpdateTime){
                            continue;
                        }

                        // Hashed with the policy's algorithm; a null result for an existing file
                        // is reported below as an integrity error.
                        fileChecksum = LogCollectionSecurityHelper.updateMessageDigestFromFile(collectionFile, -1L,  collectionPolicy.getCheckSumAlgorithm());
                    }
                    //compare checksums
                    if(mdChecksum != null && fileChecksum != mdChecksum ){
                        // Same case split as validateCollectionFiles: only the content comparison
                        // with equals decides whether an existing file with a computed checksum
                        // raises an alert.
                        messageInfo = "File name = " + fileName + ", last modified = " + collectionFile.lastModified() + ", length = " + collectionFile.length() + ", File checksum = " +
                                ((fileChecksum != null) ? fileChecksum : "NULL") + ", meta checksum = " +  ((mdChecksum != null) ? mdChecksum : "NULL");

                        suffix = null;
                        message = null;
                        error = null;
                        if(fileChecksum == null && fileExists){
                            message = "File integrity error detected for file " + fileName + "\nThe most common reason for this error is data tampering";
                            cuMessages.add(message);
                            error = "File integrity error detected for file " + fileName + ". " +  messageInfo;
                            cuErrors.add(error);
                            suffix = "FileIntegrity";
                        }else if(fileChecksum == null && !fileExists){
                            mdChecksum = mdChecksum + ";" + String.valueOf(1);
                            // Keyed by the entry's original key, not the slash-converted name, so
                            // putAll below overwrites that same entry.
                            missingFilesMap.put((String)entry.getKey(), mdChecksum);
                            message = "Collection file " + fileName + " does not exist";
                            cuMessages.add(message);
                            error = "Collection file " + fileName + " does not exist";
                            cuErrors.add(error);
                            suffix = "FileNotExists";
                        }else if(mdChecksum == null){
                            message = "No checksum available for file " + fileName;
                            cuMessages.add(message);
                            error = "No checksum available for file " + fileName;
                            cuErrors.add(error);
                            suffix = "NoChecksumAvailable";
                        }else if(fileChecksum != null && fileChecksum.equals(mdChecksum) == false){
                            message = "File integrity error detected for file " + fileName + "\nThe most common reason for this error is data tampering";
                            cuMessages.add(message);
                            error = "File integrity error detected for file " + fileName + ". " +  messageInfo;
                            cuErrors.add(error);
                            suffix = "FileIntegrity";
                        }
                        if(suffix != null){
                            // The id is built from the log id, file path and suffix, so each log,
                            // file and problem kind gets its own alert id.
                            SystemAlert alert = new SystemAlert(2, "collectionSecurityValidation_" + lbmId + "_" + fileName + "_" + suffix, "collcetion_security_task_policy", "CollectionSecurity_" + suffix, 2, "LOG_COLLECTION", error);
                            HashMap<String, Object> extraData = new HashMap<>();
                            
                            // Added to the extra data only when a path to root is found for this
                            // log id.
                            String logPath = ModuleMembersUtil.getPathToRoot(lbmId);
                            
                            extraData.put("FILE_NAME", fileName);
                            extraData.put("LOG_NAME", logInfo.getLbmName());
                            
                            if(logPath != null){
                                extraData.put("LOG_PATH", logPath);
                            }
                            
                            if(recipients != null && recipients.length() > 0){
                                alert.setSendAlert(true);
                                extraData.put("ALERT_EMAIL_ADDRESSES", recipients);
                            }else{
                                alert.setSendAlert(false);
                            }
                            alert.setExtraData(extraData);
                            alerts.add(alert);
                        }
                    }
                }
            }
            //update missing files in metadata
            if(writersMeta != null && missingFilesMap.size() > 0){
                // Saved under the same log id and writer id "0" used when reading, so the
                // missing-file marks take effect on the next run.
                writersMeta.putAll(missingFilesMap);
                LogCollectionHelper.saveWriterMetaDatasDigest(writersMeta, checksumLocationInfo, lbmId, "0");
            }
        }
    }
    
    /**
     * For each non-null task, a clone gets fresh TaskData from createTaskData and is queued on
     * TasksExecutionManager, so the configured task itself is not altered. When createTaskData
     * returns null, the clone is queued without new data being set. A task that cannot be cloned
     * is logged and skipped while the remaining tasks still run.
     */
    public static void sendAlerts(List messages, List tasks) {
        if (messages != null && tasks != null) {
            XpoTask task;
            TaskData data = null;
            for (int i = 0; i < tasks.size(); i++) {
                task = (XpoTask) tasks.get(i);
                if (task != null) {
                    try {
                        task = (XpoTask) task.clone();
                        data = createTaskData(messages);
                        if (data != null) {
                            task.setTaskData(data);
                        }
                        TasksExecutionManager.getInstance().addTaskToExecution(task);
                    } catch (CloneNotSupportedException e) {
                        log.error("Failed to send collection security task", e);
                    }
                }
            }
        }
    }
    
    /**
     * Builds the mail properties: a fixed subject, the body under [MESSAGE] and the creation time
     * under [GENERATED_TIME]. Returns null for a null or empty list, and every element must be a
     * non-null String.
     */
    public static TaskData createTaskData(List messages) {
        if (messages != null && messages.size() != 0) {
            TaskData taskData = new TaskData();
            Properties prop = new Properties();
            prop.setProperty("[SECURITY_MANAGER_MAIL_SUBJECT]", COLLECTION_SECURITY_MAIL_SUBJECT);
            String msg;
            StringBuffer msgBuffer = new StringBuffer(COLLECTION_SECURITY_MAIL_BODY_HEADER);
            for (int i = 0; i < messages.size(); i++) {
                msg = (String) messages.get(i);
                // The buffer always starts with the header, so this holds every time and each
                // message starts on a new line.
                if (msgBuffer.length() > 0) {
                    msgBuffer.append("\n");
                }
                // Messages starting with "Problems in" act as section headings, with an extra
                // blank line and no dash. For example, ["Problems in A", "x"] gives the header, a
                // blank line, "Problems in A", then " - x" on the next line.
                if (msg.startsWith("Problems in") && msgBuffer.length() > 0) {
                    msgBuffer.append("\n");
                    msgBuffer.append(msg);
                } else {
                    msgBuffer.append(" - " + msg);
                }
            }
            prop.setProperty("[MESSAGE]", msgBuffer.toString());
            // The date pattern comes from the htmlInputDateFormat property and defaults to
            // MM/dd/yyyy HH:mm:ss.
            String dateFormatStr = Configuration.getInstance().getPropertiesManager()
                    .getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
            long genTime = System.currentTimeMillis();
            prop.setProperty("[GENERATED_TIME]", dateFormat.format(new Date(genTime)));
            taskData.setTaskDataProperties(prop);
            return taskData;
        }
        return null;
    }
    
    
    /**
     * Adds a classKey attribute with the runtime class name to the element the superclass builds.
     */
    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute("classKey", getClass().getName());
        return elem;
    }

}
