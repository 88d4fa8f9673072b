/*
 * Gives AbstractMedia a WMI base whose file, id and job-status operations return false or null and
 * do nothing. Subclasses supply connect(Account) and the two executeWMIQuery variants.
 * connect(AuthenticationAccount, host) turns generic credentials into a WMIAccount and passes it
 * to the connect(Account) overload. getWMITempDirectory gives subclasses a scratch directory under
 * the configured root path.
 */
package zalmerio.eye.media.wmi;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.auth.AuthenticationAccount;

/**
 * abstract class of WMI media.
 */
public abstract class WMIMedia extends AbstractMedia {
	protected Logger log = Logger.getLogger(getClass());

	public static final String WMI_MEDIA_TYPE = "WMIMedia";
	/**
	 * Stays null until setAccount is called, whether directly or from a subclass's connect.
	 */
	protected WMIAccount account = null;

	@Override
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch) {
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public boolean connect(Account account) {
		return false;
	}

	
	/**
	 * Splits the user at the first '@': "admin@corp" gives user "admin" and domain "corp". A
	 * leading '@' (index 0) is not split. A null authAccount, user or password yields empty
	 * strings, and the account name is always the same fixed text.
	 */
	public boolean connect(AuthenticationAccount authAccount, String host) {
		WMIAccount wmiAcc = new WMIAccount();
		wmiAcc.setAccountName("WMIWinEventInputSourceAcc");
		String domain = "";
		String user = "";
		String password = "";
		if (authAccount != null) {
			user = authAccount.getUser();
			int index = user == null ? -1 : user.indexOf("@");
			if (index > 0) {
				domain = user.substring(index + 1);
				user = user.substring(0, index);
			}
			password = authAccount.getPassword();
		}
		wmiAcc.setHost(host);
		wmiAcc.setUserName(user == null ? "" : user);
		wmiAcc.setPassword(password == null ? "" : password);
		wmiAcc.setDomain(domain);
		// Dispatches to connect(Account), which returns false here unless a subclass overrides it.
		return connect(wmiAcc);
	}

	@Override
	public XFileInfo[] getFileList(String source) {
		return null;
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public JobStatus getJobStatus() {
		return null;
	}

	@Override
	public String getType() {
		return WMI_MEDIA_TYPE;
	}

	@Override
	public void setId(String id) {
	}

	public WMIAccount getAccount() {
		return account;
	}

	public void setAccount(WMIAccount account) {
		this.account = account;
	}

	/**
	 * Execute VBScript. Save the result in targetFile.<BR>
	 * 
	 * @param targetFile
	 *            contains the query result
	 * @throws Exception
	 */
	public abstract String executeWMIQuery(WMIQuery query, File targetFile) throws Exception;
	
	public abstract String executeWMIQuery(WMIQuery query, File targetFile, boolean isScriptWritesToFile) throws Exception;

	public File getWMITempDirectory() {
		// The path is built by string concatenation, so ZALMERIO_ROOT_PATH must end with a path
		// separator.
		File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "temp/wmi/").getAbsoluteFile();
		if (!dir.exists()) {
			// The directory is returned even when it could not be created; the failure is only
			// logged.
			if (!dir.mkdirs()) {
				log.error("Failed to create WMI temp directory " + dir);
			}
		}
		return dir;
	}

}
