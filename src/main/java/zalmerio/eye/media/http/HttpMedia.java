/*
 * Fetches one text file over HTTP from the account's URL and copies it into a local file,
 * reporting progress through a JobStatus and the inherited status file. connect must run first,
 * because it creates the JobStatus and stores the account that putFileAtLocation and the status
 * getters use. The last opened connection is kept so close can disconnect it. connect and
 * putFileAtLocation are synchronized on the instance.
 */
package zalmerio.eye.media.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class HttpMedia extends AbstractMedia implements Media, Status {

    private static final long serialVersionUID = 1981845617589494495L;

    protected HttpURLConnection urlcon = null;

    protected HttpAccount account = null;

    /**
     * Set only by a failed download and returned by getLastErrorMessage.
     */
    protected String errorMessage = "";
    
    protected JobStatus httpStatus = null;
    protected String id = null;
    public static final String HTTP_MEDIA_TYPE ="HttpMedia";
    
    @Override
    public String getLastErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getType() {
        return HTTP_MEDIA_TYPE;
    }

    @Override
    public synchronized boolean connect(Account _account) {
        // Null or non-HTTP accounts return false and keep the previous status and account.
        if (_account == null || !(_account instanceof HttpAccount)) {
            return false;
        }
        
        // Each connect starts a fresh JobStatus, discarding the earlier history.
        httpStatus = new JobStatus();
        httpStatus.setCurrentStatus("Connecting");
        FileUtil.writeMessageToFile(statusFile, "Connecting");
        
        account = (HttpAccount) _account;
        return true;
    }

    @Override
    public XFileInfo[] getFileList(String source) {
        return new XFileInfo[0];
    }

    @Override
    public synchronized boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch) {
    	try {
    	  httpStatus.setCurrentStatus("Downloading Files");
    	  FileUtil.writeMessageToFile(statusFile, "Downloading Files");
    		
            // Both parts get a trailing slash so they join cleanly: base "base", source "app" and
            // file "a.log" give "base/app/a.log". A part already ending in a slash or backslash is
            // left as is.
            if (!source.endsWith("/") && !source.endsWith("\\")) {
                source += "/";
            }
            // Environment variables in the stored URL are replaced on each download, not when the
            // account is loaded.
            String urlStr = ZalmerioUtil.replaceWithEnvVariables(account.getUrl().toString());
            if (!urlStr.endsWith("/") && !urlStr.endsWith("\\")) {
                urlStr += "/";
            }
            URL url = new URL(urlStr + source + fileName);
            urlcon = (HttpURLConnection) url.openConnection();
            // The reader uses the platform default charset, and readLine drops line terminators.
            // println writes the platform separator, so line endings are normalized and the last
            // line always ends with one.
            BufferedReader in = new BufferedReader(new InputStreamReader(urlcon.getInputStream()));
            PrintWriter out = new PrintWriter(new FileWriter(targetFile));
            String line = in.readLine();
            while (line != null) {
                out.println(line);
                out.flush();
                line = in.readLine();
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            errorMessage = e.getMessage();
            httpStatus.setCurrentStatus("Downloading Failed");
            FileUtil.writeMessageToFile(statusFile, "Downloading Failed");
            httpStatus.setFailed(true);
            FileUtil.writeMessageToFile(statusFile, "Downloading Failed");
            return false;
        }
        httpStatus.setCurrentStatus("Downloading Completed");
        FileUtil.writeMessageToFile(statusFile, "Downloading Completed");
        return true;

    }

    @Override
    public boolean close() {
        // Only the most recent connection is disconnected, and the method always returns true.
        if (urlcon != null)
            urlcon.disconnect();
        return true;
    }

    public void send(HttpAccount account, File[] file, String directory) {

    }

    public boolean getFileFromLocation(HttpAccount account, String[] location, String directory) {
        return true;
    }

    /**
     * Like the other status getters, this needs connect to have run, since httpStatus is null
     * until then.
     */
    @Override
    public String getCurrentStatus() {
        return httpStatus.getCurrentStatus();
    }

    @Override
    public String[] getAllStatus() {
        return httpStatus.getAllStatus();
    }
    
    @Override
    public JobStatus getJobStatus()
	{
		return httpStatus;
	}
    
    @Override
    public String getId() {
		return id;
	}
	@Override
	public void setId(String id) {
		this.id = id;
	}


}
