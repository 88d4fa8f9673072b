/*
 * Persists one Serializable object per file with Java serialization, optionally gzip-compressed,
 * under either the default repository root or a caller-given directory, as described by a
 * SerializedDataRequest. In safe mode, store() writes to a name with a .tmp suffix and renames it
 * over the main file only after the write and close succeed. load() reads the .tmp file first when
 * it is newer than the main file or the main file is absent, and falls back to the main file when
 * that yields nothing. Both reads retry without gzip when the gzip header is missing. getFileName
 * and getStateForObject resolve the same main path without reading it.
 */
package zalmerio.eye.site;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import zalmerio.config.Configuration;
import zalmerio.eye.util.FileUtil;

public class SerializedDataRepository
{

    public static final String SERIALIZED_REPOSITORY_PATH = Configuration.ZALMERIO_ROOT_PATH + "platform/serialized/data/";

    public static final String TMP_FILE_SUFFIX = ".tmp";

    /**
     * Created lazily under the synchronized getInstance().
     */
    private static SerializedDataRepository current = null;

    private SerializedDataRepository()
    {

    }

    public static synchronized SerializedDataRepository getInstance()
    {
        if (current == null)
        {
            current = new SerializedDataRepository();
        }
        return current;
    }

    protected static final Logger log = Logger.getLogger(SerializedDataRepository.class);

