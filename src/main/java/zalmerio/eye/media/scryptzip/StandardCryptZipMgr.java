/*
 * A media type and status source whose methods all return fixed values. connect, putFileAtLocation
 * and close report false, the file list, job status and status lookups return null, and setId and
 * main do nothing. Both getType and getId return the same constant key.
 */
package zalmerio.eye.media.scryptzip;

import java.io.File;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;

public class StandardCryptZipMgr extends AbstractMedia implements Media, Status {
	private static final long serialVersionUID = -9082976695000999200L;
	public static final String CRYPT_ZIP_TYPE = "standardCryptZip";

	public String getType() {
		return CRYPT_ZIP_TYPE;
	}

	public boolean connect(Account account) {
		
		return false;
	}

	public XFileInfo[] getFileList(String source) {
		
		return null;
	}

	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection col, long dataToFetch) {
		return false;
	}

	public boolean close() {

		return false;
	}

	public JobStatus getJobStatus() {
		return null;
	}

	/**
	 * The argument is discarded, so ids set by callers are not kept.
	 */
	public void setId(String id) {
	}

	/**
	 * Returns the type key rather than a stored id, so every instance reports the same id.
	 */
	public String getId() {
		return CRYPT_ZIP_TYPE;
	}

	public String getCurrentStatus() {
		return null;
	}

	public String[] getAllStatus() {
		return null;
	}
	
	
	public static void main(String[] args) {
	}

}
