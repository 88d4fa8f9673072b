/*
 * Stages log files in a local temporary archive directory and uploads each finished file to a
 * remote external media account. init looks up and connects the media object for the account.
 * getFile maps a requested parent and file name to a path under the staging directory, and
 * handleFile uploads a staged file below getPath() on the remote side, then deletes the local
 * copy. The media field links these steps; finalize closes it, and handleFile then skips uploading
 * until init runs again.
 */
package com.zalmerio.logcollection.locations.ext;

import com.zalmerio.logcollection.data.writers.CollectionFileWriter;
import com.zalmerio.logcollection.locations.files.FileLocationFileRequest;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationResponse;

import java.io.File;
import java.io.IOException;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.ext.AbstractExternalMedia;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.util.FileUtil;

public class ExternalMediaLocationInfo extends FileLocationInfo {
    private static final long serialVersionUID = -8992520843301970136L;
    public static final String EXTERNAL_MEDIA_TYPE = "EXTERNAL_MEDIA";
    
    /**
     * Staging root for getFile; handleFile compares a file's grandparent with this same path to
     * decide whether to keep its subdirectory name.
     */
    protected String TEMP_DIRECTORY = Configuration.ZALMERIO_TEMP_PATH + "/archive";

    protected AbstractExternalMedia media = null;   
    
    public ExternalMediaLocationInfo() {
        
    }
    
    @Override
    public String getType() {
        return EXTERNAL_MEDIA_TYPE;
    }
    
    /**
     * super.init runs first. The media object is looked up only when none is held, so repeated
     * calls reuse it and connect only when it reports not connected. A failed connect records the
     * media's own message, or a generic one naming the account and host when that message is null
     * or empty.
     */
    @Override
    public void init() {
        super.init();
        ExternalAccount acc = getExternalAccount();
        if(media == null) 
            media = (AbstractExternalMedia) MediaManager.newInstance().getMediaByAccount(account);
        if(media != null) {
            media.setAccount(acc);
            if(!media.isConnected() && !media.connect()) {
                String mediaError = media.getLastErrorMessage();
                if(mediaError != null && mediaError.length() > 0)
                    setError(mediaError);
                else 
                    setError("Failed to connect to external media account "+account.getAccountName()+
                            " on host "+account.getHost());
            }
        }
    }
    
    @Override
    public FileLocationResponse getFile(FileLocationFileRequest request) {
        // Getting temporary file for target log file name
        // Trying to create required directories
        File directory = new File(this.TEMP_DIRECTORY);
        if(!directory.exists()) {
            if(!directory.mkdirs())
                return null;
        }
        String parent = request.getParent();
        // Slashes in the parent become "#", so a nested parent turns into one flat directory name:
        // parent "logs/app" with file "x.log" gives "logs#app/x.log" under the staging root.
        if(parent != null)
            parent = parent.replace("/", "#");
        String fileName = request.getFileName();
        if(parent != null)
            fileName = parent+"/"+fileName;
        File file = null;
        if(fileName != null) {
            if(parent != null) {
                file = new File(directory, fileName);
                // A name that climbs out through "..", such as parent "../.." giving
                // "..#../x.log", is checked here; any result that resolves outside the staging
                // root yields null.
                if(!isInsideDirectory(directory, file))
                    return null;
            }
            else file = new File(fileName);
            return new FileLocationResponse(file);
        }
        return null;
    }
    
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so that a sibling sharing only the prefix, such as
            // "archive2" beside "archive", does not count as inside. A path that cannot be
            // canonicalized counts as outside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch(IOException e) {
            return false;
        }
    }
    
    /**
     * Reverses the "#" flattening from getFile, so "a#b/x.log" becomes "a/b/x.log" under the remote
     * path. The temp copy is deleted after upload, and a deletion failure is only logged. Without
     * media nothing is uploaded or deleted.
     */
    @Override
    public void handleFile(File file) {
        String path = getPath();
        String fileName = file.getName();
        File parentDir = file.getParentFile();
        // File.equals compares abstract paths, so the subdirectory name is kept only when the
        // parent's parent is spelled exactly like TEMP_DIRECTORY.
        if(parentDir != null && new File(this.TEMP_DIRECTORY).equals(parentDir.getParentFile()))
            fileName = parentDir.getName()+"/"+fileName;
        if(path != null && fileName != null && media != null) {
            fileName = fileName.replace("#", "/");
            // Path "/remote" with name "logs/app/x.log" gives "/remote/logs/app/x.log".
            if(!path.endsWith("/"))
                path += "/";
            String filePath = path+fileName;
            media.upload(file, filePath);
            try {
                FileUtil.deleteFile(file);
            } catch(IOException e) {
                log.error("Failed to delete temporary archive file "+file, e);
            }
        }
    }
    
    @Override
    public CollectionFileWriter createCollectionFileWriter(File file) throws Exception {
        return super.createCollectionFileWriter(file);
    }
    
    @Override
    public void cropFile(File file, long size) {
        super.cropFile(file, size);
    }
    
    @Override
    public void finalize() {
        // The field is cleared after closing, so a second call does nothing.
        if(media != null) {
            media.close();
            media = null;
        }
    }
    
    public ExternalAccount getExternalAccount() {
        Account acc = super.getAccount();
        if(acc instanceof ExternalAccount)
            return (ExternalAccount) acc;
        return null;
    }
    
    @Override
    public Account getAccount() {
        return getExternalAccount();
    }
    
    @Override
    public void setAccount(Account account) {
        if(account instanceof ExternalAccount)
            super.setAccount(account);
    }
}
