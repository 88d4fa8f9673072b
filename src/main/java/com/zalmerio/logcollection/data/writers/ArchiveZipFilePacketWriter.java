/*
 * Extends the zip packet writer so that an archive folder prefix can change between runs while
 * files written under older prefixes stay in view. init records the current prefix.
 * updateFromMetaData merges the stored previous prefixes with the recorded current one and, when
 * enabled, moves surviving old folders into the current location. update writes the prefix history
 * back into the metadata. The sequence search and the existence check also look under each
 * previous prefix, which they do by substituting it into paths as a string.
 */
package com.zalmerio.logcollection.data.writers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.jobs.executers.ZalmeRioDataStoreArchivingJobExecuter;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;

public class ArchiveZipFilePacketWriter extends ZipFilePacketWriter {

    public static final String ARCHIVE_FILE_PACKET_WRITER_TYPE = "ArchiveFilePacketWriter";
    /**
     * Current prefix taken from WriterInfo. Paths are rewritten with String.replace, so if the
     * prefix does not occur in a path, that path is left unchanged.
     */
    protected String pathPrefix;
    /**
     * Prefixes used by earlier runs. It stays null until updateFromMetaData runs, and the lookups
     * below check it with null-safe collection tests.
     */
    protected List<String> previousPathPrefix;
    /**
     * Set through its setter; it turns on the relocation of old archive folders inside
     * updateFromMetaData.
     */
    protected boolean oldArchiveNeedToBeMoved;
    /**
     * Root passed both as the limit for pruning emptied folders and to the old-archive move.
     */
    protected Path rootArchivingPath;
    /**
     * Set through setDefaultPath; it counts as a previous prefix when the metadata records no
     * current path.
     */
    protected String defaultArchivingPath;

    public ArchiveZipFilePacketWriter() {
    }

    @Override
    public PacketWriterStatus init(WriterInfo writerInfo) {
        pathPrefix = writerInfo.getPathPrefix();
        return super.init(writerInfo);
    }

    @Override
    public FileWriterMetaData newMetadataInstance() {
        // Returning the archive subtype lets updateFromMetaData and update recognize it with
        // instanceof and carry the path history.
        return new ArchiveWriterMetaData();
    }


    @Override
    public String getType() {
        return ARCHIVE_FILE_PACKET_WRITER_TYPE;
    }

    @Override
    public void updateFromMetaData(PacketWriterMetaData metaData) {
        if (metaData instanceof ArchiveWriterMetaData) {
            String currentPath = ((ArchiveWriterMetaData) metaData).getCurrentPath();
            List<String> previousPaths = ((ArchiveWriterMetaData) metaData).getPreviousPaths();
            // A non-empty stored list is adopted as the same reference the getter returned; a null
            // or empty one is replaced by a new ArrayList so that later adds have a list to work
            // on.
            if (!CollectionUtils.isEmpty(previousPaths)) {
                previousPathPrefix = previousPaths;
            } else {
                previousPathPrefix = new ArrayList<>();
            }

            // Example: stored "archA" with current prefix "archB" appends "archA", while a stored
            // value equal to the current prefix is not added. An empty (non-null) current path
            // matches neither branch and adds nothing.
            if (StringUtil.isNotEmpty(currentPath)) {
                if (StringUtil.isNotEmpty(pathPrefix) && !pathPrefix.equals(currentPath)) {
                    previousPathPrefix.add(currentPath);
                }
            } else if (currentPath == null && StringUtil.isNotEmpty(defaultArchivingPath)) {
                // no current path recorded, so the default archiving folder counts as a previous path
                previousPathPrefix.add(defaultArchivingPath);
            }

            // move old archive to new destination
            if (oldArchiveNeedToBeMoved) {
                List<String> stillActivePreviousPaths = new ArrayList<>();
                List<Path> stillActiveFullPaths = new ArrayList<>();
                // here we count on the fact that all the previous path paths are children of the archive folder
                for (String previousPath : previousPathPrefix) {
                    // Example: location /root/archB/logs with prefix archB and previous prefix
                    // archA gives /root/archA/logs; replace swaps every occurrence, not just the
                    // first.
                    String prevFullPathStr = locationInfo.getPath().replace(pathPrefix, previousPath);
                    Path prevFullPath = Paths.get(prevFullPathStr);
                    // Folders that no longer exist drop out of the history and have their empty
                    // parents pruned up to the root.
                    if (Files.exists(prevFullPath)) {
                        stillActivePreviousPaths.add(previousPath);
                        stillActiveFullPaths.add(prevFullPath);
                    } else {
                        // delete empty folders up to the archive root
                        ZalmeRioDataStoreArchivingJobExecuter.deleteEmptyFolderUntilRoot(prevFullPath.getParent(), rootArchivingPath);
                    }
                }
                // now, process the old paths that are still active (they will have their log files moved to the current folder)
                ZalmeRioDataStoreArchivingJobExecuter.moveOldArchiveToCurrentPath(
                        rootArchivingPath, stillActiveFullPaths, Paths.get(locationInfo.getPath()),
                        FileUtil.MoveParams.IF_EXISTS_MOVE_CONTENT, FileUtil.MoveParams.USE_ONLY_NATIVE);
                // Only prefixes whose folders existed before the move are kept for later lookups.
                previousPathPrefix = stillActivePreviousPaths;
            }
        }
        super.updateFromMetaData(metaData);
    }

