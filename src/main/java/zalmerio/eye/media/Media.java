/*
 * Contract for a transfer medium bound to an Account: connect to or verify the account, list a
 * folder, place files at a location, send a file, and close. Each media also carries an id, name
 * and description, exposes its last error and warning text, and reports running, stopped and
 * administration state plus a job status, so a caller can stop it when stopping is supported. It
 * extends XmlCofingFile, so implementations persist as XML.
 */
package zalmerio.eye.media;

import java.io.File;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;

public interface Media extends XmlCofingFile {
    public String getType();
    public boolean connect(Account acc);
    public boolean verify(Account acc);
    public boolean verify(Account acc, boolean includePolicy);
    public XFileInfo[] getFileList(String folderName);
    public MediaFileLocationResult putFileAtLocation(MediaFileLocationQuery fileLocationQuery);
    public boolean putFileAtLocation(String path, String name, File f);
    public boolean putFileAtLocation(String path, String name, File f, FilterCollection f2);
    public boolean putFileAtLocation(String path, String name, File f, FilterCollection f2, long startOffset);
    public boolean close();
    public String getLastErrorMessage();
    public String getLastWarningMessage();
    public boolean send(File fileToSend);
    /**
     * Returns the job status of this Media.
     */
    public JobStatus getJobStatus();
    public void setId(String id);
    public String getId();
    public void setMediaName(String s);
    public String getMediaName();
    public void setDescription(String s);
    public String getDescription();
    public boolean isRunning();
    public boolean isStopSupported();
    public boolean stop();
    public boolean isDuringAdministration();
    public boolean isStopped();
}
