/*
 * Classifies a requested path as a file or a folder for the file browse view. init creates one
 * FileBrowseHandler for the user, bound to the account id when one is set, and buildModel uses it
 * to check the path. An empty path counts as a folder. Otherwise any query part after "?" is cut
 * off, environment variables are substituted, and only a directory that passes the handler's check
 * and has no "{" is reported as a folder; every other path is a file.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.executers.ViewBEExecuter;
import zalmerio.middleware.bl.manager.addata.pojo.VerifyFileResult;
import zalmerio.middleware.bl.manager.administration.comps.filebrowse.FileBrowseHandler;

public class VerifyFileBrowseViewExecuter extends ViewBEExecuter {

	protected FileBrowseHandler handler = null;
	
	protected String path;
	
	protected String accountId = null;
	
	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		initFileBrowse(request);		
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Verify file browse accountId = " + getAccountId() +", path = "+getPath(), AuditActionType.EXECUTE, AuditActionContext.ADD_DATA);
	}
	
	public void initFileBrowse(BERequest request) throws Exception {
		if (handler == null) {
			// The handler is created once, so the account id must be set before init to take
			// effect.
			handler = new FileBrowseHandler(getUserContext(), null);
			
			updateSysFilesRendererHelper(handler);				
		}
	}	

	@Override
	protected Object buildModel() throws Exception {
		if (handler == null) {
			// buildModel depends on init having run first.
			throw new IllegalArgumentException("No system browse was created");
		}
		if (getPath() == null) {
			// A null path is stored as empty, which is reported as a folder.
			this.path = "";			
		}
		String path = getPath();
		if (path != null && path.length() > 0) {
			int index = path.indexOf("?"); 
			// index > 0 keeps a leading "?" in place: "?x" stays whole, while "/logs/a.log?v=1"
			// becomes "/logs/a.log".
			if (index > 0) {
				path = path.substring(0, index);
			}
		}
		VerifyFileResult result = new VerifyFileResult(); 
		if (path.length() == 0) {
			result.setType(VerifyFileResult.Type.folder);
		} else {
			path = ZalmerioUtil.replaceWithEnvVariables(path);//ZalmeRio environment variables support
    		int index = path.indexOf("{");
    		VerifyFileResult.Type type = null;
    		// Any "{" left after substitution skips the directory check and makes the path a file,
    		// e.g. "/logs/{date}.log".
    		if (index == -1 && handler.isDirectoryWithVerify(path)) {
    			type = VerifyFileResult.Type.folder;// it must exist
    		} else {
    			type = VerifyFileResult.Type.file;
    		}	
    		result.setType(type);
		}		
		return result;
	}

	protected void updateSysFilesRendererHelper(FileBrowseHandler handler) throws Exception {
		if (getAccountId() != null && getAccountId().length() > 0) {
			handler.setAccountId(getAccountId());
		}
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * plugin service account id
	 */
	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}	
}
