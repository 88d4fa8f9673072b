/*
 * Accepts only media whose type string equals the FTP media type.
 */
package zalmerio.eye.media.ftp;

import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFilter;

public class FtpMediaFilter implements MediaFilter {
	
	public boolean isAccepted(Media med){
		return med.getType().equals(FTPManager.FTP_MEDIA_TYPE);
		
	}

}