    /**
     * Returns true only when the object was written and its stream closed without error. The
     * return value does not cover the final rename.
     */
    public boolean store(SerializedDataRequest request)
    {
        Serializable data = request.getData();
        // Null data returns false before any file or directory is touched.
        if (data == null)
            return false;
        String parentPath = request.getDataParentPath();
        String dataName = request.getDataName();
        // With the default location, parentPath is resolved under SERIALIZED_REPOSITORY_PATH;
        // otherwise it is used as given.
        File directory = request.isUseDefaultRepositoryLocation() ? new File(SERIALIZED_REPOSITORY_PATH, parentPath) : new File(parentPath);
        File tempDataFile = null;
        if (request.isUseSafeMode())
        {
            String tempDataName = dataName + TMP_FILE_SUFFIX;
            tempDataFile = new File(directory, tempDataName);

            if (tempDataFile.exists())
            { // try to delete tmp file
                try
                {
                    boolean fileDeleted = FileUtil.deleteFile(tempDataFile);
                    if (fileDeleted == false)
                    {
                        // If a leftover .tmp file cannot be removed, safe mode is dropped and the
                        // main file is written directly.
                        tempDataFile = null;
                    }
                }
                catch (IOException e)
                {
                    log.error("Failed to delete file " + tempDataFile, e);
                    tempDataFile = null;
                }
            }
        }
        if (!directory.exists())
        {
            // Directory creation happens after the .tmp handling; if it fails, store returns false
            // and logs only at INFO level.
            if (!directory.mkdirs())
            {
                if (log.isEnabledFor(Priority.INFO))
                {
                    log.info("Failed to create directory " + directory);
                }
                return false;
            }
        }
        File dataFile = (tempDataFile != null ? tempDataFile : new File(directory, dataName));
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        boolean result = true;
        try
        {
            fos = new FileOutputStream(dataFile);
            if (request.isCompress())
            {
                // Closing oos later writes the gzip trailer and closes fos through the chain.
                oos = new ObjectOutputStream(new GZIPOutputStream(fos));
            }
            else
            {
                oos = new ObjectOutputStream(fos);
            }
            oos.writeObject(data);
        }
        catch (Exception e)
        {
            log.error("Failed to store data to file " + dataFile, e);
            result = false;
        }
        finally
        {
            // Closing oos closes the whole chain. fos is closed on its own only when building oos
            // failed, and in that case result is already false, so a close error there does not
            // change it.
            if (oos != null)
            {
                try
                {
                    oos.close();
                }
                catch (IOException e)
                {
                    log.error("Failed to close data file " + dataFile, e);
                    result = false;
                }
            }
            else if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    log.error("Failed to close data file " + dataFile, e);
                }
            }
            // The rename happens only when a .tmp file was used and everything before succeeded.
            // Any exception from it is caught and ignored, and load() would then still pick the
            // newer .tmp file.
            if (tempDataFile != null && result)
            {
                dataFile = new File(directory, dataName);
                try
                {
                    FileUtil.rename(tempDataFile, dataFile, true);
                }
                catch (Exception e)
                {

                }
            }
        }
        return result;
    }

    /**
     * Returns null when neither file exists or neither can be deserialized.
     */
    public Serializable load(SerializedDataRequest request)
    {
        Serializable result = null;
        String parentPath = request.getDataParentPath();
        String dataName = request.getDataName();
        String tempDataName = dataName + TMP_FILE_SUFFIX;
        File directory = request.isUseDefaultRepositoryLocation() ? new File(SERIALIZED_REPOSITORY_PATH, parentPath) : new File(parentPath);
        File dataFile = new File(directory, dataName);
        File tempDataFile = new File(directory, tempDataName);
        // Example: a .tmp file modified after the main file, or present alone, is read first; an
        // older .tmp file is ignored.
        if (tempDataFile.exists() && (!dataFile.exists() || tempDataFile.lastModified() > dataFile.lastModified()))
        {
            InputStream fis = null;
            ObjectInputStream ois = null;
            try
            {
                fis = new FileInputStream(tempDataFile);
                fis = FileUtil.createFileInputStream(fis);
                if (request.isCompress())
                {
                    ois = new ObjectInputStream(new GZIPInputStream(fis));
                }
                else
                {
                    ois = new ObjectInputStream(fis);
                }
                result = (Serializable)ois.readObject();
            }
            catch (Exception e)
            {
                // GZIPInputStream reports a missing gzip header with this message, so a file
                // written uncompressed is reread as plain serialized data. A gzipped file read
                // with compress off is not retried.
                if (e.getMessage() != null && e.getMessage().indexOf("Not in GZIP format") >= 0)
                {
                    // In the gzip case the failure comes from the GZIPInputStream constructor, so
                    // ois is still null and the raw stream is the one closed here.
                    if (ois != null)
                    {
                        try
                        {
                            ois.close();
                        }
                        catch (IOException e1)
                        {

                        }
                    }
                    else if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException e2)
                        {

                        }
                    }
                    try
                    {
                        fis = new FileInputStream(tempDataFile);
                        fis = FileUtil.createFileInputStream(fis);
                        ois = new ObjectInputStream(fis);
                        result = (Serializable)ois.readObject();
                    }
                    catch (Exception e2)
                    {
                        log.error("Failed to load data from " + tempDataFile, e2);
                    }
                }
                else
                {
                    log.error("Failed to load data from " + tempDataFile, e);
                }
            }
            finally
            {
                // Closes whichever streams were assigned last, including those opened by the
                // uncompressed retry.
                if (ois != null)
                {
                    try
                    {
                        ois.close();
                    }
                    catch (IOException e)
                    {
                        log.error("Failed to close data file " + tempDataFile, e);
                    }
                }
                else if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                        log.error("Failed to close data file " + tempDataFile, e);
                    }
                }
            }
        }
        // Reached when no newer .tmp file exists, or when reading it produced null.
        if (result == null && dataFile.exists())
        {
            InputStream fis = null;
            ObjectInputStream ois = null;
            try
            {
                fis = new FileInputStream(dataFile);
                fis = FileUtil.createFileInputStream(fis);
                if (request.isCompress())
                {
                    ois = new ObjectInputStream(new GZIPInputStream(fis));
                }
                else
                {
                    ois = new ObjectInputStream(fis);
                }
                result = (Serializable)ois.readObject();
            }
            catch (Exception e)
            {
                // Same uncompressed retry as for the .tmp file, applied to the main file.
                if (e.getMessage() != null && e.getMessage().indexOf("Not in GZIP format") >= 0)
                {
                    if (ois != null)
                    {
                        try
                        {
                            ois.close();
                        }
                        catch (IOException e1)
                        {

                        }
                    }
                    else if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException e2)
                        {

                        }
                    }
                    try
                    {
                        fis = new FileInputStream(dataFile);
                        fis = FileUtil.createFileInputStream(fis);
                        ois = new ObjectInputStream(fis);
                        result = (Serializable)ois.readObject();
                    }
                    catch (Exception e2)
                    {
                        log.error("Failed to load data from " + dataFile, e2);
                    }
                }
                else
                {
                    log.error("Failed to load data from " + dataFile, e);
                }
            }
            finally
            {
                if (ois != null)
                {
                    try
                    {
                        ois.close();
                    }
                    catch (IOException e)
                    {
                        log.error("Failed to close data file " + dataFile, e);
                    }
                }
                else if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                        log.error("Failed to close data file " + dataFile, e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the main file path the same way store and load do, without checking that it exists
     * and without considering the .tmp file.
     */
    public File getFileName(SerializedDataRequest serDataRequest) {
    	  String parentPath = serDataRequest.getDataParentPath();
          String dataName = serDataRequest.getDataName();
          File directory = serDataRequest.isUseDefaultRepositoryLocation() ? new File(SERIALIZED_REPOSITORY_PATH, parentPath) : new File(parentPath);
          File f = new File(directory, dataName);
          return f;
    }

    /**
     * Returns null when the main file is absent. A pending .tmp file is ignored.
     */
    public FileStateObject getStateForObject(SerializedDataRequest request)
    {
        String parentPath = request.getDataParentPath();
        String dataName = request.getDataName();
        File directory = request.isUseDefaultRepositoryLocation() ? new File(SERIALIZED_REPOSITORY_PATH, parentPath) : new File(parentPath);
        File dataFile = new File(directory, dataName);
        if (dataFile.exists())
        {
            // File.lastModified gives milliseconds since the epoch, and length gives bytes.
            return new FileStateObject(dataFile.lastModified(), dataFile.length());
        }
        return null;

    }

    /**
     * Declared as a non-static inner class, so each instance holds a reference to the repository
     * that created it.
     */
    public class FileStateObject
    {
        long lastUpdateDate = -1;

        long fileSize = -1;

        public FileStateObject(long lastUpdateDate, long fileSize)
        {
            super();
            this.lastUpdateDate = lastUpdateDate;
            this.fileSize = fileSize;
        }

        public long getLastUpdateDate()
        {
            return lastUpdateDate;
        }

        public void setLastUpdateDate(long lastUpdateDate)
        {
            this.lastUpdateDate = lastUpdateDate;
        }

        public long getFileSize()
        {
            return fileSize;
        }

        public void setFileSize(long fileSize)
        {
            this.fileSize = fileSize;
        }

    }
}
