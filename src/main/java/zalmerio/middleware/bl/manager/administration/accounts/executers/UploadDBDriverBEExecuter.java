/*
 * Handles an uploaded database driver file, then returns the account update form for the driver's
 * database type. The parent executer stores the upload. On success, the driver class loader and
 * the driver list are reloaded and the driver matching the group type is registered. The form
 * executer built in the constructor then produces the result.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.media.db.XpoDriversManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.manager.administration.comps.fileupload.executers.FileUploadBEExecuter;

public class UploadDBDriverBEExecuter extends FileUploadBEExecuter {
	private String groupType;
	private AccountUpdateBEExecuter formExecuter;

	@Override
	public AuditMessage getAuditMessage(){
		return new AuditMessage("Upload DB driver: " + groupType
				,AuditActionType.CHANGE,AuditActionContext.ACCOUNTS);
	}

	public UploadDBDriverBEExecuter(HttpServletRequest request, String fileName, String groupType) {
		super(fileName, request, "dbDriver");
		this.groupType = groupType;
		formExecuter = new AccountUpdateBEExecuter("db", groupType);
		// With a group type, the form's dbType value is prefilled. The form executer keeps the
		// group type given here even if setGroupType is called later.
		if(groupType != null) {
			MapValues mapValues = new MapValues();
			mapValues.addValue("dbType", groupType);
			formExecuter.setValues(mapValues.getValues());
		}
	}
	
	@Override
	protected Object executeProcess() throws Exception {
       	Object res = super.executeProcess();

		if(res != null) {
			DBMedia.initialzeDriverClassLoader();
    		XpoDriversManager.getInstance().loadDrivers();
    		XpoDriverInfo info = XpoDriversManager.getInstance().getDriverById(groupType);
    		if(info != null) {
    			XpoDriversManager.getInstance().addDriver(info);
    			if(res instanceof File) {
					 File resFile = (File)res;
					 if(resFile.exists()) {
						 return this.formExecuter.executeProcess();	
					 }
				}
    		}
		}
		// Reached when the upload returns null, no driver matches the group type, or the result is
		// not an existing File.
		throw new Exception("driver could not uploaded [" +  filePath + "]");
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}
}