    @Override
    public PacketWriterMetaData update(WriterInfo writerInfo) throws Exception {
        // Filling in both fields means the next updateFromMetaData call sees this run's prefix as
        // currentPath and the history as previousPaths.
        PacketWriterMetaData md = super.update(writerInfo);
        if(md instanceof ArchiveWriterMetaData) {
            ArchiveWriterMetaData archiveMetaData = (ArchiveWriterMetaData) md;
            archiveMetaData.setPreviousPaths(previousPathPrefix);
            archiveMetaData.setCurrentPath(pathPrefix);
        }
        return md;
    }

    @Override
    protected List<File> getFilesToLookForMaxSequence(final String fnf, final File parent) {
            /* add files from previous archive folders */
        List<File> ret = new ArrayList<>();
        // Results from the current folder come first, then each previous-prefix folder in list
        // order; null results are skipped.
        List<File> temp = super.getFilesToLookForMaxSequence(fnf, parent);
        if (temp != null)
            ret.addAll(temp);
        if (CollectionUtils.isNotEmpty(previousPathPrefix)) {
            for (String prefix : previousPathPrefix) {
                // Uses the same string substitution as updateFromMetaData, applied to the parent
                // folder path.
                File file = new File(parent.getPath().replace(pathPrefix, prefix));
                temp = super.getFilesToLookForMaxSequence(fnf, file);
                if (temp != null)
                    ret.addAll(temp);
            }
        }
        return ret;
    }

    @Override
    protected boolean isFileWeAboutToCreateExists(File fileCurrent) {
        // the file may also exist under one of the previous path prefixes, so those are checked too
        if (fileCurrent.exists()) {
            return true;
        }

        if (CollectionUtils.isNotEmpty(previousPathPrefix)) {
            for (String prefix : previousPathPrefix) {
                // Example: /root/archB/app.zip is also checked as /root/archA/app.zip for prefix
                // archA; the first hit returns true.
                File fileInFolderWithOtherPrefix = new File(fileCurrent.getPath().replace(pathPrefix, prefix));
                if (fileInFolderWithOtherPrefix.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    public void setPathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
    }

    public List<String> getPreviousPathPrefix() {
        return previousPathPrefix;
    }

    public void setPreviousPathPrefix(List<String> previousPathPrefix) {
        this.previousPathPrefix = previousPathPrefix;
    }

    public boolean isOldArchiveNeedToBeMoved() {
        return oldArchiveNeedToBeMoved;
    }

    public void setOldArchiveNeedToBeMoved(boolean oldArchiveNeedToBeMoved) {
        this.oldArchiveNeedToBeMoved = oldArchiveNeedToBeMoved;
    }

    public Path getRootArchivingPath() {
        return rootArchivingPath;
    }

    public void setRootArchivingPath(Path rootArchivingPath) {
        this.rootArchivingPath = rootArchivingPath;
    }

    @Override
    public void setDefaultPath(String defaultPath) {
        defaultArchivingPath = defaultPath;
    }

}
