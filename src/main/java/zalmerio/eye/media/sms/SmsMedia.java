/*
 * Implements the Media contract for the sms type and keeps only an id; connect, putFileAtLocation
 * and close return false, and getFileList, getLastErrorMessage and getJobStatus return null.
 */
package zalmerio.eye.media.sms;

import java.io.File;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;

public class SmsMedia extends AbstractMedia implements Media 
{
	public static final String SMS_MEDIA_TYPE = "sms";
	/**
	 * Read and written through getId and setId; null until setId is called.
	 */
	protected String id = null;
	
	/**
	 * Returns true for any account and message without using either.
	 */
	public static boolean sendSmsMessage(SmsAccount smsAccount, String messae)
	{
		return true;
	}

	@Override
	public String getType() {
		return SMS_MEDIA_TYPE;
	}

	@Override
	public boolean connect(Account account) {
		return false;
	}
	
	@Override
	public XFileInfo[] getFileList(String source) {
		return null;
	}
	
	@Override
	public boolean putFileAtLocation(String destination, String fileName, File file,
			FilterCollection filterCol, long currentTime) {
		return false;
	}	

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public String getLastErrorMessage() {
		return null;
	}

	@Override
	public JobStatus getJobStatus() 
	{
		return null;
	}

	@Override
	public String getId() 
	{
		return id;
	}

	@Override
	public void setId(String id) 
	{
		this.id = id;
	}
}
