/*
 * Thin wrapper that forwards close, connect and file placement to its Media field, returning each
 * call's boolean result unchanged.
 */
package zalmerio.eye.admin.wizards.common;

import java.io.File;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;

public class WizardMedia
{

	Media media;
	
	public boolean close()
	{
		return media.close();
	}
	
	public boolean connect(Account account){
		return media.connect(account);
	}
	
	public boolean putFileAtLocation(String source, String fileName, File targetFile){
		return media.putFileAtLocation(source, fileName, targetFile);
	}
}
