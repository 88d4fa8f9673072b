/*
 * Asks for a log export under the key "exportLog". When the reply carries an attached file, it
 * copies the first one to the caller's location. suc tells whether the target exists after the
 * copy, and copy failures are stored in error rather than thrown.
 */
package com.zalmerio.sdk.client.messaging.producers.data.log;

import java.io.File;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.util.MessageFileUtil;

public class SDKExportLogProducerHandler extends SDKCommandLogProducerHandler {

	protected String location;
	protected boolean doOverride;
	protected boolean suc=false;
	public SDKExportLogProducerHandler(String logId, String logSesId, String location,boolean doOverride) {
		super(logId, logSesId, "exportLog");
		setLocation(location);
		setDoOverride(doOverride);
	}
	
	
	protected void responseArrived(ZalmeRioMessage response) {
	
		super.responseArrived(response);
		// Only the first attached file is used; a null or empty array leaves suc unchanged.
		File[] files=response.getAttachedFiles();
		if(files!=null && files.length>0)
		{
			File f=files[0];
			if(f.exists())
			{
				try{
					File target=new File(location);
					File targetDir=target.getParentFile();
					// Creates missing parent directories; a bare file name has no parent, so it
					// resolves against the working directory.
					if(targetDir!=null && !targetDir.exists())
						targetDir.mkdirs();
					
					// An existing target is kept unless doOverride is true, and in that case suc
					// keeps its prior value.
					if(!target.exists() || this.doOverride)
					{
						try{
							MessageFileUtil.copy(f, target,true);
							suc=target.exists();
						}catch(Exception e)
						{
							this.error=e.getMessage();
						}
					}
				}finally{
					// The received file is deleted whether the copy ran, was skipped or failed.
					f.delete();
				}
			}
		}
	}


	public boolean isDoOverride() {
		return doOverride;
	}


	public void setDoOverride(boolean doOverride) {
		this.doOverride = doOverride;
	}


	public String getLocation() {
		return location;
	}


	public void setLocation(String location) {
		this.location = location;
	}


	public boolean isSuc() {
		return suc;
	}


	public void setSuc(boolean suc) {
		this.suc = suc;
	}
	
}
