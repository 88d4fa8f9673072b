/*
 * Moves log files into zip archives, then deletes each archived file and removes its entry from
 * the collection's writer metadata. copyFiles first calls updateTarget to find either one target
 * file in the request or a configured target root. For each source directory from getSources it
 * builds an archive path with getTargetFileName and adds every file that needToArchive accepts.
 * When the current archive grows past maxArchiveFileSize it closes that archive and starts a new
 * one. The fields archiveService, targetFile and targetRoot are overwritten during each call, so
 * an instance holds the state of one run at a time.
 */
package com.zalmerio.logcollection.storage.adapters;

import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.locations.FileLocationInfoWrapper;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;
import com.zalmerio.logcollection.locations.files.FileLocations;
import com.zalmerio.logcollection.storage.StorageRequest;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class ZipStorageAdapter extends
        com.zalmerio.logcollection.storage.adapters.FilesStorageAdapter {

    /**
     * Name of the configuration attribute that setConfiguration reads and getConfiguration writes.
     */
    public static final String MAX_ARCHIVE_FILE_SIZE_ATT = "maxArchiveFileSize";

    /**
     * 1024 * 1024 * 500 = 524,288,000 bytes; the int product fits below Integer.MAX_VALUE, so it
     * does not overflow before widening to long.
     */
    public static final long DEFAULT_MAX_ARCHIVE_FILE_SIZE = 1024 * 1024 * 500;

    protected static final Logger log = Logger.getLogger(ZipStorageAdapter.class);

    /**
     * The archive currently being written; copyFiles resets it for each directory and replaces it
     * at each rollover.
     */
    protected ArchiveService archiveService;

    /**
     * Root directory for per-directory archives, set by updateTarget from the configured target
     * location.
     */
    protected String targetRoot;

    /**
     * The single write file named by the request, or null; archives fall back to it when no
     * per-directory path can be built.
     */
    protected java.io.File targetFile;

    /**
     * A value of -1 turns off rollover, so each directory goes into one archive however large.
     */
    protected long maxArchiveFileSize;

    public void copyFiles(StorageRequest request,
            LogCollectionPolicy logCollectionPolicy) {

        if (log.isDebugEnabled()) {
            log.debug("start copying files to zip");
        }
        // With no configured target there is nowhere to write, so nothing is archived or deleted.
        if (getTarget() == null) {
            return;
        }
        // Must run before the loop, which reads targetFile and targetRoot to choose archive paths.
        updateTarget(request);

        try {
            // Maps each source directory path to the list of Files read from it.
            HashMap sourcesMap = getSources(request, "read",
                    logCollectionPolicy);
            if (sourcesMap == null || sourcesMap.isEmpty()) {
                return;
            }
            File[] sources = null;
            List sourcesList = null;
            Map.Entry entry = null;
            FileLocationInfo checksumLocationInfo = null;
            FileLocationInfo defaultChecksumLocationInfo = null;
            // Fallback checksum location for collection units whose packet writer has none;
            // without a policy the default policy supplies it.
            if (logCollectionPolicy == null) {
                LogCollectionPolicy defaultPolicy = LogCollectionSystemManager.getInstance()
                        .getDefaultLogCollectionPolicy();
                if (defaultPolicy != null) {
                    defaultChecksumLocationInfo = defaultPolicy.getDefaultChecksumLocationInfo();
                }
            } else {
                defaultChecksumLocationInfo = logCollectionPolicy.getDefaultChecksumLocationInfo();
            }
            Iterator it = sourcesMap.entrySet().iterator();
            while (it.hasNext()) {
                // Reset for each directory so that each directory gets its own archive and its own
                // metadata bookkeeping.
                archiveService = null;
                boolean archiveServiceCreated = false;
                boolean removedFromProp = false;
                entry = (Map.Entry) it.next();
                String dirPath = (String) entry.getKey();

                // Writer metadata is handled only when the directory path yields exactly two ids:
                // a collection unit id and the id that follows it.
                String[] cuAndCaIds = getCuAndCaIds(dirPath);
                checksumLocationInfo = null;
                String cuId = null;
                String caId = null;
                if (cuAndCaIds != null && cuAndCaIds.length == 2) {
                    cuId = cuAndCaIds[0];
                    caId = cuAndCaIds[1];
                    FilePacketWriter packetWriter = LogCollectionHelper.getFilePacketWriterFromCollectionUnitId(cuId);
                    // Without a packet writer the checksum location stays null, even when a
                    // default location exists.
                    if (packetWriter != null) {
                        checksumLocationInfo = packetWriter.getChecksumLocationInfo();
                        if (checksumLocationInfo == null) {
                            checksumLocationInfo = defaultChecksumLocationInfo;
                        }
                    }
                }

                Properties prop = null;
                // Metadata is loaded only when both ids are non-empty, so prop stays null for
                // other directories and no metadata is saved for them.
                if (cuId != null && cuId.length() > 0 && caId != null && caId.length() > 0) {
                    prop = LogCollectionHelper.getWritersMeta(checksumLocationInfo, cuId, caId);
                }
                String dir = dirPath != null ? dirPath : "";
                String targetFileName = getTargetFileName(dir,
                        logCollectionPolicy);
                File targetFile;
                // Falls back to the request's single file when any part of the path is missing;
                // for example, root "/arch", dir "cu/ca" and name "logs_123" give
                // "/arch/cu/ca/logs_123".
                if (targetRoot == null || targetFileName == null || dirPath == null
                        || dirPath.length() <= 0) {
                    targetFile = this.targetFile;
                } else {
                    File targetDir = new File(targetRoot, dirPath);
                    targetFile = new File(targetDir, targetFileName);
                }
                sourcesList = (List) entry.getValue();
                if (sourcesList == null) {
                    continue;
                }
                sources = (File[]) sourcesList.toArray(new File[sourcesList.size()]);
                if (sources != null) {
                    ArrayList filesToDelete = new ArrayList();
                    for (int i = 0; i < sources.length; i++) {
                        long lastModified = sources[i].lastModified();
                        // needToArchive decides by last-modified time; files it rejects are
                        // neither archived nor deleted.
                        if (needToArchive(lastModified)) {
                            // The archive is created lazily on the first qualifying file, so a
                            // directory with nothing to archive leaves no empty zip.
                            if (!archiveServiceCreated) {
                                java.io.File parent = targetFile.getParentFile();
                                if (!parent.exists() && !parent.mkdirs()) {
                                    log.error("Failed to create archiving directory " + parent.getName(),
                                            new Throwable());
                                    // Skips only this file; archiveServiceCreated stays false, so
                                    // the next qualifying file tries to create the directory
                                    // again.
                                    continue;
                                }
                                archiveService = new ArchiveService(targetFile);
                                archiveService.createArchive();
                                archiveServiceCreated = true;
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("adding source "+sources[i]+" to archive");
                            }
                            // start a new archive once the current one exceeds the size limit,
                            // unless the archive is the single request target file
                            if (maxArchiveFileSize != -1
                                    && targetFile != this.targetFile
                                    && targetFile.length() > maxArchiveFileSize) {
                                // The size is checked before the current file is added, so a
                                // closed archive can exceed the limit by the size of its last
                                // file.
                                if (archiveServiceCreated) {
                                    // Deletes the archived files only after their archive is
                                    // closed, then clears the list so the next archive tracks its
                                    // own files.
                                    archiveService.closeArchive();
                                    for (int deleteIndex = 0; deleteIndex < filesToDelete.size(); deleteIndex++) {
                                        File f = (File) filesToDelete.get(deleteIndex);
                                        FileUtil.deleteFile(f);
                                        if (prop != null) {
                                            // Metadata keys are tried first as parent path,
                                            // backslash and name, for example "C:\logs" and
                                            // "a.log" give "C:\logs\a.log", and then as the
                                            // platform's absolute path.
                                            String fileName = f.getParentFile().getAbsolutePath()
                                                    + "\\" + f.getName();
                                            if (prop.containsKey(fileName)) {
                                                prop.remove(fileName);
                                                removedFromProp = true;
                                            } else {
                                                fileName = (new File(f.getParentFile(), f.getName())).getAbsolutePath();
                                                if (prop.containsKey(fileName)) {
                                                    prop.remove(fileName);
                                                    removedFromProp = true;
                                                }
                                            }
                                        }
                                    }
                                    filesToDelete.clear();
                                }
                                // A fresh name is needed because getTargetFileName embeds the
                                // current time in milliseconds.
                                targetFileName = getTargetFileName(dir,
                                        logCollectionPolicy);
                                if (targetRoot == null || targetFileName == null || dirPath == null
                                        || dirPath.length() <= 0) {
                                    targetFile = this.targetFile;
                                } else {
                                    File targetDir = new File(targetRoot,
                                            dirPath);
                                    targetFile = new File(targetDir,
                                            targetFileName);
                                }
                                // archiveServiceCreated is already true, so the final close after
                                // the loop closes this replacement archive.
                                archiveService = new ArchiveService(targetFile);
                                archiveService.createArchive();
                            }
                            archiveService.addFileToArchive(sources[i],
                                    sources[i].getName(),
                                    sources[i].getParentFile().getPath());
                            // Deletion waits until the archive holding the file has been closed.
                            filesToDelete.add(sources[i]);
                        }
                    }
                    // Closes the last archive for this directory and deletes its files in the same
                    // way as at rollover.
                    if (archiveServiceCreated) {
                        archiveService.closeArchive();
                        for (int i = 0; i < filesToDelete.size(); i++) {
                            File f = (File) filesToDelete.get(i);
                            FileUtil.deleteFile(f);
                            if (prop != null) {
                                String fileName = f.getParentFile().getAbsolutePath()
                                        + "\\" + f.getName();
                                if (prop.containsKey(fileName)) {
                                    prop.remove(fileName);
                                    removedFromProp = true;
                                } else {
                                    fileName = (new File(f.getParentFile(), f.getName())).getAbsolutePath();
                                    if (prop.containsKey(fileName)) {
                                        prop.remove(fileName);
                                        removedFromProp = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // Metadata is written back only when at least one entry was removed, which also
                // guarantees that prop is non-null.
                if (removedFromProp) {
                    LogCollectionHelper.saveWriterMetaDatasDigest(prop,
                            checksumLocationInfo, cuId, caId);
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole run, so the remaining directories are skipped and files
            // not yet deleted stay in place.
            log.error("Failed to create archive service for file "
                    + (targetFile != null ? targetFile.getName() : "NULL"), e);
        }
        if (log.isDebugEnabled()) {
            log.debug("finished copying files to zip");
        }

    }

    /**
     * Has an empty body, so calling it does nothing.
     */
    protected void archiveDirectory(String targetPath, File[] sources) {

    }

    protected void updateTarget(StorageRequest request) {

        targetFile = null;
        if (request != null) {
            LocationInfoWrapper targetWrapper = request.getWrapperByAction("write");
            if (targetWrapper != null) {
                FileLocationInfoWrapper fileTarget = (FileLocationInfoWrapper) targetWrapper;
                FileLocations fileLocations = fileTarget.getFileLocations();
                if (fileLocations != null) {
                    java.io.File[] files = fileLocations.getFilesArr();
                    // Only exactly one file counts as the target file; zero files or several files
                    // fall back to the target root.
                    if (files != null && files.length == 1) {
                        targetFile = files[0];
                    }
                }
            }
        }
        // no single target file in the request: use the configured target root
        if (targetFile == null) {
            FileLocationInfo targetInfo = getTargetFileLocationInfo();
            if (targetInfo != null) {
                // init is called before getPath is read, matching the order used in
                // getTargetFileName.
                targetInfo.init();
                targetRoot = targetInfo.getPath();
            }
        }
    }

    /**
     * Returns null when no target location is configured. The archive name is taken from the
     * policy, or from the default policy when the given one is null.
     */
    protected String getTargetFileName(String dir,
            LogCollectionPolicy logCollectionPolicy) {
        FileLocationInfo targetInfo = getTargetFileLocationInfo();
        if (targetInfo != null) {
            // The location is initialised before getFileName is asked to resolve the query.
            targetInfo.init();

            FileLocationInfoQuery query = new FileLocationInfoQuery();
            query.setFileName(dir);
            query.setTime(System.currentTimeMillis());
            LogCollectionPolicy policy = logCollectionPolicy;
            if (policy == null) {
                policy = LogCollectionSystemManager.getInstance().getDefaultLogCollectionPolicy();
            }
            if (policy == null) {
                return null;
            }
            // Builds the name from the policy's archive name, "_" and the current millis, for
            // example "logs" becomes "logs_1234567890"; it replaces the dir set on the query
            // earlier.
            String archiveName = policy.getArchiveFileName()
                    + "_" + System.currentTimeMillis();
            query.setFileName(archiveName);

            return targetInfo.getFileName(query);
        }
        return null;
    }

    /**
     * Closes any open archive before replacing it, so the earlier archive is finished before a new
     * one takes its place.
     */
    protected void updateArchiveService(File target) throws Exception {
        if (archiveService != null) {
            archiveService.closeArchive();
        }
        archiveService = new ArchiveService(target);
    }

    /**
     * @see com.zalmerio.logcollection.storage.adapters.FilesStorageAdapter#setConfiguration(org.w3c.dom.Element)
     */
    public void setConfiguration(Element elem) {
        // The superclass is configured first; when the attribute is absent the size defaults to
        // DEFAULT_MAX_ARCHIVE_FILE_SIZE.
        super.setConfiguration(elem);
        setMaxArchiveFileSize(XMLUtil.getAttribute(elem,
                MAX_ARCHIVE_FILE_SIZE_ATT,
                DEFAULT_MAX_ARCHIVE_FILE_SIZE));
    }

    /**
     * @see com.zalmerio.logcollection.storage.adapters.FilesStorageAdapter#getConfiguration(org.w3c.dom.Document)
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        if (null != elem) {
            // The size is written as a decimal string, the form setConfiguration reads back, and
            // -1 survives a round trip.
            elem.setAttribute(MAX_ARCHIVE_FILE_SIZE_ATT,
                    String.valueOf(maxArchiveFileSize));
        }
        return elem;
    }

    /**
     * @return long
     */
    public long getMaxArchiveFileSize() {
        return maxArchiveFileSize;
    }

    /**
     * @param maxArchiveFileSize
     *        long
     */
    public void setMaxArchiveFileSize(long maxArchiveFileSize) {
        this.maxArchiveFileSize = maxArchiveFileSize;
    }
}
